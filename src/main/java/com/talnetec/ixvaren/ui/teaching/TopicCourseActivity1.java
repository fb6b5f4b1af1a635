/*
 * Fills the same layout as TopicCourseActivity. Here the header title and list key come directly
 * from the "recomend_column_name" and "key" string extras, not from a parsed column.
 */
package com.talnetec.ixvaren.ui.teaching;

import android.content.Intent;
import android.os.Bundle;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.ui.BaseHeaderActivity;
import com.talnetec.ixvaren.ui.teaching.view.MoreCourseListView;
import com.talnetec.ixvaren.ui.teaching.view.SearchCourseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 推荐页全部小程序
 */

public class TopicCourseActivity1 extends BaseHeaderActivity{
    private MoreCourseListView lvCourse;
    private SearchCourseAdapter courseAdapter;

    private List<BaseModel> courseList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topic_course);
        init();
    }

    private void init(){
        Intent intent=getIntent();
        String key=intent.getStringExtra("key");
        String columnName=intent.getStringExtra("recomend_column_name");
        tvHeaderCenter.setText(columnName);

        courseList=new ArrayList<>();
        lvCourse= (MoreCourseListView) findViewById(R.id.lv_course);
        // The key is passed on unchanged, so a missing extra gives null here.
        lvCourse.setKey(key);
        // courseList stays empty in this activity. The adapter is bound to it, and the list view
        // holds only the key.
        courseAdapter=new SearchCourseAdapter(courseList,this);
        lvCourse.setAdapter(courseAdapter);
    }
}
