/*
 * Creates a new lesson note or edits an existing one, reusing the comment layout. If the intent
 * carries a "tnote", the screen is in edit mode: the note's mapping id becomes the lesson id and
 * its text prefills the field; otherwise the lesson id comes from "tlesson_id". Publishing trims
 * the text, then calls either TeachingBiz1.updateNote or TeachingBiz1.addNoteWork in a
 * BizDataAsyncTask. On success it posts a NoteActionEvent (UPDATE or ADD) with the course id and
 * the note, then finishes.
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
import com.talnetec.ixvaren.ui.teaching.event.CommonAction;
import com.talnetec.ixvaren.ui.teaching.event.NoteActionEvent;
import com.talnetec.ixvaren.ui.teaching.model.TCourse1;
import com.talnetec.ixvaren.ui.teaching.model.TNote;

import org.greenrobot.eventbus.EventBus;

public class AddNoteActivity extends BaseHeaderActivity {
	private EditText etQuestionContent;
	private BizDataAsyncTask<TNote> addProblemTask;
	private String talkContent;
	private TCourse1 tCourse;
	private String lessonId;
	/**
	 * Non-null only in edit mode; each later choice between update and add tests this field.
	 */
	private TNote tNote;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_comment);
		Intent intent = getIntent();
		if (intent.hasExtra("tnote")) {
			tNote = (TNote) intent.getSerializableExtra("tnote");
			lessonId = tNote.getMappingId();
		} else {
			lessonId = intent.getStringExtra("tlesson_id");
		}
		// Read in both modes, so the caller must pass "tcourse" even when editing: tCourse.getId()
		// is used by addNoteWork and by both event branches.
		tCourse = (TCourse1) intent.getSerializableExtra("tcourse");
		setHeaderCenterTextRes(R.string.add_note);
		setHeaderRightTextRes(R.string.talk_publish);
		initView();

	}

	private void initView() {
		etQuestionContent = (EditText) findViewById(R.id.et_question_content);
		if (tNote != null) {
			etQuestionContent.setText(tNote.getNoteText());
			// Moves the cursor to the end of the prefilled text, e.g. after the 12th character of
			// a 12-character note.
			etQuestionContent.setSelection(tNote.getNoteText().length());
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);

	}

	@Override
	protected void onClickHeaderRight() {
		super.onClickHeaderRight();
		talkContent = etQuestionContent.getText().toString().trim();
		if (!TextUtils.isEmpty(talkContent)) {
			initiateTalk();
		} else {
			App.Logger.t(this, R.string.empty_content);
		}
	}

	private void initiateTalk() {
		addProblemTask = new BizDataAsyncTask<TNote>() {

			@Override
			protected TNote doExecute() throws ZYException, BizFailure {
				if (tNote != null) {
					// The update call returns nothing, so the local note object is given the new
					// text and returned as the result; that same object then travels in the UPDATE
					// event.
					TeachingBiz1.updateNote(tNote.getId(), talkContent);
					tNote.setNoteText(talkContent);
					return tNote;
				} else {
					return TeachingBiz1.addNoteWork(tCourse.getId(), lessonId,
							talkContent);
				}
			}

			@Override
			protected void onExecuteSucceeded(TNote tNote) {
				// The parameter shadows the field, so the outer field is read explicitly to tell
				// edit mode from add mode.
				if (AddNoteActivity.this.tNote != null) {
					App.Logger.t(AddNoteActivity.this,
							R.string.update_note_success);
					EventBus.getDefault().post(
							new NoteActionEvent(CommonAction.UPDATE, tCourse
									.getId(), tNote));
				} else {
					App.Logger.t(AddNoteActivity.this,
							R.string.publish_note_success);
					EventBus.getDefault().post(
							new NoteActionEvent(CommonAction.ADD, tCourse
									.getId(), tNote));
				}
				AddNoteActivity.this.finish();
			}

		};
		addProblemTask.execute();
	}

	@Override
	protected void onDestroy() {
		if (addProblemTask != null) {
			addProblemTask.cancel(true);
		}
		super.onDestroy();
	}
}
