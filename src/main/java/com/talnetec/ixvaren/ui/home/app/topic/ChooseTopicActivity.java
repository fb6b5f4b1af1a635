/*
 * Lets the user pick a topic from a server-loaded list or type their own, and returns it to the
 * caller as a "topic" extra wrapped in # marks, with result code CHOOSE_TOPIC_OK. getTopics loads
 * the full list in the background into topicListAll. Each keystroke in the search box runs
 * searchTopic over that list and swaps in a new ChooseTopicAdapter. The typed text is also offered
 * as a tappable row. Picking a row, tapping the typed row, pressing back or pressing the header's
 * left button all close the screen with the same slide-down animation.
 */
package com.talnetec.ixvaren.ui.home.app.topic;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixvaren.android.utils.DensityUtil;
import cn.ixvaren.android.utils.SoftInputUtil;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.talnetec.ixvaren.AppConfig;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.WeiboBiz;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.model.Topic;
import com.talnetec.ixvaren.ui.BaseHeaderActivity;

import java.util.ArrayList;
import java.util.List;

public class ChooseTopicActivity extends BaseHeaderActivity {
	private ListView lvTopils;
	/**
	 * The list the adapter currently shows: either topicListAll itself or a filtered copy from
	 * searchTopic.
	 */
	private List<Topic> curTopicList;
	/**
	 * Starts as an empty list rather than null, so searchTopic can run over it while the load is
	 * still pending.
	 */
	private List<Topic> topicListAll = new ArrayList<>();
	private EditText edtSearchTopicKey;
	private TextView tvInputTopic;
	private ChooseTopicAdapter adapter;
	/**
	 * Kept so onDestroy can cancel the load if the screen closes before it finishes.
	 */
	private BizDataAsyncTask<List<Topic>> topicTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_topic);
		setHeaderCenterTextRes(R.string.insert_topic);

		edtSearchTopicKey = (EditText) findViewById(R.id.edt_search_topic_key);
		tvInputTopic = (TextView) findViewById(R.id.tv_input_topic);
		lvTopils = (ListView) findViewById(R.id.lv_topics);

		edtSearchTopicKey.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				// Rebuilds the filtered list and a new adapter on every keystroke. Before the task
				// completes topicListAll is empty, so typing at that point shows no rows.
				curTopicList = searchTopic(s.toString());

				adapter = new ChooseTopicAdapter(ChooseTopicActivity.this, curTopicList);

				lvTopils.setAdapter(adapter);

				// An empty box hides the free-entry row; otherwise the row shows the typed text
				// wrapped in # marks, so "news" becomes "#news#".
				if (s.toString().equals("")) {
					tvInputTopic.setVisibility(View.GONE);
				} else {
					tvInputTopic.setVisibility(View.VISIBLE);
					tvInputTopic.setText("#" + s.toString() + "#");
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		tvInputTopic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				// The label already carries the # marks, so the caller gets the same format as
				// from a picked list row.
				i.putExtra("topic", tvInputTopic.getText().toString());
				setResult(AppConfig.ResultCode.CHOOSE_TOPIC_OK, i);
				finish();
				//关闭Activity的动画
				overridePendingTransition(R.anim.none, R.anim.top_to_bottom);
			}
		});

		getTopics();
	}

	@Override
	protected void onClickHeaderLeft() {
		finish();
		//关闭Activity的动画
		overridePendingTransition(R.anim.none, R.anim.top_to_bottom);
	}

	/**
	 * An empty keyword returns topicListAll itself, category headers included. Any other keyword
	 * builds a new list of the non-category topics whose names contain it as a case-sensitive
	 * substring. With "ab", the names "abc" and "xab" match, while "Ab" and a category named "ab"
	 * do not.
	 */
	private List<Topic> searchTopic(String keyword) {
		List<Topic> topics = null;
		if (keyword.equals("")) {
			topics = topicListAll;
		} else {
			topics = new ArrayList<>();
			for (Topic topic : topicListAll) {
				if (!topic.isCategory()) {
					if (topic.getName().contains(keyword)) {
						topics.add(topic);
					}
				}
			}
		}
		return topics;
	}

	private void getTopics() {
		topicTask = new BizDataAsyncTask<List<Topic>>(getSimpleLoadingView()) {
			@Override
			protected List<Topic> doExecute() throws ZYException, BizFailure {
				return WeiboBiz.retrieveTopics();
			}

			@Override
			protected void onExecuteSucceeded(List<Topic> topicList) {
				// Replaces the empty placeholder so later searches filter the loaded data, then
				// shows the full list.
				topicListAll = topicList;
				curTopicList = topicListAll;
				adapter = new ChooseTopicAdapter(
						ChooseTopicActivity.this, curTopicList);

				lvTopils.setAdapter(adapter);
			}
		};

		topicTask.execute();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		//关闭Activity的动画
		overridePendingTransition(R.anim.none, R.anim.top_to_bottom);
	}

	public class ChooseTopicAdapter extends BaseAdapter {

		private Context context;
		/**
		 * Held by reference, not copied; it is the same list the activity passes in.
		 */
		private List<Topic> topics;

		public ChooseTopicAdapter(Context context, List<Topic> topics) {
			this.context = context;
			this.topics = topics;
		}

		@Override
		public int getCount() {
			return topics.size();
		}

		@Override
		public Object getItem(int position) {
			return topics.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			TextView tv = null;

			// The TextView is stored as the row's tag so recycled rows skip findViewById.
			if (convertView == null) {
				convertView = View.inflate(context, R.layout.item_choose_topic_list, null);
				tv = (TextView) convertView.findViewById(R.id.tv_name);
				convertView.setTag(tv);
			} else {
				tv = (TextView) convertView.getTag();
			}

			final Topic topic = topics.get(position);

			// Each branch sets padding, background, size, enabled state and listener, because a
			// recycled row may last have shown the other kind. Category rows are disabled headers
			// with plain names and no click listener. Topic rows are wrapped in # marks and finish
			// the screen with that text as the result.
			if (topic.isCategory()) {
				tv.setPadding(DensityUtil.dip2px(context, 5), 0, 0, 0);
				tv.setBackgroundResource(R.drawable.topic_category_bg);
				tv.setTextSize(16);
				tv.setEnabled(false);
				tv.setText(topic.getName());
				tv.setOnClickListener(null);
			} else {
				tv.setBackgroundResource(R.drawable.topic_item_selector);
				tv.setPadding(DensityUtil.dip2px(context, 15), DensityUtil.dip2px(context, 10),
						0, DensityUtil.dip2px(context, 10));
				tv.setTextSize(18);
				tv.setText("#" + topic.getName() + "#");
				tv.setEnabled(true);

				tv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent();
						i.putExtra("topic", "#" + topic.getName() + "#");
						setResult(AppConfig.ResultCode.CHOOSE_TOPIC_OK, i);
						finish();
						//关闭Activity的动画
						overridePendingTransition(R.anim.none, R.anim.top_to_bottom);
					}
				});
			}

			return convertView;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (topicTask != null) {
			// Passing true lets a running load be interrupted as well as cancelled.
			topicTask.cancel(true);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		//弹出输入法
		SoftInputUtil.showSoftKeyboard(edtSearchTopicKey);
	}
}
