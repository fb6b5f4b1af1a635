/*
 * Lists the questions of one course and keeps the list current from events. onCreate reads the
 * course from the intent, titles the header with its name, and binds a TProblemAdapter over
 * problemList to a TProblemListView that is given the course id. The header's right button opens
 * AddProblemActivity with the course id. The two event handlers edit problemList in place and then
 * redraw.
 */
package com.talnetec.ixvaren.ui.teaching.course;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.ui.BaseHeaderActivity;
import com.talnetec.ixvaren.ui.teaching.event.AnswerActionEvent;
import com.talnetec.ixvaren.ui.teaching.event.ProblemChangeEvent;
import com.talnetec.ixvaren.ui.teaching.model.TCourse1;
import com.talnetec.ixvaren.ui.teaching.view.TProblemAdapter;
import com.talnetec.ixvaren.ui.teaching.view.TProblemListView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 问题列表界面
 */
public class TProblemListActivity extends BaseHeaderActivity {
    private TProblemListView lvProblem;
    private List<BaseModel> problemList;
    private TProblemAdapter problemAdapter;

    private TCourse1 tCourse;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tproblem_list);

        init();
        initView();
    }

    private void init() {
        Intent intent = getIntent();
        // Required, because init and initView dereference it straight away.
        tCourse = (TCourse1) intent.getSerializableExtra("tcourse");

        setHeaderCenterTextStr(tCourse.getName());
        setHeaderRightTextRes(R.string.theaching_quiz);
    }

    private void initView() {
        problemList = new ArrayList<BaseModel>();
        lvProblem = (TProblemListView) findViewById(R.id.lv_problem);
        lvProblem.setCourseId(tCourse.getId());
        problemAdapter = new TProblemAdapter(problemList, this);
        problemAdapter.setCourse(tCourse);
        lvProblem.setAdapter(problemAdapter);
    }

    @Override
    protected void onClickHeaderRight() {
        Intent intent = new Intent(this, AddProblemActivity.class);
        // Only the course id is passed, not the course object.
        intent.putExtra("tcourse_id", tCourse.getId());
        startActivity(intent);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
    }

    @Override
    protected boolean needRegisterEventBus() {
        return true;
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProblemChangeEvent(ProblemChangeEvent event) {
        // Each new question is inserted at the top, so [A, B] becomes [new, A, B]; this handler
        // makes no course check.
        problemList.add(0, event.gettProblem());
        problemAdapter.notifyDataSetChanged();
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAnswerActionEvent(AnswerActionEvent event) {
        // Matching uses equals on the question. A match is replaced in place so its new answer
        // count shows, and an unknown question is inserted at the top as a new one would be.
        int index = problemList.indexOf(event.getQuestion());
        if (index != -1) {
            problemList.set(index, event.getQuestion());
        } else {
            problemList.add(0, event.getQuestion());
        }
        problemAdapter.notifyDataSetChanged();
    }
}
