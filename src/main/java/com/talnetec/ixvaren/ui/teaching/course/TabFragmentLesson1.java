/*
 * Shows the lessons of the inherited tCourse in a ListView and scrolls to the lesson last studied.
 * init finds the views, fills lessonList from tCourse.getLessonList and builds the adapter.
 * onUpdateCourseData refills the same list, hands the adapter the current tCourse and notifies it.
 * Both paths end by calling setCurrentLessonSelsection.
 */
package com.talnetec.ixvaren.ui.teaching.course;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import cn.ixvaren.java.utils.StringUtil;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.ui.teaching.model.TLesson1;
import com.talnetec.ixvaren.ui.teaching.view.LessonAdapter1;

import java.util.ArrayList;
import java.util.List;

public class TabFragmentLesson1 extends BaseCourseTabFragment1 {
    private ListView lvLesson;
    private List<TLesson1> lessonList = new ArrayList<>();
    private LessonAdapter1 adapter;
    private View viewLine;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        init();
    }

    @Override
    protected int getContentViewID() {
        return R.layout.tab_lesson;
    }

    private void init() {
        lvLesson = (ListView) findViewById(R.id.lv_lesson);
        viewLine = findViewById(R.id.view_line);
        lessonList.clear();
        lessonList.addAll(tCourse.getLessonList());
        if (lessonList.size() == 0) {
            viewLine.setVisibility(View.GONE);
        }
        adapter = new LessonAdapter1(lessonList, getActivity());
        adapter.setCourse(tCourse);
        lvLesson.setAdapter(adapter);

        setCurrentLessonSelsection();
    }

    @Override
    protected void onUpdateCourseData() {
        lessonList.clear();
        lessonList.addAll(tCourse.getLessonList());
        // The adapter is given tCourse again before the notify, so it works from the same course
        // the list was refilled from.
        adapter.setCourse(tCourse);
        adapter.notifyDataSetChanged();

        setCurrentLessonSelsection();
    }

    /**
     * Builds a probe TLesson1 that carries only the last-studied id and looks it up with indexOf,
     * so a match depends on how TLesson1.equals compares. An empty id, or a miss that returns -1,
     * leaves the scroll position as it was.
     */
    private void setCurrentLessonSelsection() {
        // 查找上一次学习的课ID
        if (!StringUtil.isEmpty(tCourse.getLastStudyId())) {
            TLesson1 tLesson1 = new TLesson1();
            tLesson1.setId(tCourse.getLastStudyId());
            int index = lessonList.indexOf(tLesson1);
            if (index != -1) {
                lvLesson.setSelection(index);
            }
        }
    }
}
