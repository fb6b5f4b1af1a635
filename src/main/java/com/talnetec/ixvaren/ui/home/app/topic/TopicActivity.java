/*
 * Shows a topic browser: a grid of hot topics in the list header, above a paged list of topics.
 * Tapping an entry in either one opens TopicWeiboActivity with the topic name wrapped in # marks.
 * init reads "app_id" and "organization_id" from the launching intent into TopicListView and adds
 * the header that holds the grid. retrieveHotTopics then loads the grid data. Only on success are
 * the grid adapter and the list adapter attached; a failed load closes the screen.
 */
package com.talnetec.ixvaren.ui.home.app.topic;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.talnetec.ixvaren.AppConfig;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.adapter.ZYAdapter;
import com.talnetec.ixvaren.api.biz.WeiboBiz;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.Topic;
import com.talnetec.ixvaren.ui.BaseHeaderActivity;

import java.util.ArrayList;
import java.util.List;

public class TopicActivity extends BaseHeaderActivity {

    private TopicListView lvTopics;
    private List<BaseModel> hotTopicList;
    private List<BaseModel> topics;
    private GridView gvHotTopic;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topic);
        setHeaderCenterTextRes(R.string.topic);

        init();


        retrieveHotTopics();
    }

    private void init() {
        lvTopics = (TopicListView) findViewById(R.id.lv_topics);
        String appId = getIntent().getStringExtra("app_id");
        lvTopics.setAppId(appId);
        topics = new ArrayList<>();
        // Falls back to AppConfig.OFFICIAL_ORG_ID when the intent carries no organization id.
        int orgID = getIntent().getIntExtra("organization_id",
                AppConfig.OFFICIAL_ORG_ID);

        lvTopics.setOrgId(orgID);
        initHeaderView();
    }

    private void initHeaderView() {
        View headerView = View.inflate(this, R.layout.topic_list_header_view, null);
        gvHotTopic = (GridView) headerView.findViewById(R.id.gv_hot_topic);
        // The grid shows the prompt view from the header whenever it has no items.
        gvHotTopic.setEmptyView(headerView.findViewById(R.id.tv_prompt_topic_none));

        // Added before any adapter is set on the list.
        lvTopics.addHeaderView(headerView);
    }

    private void retrieveHotTopics() {
        new BizDataAsyncTask<List<BaseModel>>(getSimpleLoadingView()) {

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);

                // A false result closes the screen, so it is never left open without its hot
                // topics.
                if (aBoolean == false) {
                    finish();
                }
            }

            @Override
            protected List<BaseModel> doExecute() throws ZYException, BizFailure {
                return WeiboBiz.retrieveSimpleHotTopics();
            }

            @Override
            protected void onExecuteSucceeded(List<BaseModel> baseModels) {
                // Kept in a field because the item click listener looks up the tapped topic by
                // position.
                hotTopicList = baseModels;
                gvHotTopic.setAdapter(new HotTopicAdapter(hotTopicList, TopicActivity.this));
                gvHotTopic.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Grid positions match hotTopicList because the adapter is built over that
                        // same list; every item is cast to Topic.
                        Topic topic = (Topic) hotTopicList.get(position);
                        Intent intent = new Intent(TopicActivity.this, TopicWeiboActivity.class);
                        intent.putExtra("topic", "#" + topic.getName() + "#");
                        startActivity(intent);
                    }
                });
                // The list adapter wraps topics, which init set to an empty list, and it is
                // attached only here, after the hot topics have loaded.
                lvTopics.setAdapter(new TopicAdapter(topics, TopicActivity.this));
            }
        }.execute();
    }

    /**
     * Caches the three text views of an item_topic_list row so TopicAdapter does not look them up
     * on every bind.
     */
    private class ViewHolder {
        public TextView tvName;
        public TextView tvWeibo;
        public TextView tvCreator;

    }

    public class HotTopicAdapter extends ZYAdapter {

        public HotTopicAdapter(List<BaseModel> baseModelList, Context context) {
            super(baseModelList, context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            TextView tvTopic = null;
            if (convertView == null) {

                convertView = View.inflate(TopicActivity.this, R.layout.topic_list_header_view_item, null);
                // The inflated layout root is itself the TextView, so it serves as both the row
                // and its own tag.
                tvTopic = (TextView) convertView;
                convertView.setTag(tvTopic);
            } else {
                tvTopic = (TextView) convertView.getTag();
            }

            Topic topic = (Topic) baseModelList.get(position);
            tvTopic.setText(topic.getName());

            return convertView;
        }
    }

    public class TopicAdapter extends ZYAdapter {

        public TopicAdapter(List<BaseModel> baseModelList, Context context) {
            super(baseModelList, context);
        }

        /**
         * One listener is shared by all rows. It reads the wrapped topic name that getView stored
         * on the row under the R.string.about key, so both places must use the same key.
         */
        View.OnClickListener topicItemListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String topic = (String) v.getTag(R.string.about);
                Intent intent = new Intent(context, TopicWeiboActivity.class);
                intent.putExtra("topic", topic);
                startActivity(intent);

            }
        };

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;

            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(context, R.layout.item_topic_list, null);
                holder.tvName = (TextView) convertView.findViewById(R.id.tv_topic_name);
                holder.tvWeibo = (TextView) convertView.findViewById(R.id.tv_weibo_content);
                holder.tvCreator = (TextView) convertView.findViewById(R.id.tv_creator_name);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Topic topic = (Topic) baseModelList.get(position);
            // The wrapped name is used for display and as the value passed to TopicWeiboActivity,
            // so "travel" becomes "#travel#".
            String topicName = "#" + topic.getName() + "#";
            holder.tvName.setText(topicName);
            String content = topic.getWeiboContent();
            holder.tvWeibo.setText(content);
            holder.tvCreator.setText("@" + topic.getMakerName());

            // Set on every bind, not only on inflation, because a recycled row must carry the
            // topic of its new position.
            convertView.setTag(R.string.about, topicName);
            convertView.setOnClickListener(topicItemListener);

            return convertView;
        }
    }
}
