/*
 * Builds and manages the rows of a roll call inside a LinearLayout, one row per Student, taken in
 * list order. process() inflates the rows and shows each student's current status. The row buttons
 * and a status dialog change that status in the Student model itself. A student's first change
 * moves its row to the bottom of the container, animated on API 11 and up. count() later tallies
 * the models by status, and the getters return those tallies.
 */
package com.talnetec.ixvaren.ui.nativeapp.ctr;

import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ixvaren.android.utils.image.load.LoadImageUtil;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.model.AttachPic;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.Student;
import com.talnetec.ixvaren.util.ui.ImageBrowserActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 学生列表按照出勤/缺勤状态进行分组排序
 */
public class CtrResultProcessor {
	private Context context;
	private LinearLayout llContainer;
	private List<BaseModel> studentList;
	private LayoutTransition transition;

	/**
	 * Reusable buffers for window coordinates, filled on each move to the bottom.
	 */
	private int[] startLocation = new int[2];
	private int[] endLocation = new int[2];
	/**
	 * Created only on API 11 and up, together with the transition; moveItemToBottom depends on
	 * both.
	 */
	private ObjectAnimator apperaingAnimator;
	/**
	 * These counters are valid only after count() runs and are not updated as statuses change.
	 */
	private int attenedCount;
	private int unAttendedCount;
	private int unHandledCount;
	private int leaveCount;
	private int leaveEarlyCount;
	private int comeLateCount;

	public CtrResultProcessor(Context context, LinearLayout llContainer, List<BaseModel> studentList) {
		this.context = context;
		this.llContainer = llContainer;
		this.studentList = studentList;
		// Below API 11 no LayoutTransition is set, and rows are never moved.
		if (Build.VERSION.SDK_INT >= 11) {
			transition = new LayoutTransition();
			llContainer.setLayoutTransition(transition);
			apperaingAnimator = ObjectAnimator.ofFloat(null, "translationY", 0f);
		}
	}

	/**
	 * Appends rows to llContainer without clearing it first, and tags each clickable view with its
	 * Student so the shared listeners can find it.
	 */
	public void process() {
		LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		for (BaseModel bm : studentList) {
			Student student = (Student) bm;
			LinearLayout item = (LinearLayout) View.inflate(context, R.layout.item_auto_ctr_student, null);
			ImageView ivAvatar = (ImageView) item.findViewById(R.id.iv_avatar);
			TextView tvName = (TextView) item.findViewById(R.id.tv_name);
			TextView tvStudentId = (TextView) item
					.findViewById(R.id.tv_student_id);
			View llContent = item.findViewById(R.id.ll_content);
			Button btnAttented = (Button) item.findViewById(R.id.btn_attented);
			Button btnUnattented = (Button) item
					.findViewById(R.id.btn_unattented);
			
			// 展示数据
			LoadImageUtil.loadImage(context, student.getFace(), 
					R.drawable.default_avatar_in_message, R.drawable.default_avatar_in_message, ivAvatar);
			// The face URL is stored on the avatar so the shared avatar listener can open it full
			// screen.
			ivAvatar.setTag(R.integer.global_image_tag_one, student.getFace());
			ivAvatar.setOnClickListener(onClickAvatar);
			tvName.setText(student.getName());
			tvStudentId.setText("(" + student.getId() + ")");
			// 设置点击监听器
			llContent.setTag(student);
			llContent.setOnClickListener(contentClickLis);
			btnAttented.setTag(student);
			btnAttented.setOnClickListener(attentedBtnClickLis);
			btnUnattented.setTag(student);
			btnUnattented.setOnClickListener(unattentedBtnClickLis);
			// 设置状态
			final int status = student.getStatus();
			// Rows not yet handled are drawn unselected, which the existing comments describe as
			// grey; any handled status is drawn selected.
			item.setSelected(status != Student.UNHANDLED);
			if (status == Student.UNHANDLED)  {
				btnAttented.setSelected(false);
				btnUnattented.setSelected(false);
			} else if (status == Student.ATTENDED) {
				btnAttented.setSelected(true);
				btnUnattented.setSelected(false);
			} else {
				btnAttented.setSelected(false);
				btnUnattented.setSelected(true);
				btnUnattented.setText(student.getStatusStringRes());
			}

			llContainer.addView(item, llParams);
		}
	}

	/**
	 * Wraps the tagged face URL as a one-item AttachPic list under the "pics" extra for the image
	 * browser.
	 */
	private View.OnClickListener onClickAvatar = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(context, ImageBrowserActivity.class);
			ArrayList<AttachPic> pics = new ArrayList<AttachPic>();
			pics.add(new AttachPic(null, null, (String) v.getTag(R.integer.global_image_tag_one)));
			intent.putExtra("pics", pics);
			context.startActivity(intent);
		}
	};
	
	private View.OnClickListener contentClickLis = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			final Student student = (Student) v.getTag();
			final int oldStatus = student.getStatus();
			// The chosen index is used directly as the new status, so this order must line up with
			// the Student status constants, and the current status is used as the checked index.
			final String[] statusArray = new String[] {
					context.getString(R.string.attended),
					context.getString(R.string.unattended),
					context.getString(R.string.come_late),
					context.getString(R.string.leave_early),
					context.getString(R.string.leave)
			};
			AlertDialog.Builder b = new AlertDialog.Builder(context);
			b.setSingleChoiceItems(statusArray, oldStatus, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int newStatus) {
					// Goes through the same path as the buttons, so a choice equal to the current
					// status does nothing.
					updateStudentStatus(v, student, newStatus);
					dialog.dismiss();
				}
			});
			b.create().show();
		}
	};

	private View.OnClickListener attentedBtnClickLis = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Student s = (Student) v.getTag();
			updateStudentStatus(v, s, Student.ATTENDED);
		}
	};

	private View.OnClickListener unattentedBtnClickLis = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Student s = (Student) v.getTag();
			updateStudentStatus(v, s, Student.UNATTENED);
		}
	};
	
	/**
	 * Takes the clicked view's parent as the row holding both buttons. It moves the row on a
	 * student's first change only, then updates the model and the button states.
	 */
	private void updateStudentStatus(View clickView, Student student, int newStatus) {
		final int oldStatus = student.getStatus();
		if (newStatus == oldStatus) {	//点击相同的不做处理
			return;
		}
		
		final View item = (View) clickView.getParent();
		final Button btnAttented = (Button) item
				.findViewById(R.id.btn_attented);
		final Button btnUnattented = (Button) item
				.findViewById(R.id.btn_unattented);
		// 若原先是未处理状态
		if (oldStatus == Student.UNHANDLED) {
			// 去除显示的灰色状态，改变为彩色显示
			item.setSelected(true);
			// 把此项移动到列表的底部
			moveItemToBottom(item);
		}
		
		// 更新model数据为新状态
		student.setStatus(newStatus);
		
		// Choosing attended resets the unattended button's text, because an earlier status such as
		// leave may have relabelled it.
		if (newStatus == Student.ATTENDED) {
			btnAttented.setSelected(true);
			btnUnattented.setSelected(false);
			btnUnattented.setText(R.string.unattended);
		} else {
			btnAttented.setSelected(false);
			btnUnattented.setSelected(true);
			btnUnattented.setText(student.getStatusStringRes());
		}
	}

	/**
	 * 把此项移动到列表的底部
	 */
	private void moveItemToBottom(View item) {
		// The transition and animator were never created below API 11.
		if (Build.VERSION.SDK_INT < 11) {
			return;
		}
		
		// The last child's position marks roughly where the moved row will land.
		View lastView = llContainer.getChildAt(llContainer.getChildCount() - 1);
		lastView.getLocationInWindow(endLocation);
		item.getLocationInWindow(startLocation);
		// The re-added row starts offset by the gap and slides to zero. For example, a row at
		// y=200 with the last row at y=800 starts at -600 and drops to its new slot.
		apperaingAnimator.setFloatValues(startLocation[1] - endLocation[1], 0f);
		transition.setAnimator(LayoutTransition.APPEARING, apperaingAnimator);
		// 完成移动（注意要先remove再add回来才行）
		llContainer.removeView(item);
		// Only an add triggers the APPEARING animation, which is why the row is removed and then
		// added back.
		llContainer.addView(item, llContainer.getChildCount());
	}

	/**
	 * Resets every counter and walks the list once; a status with no case here is not counted
	 * anywhere.
	 */
	public void count() {
		attenedCount = 0;
		unAttendedCount = 0;
		unHandledCount = 0;
		leaveCount = 0;
		comeLateCount = 0;
		leaveEarlyCount = 0;
		unHandledCount = 0;
		
		for (BaseModel item : studentList) {
			Student student = (Student) item;
			switch (student.getStatus()) {
			case Student.UNHANDLED:
				unHandledCount++;
				break;
			case Student.ATTENDED:
				attenedCount++;
				break;
			case Student.UNATTENED:
				unAttendedCount++;
				break;
			case Student.COME_LATE:
				comeLateCount++;
				break;
			case Student.LEAVE_EARLY:
				leaveEarlyCount++;
				break;
			case Student.LEAVE:
				leaveCount++;
				break;
			}
		}
	}

	public int getUnHandledCount() {
		return unHandledCount;
	}

	public int getAttenedCount() {
		return attenedCount;
	}

	public int getUnAttendedCount() {
		return unAttendedCount;
	}
	
	public int getLeaveEarlyCount() {
		return leaveEarlyCount;
	}
	
	public int getLeaveCount() {
		return leaveCount;
	}

	public int getComeLateCount() {
		return comeLateCount;
	}
}
