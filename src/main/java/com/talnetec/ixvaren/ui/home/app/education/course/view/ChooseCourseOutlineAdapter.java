/*
 * Renders each elective outline row with its category name, credit and course-count limits with
 * current progress, and the selection time window. Tapping a row opens ChooseCourseActivity for
 * that outline. The outline is stored on each row as a tag, and the shared click listener reads it
 * back to send it as an Intent extra.
 */
package com.talnetec.ixvaren.ui.home.app.education.course.view;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.adapter.ZYAdapter;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.ui.home.app.education.course.ChooseCourseActivity;
import com.talnetec.ixvaren.ui.home.app.education.model.ElectiveOutLine;

import java.util.List;

public class ChooseCourseOutlineAdapter extends ZYAdapter {

	public ChooseCourseOutlineAdapter(List<BaseModel> baseModelList, Context context) {
		super(baseModelList, context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ChooseCourseOutlineViewHolder holder = null;
		// A holder is inflated and cached only for new rows. Recycled rows reuse it, and all four
		// texts are rewritten below.
		if(convertView == null){
			convertView = View.inflate(context, R.layout.item_choose_course_outline, null);
			holder = new ChooseCourseOutlineViewHolder();
			holder.tvOutlineTitle = (TextView) convertView.findViewById(R.id.tv_outline_title);
			holder.tvOutlineCredit = (TextView) convertView.findViewById(R.id.tv_outline_credit);
			holder.tvOutlineSeveralCourse = (TextView) convertView.findViewById(R.id.tv_outline_several_course);
			holder.tvOutlineTimeLimit = (TextView) convertView.findViewById(R.id.tv_outline_time_limit);
			convertView.setTag(R.string.convertview_viewholder_tag, holder);
		}else {
			holder = (ChooseCourseOutlineViewHolder) convertView.getTag(R.string.convertview_viewholder_tag);
		}
		
		ElectiveOutLine electiveOutline = (ElectiveOutLine) this.baseModelList.get(position);
		holder.tvOutlineTitle.setText(electiveOutline.getCourseCategoryName());
		// Arguments go in the order minimum, maximum, current, so the string resource must use
		// that order. The course-count line follows the same pattern.
		holder.tvOutlineCredit.setText(context.getString(R.string.choose_course_credit_limit, 
				electiveOutline.getMinCredits(), electiveOutline.getMaxCredits(), 
				electiveOutline.getCurrentCredits()));
		holder.tvOutlineSeveralCourse.setText(context.getString(R.string.choose_course_number_limit, 
				electiveOutline.getMinCourses(), electiveOutline.getMaxCourses(), 
				electiveOutline.getCurrentCourses()));
		holder.tvOutlineTimeLimit.setText(context.getString(R.string.choose_course_time_limit, 
				electiveOutline.getStartTime(), electiveOutline.getEndTime()));
		convertView.setTag(R.string.convertview_clicklistener_tag,electiveOutline);
		convertView.setOnClickListener(click);
		return convertView;
	}
	
	private View.OnClickListener click = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			ElectiveOutLine electiveOutline = (ElectiveOutLine) v.getTag(R.string.convertview_clicklistener_tag);
			Intent intent = new Intent(context, ChooseCourseActivity.class);
			// The whole outline object is put in the Intent, which compiles only if
			// ElectiveOutLine is Serializable or Parcelable. ChooseCourseActivity must read it
			// back under this exact key.
			intent.putExtra("eletive_one_line", electiveOutline);
			context.startActivity(intent);
		}
	};
	
	/**
	 * Holds the four text views of one outline row.
	 */
	private class ChooseCourseOutlineViewHolder {
		
		TextView tvOutlineTitle, tvOutlineCredit, tvOutlineSeveralCourse, tvOutlineTimeLimit;
	}

}
