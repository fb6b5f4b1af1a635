/*
 * Opens the course list for one topic column. The column arrives as JSON in the "tcolumn_json"
 * extra and is parsed with Gson to get the header title. Its order type becomes the key of the
 * MoreCourseListView, which is bound to an adapter over a list that starts empty.
 */
package com.talnetec.ixvaren.ui.teaching;

import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.ui.BaseHeaderActivity;
import com.talnetec.ixvaren.ui.teaching.model.TColumn;
import com.talnetec.ixvaren.ui.teaching.view.MoreCourseListView;
import com.talnetec.ixvaren.ui.teaching.view.SearchCourseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 主题下的小程序
 */

public class TopicCourseActivity extends BaseHeaderActivity{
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
        // Gson returns null for a missing extra, and then getTitle below throws.
        String json = getIntent().getStringExtra("tcolumn_json");
        Gson gson=new GsonBuilder().create();
        TColumn column=gson.fromJson(json,TColumn.class);
        tvHeaderCenter.setText(column.getTitle());

        courseList=new ArrayList<>();
        lvCourse= (MoreCourseListView) findViewById(R.id.lv_course);
        // Nothing in this activity adds to courseList; the list view receives only this key.
        lvCourse.setKey(column.getOrderType());
        courseAdapter=new SearchCourseAdapter(courseList,this);
        lvCourse.setAdapter(courseAdapter);
    }
}
