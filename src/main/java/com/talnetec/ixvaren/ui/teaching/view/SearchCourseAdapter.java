/*
 * Binds course items to rows showing the course image, name and student count. Each row carries
 * its course in a tag, and a single shared click listener reads it back to open
 * CourseDetailActivity1 for that course.
 */
package com.talnetec.ixvaren.ui.teaching.view;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ixvaren.android.utils.image.load.LoadImageUtil;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.adapter.ZYAdapter;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.ui.teaching.course.CourseDetailActivity1;
import com.talnetec.ixvaren.ui.teaching.model.TCourse1;

import java.util.List;

public class SearchCourseAdapter extends ZYAdapter {

    public SearchCourseAdapter(List<BaseModel> baseModelList, Context context) {
        super(baseModelList, context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row brings its holder along in a tag; only a new row inflates
        // item_teaching_all_source and builds a fresh holder.
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_teaching_all_source, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(R.string.convertview_viewholder_tag, holder);
        } else {
            holder = (ViewHolder) convertView.getTag(R.string.convertview_viewholder_tag);
        }
        TCourse1 tCourse = (TCourse1) baseModelList.get(position);

        LoadImageUtil.loadImage(context, tCourse.getImgUrl(), R.drawable.recomend_course_default, R.drawable.recomend_course_default, holder.ivCourse);
        holder.tvCourseTitle.setText(tCourse.getName());
        // Concatenating with "" turns the count into text, so the CharSequence overload of setText
        // is used. Passing an int directly would call the overload that treats the number as a
        // resource id.
        holder.tvCourseStudentnum.setText("" + tCourse.getStudentNum());

        // Refreshed on each bind so that a recycled row opens the course it now shows, not the one
        // it showed before.
        convertView.setTag(R.string.convertview_clicklistener_tag, tCourse);
        convertView.setOnClickListener(click);
        return convertView;
    }

    /**
     * One listener instance serves every row; it puts the tagged course into the intent under
     * "tcourse".
     */
    private View.OnClickListener click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TCourse1 tCourse = (TCourse1) v.getTag(R.string.convertview_clicklistener_tag);
            Intent intent = new Intent(context, CourseDetailActivity1.class);
            intent.putExtra("tcourse", tCourse);
            context.startActivity(intent);
        }
    };

    /**
     * Caches the row's child views, found once when the row is inflated. tvCourseTeacherName is
     * looked up here but getView never sets it.
     */
    class ViewHolder {
        ImageView ivCourse;
        TextView tvCourseTitle;
        TextView tvCourseStudentnum;
        TextView tvCourseTeacherName;

        public ViewHolder(View convertView) {
            ivCourse = (ImageView) convertView.findViewById(R.id.iv_course);
            tvCourseTitle = (TextView) convertView.findViewById(R.id.tv_course_title);
            tvCourseStudentnum = (TextView) convertView.findViewById(R.id.tv_course_studentnum);
            tvCourseTeacherName = (TextView) convertView.findViewById(R.id.tv_course_teacher_name);
        }
    }
}
