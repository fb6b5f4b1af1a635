/*
 * Course detail shown as a fragment. init builds a placeholder course from the space argument,
 * sizes the cover, wires up the tabs and starts loading. loadOrUpdateCourseData fetches the course
 * and its lessons in a task; on success it builds the tab map and calls initOrUpdateView(true),
 * which checks the lesson tab and so triggers the radio listener that creates that tab's fragment.
 * Tab fragments are created once by reflection, cached by radio id, and then only hidden or shown.
 * An AddSpaceEvent1 for this course marks it as joined and passes the changed course to every tab
 * created so far.
 */
package com.talnetec.ixvaren.ui.teaching.course;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ixvaren.android.utils.image.load.LoadImageUtil;
import cn.ixvaren.android.view.loadingview.OnReloadListener;
import cn.ixvaren.android.view.loadingview.impl.LoadingView;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.ui.teaching.BaseTeachingChannelFragment;
import com.talnetec.ixvaren.ui.teaching.biz.TeachingBiz1;
import com.talnetec.ixvaren.ui.teaching.event.AddSpaceEvent1;
import com.talnetec.ixvaren.ui.teaching.learn.LearnLessonActivity1;
import com.talnetec.ixvaren.ui.teaching.model.CourseTab1;
import com.talnetec.ixvaren.ui.teaching.model.TCourse1;
import com.talnetec.ixvaren.ui.teaching.model.TLesson1;
import com.talnetec.ixvaren.ui.teaching.model.TSpace1;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Embedded version of the course detail screen, inside the teaching channel. The course comes as
 * the space of argument "tspace"; its tab fragments live in the child fragment manager.
 */
@SuppressLint("UseSparseArrays")
public class CourseSpaceFragment extends BaseTeachingChannelFragment implements View.OnClickListener {

    /**
     * Taken from tSpace.getRelbevanceId(); every load and every tab description uses it.
     */
    private String courseId;

    private LinearLayout llAction;
    /**
     * True when the loaded course has at least one lesson-type item. The action bar is shown only
     * on the first tab, and only when this is true.
     */
    private boolean hasLearnableLessons;

    private TextView tvAction;
    private ImageView ivAction;
    private ImageView ivCourseCover;
    private ImageView ivTeahingCourseMsg;
    private RadioGroup rpTabs;

    private LoadingView promptView;

    /**
     * Maps radio button id to tab description. It stays null until the first successful load,
     * which is how onAddSpaceEvent knows no view has been built yet.
     */
    private HashMap<Integer, CourseTab1> courseTabsCache;
    /**
     * Radio id of the visible tab; 0 means no tab fragment has been added yet.
     */
    private int currentTabId;

    /**
     * Tab fragments created so far, keyed by radio id, so switching back shows the same instance
     * with its state.
     */
    private HashMap<Integer, BaseCourseTabFragment1> tabFragmentCache = new HashMap<Integer, BaseCourseTabFragment1>();

    /**
     * Starts as a placeholder with only id and name, and is replaced by the fully loaded course in
     * doExecute.
     */
    private TCourse1 tCourse;

    /**
     * Kept so that onDestroy can cancel a load that is still running.
     */
    private BizDataAsyncTask<Void> loadOrUpdateCourseDataTask;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        init();
    }

    private void init() {
        // Arguments must hold "tspace", the course's space; the course is loaded by its id.
        TSpace1 tSpace = (TSpace1) getArguments().getSerializable("tspace");
        courseId = tSpace.getRelbevanceId();
        tCourse = new TCourse1();
        tCourse.setId(courseId);
        tCourse.setName(tSpace.getName());

        ivCourseCover = (ImageView) findViewById(R.id.iv_course_cover);
        ivTeahingCourseMsg = (ImageView) findViewById(R.id.iv_teahing_course_msg);
        ivTeahingCourseMsg.setOnClickListener(this);
        // The cover height is 26/75 of the screen width; for example, a 750 px wide screen gives a
        // 260 px tall cover.
        int height = App.getScreenWidth() * 26 / 75;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                App.getScreenWidth(), height);
        ivCourseCover.setLayoutParams(params);
        promptView = (LoadingView) findViewById(R.id.prompt_view);
        // Reload retries the whole course load after an error.
        promptView.setOnReloadListener(new OnReloadListener() {
            @Override
            public void onReload() {
                loadOrUpdateCourseData();
            }
        });

        llAction = (LinearLayout) findViewById(R.id.ll_action);
        tvAction = (TextView) findViewById(R.id.tv_action);
        ivAction = (ImageView) findViewById(R.id.iv_action);
        rpTabs = (RadioGroup) findViewById(R.id.rp_tabs);
        rpTabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                try {
                    FragmentTransaction ft = getChildFragmentManager().beginTransaction();

                    // The action bar belongs to the first radio child by position, not by id;
                    // every other tab hides it.
                    if (hasLearnableLessons && group.indexOfChild(group.findViewById(checkedId)) == 0) {
                        llAction.setVisibility(View.VISIBLE);
                    } else {
                        llAction.setVisibility(View.GONE);
                    }

                    // Before the first tab is added, any fragment already in the child manager
                    // under a tab's tag is removed so it does not stack under the new one.
                    if (currentTabId == 0) {// 第一次加载
                        for (Integer id : courseTabsCache.keySet()) {
                            Fragment restored = getChildFragmentManager().findFragmentByTag(String.valueOf(id));
                            if (restored != null) {
                                ft.remove(restored);
                            }
                        }
                        // The fragment's tag is the radio id as text, the same key the loop above
                        // looks up.
                        BaseCourseTabFragment1 fragment = newTabFragment(checkedId);
                        tabFragmentCache.put(checkedId, fragment);
                        currentTabId = checkedId;
                        ft.add(R.id.ll_course_tabs_container, fragment, String.valueOf(checkedId));
                        // commitAllowingStateLoss lets the switch run even after the host has
                        // saved its state; in that case the change is not kept in the saved state.
                        ft.commitAllowingStateLoss();
                    } else {
                        // currentFragment is present here because currentTabId is set only after
                        // its fragment has been cached.
                        BaseCourseTabFragment1 currentFragment = tabFragmentCache.get(currentTabId);
                        BaseCourseTabFragment1 willShowFragment = tabFragmentCache.get(checkedId);

                        if (willShowFragment == null) {// 加载Fragment
                            BaseCourseTabFragment1 fragment = newTabFragment(checkedId);
                            tabFragmentCache.put(checkedId, fragment);
                            ft.hide(currentFragment);
                            ft.add(R.id.ll_course_tabs_container, fragment, String.valueOf(checkedId));
                            ft.commitAllowingStateLoss();
                        } else {// 直接显示
                            ft.hide(currentFragment);
                            ft.show(willShowFragment);
                            ft.commitAllowingStateLoss();
                        }
                        currentTabId = checkedId;
                    }

                } catch (java.lang.InstantiationException e) {
                    App.Logger.e("CourseSpaceFragment", "", e);
                } catch (IllegalAccessException e) {
                    App.Logger.e("CourseSpaceFragment", "", e);
                }
            }
        });

        llAction.setOnClickListener(this);

        loadOrUpdateCourseData();
    }

    /**
     * Creates the tab's class through its no-argument constructor and hands it the current course
     * and the radio group. courseTabsCache must already contain checkedId, otherwise the lookup
     * returns null and the call fails.
     */
    private BaseCourseTabFragment1 newTabFragment(int checkedId) throws java.lang.InstantiationException, IllegalAccessException {
        Class<?> fragmentClass = courseTabsCache.get(checkedId).getFragmentClass();
        BaseCourseTabFragment1 fragment = (BaseCourseTabFragment1) fragmentClass.newInstance();
        fragment.setCourse(tCourse);
        fragment.setRpTabs(rpTabs);
        return fragment;
    }

    /**
     * 初始化课程的各个tab对应的Fragment
     */
    private void initCourseTabsCache() {
        // Built after each successful load; every tab is keyed by its radio button id and receives
        // courseId.
        courseTabsCache = new HashMap<Integer, CourseTab1>();
        courseTabsCache.put(R.id.rb_lesson, new CourseTab1(courseId,
                TabFragmentLesson1.class));
        courseTabsCache.put(R.id.rb_introduction, new CourseTab1(courseId,
                TabFragmentSummary.class));
        courseTabsCache.put(R.id.rb_comment, new CourseTab1(courseId,
                TabFragmentComment.class));
        courseTabsCache.put(R.id.rb_note, new CourseTab1(courseId,
                TabFragmentNote.class));
    }

    /**
     * 初始化或刷新课程界面
     */
    private void initOrUpdateView(boolean needCheckLessonTab) {
        // The same default drawable is shown while the image loads and if it fails.
        LoadImageUtil.loadImage(getActivity(), tCourse.getImgUrl(), R.drawable.default_attach_image, R.drawable.default_attach_image,
                ivCourseCover);

        // 只保留类型为2的item
        List<TLesson1> realLessonList = new ArrayList<>(tCourse.getLessonList());
        Iterator<TLesson1> iterator = realLessonList.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getItemType() != TLesson1.ITEM_TYPE_LESSON) {
                iterator.remove();
            }
        }
        hasLearnableLessons = realLessonList.size() != 0;
        if (realLessonList.size() == 0) {
            llAction.setVisibility(View.GONE);
        } else {
            // A course not yet joined shows a start-learning button with no icon; a joined course
            // shows continue-learning with the icon and white text.
            if (!tCourse.hasJoined()) {
                llAction.setBackgroundResource(R.drawable.course_action_unlearning_selector);
                ivAction.setVisibility(View.GONE);
                tvAction.setTextColor(getResources().getColor(R.color.cc2));
                tvAction.setText(R.string.begin_learning);
            } else {
                llAction.setBackgroundResource(R.drawable.course_action_learning);
                ivAction.setVisibility(View.VISIBLE);
                tvAction.setTextColor(Color.WHITE);
                tvAction.setText(getString(R.string.continue_learning));
            }
        }

        // true after a load: checking the lesson tab fires the radio listener, which adds or shows
        // that tab's fragment. false after a join event: the fragments that already exist just
        // receive the updated course.
        if (needCheckLessonTab) {
            rpTabs.check(R.id.rb_lesson);
        } else {
            // Only tabs already created are updated; the others get the course later, when
            // newTabFragment creates them.
            for (Integer checkedId : tabFragmentCache.keySet()) {
                BaseCourseTabFragment1 fragment = tabFragmentCache.get(checkedId);
                if (fragment != null)
                    fragment.updateCourseData(tCourse);
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.ll_action) {
            Intent i = new Intent(getActivity(), LearnLessonActivity1.class);
            // Passes the whole loaded course, including its lesson list, to the learning screen.
            i.putExtra("tcourse", tCourse);
            startActivity(i);

        } else if (id == R.id.iv_teahing_course_msg) {
            // Only users who have joined the course can open the question list; others get a
            // message and stay on this screen.
            if (!tCourse.hasJoined()) {// 还未学习该课程
                App.Logger.t(getActivity(), R.string.no_learn_course_answer);
                return;
            }

            Intent i = new Intent(getActivity(), TProblemListActivity.class);
            i.putExtra("tcourse", tCourse);
            startActivity(i);
        }
    }

    /**
     * 向服务器获取最新的课程信息，并初始化或刷新课程界面
     */
    private void loadOrUpdateCourseData() {
        // Each call replaces the field with a new task, so onDestroy cancels only the latest one.
        loadOrUpdateCourseDataTask = new BizDataAsyncTask<Void>() {

            @Override
            protected void onPreExecute() {
                promptView.showForLoading();
            }

            @Override
            protected Void doExecute() throws ZYException, BizFailure {
                // Both requests must succeed before tCourse is replaced; an exception from either
                // leaves the previous course in place.
                TCourse1 course = TeachingBiz1.getCourseInfo(courseId);
                List<TLesson1> lessonList = TeachingBiz1.getAllLessonsByCourseId(courseId);
                course.setLessonList(lessonList);
                tCourse = course;
                return null;
            }

            @Override
            protected void onPostExecute(Boolean succeeded) {
                super.onPostExecute(succeeded);
                if (!succeeded) {
                    promptView.showForError();
                } else {
                    promptView.hide();
                }
            }

            @Override
            protected void onExecuteSucceeded(Void data) {
                // The tab map is built before initOrUpdateView, because checking the lesson tab
                // there immediately looks up courseTabsCache.
                initCourseTabsCache();
                initOrUpdateView(true);
            }
        };
        loadOrUpdateCourseDataTask.execute();
    }

    /**
     * 加入学习事件：更新界面
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAddSpaceEvent(AddSpaceEvent1 event) {
        // The match is by course id, which holds the same value as the space's relevance id
        // compared here.
        TSpace1 tSpace = event.gettSpace();
        // Before the first load there are no tabs and no lessons to update.
        if (courseTabsCache != null && tCourse.getId().equals(tSpace.getRelbevanceId())) {
            //开始学习
            tCourse.setIsStudy(1);
            //最后学习的课时ID
            tCourse.setLastStudyId(event.gettLesson().getId());
            //刷新界面
            initOrUpdateView(false);
        }
    }

    @Override
    public void onDestroy() {
        if (loadOrUpdateCourseDataTask != null) {
            // Cancels a load that may still be running when the fragment goes away.
            loadOrUpdateCourseDataTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    protected boolean needRegisterEventBus() {
        // Returning true asks the base fragment to register, so that onAddSpaceEvent receives
        // AddSpaceEvent1 on the main thread.
        return true;
    }

    @Override
    protected int getContentViewID() {
        // Uses the course detail layout, which holds every view id looked up in init.
        return R.layout.activity_tcourse_detail;
    }
}
