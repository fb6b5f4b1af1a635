/*
 * Runs a random roll call for one course. It loads a server-chosen set of students and hands them
 * to CtrResultProcessor, which lays them out in the container and works on those same Student
 * objects. On OK it shows the totals and, once the user confirms, submits every student who has
 * been marked. Loading goes through CtrLoadingView, which shows progress, switches to an error
 * state on failure, timeout or no network, and re-runs the same fetch on reload. studentList stays
 * null until a fetch succeeds, and the OK handler relies on that.
 */
package com.talnetec.ixvaren.ui.nativeapp.ctr;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import cn.ixvaren.android.utils.PromptOkCancel;
import cn.ixvaren.android.view.loadingview.OnReloadListener;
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
import com.talnetec.ixvaren.widget.CtrLoadingView;

import java.util.ArrayList;
import java.util.List;

/**
 * 随机点名
 */
public class RandomCtrActivity extends BaseActivity {
	private CtrLoadingView loadingView;
	private LinearLayout llStudentsContainer;
	private ScrollView scrollView;
	private List<BaseModel> studentList;
	private CtrResultProcessor processor;
	private Course course;
	private int randomCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_random_ctr);
		llContentContainer.setBackgroundColor(0xF2FFFFFF);
		init();
	}

	private void init() {
		Intent intent = getIntent();
		course = (Course) intent.getSerializableExtra("course");
		// 0 when the extra is absent; a successful fetch then replaces it with the number of
		// students returned.
		randomCount = intent.getIntExtra("count", 0);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
		llStudentsContainer = (LinearLayout) findViewById(R.id.ll_students_container);
		scrollView = (ScrollView) findViewById(R.id.scroll_view);
		loadingView = (CtrLoadingView) findViewById(R.id.ctr_loading_view_id);
		// Reload simply repeats the initial fetch, which hides the list and shows progress again.
		loadingView.setOnReloadListener(new OnReloadListener() {
			@Override
			public void onReload() {
				getStudentList();
			}
		});
		getStudentList();
	}

	private void initAbsentStudentView() {
		findViewById(R.id.btn_ok).setOnClickListener(this);
		// Every status is reset to UNHANDLED before display, so the processor starts with no
		// student marked whatever the server sent.
		for (BaseModel obj : studentList) {
			Student stu = (Student) obj;
			stu.setStatus(Student.UNHANDLED);
		}
		// A new processor is built for each successful load and gets the same list, so marks it
		// records change the Student objects in studentList.
		processor = new CtrResultProcessor(this, llStudentsContainer,
				studentList);
		processor.process();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_cancel:
			back();
			break;
		case R.id.btn_ok:
			if (studentList == null)
				return;
			commit();
			break;
		}
	}

	private void commit() {
		// count() must run first so the getters below return totals for the current marks.
		processor.count();
		String msg = getString(R.string.random_ctr_prompt_msg, randomCount,
				processor.getAttenedCount(), processor.getUnAttendedCount(),
				processor.getLeaveCount(), processor.getComeLateCount(),
				processor.getLeaveEarlyCount(), processor.getUnHandledCount());
		new PromptOkCancel(this) {
			@Override
			protected void onOk() {
				doCommit();
			}
		}.show(msg);
	}

	private void doCommit() {
		new BizDataAsyncTask<Void>(getSimpleLoadingView()) {

			@Override
			protected Void doExecute() throws ZYException, BizFailure {
				// The server always receives an array, "[]" when nobody is marked, so the commit
				// call is made even with an empty result.
				String ids = "[]";
				List<BaseModel> list = getunAttenedStudents();
				if (list.size() != 0) {
					ids = genUnAttenedStudentIdsString(list);
				}
				CtrBiz.commitRandomCtrResult(course.getId(), ids);
				return null;
			}

			@Override
			protected void onExecuteSucceeded(Void result) {
				App.Logger.t(RandomCtrActivity.this, R.string.ctr_finish);
				finish();
				overridePendingTransition(R.anim.none, R.anim.top_to_bottom);
			}
		}.execute();
	}

	private void getStudentList() {
		new BizDataAsyncTask<List<BaseModel>>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// The list is hidden while loading so no stale rows show next to the spinner.
				loadingView.showForLoading();
				scrollView.setVisibility(View.GONE);
			}

			@Override
			protected List<BaseModel> doExecute() throws ZYException,
					BizFailure {
				return CtrBiz.retrieveRandomCtrStudents(course.getId(),
						course.getType(), randomCount);
			}

			// If no count was passed, randomCount becomes the number of students returned, so a
			// result of 6 makes the prompt report 6 as the first figure.
			@Override
			protected void onExecuteSucceeded(List<BaseModel> result) {
				// 设置RandomCount
				if (randomCount == 0)
					randomCount = result.size();

				loadingView.hide();
				scrollView.setVisibility(View.VISIBLE);
				studentList = result;
				initAbsentStudentView();
			}

			// Each failure path keeps the base handling and then switches to the error view, whose
			// reload retries the fetch.
			@Override
			protected void onExecuteException(ZYException e) {
				super.onExecuteException(e);
				loadingView.showForError();
			}

			@Override
			protected void onExecuteFailure(BizFailure failure) {
				super.onExecuteFailure(failure);
				loadingView.showForError();
			}

			@Override
			protected void onNetworkNotAvailable() {
				super.onNetworkNotAvailable();
				loadingView.showForError();
			}

			@Override
			protected void onOperationTimeout() {
				super.onOperationTimeout();
				loadingView.showForError();
			}

		}.execute();
	}

	/**
	 * 获取所有已处理的学生信息
	 */
	private List<BaseModel> getunAttenedStudents() {
		// Despite the name, this collects every student whose status is not UNHANDLED, including
		// attended ones, so all marked students are sent.
		List<BaseModel> list = new ArrayList<BaseModel>();
		for (BaseModel model : studentList) {
			Student stu = (Student) model;
			if (stu.getStatus() != Student.UNHANDLED) {
				list.add(model);
			}
		}
		return list;
	}

	/**
	 * 将学生列表序列化为JSON
	 */
	private String genUnAttenedStudentIdsString(List<BaseModel> list) {
		// Serializes the full student models as a JSON array, not just their ids.
		Gson gson = new GsonBuilder().create();
		return gson.toJson(list);
	}

	@Override
	public void onBackPressed() {
		back();
	}

	/**
	 * Closes with a slide-down exit animation.
	 */
	private void back() {
		finish();
		overridePendingTransition(R.anim.none, R.anim.top_to_bottom);
	}
}
