/*
 * Lets a teacher go through students who are listed as rows, mark each one as attended or absent,
 * and submit the absent ones. Rows are built from studentList and sorted by status. Each row's two
 * buttons carry their Student as the view tag, so a click changes that shared Student object
 * directly, and a first marking moves the row to the bottom through an animated layout transition.
 * The OK button counts the statuses and shows a confirmation with the totals. Only after the user
 * confirms does a background task send the absent students, to the auto or random endpoint chosen
 * by isAutoCtr.
 */
package com.talnetec.ixvaren.ui.nativeapp.ctr;

import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class NoFinishedCtrActivity extends BaseActivity {
    /**
     * Reusable buffers filled by getLocationInWindow in moveItemToBottom; index 1 holds the
     * vertical window coordinate that the slide animation uses.
     */
    private int[] startLocation = new int[2];
	private int[] endLocation = new int[2];
	private LinearLayout llStudentsContainer;
	/**
	 * transition and apperaingAnimator are created only on API 11 and above and stay null
	 * otherwise, which is why every moveItemToBottom call is guarded by the same version check.
	 */
	private LayoutTransition transition;
	private ObjectAnimator apperaingAnimator;
	private List<BaseModel> studentList;
	private boolean isAutoCtr;
	private Course course;
	private int randomCount;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_finished_random_ctr);
        llContentContainer.setBackgroundColor(0xF2FFFFFF);
        init();
    }
    
    private void init() {
    	Intent intent = getIntent();
    	course = (Course) intent.getSerializableExtra("course");
    	// Defaults to 0 when the "count" extra is absent; it is used only as the first figure of
    	// the random prompt message.
    	randomCount = intent.getIntExtra("count", 0);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
		llStudentsContainer = (LinearLayout) findViewById(R.id.ll_students_container);
		if (Build.VERSION.SDK_INT >= 11) {
			transition = new LayoutTransition();
			llStudentsContainer.setLayoutTransition(transition);
			// The animator has no target because the LayoutTransition applies it to whichever view
			// appears; moveItemToBottom sets its start value before each move.
			apperaingAnimator = ObjectAnimator.ofFloat(null, "translationY", 0.0F);
		}
		getStudentList();
    	
    }

	private void initAbsentStudentView() {
		// Orders rows by ascending status, so students sharing a status stay grouped; for example,
		// statuses 1 and 3 compare as -2, which puts the first student earlier.
		Collections.sort(studentList, new Comparator<BaseModel>() {
			@Override
			public int compare(BaseModel lhs, BaseModel rhs) {
				if (((Student)lhs).getStatus() == ((Student)rhs).getStatus()) 
					return 0;
				return ((Student)lhs).getStatus() - ((Student)rhs).getStatus();
				
			}
		});
		findViewById(R.id.btn_ok).setOnClickListener(this);
		LayoutParams llp = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// One inflated row per Student; both buttons are tagged with that Student so the shared
		// listeners know which record to change.
		for (Object obj : studentList) {
			Student stu = (Student) obj;
			LinearLayout ll = (LinearLayout) View.inflate(this,
					R.layout.item_auto_ctr_student, null);
			TextView tvName = (TextView) ll.findViewById(R.id.tv_name);
			TextView tvNumber = (TextView) ll.findViewById(R.id.tv_student_id);
			Button btnAttented = (Button) ll.findViewById(R.id.btn_attented);
			Button btnUnattented = (Button) ll
					.findViewById(R.id.btn_unattented);
			tvName.setText(stu.getName());
			tvNumber.setText("(" + stu.getId() + ")");
			btnAttented.setTag(stu);
			btnAttented.setOnClickListener(attentedBtnClickLis);
			btnUnattented.setTag(stu);
			btnUnattented.setOnClickListener(unattentedBtnClickLis);
			llStudentsContainer.addView(ll, llp);
			// Students who already have a status start out selected, with their chosen button
			// highlighted, matching how a row looks after being clicked.
			if (stu.getStatus() != Student.UNHANDLED) {
				ll.setSelected(true);
				if (stu.getStatus() == Student.ATTENDED) {
					btnAttented.setBackgroundResource(R.drawable.btn_student_state_attent_selector);
					
				} else if (stu.getStatus() == Student.UNATTENED) {
					btnUnattented.setBackgroundResource(R.drawable.btn_student_state_attent_selector);
					
				}
			} 
		}		
	}
	
	/**
	 * Handles the attended button: an unhandled student is marked and their row is moved to the
	 * bottom, while an absent student is switched to attended in place and the absent button's
	 * look is reset.
	 */
	private OnClickListener attentedBtnClickLis = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Student stu = (Student) v.getTag();
			if (stu.getStatus() == Student.UNHANDLED) {
				// The button's direct parent is the row, so selecting it marks the whole row as
				// handled.
				ViewGroup ll = (ViewGroup) v.getParent();
				ll.setSelected(true);
				stu.setStatus(Student.ATTENDED);
				v.setBackgroundResource(R.drawable.btn_student_state_attent_selector);

				if (Build.VERSION.SDK_INT >= 11) {
					moveItemToBottom(v);
				}
			} else if (stu.getStatus() == Student.UNATTENED) {
                stu.setStatus(Student.ATTENDED);
                v.setBackgroundResource(R.drawable.btn_student_state_attent_selector);
                
                ViewGroup ll = (ViewGroup) v.getParent();
                Button btn = (Button) ll.findViewById(R.id.btn_unattented);
                btn.setBackgroundResource(R.drawable.btn_student_state_absent_selector);
			}
		}
	};
	
	/**
	 * Mirror of the attended listener: an unhandled student becomes absent and their row moves
	 * down, while an attended student switches in place and the attended button's background is
	 * reset.
	 */
	private OnClickListener unattentedBtnClickLis = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Student stu = (Student) v.getTag();
			if (stu.getStatus() == Student.UNHANDLED) {
				ViewGroup ll = (ViewGroup) v.getParent();
				ll.setSelected(true);
				stu.setStatus(Student.UNATTENED);
				v.setBackgroundResource(R.drawable.btn_student_state_attent_selector);

				if (Build.VERSION.SDK_INT >= 11) {
					moveItemToBottom(v);
				}
			} else if (stu.getStatus() == Student.ATTENDED) {
				stu.setStatus(Student.UNATTENED);
				v.setBackgroundResource(R.drawable.btn_student_state_attent_selector);
				ViewGroup ll = (ViewGroup) v.getParent();
				Button btn = (Button) ll.findViewById(R.id.btn_attented);
				btn.setBackgroundResource(R.drawable.ctr_btn_green_selector);
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_cancel:
			// Cancelling asks for confirmation first; the confirmed task does no work in doExecute
			// and only closes the screen once it succeeds.
			new PromptOkCancel(this) {
				@Override
				protected void onOk() {
					new BizDataAsyncTask<Void>(getSimpleLoadingView()) {

						@Override
						protected Void doExecute() throws ZYException,
								BizFailure {
							return null;
						}

						@Override
						protected void onExecuteSucceeded(Void result) {
							back();
						}
					}.execute();
				}
			}.show(R.string.prompt, R.string.cancel_unfinished_ctr_prompt);
			break;
		case R.id.btn_ok:
			// OK is ignored until a student list exists, since commit iterates it.
			if (studentList == null) return;
			commit();
			break;
		}
	}
	
	private void commit() {
		// Counts are recomputed here so the prompt reflects the current marks, not those of an
		// earlier OK press.
		countStudentsStatus();
		String msg = null;
		// This screen marks only attended and absent, so leave, late and left early are 0 in both
		// messages. The random message takes randomCount followed by attended, absent, leave, late,
		// left early and unhandled, in that order.
		if (isAutoCtr) {
			msg = getString(R.string.auto_ctr_prompt_msg, unAttenedCount, 0, 0, 0);
		} else {
			msg = getString(R.string.random_ctr_prompt_msg, randomCount, attenedCount, unAttenedCount,
					0, 0, 0, unHandleCount);
		}
		// Nothing is sent until the user confirms the summary dialog.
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
				List<BaseModel> list = getunAttenedStudents();
				// With no absent students no server call is made.
				if (list.size() == 0) {
					return null;
				}
				// The absent list is sent to the server as a JSON string built from the whole
				// Student objects.
				String ids = genUnAttenedStudentIdsString(list);
				if (isAutoCtr) {
					CtrBiz.commitAutoCtrResult(course.getId(), ids);
				} else {
					CtrBiz.commitRandomCtrResult(course.getId(), ids);
				}
				return null;
			}

			@Override
			protected void onExecuteSucceeded(Void result) {
				App.Logger.t(NoFinishedCtrActivity.this, R.string.ctr_finish);
				finish();
				overridePendingTransition(R.anim.none, R.anim.top_to_bottom);
			}
		}.execute();
	}
	
    /**
     * Filled by countStudentsStatus and read only by commit when it builds the prompt message.
     */
    private int unHandleCount;
    private int unAttenedCount;
    private int attenedCount;
	/**
	 * 考勤已经完成，统计各状态人数
	 */
	private void countStudentsStatus() {
		// Reset before counting so repeated commits do not add up; statuses other than the three
		// listed are counted nowhere.
		unHandleCount = 0;
		unAttenedCount = 0;
		attenedCount = 0;
		for (BaseModel obj : studentList) {
			Student stu = (Student) obj;
			switch (stu.getStatus()) {
			case Student.UNHANDLED:
				unHandleCount++;
				break;
			case Student.ATTENDED:
				attenedCount++;
				break;
			case Student.UNATTENED:
				unAttenedCount++;
				break;
			}
		}
	}
	
	/**
	 * 获取所有未考勤的学生信息
	 */
	private List<BaseModel> getunAttenedStudents() {
		List<BaseModel> list = new ArrayList<BaseModel>();
		for (BaseModel model : studentList) {
			Student stu = (Student) model;
			// Only students marked absent are collected; attended and unhandled students are left
			// out.
			if (stu.getStatus() == Student.UNATTENED) {
				list.add(model);
			}
		}
		return list;
	}
	
	/**
	 * 将学生列表序列化为JSON
	 */
	private String genUnAttenedStudentIdsString(List<BaseModel> list) {
		// Gson serializes every field of each model, so the result is a JSON array of student
		// objects, not a plain list of ids.
		Gson gson = new GsonBuilder().create();
		return gson.toJson(list);
	}

    @SuppressLint("NewApi")
	private void moveItemToBottom(View item) {
		// The clicked button's parent is the row to move; the current last row marks where it will
		// end up.
		LinearLayout ll = (LinearLayout) item.getParent();
		LinearLayout lastLlItem = (LinearLayout) llStudentsContainer
				.getChildAt(llStudentsContainer.getChildCount() - 1);
		lastLlItem.getLocationInWindow(endLocation);
		ll.getLocationInWindow(startLocation);
		// The appear animation starts at the row's old offset and slides to 0; for example, a row
		// at y=300 with the last row at y=900 animates from -600 to its new place.
		apperaingAnimator.setFloatValues(startLocation[1] - endLocation[1], 0);
		transition.setAnimator(LayoutTransition.APPEARING, apperaingAnimator);
		// Removing and re-adding at the child count puts the row at the end, which triggers the
		// APPEARING animation configured just above.
		llStudentsContainer.removeView(ll);
		llStudentsContainer.addView(ll, llStudentsContainer.getChildCount());
	}
	
	@Override
    public void onBackPressed() {
    	back();
    }
	
	/**
	 * Closes with a slide-down exit animation and no enter animation for the screen underneath.
	 */
	private void back() {
		finish();
		overridePendingTransition(R.anim.none, R.anim.top_to_bottom);
	}
	
	private void getStudentList() {
		
	}
}
