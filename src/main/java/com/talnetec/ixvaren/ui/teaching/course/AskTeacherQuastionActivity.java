/*
 * Lets the user put a question to a teacher as a titled discussion. The teacher id comes from the
 * "tteacher_id" long extra, which defaults to -1 when absent. Publishing needs both title and body
 * to be non-empty after trimming. It then runs TeachingBiz.initiateTeacherDiscussion in a
 * BizDataAsyncTask shown with the simple loading view, and on success finishes and posts a
 * TalkChangeEvent with the created TTalk. A task still held is cancelled in onDestroy.
 */
package com.talnetec.ixvaren.ui.teaching.course;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.ui.BaseHeaderActivity;
import com.talnetec.ixvaren.ui.teaching.biz.TeachingBiz;
import com.talnetec.ixvaren.ui.teaching.event.TalkChangeEvent;
import com.talnetec.ixvaren.ui.teaching.model.TTalk;

import org.greenrobot.eventbus.EventBus;

public class AskTeacherQuastionActivity extends BaseHeaderActivity {
	private EditText etQuestionTitle;
	private EditText etQuestionContent;
	private BizDataAsyncTask<TTalk> initiateTalkTask;
	private String talkTitle;
	private String talkContent;
	/**
	 * Holds -1 if the caller sent no "tteacher_id"; that value is passed to the request unchanged.
	 */
	private long teacherId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ask_question);
		Intent intent = getIntent();
		teacherId = intent.getLongExtra("tteacher_id", -1);
		setHeaderCenterTextRes(R.string.ask_question);
		setHeaderRightTextRes(R.string.talk_publish);
		initView();

	}

	private void initView() {
		etQuestionTitle = (EditText) findViewById(R.id.et_question_title);
		etQuestionContent = (EditText) findViewById(R.id.et_question_content);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);

	}

	@Override
	protected void onClickHeaderRight() {
		super.onClickHeaderRight();
		talkTitle = etQuestionTitle.getText().toString().trim();
		talkContent = etQuestionContent.getText().toString().trim();
		// Both title and body are required; if either is empty after trimming, only the
		// empty_content message is given.
		if (!TextUtils.isEmpty(talkTitle) && !TextUtils.isEmpty(talkContent)) {
			initiateTalk();
		} else {
			App.Logger.t(AskTeacherQuastionActivity.this, R.string.empty_content);
		}
	}

	private void initiateTalk() {
		initiateTalkTask = new BizDataAsyncTask<TTalk>(getSimpleLoadingView()) {

			@Override
			protected TTalk doExecute() throws ZYException, BizFailure {
				// The arguments go in this order: content, teacher id, title, then the fixed type
				// "question".
				return TeachingBiz.initiateTeacherDiscussion(talkContent,
						teacherId, talkTitle, "question");
			}

			@Override
			protected void onExecuteSucceeded(TTalk tt) {
				App.Logger.t(AskTeacherQuastionActivity.this,
						R.string.initiate_discussion);
				AskTeacherQuastionActivity.this.finish();
				// finish() only schedules the close, so this event is still posted.
				EventBus.getDefault().post(new TalkChangeEvent(tt));
			}

		};
		initiateTalkTask.execute();
	}

	@Override
	protected void onDestroy() {
		// Null until publish is first pressed, so the check avoids cancelling a task that never
		// existed.
		if (initiateTalkTask != null) {
			initiateTalkTask.cancel(true);
		}
		super.onDestroy();
	}
}
