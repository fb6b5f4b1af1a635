/*
 * Activity that shows one lesson at a time from a course. It reads a JSON lesson list, the current
 * lesson and a course id from its intent, and keeps only the items whose type is "lesson".
 * Previous and next buttons move through that filtered list. Each switch replaces the fragment in
 * fl_learn_lesson_container with a video or web lesson fragment built from the lesson's id and
 * title and the course id. onCreate finds the views first, loads the data next and wires the
 * clicks last, since switchLesson already enables the buttons.
 */
package com.talnetec.ixvaren.ui.teaching.learn;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.ui.BaseHeaderActivity;
import com.talnetec.ixvaren.ui.teaching.model.TCourse1;
import com.talnetec.ixvaren.ui.teaching.model.TLesson;
import com.talnetec.ixvaren.ui.teaching.model.TLesson1;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * 描述:  学习课节
 */
public class LearnLessonActivity extends BaseHeaderActivity{
    /**
     * All three extras are marked required; the two JSON extras are parsed with Gson into TLesson
     * objects.
     */
    private static final String INTENT_PARAMS_TLESSON_LIST_JSON = "tlesson_list_json"; // [必填] json 正在学习的课节所属课程的课节列表
    private static final String INTENT_PARAMS_TLESSON_JSON = "tlesson_json"; // [必填] json  当前要学习的课节
    private static final String INTENT_PARAMS_TCOURSE_ID = "tcourse_id"; // [必填] 课程ID

    private ImageView ivInteractive;
    private ImageView ivPreviousSection;
    private ImageView ivNextSection;
    private List<TLesson> lessonList;
    private TLesson currentLesson;
    private Fragment currentFragment;
    /**
     * Index into the filtered lessonList, kept in step by switchLesson.
     */
    private int currentPage = 0;
    /**
     * Set to -1 when the course id extra is absent, and then passed on as the string "-1".
     */
    private long courseId;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_learn_lesson);

        initLearnLessonView();
        initLearnLessonData();
        setupEvents();
    }
    /**
     * 初始化当前课程(一节课)信息数据
     */
    private void initLearnLessonData() {
        Gson gson = new GsonBuilder().create();
        Intent intent = getIntent();
        Type type = new TypeToken<List<TLesson>>() {
        }.getType();
        // Only items of type "lesson" stay, so navigation skips every other item; for A (lesson),
        // B (other), C (lesson) the list becomes A, C and C's index is 1.
        lessonList = fillterLessonList((List<TLesson>) gson.fromJson(
                intent.getStringExtra(INTENT_PARAMS_TLESSON_LIST_JSON), type));
        currentLesson = gson.fromJson(
                intent.getStringExtra(INTENT_PARAMS_TLESSON_JSON), TLesson.class);

        courseId = intent.getLongExtra(
                INTENT_PARAMS_TCOURSE_ID, -1);
        // Without a current-lesson extra the first filtered lesson is used; an empty filtered list
        // makes get(0) throw.
        if (currentLesson == null) {
            currentLesson = lessonList.get(0);
        }
        switchLesson(currentLesson);
    }
    @Override
    protected void onClickHeaderRight() {

    }

    private void initLearnLessonView() {
        ivPreviousSection = (ImageView) findViewById(R.id.iv_previous_section);
        ivNextSection = (ImageView) findViewById(R.id.iv_next_section);
    }
    private void setupEvents() {
        ivPreviousSection.setOnClickListener(this);
        ivNextSection.setOnClickListener(this);
        if (ivInteractive != null) {
            ivInteractive.setOnClickListener(this);
        }
    }
    public  List<TLesson>  fillterLessonList (List<TLesson> oldlist) {
         List<TLesson> newList = new ArrayList<TLesson>();
        for (TLesson child : oldlist) {
            if (child.getItemType().equals("lesson")) {
                newList.add(child);
            }
        }
        return newList;
    }
    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.iv_next_section) {
            // Bounds checks keep the index inside the list; at the last lesson, next does nothing.
            if (currentPage < lessonList.size() - 1) {
                switchLesson(lessonList.get(currentPage + 1));
            }
        } else if (id == R.id.iv_previous_section) {
            if (currentPage > 0) {
                switchLesson(lessonList.get(currentPage - 1));
            }
        }
    }
    /**
     * 切换课节
     */
    private void switchLesson(TLesson currentLesson) {

        setHeaderCenterTextStr(currentLesson.getTitle());
        // indexOf relies on TLesson.equals. If it returns -1, previous is disabled, next stays
        // enabled for a non-empty list, and currentPage becomes -1, so next then opens index 0.
        int positionOfLesson = lessonList.indexOf(currentLesson);
        ivPreviousSection.setEnabled(positionOfLesson > 0 ? true : false);
        ivNextSection.setEnabled(positionOfLesson < lessonList.size() - 1 ? true
                : false);
        currentPage = positionOfLesson;
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The first switch picks up any fragment already in the container, so it is removed rather
        // than stacked under the new one.
        if (currentFragment == null) {
            currentFragment = fragmentManager.findFragmentById(R.id.fl_learn_lesson_container);
        }
        if (currentFragment != null) {
            transaction.remove(currentFragment);
        }
        BaseLearnLessonFragment newFragment = null;
        int browseMode = currentLesson.getBrowseMode();
        // Browse mode 1 opens a video lesson, and every other mode opens a web lesson.
        if (browseMode == 1) {
            newFragment = new VideoLessonFragment();
        } else {
            newFragment = new WebLessonFragment();
        }
        // The fragment gets fresh TLesson1 and TCourse1 objects holding only ids and a title;
        // numeric ids become strings, so lesson id 42 becomes "42".
        TLesson1 lesson = new TLesson1();
        lesson.setId(String.valueOf(currentLesson.getId()));
        lesson.setTitle(currentLesson.getTitle());
        newFragment.setLesson(lesson);
        TCourse1 course = new TCourse1();
        course.setId(String.valueOf(courseId));
        newFragment.setCourse(course);
        // The fields are updated before the commit, so the next switch removes this fragment and
        // navigation uses this lesson.
        currentFragment = newFragment;
        this.currentLesson = currentLesson;
        transaction.add(R.id.fl_learn_lesson_container, currentFragment);
        transaction.commit();
    }
}
