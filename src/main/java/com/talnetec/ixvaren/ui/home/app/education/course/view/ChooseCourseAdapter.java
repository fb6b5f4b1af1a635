/*
 * Renders each elective course as a tappable row showing name and code, category, an optional
 * teacher and schedule, credits, enrolment against capacity, and a status label. A tap reads the
 * course stored on the row and opens a two-item dialog. Its first item either adds the course or,
 * if the course is confirmed and droppable, drops it through ElectiveBiz inside a
 * BizDataAsyncTask. A successful add or drop posts an UpdateCourseEvent carrying the returned
 * course on the default EventBus; this adapter's own list is not changed here.
 */
package com.talnetec.ixvaren.ui.home.app.education.course.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;
import cn.ixvaren.java.utils.StringUtil;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.adapter.ZYAdapter;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.ui.home.app.education.biz.ElectiveBiz;
import com.talnetec.ixvaren.ui.home.app.education.event.UpdateCourseEvent;
import com.talnetec.ixvaren.ui.home.app.education.model.ElectiveCourse;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ChooseCourseAdapter extends ZYAdapter {
	
	public ChooseCourseAdapter(List<BaseModel> baseModelList, Context context) {
		super(baseModelList, context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ChooseCourseOutlineViewHolder holder = null;
		// Rows are recycled. A new view is inflated, its text views are looked up once, and a
		// holder caching them is stored under the view-holder tag key. A recycled view gets that
		// holder back, so every field below must be reset for the new position.
		if(convertView == null){
			convertView = View.inflate(context, R.layout.item_choose_course, null);
			holder = new ChooseCourseOutlineViewHolder();
			holder.tvCourseNameNumber = (TextView) convertView
					.findViewById(R.id.tv_course_name_number);
			holder.tvCourseType = (TextView) convertView
					.findViewById(R.id.tv_course_type);
			holder.tvCourseTeacher = (TextView) convertView
					.findViewById(R.id.tv_course_teacher);
			holder.tvCourseSubTimeLocation = (TextView) convertView
					.findViewById(R.id.tv_course_sub_time_location);
			holder.tvCourseCredit = (TextView) convertView
					.findViewById(R.id.tv_course_credit);
			holder.tvCourseChosenCapacity = (TextView) convertView
					.findViewById(R.id.tv_course_chosen_capacity);
			holder.tvChooseCourseState = (TextView) convertView
					.findViewById(R.id.tv_choose_course_state);
			convertView.setTag(R.string.convertview_viewholder_tag, holder);
		}else{
			holder = (ChooseCourseOutlineViewHolder) convertView.getTag(R.string.convertview_viewholder_tag);
		}
		ElectiveCourse electiveCourse = (ElectiveCourse) baseModelList.get(position);
		// Confirmed takes priority over conflict, so a confirmed course that also conflicts still
		// shows the confirmed label. Only an unconfirmed, conflicting course gets the conflict
		// colour. Every other case shows the unconfirmed label in the confirmed colour.
		if(electiveCourse.isConfirmed()){
			holder.tvChooseCourseState.setTextColor(context.getResources().getColor(R.color.cc1));
			holder.tvChooseCourseState.setText(context.getString(R.string.choose_course_status_confirmed));
		}else if(!electiveCourse.isConfirmed() && electiveCourse.isConflict()){
			holder.tvChooseCourseState.setTextColor(context.getResources().getColor(R.color.choose_course_uncomfirm_color));
			holder.tvChooseCourseState.setText(context.getString(R.string.choose_course_status_conflict));
		}else{
			holder.tvChooseCourseState.setTextColor(context.getResources().getColor(R.color.cc1));
			holder.tvChooseCourseState.setText(context.getString(R.string.choose_course_status_unconfirme));
		}
		holder.tvCourseNameNumber.setText(context.getString(R.string.choose_course_name_number, 
				electiveCourse.getCourseName(), electiveCourse.getCourseCode()));
		holder.tvCourseCredit.setText(electiveCourse.getCredits());
		holder.tvCourseChosenCapacity.setText(context.getString(R.string.choose_course_reg_stu_count_capacity, 
				electiveCourse.getRegStuCount(), electiveCourse.getCapacity()));
		holder.tvCourseType.setText(context.getString(R.string.choose_course_category_name, electiveCourse.getCategoryName()));
		
		// Teacher and schedule lines are hidden when their text is empty. Setting VISIBLE in the
		// other branch matters because a recycled row may have been hidden for an earlier course.
		if(StringUtil.isEmpty(electiveCourse.getTeacherName())){
			holder.tvCourseTeacher.setVisibility(View.GONE);
		}else{
			holder.tvCourseTeacher.setVisibility(View.VISIBLE);
			holder.tvCourseTeacher.setText(context.getString(R.string.choose_course_teacher_name, 
					electiveCourse.getTeacherName()));
		}
		
		if(StringUtil.isEmpty(electiveCourse.getArrangeInfo())){
			holder.tvCourseSubTimeLocation.setVisibility(View.GONE);
		}else{
			holder.tvCourseSubTimeLocation.setVisibility(View.VISIBLE);
			holder.tvCourseSubTimeLocation.setText(context.getString(R.string.choose_course_arrange_info, 
					electiveCourse.getArrangeInfo()));
		}
		// The course goes under a separate tag key from the holder, so the single shared listener
		// can tell which course was tapped.
		convertView.setTag(R.string.convertview_clicklistener_tag,electiveCourse);
		convertView.setOnClickListener(chooseClick);
		return convertView;
	}
	
	/**
	 * One listener instance serves every row and depends on the course tag set in getView. Only
	 * the first dialog item varies with the confirmation state; the second is always the close
	 * label.
	 */
	private View.OnClickListener chooseClick= new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			ElectiveCourse electiveCourse = (ElectiveCourse) v.getTag(R.string.convertview_clicklistener_tag);
			String[] items = new String[2];
			if(electiveCourse.isConfirmed()){
				items[0] = context.getString(R.string.cancel_choose_course);
				items[1] = context.getString(R.string.choose_course_close);
			}else {
				items[0] = context.getString(R.string.choose_course);
				items[1] = context.getString(R.string.choose_course_close);
			}
			showChooseCourseDialog(electiveCourse, items);
		}
	};
	
	/**
	 * Only which == 0 acts. The close item or a touch outside just dismisses the dialog. The
	 * confirmation check uses the course object captured when the dialog was built.
	 */
	private void showChooseCourseDialog(final ElectiveCourse electiveCourse, final String[] items){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getString(R.string.choose_course_name_number, 
				electiveCourse.getCourseName(), electiveCourse.getCourseCode()))
			.setItems(items, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(which == 0){
					if(!electiveCourse.isConfirmed()){
						chooseCourse(electiveCourse);
					}else{
						// A confirmed course that cannot be dropped is not sent to ElectiveBiz;
						// the unable-to-cancel message is passed to App.Logger.t instead.
						if(electiveCourse.getCanDrop()){
							cancelChooseCourse(electiveCourse);
						}else{
							App.Logger.t(context, context.getString(R.string.unable_cancel_course));
						}
					}
				}
			}
		});
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
	
	/**
	 * Adds by class id, with the base adapter's simple loading view handed to the task. On
	 * success, the course returned by ElectiveBiz.add is the one posted in the event.
	 */
	private void chooseCourse(final ElectiveCourse electiveCourse){
		BizDataAsyncTask<ElectiveCourse> chooseCourseTask = new BizDataAsyncTask<ElectiveCourse>(
				getSimpleLoadingView()) {
			
			@Override
			protected ElectiveCourse doExecute() throws ZYException, BizFailure {
				return ElectiveBiz.add(electiveCourse.getClasseId());
			}
			
			@Override
			protected void onExecuteSucceeded(ElectiveCourse result) {
				App.Logger.t(context, context.getString(R.string.choose_course_msg));
				EventBus.getDefault().post(new UpdateCourseEvent(result));
			}
			
		};
		
		chooseCourseTask.execute();
	}
	
	/**
	 * Drops by elective id, not the class id used for adding, then posts the returned course just
	 * as chooseCourse does.
	 */
	private void cancelChooseCourse(final ElectiveCourse electiveCourse){
		BizDataAsyncTask<ElectiveCourse> cancelChooseCourseTask = new BizDataAsyncTask<ElectiveCourse>(
				getSimpleLoadingView()) {
			
			@Override
			protected ElectiveCourse doExecute() throws ZYException, BizFailure {
				return ElectiveBiz.delete(electiveCourse.getElectiveId());
			}
			
			@Override
			protected void onExecuteSucceeded(ElectiveCourse result) {
				App.Logger.t(context, context.getString(R.string.cancel_choose_course_msg));
				EventBus.getDefault().post(new UpdateCourseEvent(result));
			}
		};
		
		cancelChooseCourseTask.execute();
	}
	
	/**
	 * Caches the seven text views of one course row for reuse by recycled views.
	 */
	private class ChooseCourseOutlineViewHolder {

		TextView tvCourseNameNumber, tvCourseType, tvCourseTeacher, tvChooseCourseState,
			tvCourseSubTimeLocation, tvCourseCredit, tvCourseChosenCapacity;
	}
}
