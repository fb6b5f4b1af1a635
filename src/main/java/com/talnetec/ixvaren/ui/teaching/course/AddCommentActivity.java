/*
 * Lets the user write a comment on a course lesson and publish it. onCreate reads the course
 * ("tcourse") and the lesson id ("tlesson_id") from the launching intent. Pressing the header's
 * right button trims the text and, if it is not empty, starts a BizDataAsyncTask that calls
 * TeachingBiz1.addCourseComment. On success the screen finishes and a CommentActionEvent with
 * CommonAction.ADD, the course id and the new TComment is posted on the default EventBus. Any held
 * task is cancelled in onDestroy.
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
import com.talnetec.ixvaren.ui.teaching.event.CommentActionEvent;
import com.talnetec.ixvaren.ui.teaching.event.CommonAction;
import com.talnetec.ixvaren.ui.teaching.model.TComment;
import com.talnetec.ixvaren.ui.teaching.model.TCourse1;

import org.greenrobot.eventbus.EventBus;

public class AddCommentActivity extends BaseHeaderActivity {
	private EditText etQuestionContent;
	/**
	 * Holds the latest publish task so onDestroy can cancel it; stays null until publish is first
	 * pressed.
	 */
	private BizDataAsyncTask<TComment> addProblemTask;
	private String talkContent;
	/**
	 * Must be supplied by the caller, because both the request and the posted event read its id.
	 */
	private TCourse1 tCourse;
	private String mappingId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_comment);
		Intent intent = getIntent();
		tCourse = (TCourse1) intent.getSerializableExtra("tcourse");
		mappingId = intent.getStringExtra("tlesson_id");

		setHeaderCenterTextRes(R.string.add_comment);
		setHeaderRightTextRes(R.string.talk_publish);
		initView();

	}

	private void initView() {
		etQuestionContent = (EditText) findViewById(R.id.et_question_content);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);

	}

	@Override
	protected void onClickHeaderRight() {
		super.onClickHeaderRight();
		// Trimming means input made only of spaces counts as empty and is never sent.
		talkContent = etQuestionContent.getText().toString().trim();
		if (!TextUtils.isEmpty(talkContent)) {
			initiateTalk();
		} else {
			App.Logger.t(this, R.string.empty_content);
		}
	}

	private void initiateTalk() {
		addProblemTask = new BizDataAsyncTask<TComment>() {

			@Override
			protected TComment doExecute() throws ZYException, BizFailure {
				return TeachingBiz1.addCourseComment(tCourse.getId(),
						mappingId, talkContent);
			}

			@Override
			protected void onExecuteSucceeded(TComment tc) {
				App.Logger.t(AddCommentActivity.this,
						R.string.publish_comment_success);
				// finish() only schedules the close, so the event below is still posted in this
				// callback.
				AddCommentActivity.this.finish();
				EventBus.getDefault().post(
						new CommentActionEvent(CommonAction.ADD, tCourse
								.getId(), tc));
			}

		};
		addProblemTask.execute();
	}

	@Override
	protected void onDestroy() {
		if (addProblemTask != null) {
			// cancel(true) stops a request still running when the screen is destroyed.
			addProblemTask.cancel(true);
		}
		super.onDestroy();
	}
}
