/*
 * Shows the absent-student list passed in through the intent, lets the user adjust each student's
 * status through a CtrResultProcessor, and uploads the result for the course. onCreate calls init,
 * which reads the "course" and "unattened_students" extras. For an empty list it shows an
 * all-attended message; otherwise it builds the processor over the student container. The ok
 * button goes through commit, which shows a summary of the processor's counts before doCommit, or
 * straight to doCommit when no processor exists. Cancel and back both ask for confirmation before
 * closing with a slide-down animation.
 */
package com.talnetec.ixvaren.ui.nativeapp.ctr;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.ixvaren.android.utils.PromptOkCancel;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.CtrBiz;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.Course;
import com.talnetec.ixvaren.model.Student;
import com.talnetec.ixvaren.ui.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class AutoCtrProcessActivity extends BaseActivity implements
		View.OnClickListener {

	private Course course;
	private List<BaseModel> studentList;
	/**
	 * Created only when the student list is non-empty and null otherwise, which onClick uses to
	 * skip the summary dialog.
	 */
	private CtrResultProcessor processor;

	private LinearLayout llStudentsContainer;
	private TextView tvPrompt, tvPromptAllAttened;
	private ScrollView scrollView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_auto_ctr_process);
		llContentContainer.setBackgroundColor(0xf2ffffff);
		init();
	}

	private void init() {
		Intent intent = getIntent();
		course = (Course) intent.getSerializableExtra("course");
		// Unchecked cast; every element must be a Student, since getunAttenedStudents casts each
		// one.
		studentList = (List<BaseModel>) intent
				.getSerializableExtra("unattened_students");

		tvPrompt = (TextView) findViewById(R.id.tv_prompt_absent_student);
		// The prompt is formatted with the number of students passed in, so a list of 5 shows 5.
		int totalCount = studentList.size();
		tvPrompt.setText(getString(R.string.prompt_absent_student_list,
				totalCount));
		tvPromptAllAttened = (TextView) findViewById(R.id.tv_prompt_all_attened);
		scrollView = (ScrollView) findViewById(R.id.scroll_view);

		findViewById(R.id.btn_cancel).setOnClickListener(this);
		llStudentsContainer = (LinearLayout) findViewById(R.id.ll_students_container);
		findViewById(R.id.btn_ok).setOnClickListener(this);

		// With no students, the scroll list and count prompt are hidden and only the all-attended
		// message shows, leaving processor null.
		if (studentList.size() == 0) {
			scrollView.setVisibility(View.GONE);
			tvPrompt.setVisibility(View.GONE);
			tvPromptAllAttened.setVisibility(View.VISIBLE);
		} else {
			initAbsentStudentView();
		}
	}

	private void initAbsentStudentView() {
		processor = new CtrResultProcessor(this, llStudentsContainer,
				studentList);
		processor.process();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_cancel:
			new PromptOkCancel(this) {

				@Override
				protected void onOk() {
					back();
				}

			}.show(R.string.prompt,
					R.string.prompt_cancel_auto_ctr_process);
			break;

		case R.id.btn_ok:
			// The ok button still works when the list is empty; the processor exists only when the
			// list had students, so without it the result is uploaded directly.
			if (studentList == null) {
				return;
			}
			if (processor == null) {
				doCommit();
				break;
			}
			commit();
			break;
		}
	}

	private void commit() {
		// count runs before the four getters are read for the confirmation message, and the upload
		// happens only if the user confirms.
		processor.count();
		new PromptOkCancel(this) {

			@Override
			protected void onOk() {
				doCommit();
			}

		}.show(getString(R.string.auto_ctr_prompt_msg, processor
				.getUnAttendedCount(), processor.getLeaveCount(), processor
				.getComeLateCount(), processor.getLeaveEarlyCount()));
	}

	private void doCommit() {
		new BizDataAsyncTask<Void>(getSimpleLoadingView()) {

			@Override
			protected Void doExecute() throws ZYException, BizFailure {
				List<BaseModel> unAttenedStudentIds = getunAttenedStudents();
				String tmp = "[]";
				// An empty selection is sent as the literal empty JSON array; otherwise Gson
				// serializes the whole student objects, not only their ids.
				if (unAttenedStudentIds.size() != 0) {
					tmp = genUnAttenedStudentIdsString(unAttenedStudentIds);
				}
				final String unAttenedStudentsIdString = tmp;

				CtrBiz.commitAutoCtrResult(course.getId(),
						unAttenedStudentsIdString);
				return null;
			}

			@Override
			protected void onExecuteSucceeded(Void result) {
				// Runs only after a successful upload: it shows the finish message, closes the
				// screen and plays the slide-down exit.
				App.Logger.t(AutoCtrProcessActivity.this, R.string.ctr_finish);
				AutoCtrProcessActivity.this.finish();
				AutoCtrProcessActivity.this.overridePendingTransition(R.anim.none,R.anim.top_to_bottom);
			}

		}.execute();
	}

	/**
	 * Keeps, in list order, every student whose status is anything other than Student.UNHANDLED;
	 * for example, statuses [UNHANDLED, other, UNHANDLED] yield a one-element list. A non-Student
	 * element throws ClassCastException.
	 */
	private List<BaseModel> getunAttenedStudents() {
		List<BaseModel> list = new ArrayList<BaseModel>();
		for (BaseModel baseModel : studentList) {
			Student student = (Student) baseModel;
			if (student.getStatus() == Student.UNHANDLED) {
				continue;
			}
			list.add(baseModel);
		}
		return list;
	}

	private String genUnAttenedStudentIdsString(List<BaseModel> list) {
		String idsString;
		Gson gson = new GsonBuilder().create();
		// Gson writes each model as one element of a JSON array, including all of its
		// non-transient fields.
		idsString = gson.toJson(list);

		return idsString;
	}

	@Override
	public void onBackPressed() {
		new PromptOkCancel(this) {

			@Override
			protected void onOk() {
				back();
			}

		}.show(R.string.prompt, R.string.prompt_cancel_auto_ctr_process);
	}

	/**
	 * Shared by the cancel dialog and the back dialog, so both exits use the same animation.
	 */
	private void back() {
		AutoCtrProcessActivity.this.finish();
		AutoCtrProcessActivity.this.overridePendingTransition(R.anim.none, R.anim.top_to_bottom);
	}
}
