/*
 * Shows one course's detail screen: it reads the course passed in the "tcourse" Serializable
 * extra, reloads the course and its lessons through a BizDataAsyncTask, then fills the cover, the
 * action button and a radio group of tabs. Each tab is a fragment that is created on first
 * selection, cached by radio button id, and afterwards only hidden or shown. The tab lookup map
 * must exist before any tab is checked, so it is built in the task's success callback just before
 * the view is drawn. An AddSpaceEvent1 for this course marks it as joined and pushes the updated
 * course to every cached fragment.
 */
package com.talnetec.ixvaren.ui.teaching.course;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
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
import com.talnetec.ixvaren.ui.BaseHeaderActivity;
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

public class CourseDetailActivity1 extends BaseHeaderActivity {

    /**
     * Taken from the intent's course and used for both server requests and every CourseTab1, so it
     * stays fixed while tCourse is replaced on reload.
     */
    private String courseId;

    private LinearLayout llAction;

    /**
     * Set by initOrUpdateView before it checks the lesson tab, so the tab listener reads the
     * current value when deciding whether the action button is visible.
     */
    private boolean hasLessonToLearn;

    private TextView tvAction;
    private ImageView ivAction;
    private ImageView ivCourseCover;
    private ImageView ivTeahingCourseMsg;
    private RadioGroup rpTabs;

    private LoadingView promptView;

    /**
     * Maps each tab radio button id to the fragment class for that tab; it is null until
     * initCourseTabsCache runs, and the tab listener reads it whenever a fragment must be created.
     */
    private HashMap<Integer, CourseTab1> courseTabsCache;
    /**
     * Holds the radio button id whose fragment is showing; 0 means no fragment has been added yet,
     * which cannot clash with a generated resource id because those are never 0.
     */
    private int currentTabId;

    //缓存tab
    private HashMap<Integer, BaseCourseTabFragment1> tabFragmentCache = new HashMap<Integer, BaseCourseTabFragment1>();

    /**
     * Replaced by the loaded course in doExecute and changed in place by onAddSpaceEvent; every
     * handler here reads this shared field.
     */
    private TCourse1 tCourse;

    private BizDataAsyncTask<Void> loadOrUpdateCourseDataTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tcourse_detail);
        init();
    }

    private void init() {
        tCourse = (TCourse1) getIntent().getSerializableExtra(
                "tcourse");
        courseId = tCourse.getId();
        setHeaderCenterTextStr(tCourse.getName());

        ivCourseCover = (ImageView) findViewById(R.id.iv_course_cover);
        ivTeahingCourseMsg = (ImageView) findViewById(R.id.iv_teahing_course_msg);
        ivTeahingCourseMsg.setOnClickListener(this);
        // Gives the cover a 75:26 width-to-height ratio with integer division, e.g. a 1080 px wide
        // screen gives 1080 * 26 / 75 = 374 px.
        int height = App.getScreenWidth() * 26 / 75;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                App.getScreenWidth(), height);
        ivCourseCover.setLayoutParams(params);
        promptView = (LoadingView) findViewById(R.id.prompt_view);
        // Retrying from the error prompt reruns the full load, which also rebuilds the tab class
        // map.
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
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

                    // The action button shows only while the first tab in the group is checked
                    // and the course has lessons to learn.
                    if (group.indexOfChild(group.findViewById(checkedId)) == 0 && hasLessonToLearn) {
                        llAction.setVisibility(View.VISIBLE);
                    } else {
                        llAction.setVisibility(View.GONE);
                    }

                    // No fragment exists yet, so the new one is added with nothing to hide; hiding
                    // on this path would pass the null returned by tabFragmentCache.get(0).
                    if (currentTabId == 0) {// 第一次加载
                        Class<?> fragmentClass =
                                courseTabsCache.get(checkedId).getFragmentClass();
                        BaseCourseTabFragment1 fragment = (BaseCourseTabFragment1) fragmentClass.newInstance();
                        fragment.setCourse(tCourse);
                        fragment.setRpTabs(rpTabs);
                        tabFragmentCache.put(checkedId, fragment);
                        currentTabId = checkedId;
                        ft.add(R.id.ll_course_tabs_container, fragment);
                        ft.commitAllowingStateLoss();
                    } else {
                        // Fragments stay attached once added; switching hides the current one and
                        // either adds a new fragment or shows the cached one, so each tab keeps
                        // its state.
                        BaseCourseTabFragment1 currentFragment = tabFragmentCache.get(currentTabId);
                        BaseCourseTabFragment1 willShowFragment = tabFragmentCache.get(checkedId);

                        if (willShowFragment == null) {// 加载Fragment
                            Class<?> fragmentClass =
                                    courseTabsCache.get(checkedId).getFragmentClass();
                            BaseCourseTabFragment1 fragment = (BaseCourseTabFragment1) fragmentClass.newInstance();
                            fragment.setCourse(tCourse);
                            fragment.setRpTabs(rpTabs);
                            tabFragmentCache.put(checkedId, fragment);
                            ft.hide(currentFragment);
                            ft.add(R.id.ll_course_tabs_container, fragment);
                            ft.commitAllowingStateLoss();
                        } else {// 直接显示
                            ft.hide(currentFragment);
                            ft.show(willShowFragment);
                            ft.commitAllowingStateLoss();
                        }
                        // Updated only after the transaction is committed, because currentFragment
                        // above must still be the one being hidden.
                        currentTabId = checkedId;
                    }

                } catch (InstantiationException e) {
                } catch (IllegalAccessException e) {
                }
            }
        });

        llAction.setOnClickListener(this);

        loadOrUpdateCourseData();
    }

    /**
     * 初始化课程(学期)的各个tab对应的Fragment
     */
    private void initCourseTabsCache() {
        // Rebuilt on every successful load, so each CourseTab1 carries the current courseId.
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
     * 初始化或刷新课程(学期)界面
     */
    private void initOrUpdateView(boolean needCheckLessonTab) {
        // Repeated here because the loaded course may have a different name from the one passed in
        // the intent.
        setHeaderCenterTextStr(tCourse.getName());

        LoadImageUtil.loadImage(this, tCourse.getImgUrl(), R.drawable.default_attach_image, R.drawable.default_attach_image,
                ivCourseCover);

        // 只保留类型为2的item
        List<TLesson1> realLessonList = new ArrayList<>(tCourse.getLessonList());
        // The filtering runs on a copy, so tCourse's own lesson list keeps all its item types;
        // removing through the iterator avoids a ConcurrentModificationException.
        Iterator<TLesson1> iterator = realLessonList.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getItemType() != TLesson1.ITEM_TYPE_LESSON) {
                iterator.remove();
            }
        }
        hasLessonToLearn = realLessonList.size() != 0;
        // With no real lessons the button is hidden; otherwise a course not yet joined gets the
        // "begin learning" style with no icon, and a joined course gets the "continue learning"
        // style with the icon.
        if (realLessonList.size() == 0) {
            llAction.setVisibility(View.GONE);
        } else {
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

        // After a load the lesson tab is checked, which runs the tab listener and creates its
        // fragment; an event refresh instead leaves the selected tab alone and hands the updated
        // course to every fragment already created.
        if (needCheckLessonTab) {
            rpTabs.check(R.id.rb_lesson);
        } else {
            for (Integer checkedId : tabFragmentCache.keySet()) {
                BaseCourseTabFragment1 fragment = tabFragmentCache.get(checkedId);
                if (fragment != null)
                    fragment.updateCourseData(tCourse);
            }
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        // Passes the course object under the same "tcourse" key this activity reads, so the
        // learning screen gets the freshly loaded lessons.
        if (id == R.id.ll_action) {
            Intent i = new Intent(this, LearnLessonActivity1.class);
            i.putExtra("tcourse", tCourse);
            startActivity(i);

        } else if (id == R.id.iv_teahing_course_msg) {
            // The question list opens only for a joined course; otherwise the
            // no_learn_course_answer string goes to App.Logger.t and nothing is started.
            if (!tCourse.hasJoined()) {// 还未学习该课程
                App.Logger.t(this, R.string.no_learn_course_answer);
                return;
            }

            Intent i = new Intent(this, TProblemListActivity.class);
            i.putExtra("tcourse", tCourse);
            startActivity(i);
        }
    }

    /**
     * 向服务器获取最新的课程(学期)信息，
     * 并初始化或刷新课程（学期）界面
     */
    private void loadOrUpdateCourseData() {
        // The field keeps a reference so onDestroy can cancel the request if the screen closes
        // while it is loading.
        loadOrUpdateCourseDataTask = new BizDataAsyncTask<Void>(true, getSimpleLoadingView()) {

            @Override
            protected void onPreExecute() {
                promptView.showForLoading();
            }

            @Override
            protected Void doExecute() throws ZYException, BizFailure {
                try {
                    // Because the loading prompt is shown in onPreExecute, this pause keeps it on
                    // screen for at least 700 ms before the requests begin.
                    Thread.sleep(700);
                } catch (InterruptedException e) {
                }

                // 向网络服务器请求课程(学期)信息
                tCourse = TeachingBiz1.getCourseInfo(courseId);
                // 添加课程对应的课时信息
                List<TLesson1> lessonList = TeachingBiz1.getAllLessonsByCourseId(courseId);
                tCourse.setLessonList(lessonList);
                return null;
            }

            @Override
            protected void onPostExecute(Boolean succeeded) {
                super.onPostExecute(succeeded);
                // A failed load swaps the loading prompt for the error prompt, whose reload
                // listener calls this method again.
                if (!succeeded) {
                    promptView.showForError();
                } else {
                    promptView.hide();
                }
            }

            @Override
            protected void onExecuteSucceeded(Void data) {
                // Must run before initOrUpdateView(true), because checking the lesson tab makes
                // the listener look up the fragment class in this map.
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
        TSpace1 tSpace = event.gettSpace();
        // The null check covers events arriving before the course is read from the intent; the
        // course id is compared as a string with equals.
        if (tCourse != null && tCourse.getId().equals(tSpace.getRelbevanceId())) {
            //开始学习
            tCourse.setIsStudy(1);
            //最后学习的课时ID
            tCourse.setLastStudyId(event.gettLesson().getId());
            //刷新界面
            initOrUpdateView(false);
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling with true also interrupts the running work, such as the 700 ms sleep.
        if (loadOrUpdateCourseDataTask != null) {
            loadOrUpdateCourseDataTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    protected boolean needRegisterEventBus() {
        // Returning true opts this screen in to the base class's event bus registration, which
        // onAddSpaceEvent relies on.
        return true;
    }

}
