/*
 * RecyclerView adapter that lists a column's courses followed by one trailing "more" cell. Each
 * course cell stores its TCourse1 as a keyed tag on the cell and on its detail button, and a
 * shared click listener reads that tag to open the course detail screen. The more cell and its
 * button open the topic course screen with the column key and name captured in the constructor.
 */
package com.talnetec.ixvaren.ui.teaching.view;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ixvaren.android.utils.image.load.LoadImageUtil;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.ui.teaching.TopicCourseActivity1;
import com.talnetec.ixvaren.ui.teaching.course.CourseDetailActivity1;
import com.talnetec.ixvaren.ui.teaching.model.TColumn1;
import com.talnetec.ixvaren.ui.teaching.model.TCourse1;

import java.util.List;

public class TeachingTopicCourseAdapter extends
		RecyclerView.Adapter<TeachingTopicCourseAdapter.TopicCourseViewHolder> {

	private Context context;
	/**
	 * Held by reference and must not be null, since getItemCount calls size on it.
	 */
	private List<TCourse1> courses;
	private String key;
	private String recomendName;

	public TeachingTopicCourseAdapter(Context context, TColumn1 tcolumn) {
		this.context = context;
		this.courses = tcolumn.getCourse();
		this.key = tcolumn.getKey();
		this.recomendName = tcolumn.getName();
	}

	/**
	 * One listener serves every course cell; it relies on the course tag set in onBindViewHolder.
	 */
	private View.OnClickListener click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// A keyed tag is stored apart from the plain tag, and the framework requires its key
			// to be a resource id.
			TCourse1 course = (TCourse1) v
					.getTag(R.string.convertview_clicklistener_tag);
			Intent intent = new Intent(context, CourseDetailActivity1.class);
			intent.putExtra("tcourse", course);
			context.startActivity(intent);
		}
	};

	// 专题课程更多按钮
	private View.OnClickListener moreCourseClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(context, TopicCourseActivity1.class);
			// The key and name are fixed at construction, so every more cell opens the same
			// column.
			intent.putExtra("key", key);
			intent.putExtra("recomend_column_name", recomendName);
			context.startActivity(intent);
		}
	};

	@Override
	public int getItemCount() {
		// One extra item for the more cell: 4 courses give 5 items, and position 4 is the more
		// cell.
		return courses.size() + 1;
	}

	@Override
	public void onBindViewHolder(TopicCourseViewHolder holder, int position) {
		// The last position is the "more" cell. It shows the more icon, clears any course data a
		// recycled holder had already bound, and returns.
		if (position == courses.size()) {
			holder.ivTeachingMoreTopicCourse.setVisibility(View.VISIBLE);
			holder.ivTeachingMoreTopicCourse.setOnClickListener(moreCourseClick);
			holder.ivCourseIcon.setImageResource(R.drawable.recomend_course_default);
			holder.tvRecommendCourseShowcount.setText("");
			holder.tvRecommendCourseTitle.setText("");
			holder.tvShowTcourseDetail.setTag(R.string.convertview_clicklistener_tag, null);
			holder.tvShowTcourseDetail.setOnClickListener(moreCourseClick);
			holder.itemView.setTag(R.string.convertview_clicklistener_tag, null);
			holder.itemView.setOnClickListener(moreCourseClick);
			return;
		}
		// A recycled holder may have been the more cell, so its icon is hidden again here.
		holder.ivTeachingMoreTopicCourse.setVisibility(View.GONE);
		TCourse1 course = courses.get(position);
		LoadImageUtil.loadImage(context, course.getImgUrl(),
				R.drawable.recomend_course_default,
				R.drawable.recomend_course_default, holder.ivCourseIcon);
		// Appending an empty string makes the count a String, so setText shows it as text rather
		// than reading a number as a resource id.
		holder.tvRecommendCourseShowcount.setText(course.getStudentNum() + "");
		holder.tvRecommendCourseTitle.setText(course.getName());
		holder.tvShowTcourseDetail.setTag(
				R.string.convertview_clicklistener_tag, course);
		holder.tvShowTcourseDetail.setOnClickListener(click);
		holder.itemView.setTag(R.string.convertview_clicklistener_tag, course);
		// Both the whole cell and the detail button open the course.
		holder.itemView.setOnClickListener(click);
	}

	@Override
	public TopicCourseViewHolder onCreateViewHolder(ViewGroup parent,
			int viewType) {
		// Inflated against the parent for layout params but not attached, because RecyclerView
		// attaches it itself.
		View view = LayoutInflater.from(context).inflate(
				R.layout.item_teaching_topic_course, parent, false);
		return new TopicCourseViewHolder(view);
	}

	public class TopicCourseViewHolder extends RecyclerView.ViewHolder {
		ImageView ivCourseIcon;
		TextView tvRecommendCourseShowcount;
		TextView tvRecommendCourseTitle;
		TextView tvRecommendCourseTeachers;
		TextView tvShowTcourseDetail;
		ImageView ivTeachingMoreTopicCourse;

		/**
		 * Views are looked up once here and reused each time the holder is bound.
		 */
		public TopicCourseViewHolder(View view) {
			super(view);
			ivCourseIcon = (ImageView) view.findViewById(R.id.iv_course_icon);
			tvRecommendCourseShowcount = (TextView) view
					.findViewById(R.id.tv_recommend_course_showcount);
			tvRecommendCourseTitle = (TextView) view
					.findViewById(R.id.tv_recommend_course_title);
			tvRecommendCourseTeachers = (TextView) view
					.findViewById(R.id.tv_recommend_course_teachers);
			tvShowTcourseDetail = (TextView) view
					.findViewById(R.id.tv_show_tcourse_detail);
			ivTeachingMoreTopicCourse = (ImageView) view
					.findViewById(R.id.iv_teaching_more_topic_course);
		}

	}
}
