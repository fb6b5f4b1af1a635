/*
 * Fills the course introduction tab with tCourse's name, student and view counts, and summary
 * text. It also shows the creating user's avatar, name and note. onActivityCreated runs initView
 * before initOrUpdateView, because the latter writes into the views the former looks up; swapping
 * the order would hit null views.
 */
package com.talnetec.ixvaren.ui.teaching.course;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ixvaren.android.utils.image.load.LoadImageUtil;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.ui.teaching.model.TUser1;

public class TabFragmentSummary extends BaseCourseTabFragment1 implements View.OnClickListener {
    private TextView tvCourseName;
    private TextView tvStudentCount;
    private TextView tvSeeCount;
    private TextView tvSummary;

    private ImageView ivTeacherAvatar;
    private TextView tvTeacherName;
    private TextView tvTeacherDetail;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initView();
        initOrUpdateView();
    }

    @Override
    protected int getContentViewID() {
        return R.layout.tab_introduction;
    }

    private void initView() {
        tvCourseName = (TextView) findViewById(R.id.tv_course_name);
        tvStudentCount = (TextView) findViewById(R.id.tv_student_count);
        tvSeeCount = (TextView) findViewById(R.id.tv_see_count);
        tvSummary = (TextView) findViewById(R.id.tv_summary);
        ivTeacherAvatar = (ImageView) findViewById(R.id.iv_teacher_avatar);
        tvTeacherName = (TextView) findViewById(R.id.tv_teacher_name);
        tvTeacherDetail = (TextView) findViewById(R.id.tv_teacher_detail);
    }

    @Override
    protected void onUpdateCourseData() {

    }

    /**
     * Reads every value from tCourse each time it runs, so another call would redraw the whole tab
     * from the current data.
     */
    private void initOrUpdateView() {
        tvCourseName.setText(tCourse.getName());
        tvStudentCount.setText(tCourse.getStudentNum());
        tvSeeCount.setText(tCourse.getSeeNum());
        tvSummary.setText(tCourse.getCourseSummary());
        // The creating user is dereferenced straight away, so tCourse must carry one.
        TUser1 teacher = tCourse.getCreateUser();
        // default_avatar is passed for both drawable arguments of the image loader, and the
        // fragment itself is its first argument.
        LoadImageUtil.loadImage(this, teacher.getFace(), R.drawable.default_avatar, R.drawable.default_avatar , ivTeacherAvatar);
        tvTeacherName.setText(teacher.getName());
        tvTeacherDetail.setText(teacher.getPeopleNote());
    }

    @Override
    public void onClick(View v) {

    }
}
