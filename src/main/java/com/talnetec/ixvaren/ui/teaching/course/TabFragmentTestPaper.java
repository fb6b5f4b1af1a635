/*
 * Lists only the lessons of type "testpaper" from the inherited lessonData. Both setup and
 * onUpdateCourseData fetch getLessons, filter the result and copy what remains into lessonList,
 * which the adapter holds. The update path then notifies the adapter.
 */
package com.talnetec.ixvaren.ui.teaching.course;

import android.os.Bundle;
import android.widget.ListView;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.ui.teaching.model.TLesson;
import com.talnetec.ixvaren.ui.teaching.view.CourseOfTestPaperAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TabFragmentTestPaper extends BaseCourseTabFragment {
    private ListView lvLesson;
    private List<TLesson> lessonList = new ArrayList<>();
    private CourseOfTestPaperAdapter adapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        lvLesson = (ListView) findViewById(R.id.lv_lesson);
        lessonList.clear();
        List<TLesson> tLessons = lessonData.getLessons();
        //滤除任务列表中非考试试卷的列表
        filterUnTestPaper(tLessons);
        lessonList.addAll(tLessons);
        adapter = new CourseOfTestPaperAdapter(getActivity());
        adapter.setCourseResult(courseResult);
        // The adapter gets lessonList, which later updates refill.
        adapter.setLessons(lessonList);
        lvLesson.setAdapter(adapter);
        if(lessonData.getCurrentLesson() != null) {
            int index = lessonList.indexOf(lessonData.getCurrentLesson());
            lvLesson.setSelection(index);
        }
    }

    @Override
    protected int getContentViewID() {
        return R.layout.tab_testpaper;
    }

    @Override
    protected void onUpdateCourseData() {
        lessonList.clear();
        List<TLesson> tLessons = lessonData.getLessons();
        //滤除任务列表中非考试试卷的列表
        filterUnTestPaper(tLessons);
        lessonList.addAll(tLessons);
        adapter.notifyDataSetChanged();
    }

    /**
     * Removes in place through the iterator, from the list that getLessons returned rather than
     * from a copy. Using the iterator's remove avoids the ConcurrentModificationException that
     * removing from the list during the loop would raise. A null type counts as not a test paper.
     * Example: types [video, testpaper, null] leave only the testpaper lesson.
     */
    private void filterUnTestPaper(List<TLesson> tLessons) {
        Iterator<TLesson> iterator = tLessons.iterator();
        while (iterator.hasNext()){
            TLesson tLesson = iterator.next();
            if(!"testpaper".equals(tLesson.getType())){
                iterator.remove();
            }
        }
    }
}
