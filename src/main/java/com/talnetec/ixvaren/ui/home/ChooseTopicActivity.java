/*
 * Lets the user pick a topic to insert and returns it as a "#name#" string. getTopics loads all
 * topics on a background task and shows them, category headers included, through
 * ChooseTopicAdapter. Each keystroke filters topicListAll by substring into curTopicList, installs
 * a fresh adapter, and offers the typed text itself as a "#text#" choice. Tapping either a topic
 * row or the typed-text row sets the "topic" extra with CHOOSE_TOPIC_OK and closes with the
 * top-to-bottom animation.
 */
package com.talnetec.ixvaren.ui.home;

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

//点击插入话题以后，出现的筛选话题的Activity。
public class ChooseTopicActivity extends BaseHeaderActivity {
	private EditText edtSearchTopicKey;
	private ListView lvTopils;
	private ChooseTopicAdapter adapter;
	private TextView tvInputTopic;
	
	private BizDataAsyncTask<List<Topic>> topicTask;
	/**
	 * The list the current adapter shows: either topicListAll itself or a filtered copy.
	 */
	private List<Topic> curTopicList;
	private List<Topic> topicListAll;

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
				// A new adapter is built on every keystroke rather than notifying the old one.
				// topicListAll is null until the load finishes, so typing before then shows an empty list.
				curTopicList = searchTopic(s.toString());
				adapter = new ChooseTopicAdapter(ChooseTopicActivity.this, curTopicList);
				lvTopils.setAdapter(adapter);
				
				// Empty text hides the custom-topic row; otherwise that row offers the typed text
				// wrapped in #. For example, typing abc shows #abc#.
				if (s.toString().equals("")) {
					tvInputTopic.setVisibility(View.GONE);
				} else {
					tvInputTopic.setVisibility(View.VISIBLE);
					tvInputTopic.setText("#"+s.toString()+"#");
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
		
		tvInputTopic.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				// Sends the displayed text, already wrapped in #, as the chosen topic.
				i.putExtra("topic", tvInputTopic.getText().toString());
				setResult(AppConfig.ResultCode.CHOOSE_TOPIC_OK,i);
				finish();
				overridePendingTransition(R.anim.none, R.anim.top_to_bottom);
			}
		});
		
		getTopics();
	}

	@Override
	protected void onClickHeaderLeft() {
		// The header back button closes with the same animation used for back press and selection.
		finish();
		overridePendingTransition(R.anim.none, R.anim.top_to_bottom);
	}

	
	private List<Topic> searchTopic(String key) {
		// Returns an empty list before the load finishes. An empty key returns the full list
		// itself, headers included. Any other key returns only non-header topics whose name
		// contains it, case-sensitively, so "ab" matches "tab" but not "AB".
		if (topicListAll == null) {
			return new ArrayList<Topic>();
		}
		if (key.equals("")) {
			return topicListAll;
		} else {
			List<Topic> temp = new ArrayList<Topic>();
			for (Topic topic : topicListAll) {
				if (!topic.isCategory() && topic.getName().contains(key)) {
					temp.add(topic);
				}
			}
			return temp;
		}
	}


	private void getTopics() {
		topicTask = new BizDataAsyncTask<List<Topic>>(getSimpleLoadingView()) {

			@Override
			protected List<Topic> doExecute() throws ZYException,
					BizFailure {
				return WeiboBiz.retrieveTopics();
			}

			@Override
			protected void onExecuteSucceeded(List<Topic> result) {
				// Shows the full list whatever text is already in the search box.
				topicListAll = result;
				curTopicList = topicListAll;
				adapter = new ChooseTopicAdapter(ChooseTopicActivity.this, curTopicList);
				lvTopils.setAdapter(adapter);
			}

		};

		topicTask.execute();
	}
	
	
	public class ChooseTopicAdapter extends BaseAdapter{
		private List<Topic> topics;
		private Context context;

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
			TextView tvName;
			
			// Rows are recycled through the tag, which holds the name view.
			if (convertView == null) {
				convertView = View.inflate(context, R.layout.item_choose_topic_list,
						null);
				
				tvName = (TextView) convertView.findViewById(R.id.tv_name);
				convertView.setTag(tvName);
			} else {
				tvName = (TextView) convertView.getTag();
			}
			
			final Topic topic = (Topic) this.getItem(position);
			// Every property is set in both branches because a recycled row may last have shown
			// the other kind. Headers are disabled and have no listener, so they can't be chosen.
			if(topic.isCategory()){
				tvName.setPadding(DensityUtil.dip2px(context, 5), 0, 0, 0);
				tvName.setBackgroundResource(R.drawable.topic_category_bg);
				tvName.setTextSize(16);
				tvName.setEnabled(false);
				tvName.setText(topic.getName());
				tvName.setOnClickListener(null);
				
			}else{
				tvName.setBackgroundResource(R.drawable.topic_item_selector);
				tvName.setPadding(DensityUtil.dip2px(context, 15), DensityUtil.dip2px(context, 10), 0, DensityUtil.dip2px(context, 10));
				tvName.setTextSize(18);
				tvName.setText("#"+ topic.getName() + "#");
				tvName.setEnabled(true);
				tvName.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						// Returns the name wrapped in #, the same format the typed-text row sends.
						intent.putExtra("topic", "#"+topic.getName()+"#");
						setResult(AppConfig.ResultCode.CHOOSE_TOPIC_OK,intent);
						finish();
						overridePendingTransition(R.anim.none, R.anim.top_to_bottom);
					}
				});
			}
			
			return convertView;
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.none, R.anim.top_to_bottom);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (topicTask != null)
			topicTask.cancel(true);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Opens the keyboard on the search field each time the activity resumes.
		SoftInputUtil.showSoftKeyboard(edtSearchTopicKey);
	}
}
