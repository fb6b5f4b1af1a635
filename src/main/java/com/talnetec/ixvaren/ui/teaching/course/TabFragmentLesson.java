/*
 * Shows the course's lessons from the inherited lessonData in a ListView and scrolls to the
 * current lesson. onActivityCreated calls super first and then init, which finds the views, fills
 * lessonList and builds the adapter. Later, onUpdateCourseData refills that same list and notifies
 * the adapter.
 */
package com.talnetec.ixvaren.ui.teaching.course;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.ui.teaching.model.TLesson;
import com.talnetec.ixvaren.ui.teaching.view.LessonAdapter;

import java.util.ArrayList;
import java.util.List;

public class TabFragmentLesson extends BaseCourseTabFragment {
    private ListView lvLesson;
    /**
     * Created once and handed to the adapter. Refills clear this one instance and add into it,
     * rather than assigning a new list.
     */
    private List<TLesson> lessonList = new ArrayList<>();
    private LessonAdapter adapter;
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
        lessonList.addAll(lessonData.getLessons());
        // When there are no lessons, the divider view is hidden before the adapter is built.
        if(lessonList.size() == 0){
            viewLine.setVisibility(View.GONE);
        }
        adapter = new LessonAdapter(lessonList, getActivity());
        adapter.setCourseResult(courseResult);
        adapter.setTLessonsResult(lessonData);
        lvLesson.setAdapter(adapter);
        // indexOf finds the current lesson by TLesson equality in the list copied above.
        if(lessonData.getCurrentLesson() != null) {
            int index = lessonList.indexOf(lessonData.getCurrentLesson());
            lvLesson.setSelection(index);
        }
    }

    @Override
    protected void onUpdateCourseData() {
        lessonList.clear();
        lessonList.addAll(lessonData.getLessons());
        adapter.notifyDataSetChanged();
    }
}
