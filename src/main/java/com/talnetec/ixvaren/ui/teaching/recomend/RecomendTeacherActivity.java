/*
 * Shows the full teacher list for one recommendation column, opened from RecomendFragment's
 * teacher card. The column arrives as JSON in the "tcolumn_json" extra. Its title goes into the
 * header, and the column itself is handed to the list view, while the adapter starts on an empty
 * list.
 */
package com.talnetec.ixvaren.ui.teaching.recomend;

import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.ui.BaseHeaderActivity;
import com.talnetec.ixvaren.ui.teaching.model.TColumn;
import com.talnetec.ixvaren.ui.teaching.view.MoreTeacherListView;
import com.talnetec.ixvaren.ui.teaching.view.SearchTeacherAdapter;

import java.util.ArrayList;
import java.util.List;

public class RecomendTeacherActivity extends BaseHeaderActivity {

    private List<BaseModel> teacherList;

    private MoreTeacherListView lvTeacher;

    private SearchTeacherAdapter moreTeacherAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recomend_teacher);
        init();
    }

    private void init() {
        Gson gson = new GsonBuilder().create();
        // Reads back the column serialized by moreTeacherListener, including any teachers it held
        // at that moment.
        TColumn column = gson.fromJson(getIntent().getStringExtra("tcolumn_json"), TColumn.class);
        tvHeaderCenter.setText(column.getTitle());
        // This class never adds to teacherList. The adapter is bound to it while empty, and the
        // list view gets the column through setTColumn.
        teacherList = new ArrayList<>();
        lvTeacher = (MoreTeacherListView) findViewById(R.id.lv_teacher);
        lvTeacher.setTColumn(column);
        moreTeacherAdapter = new SearchTeacherAdapter(teacherList, this);
        lvTeacher.setAdapter(moreTeacherAdapter);
    }

}
