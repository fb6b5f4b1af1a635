/*
 * An adapter for a list of TCourse1 entries laid out with item_teaching_all_source, whose rows
 * cache an image and three text views in a ViewHolder. getView either inflates a row or reuses a
 * recycled one, keeps the holder under the view-holder tag, and returns the row. The click
 * listener field reads a TCourse from the click tag of the tapped view, turns it into JSON with
 * Gson and starts CourseDetailActivity with it as the "tcourse" extra.
 */
package com.talnetec.ixvaren.ui.teaching.view;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.GsonBuilder;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.ui.teaching.course.CourseDetailActivity;
import com.talnetec.ixvaren.ui.teaching.model.TCourse;
import com.talnetec.ixvaren.ui.teaching.model.TCourse1;

import java.util.List;

public class TeachingAllCourseAdapter extends BaseAdapter {

	private Context context;
	private List<TCourse1> courses;

	public TeachingAllCourseAdapter(Context context, List<TCourse1> courses) {
		this.context = context;
		this.courses = courses;
	}

	@Override
	public int getCount() {
		return courses.size();
	}

	@Override
	public Object getItem(int position) {
		return courses.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the item id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// If there is no recycled row, one is inflated and its views are cached; otherwise the
		// holder stored on the row under the same key is reused.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_teaching_all_source, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(R.string.convertview_viewholder_tag, holder);
		} else {
			holder = (ViewHolder) convertView
					.getTag(R.string.convertview_viewholder_tag);
		}

		TCourse1 course = courses.get(position);
		return convertView;
	}

	private View.OnClickListener click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			TCourse course = (TCourse) v
					.getTag(R.string.convertview_clicklistener_tag);
			Intent intent = new Intent(context, CourseDetailActivity.class);
			intent.putExtra("tcourse",
					new GsonBuilder().create().toJson(course));
			context.startActivity(intent);
		}
	};

	/**
	 * Holds the course image, title, student-count and teacher-name views of a row, so they are
	 * looked up once per inflated row and not on every bind.
	 */
	class ViewHolder {
		ImageView ivCourse;
		TextView tvCourseTitle, tvCourseStudentnum, tvCourseTeacherName;

		public ViewHolder(View convertView) {
			ivCourse = (ImageView) convertView.findViewById(R.id.iv_course);
			tvCourseTitle = (TextView) convertView
					.findViewById(R.id.tv_course_title);
			tvCourseStudentnum = (TextView) convertView
					.findViewById(R.id.tv_course_studentnum);
			tvCourseTeacherName = (TextView) convertView
					.findViewById(R.id.tv_course_teacher_name);
		}

	}

}
