/*
 * Shows the posts for one topic and keeps that list current from event bus notifications. init
 * reads "topic", "organization_id" and "app_id" from the intent and passes them to
 * TopicWeiboListView. It also wires a button that opens CreateWeiboActivity for the same topic and
 * organization. onInsertOrUpdateWeiboEvent edits weiboList in place, which is the list the adapter
 * shows, and then redraws. TopicWeiboAdapter reuses the home feed rows and labels the first row as
 * creator and the second as participant.
 */
package com.talnetec.ixvaren.ui.home.app.topic;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.AppConfig;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.adapter.ZYAdapter;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.Weibo;
import com.talnetec.ixvaren.ui.BaseHeaderActivity;
import com.talnetec.ixvaren.ui.home.CreateWeiboActivity;
import com.talnetec.ixvaren.ui.home.HomeAdapter;
import com.talnetec.ixvaren.ui.home.event.InsertOrUpdateWeiboEvent;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TopicWeiboActivity extends BaseHeaderActivity {
    private String topic;
    private TopicWeiboListView lvWeibos;
    private List<BaseModel> weiboList;
    private ZYAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topic_weibo);

        init();
    }

    private void init() {
        topic = getIntent().getStringExtra("topic");
        // Defaults to AppConfig.OFFICIAL_ORG_ID; the same value goes to the list and to any new
        // post created from this screen.
        final int orgId = getIntent().getIntExtra("organization_id", AppConfig.OFFICIAL_ORG_ID);
        // The header title is the topic text exactly as received, # marks included.
        setHeaderCenterTextStr(topic);
        View tvCreatWeibo = findViewById(R.id.tv_creat_weibo_for_topic);
        tvCreatWeibo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TopicWeiboActivity.this, CreateWeiboActivity.class);
                intent.putExtra("topic", topic);
                intent.putExtra("organization_id", orgId);
                startActivity(intent);
            }
        });

        lvWeibos = (TopicWeiboListView) findViewById(R.id.lv_topic_weibo);
        String appId = getIntent().getStringExtra("app_id");
        lvWeibos.setAppId(appId);
        lvWeibos.setTopic(topic);
        lvWeibos.setOrgID(orgId);
        // The adapter shows this same list, so the event handler can change it and then just call
        // notifyDataSetChanged.
        weiboList = new ArrayList<>();
        adapter = new TopicWeiboAdapter(weiboList, this);
        lvWeibos.setAdapter(adapter);
    }

    //如果是用户对微博进行了增删改查相关的操作，则此处会收到事件
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onInsertOrUpdateWeiboEvent(InsertOrUpdateWeiboEvent event) {
        Weibo weibo = event.getWeibo();
        if (weibo == null) {
            return;
        }

        //此微博不属于此话题，则不处理
        if (TextUtils.isEmpty(weibo.getContent())) {
            return;
        }

        // A post belongs to the topic when its content contains the topic text, so content holding
        // "#travel#" matches the topic "#travel#".
        if (!weibo.getContent().contains(topic)) {
            return;
        }

        //此微博不属于现在显示的微博列表，则不需处理
        if (App.getCurrentUser().getDefaultOrg().getId() != weibo.getCompanyId()) {
            return;
        }

        if (weibo.isDel()) {//删除微博，直接在本地移除
            // remove and indexOf compare using Weibo.equals, not object identity.
            weiboList.remove(weibo);
            adapter.notifyDataSetChanged();
            return;
        }

        int index = weiboList.indexOf(weibo);
        if (index == -1) {//有新发布成功的微博
            // Unknown posts are added only for publish events, so an update to a post that is not
            // in the list is dropped.
            if (event.isPublishNewWeiboOperate()) {
                // Inserts at index 1, since position 0 is labeled as the creator row; an empty
                // list takes the post at index 0.
                weiboList.add(Math.min(1, weiboList.size()), weibo);
            }
        } else {//更新本地列表中的微博
            weiboList.set(index, weibo);
        }
        adapter.notifyDataSetChanged();
    }

    public class TopicWeiboAdapter extends HomeAdapter {

        public TopicWeiboAdapter(List<BaseModel> baseModelList, Context context) {
            super(baseModelList, context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            convertView = super.getView(position, convertView, parent);
            // The holder comes from the row the superclass built, stored under the
            // R.string.convertview_viewholder_tag key.
            ViewHolder1 holder = (ViewHolder1) convertView.getTag(R.string.convertview_viewholder_tag);
            // The label is set on every bind because recycled rows keep their previous label
            // state; rows after the second hide it.
            if (position == 0) {
                holder.tvCreatorTip.setVisibility(View.VISIBLE);
                holder.tvCreatorTip.setText(R.string.creator_no_colon);
            } else if (position == 1) {
                holder.tvCreatorTip.setVisibility(View.VISIBLE);
                holder.tvCreatorTip.setText(R.string.participant);
            } else {
                holder.tvCreatorTip.setVisibility(View.GONE);
            }
            return convertView;
        }

    }

    @Override
    protected boolean needRegisterEventBus() {
        // EventBus delivers events to the @Subscribe handler above only while this object is
        // registered.
        return true;
    }

}
