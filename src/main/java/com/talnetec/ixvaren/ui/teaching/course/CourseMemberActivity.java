/*
 * Shows every member of one course: the course arrives as a Gson JSON string in the "tcourse"
 * extra, and its id is handed to the member list view, which is backed by an adapter over a list
 * that starts empty.
 */
package com.talnetec.ixvaren.ui.teaching.course;

import android.os.Bundle;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.ui.BaseHeaderActivity;
import com.talnetec.ixvaren.ui.teaching.model.TCourse;
import com.talnetec.ixvaren.ui.teaching.view.CourseMemberAdapter;
import com.talnetec.ixvaren.ui.teaching.view.CourseMemberListView;

import java.util.ArrayList;
import java.util.List;

public class CourseMemberActivity extends BaseHeaderActivity {

    private TCourse course;

    private CourseMemberListView lvCourseMember;
    private CourseMemberAdapter courseMemberAdapter;

    private List<BaseModel> courseMembers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_member);
        init();
    }


    private void init() {

        GsonBuilder builder = new GsonBuilder();
        Gson gson = builder.create();
        // Unlike the detail screen, this extra is a JSON string; if it is absent, fromJson returns
        // null and the getId call below throws.
        course = gson.fromJson(getIntent().getStringExtra("tcourse"), TCourse.class);

        setHeaderCenterTextRes(R.string.course_all_member);
        lvCourseMember = (CourseMemberListView) findViewById(R.id.lv_course_member);
        lvCourseMember.setCourseId(course.getId());
        courseMembers = new ArrayList<>();
        courseMemberAdapter = new CourseMemberAdapter(courseMembers, this);
        lvCourseMember.setAdapter(courseMemberAdapter);
    }

    /**
     * Only delegates to the base class; no view in this screen registers this activity as its
     * click listener.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
    }
}
