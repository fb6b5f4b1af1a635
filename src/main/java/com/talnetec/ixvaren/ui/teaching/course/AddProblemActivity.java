/*
 * Lets the user ask a question in a course by entering a title and a body. The course id comes
 * from the "tcourse_id" intent extra. Publishing requires both fields to be non-empty after
 * trimming. It then runs TeachingBiz1.addProblem in a BizDataAsyncTask, and on success finishes
 * the screen and posts a ProblemChangeEvent carrying the new TProblem. A task still held is
 * cancelled in onDestroy.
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
import com.talnetec.ixvaren.ui.teaching.biz.TeachingBiz1;
import com.talnetec.ixvaren.ui.teaching.event.ProblemChangeEvent;
import com.talnetec.ixvaren.ui.teaching.model.TProblem;

import org.greenrobot.eventbus.EventBus;

public class AddProblemActivity extends BaseHeaderActivity {
	private EditText etQuestionTitle;
	private EditText etQuestionContent;
	private BizDataAsyncTask<TProblem> addProblemTask;
	private String talkTitle;
	private String talkContent;
	/**
	 * Passed straight to addProblem; if the extra is absent this is null.
	 */
	private String courseId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ask_question);
		Intent intent = getIntent();
		courseId = intent.getStringExtra("tcourse_id");
		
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
		// Both checks must pass: a title with an empty body, or the reverse, only produces the
		// empty_content message.
		if (!TextUtils.isEmpty(talkTitle) && !TextUtils.isEmpty(talkContent)) {
			initiateTalk();
		} else {
			App.Logger.t(this, R.string.empty_content);
		}
	}

	private void initiateTalk() {
		addProblemTask = new BizDataAsyncTask<TProblem>() {

			@Override
			protected TProblem doExecute() throws ZYException, BizFailure {
				return TeachingBiz1.addProblem(courseId,
						talkTitle, talkContent);
			}

			@Override
			protected void onExecuteSucceeded(TProblem tp) {
				App.Logger.t(AddProblemActivity.this,
						R.string.initiate_discussion);
				// finish() only schedules the close, so the event below is still posted.
				AddProblemActivity.this.finish();
				EventBus.getDefault().post(new ProblemChangeEvent(tp));
			}

		};
		addProblemTask.execute();
	}

	@Override
	protected void onDestroy() {
		if (addProblemTask != null) {
			// Stops a request still running when the screen is destroyed.
			addProblemTask.cancel(true);
		}
		super.onDestroy();
	}
}
