/*
 * Shows a teacher's profile screen. The teacher comes either from a code extra or from a user
 * object passed as JSON. A background task fetches the user details, the follow status and the
 * course list. It then fills the header and checks the first tab. Each tab fragment is created the
 * first time its radio button is checked, kept in a map, and later switched by hiding the current
 * one and showing the chosen one. The follow button follows or unfollows through its own
 * background task, updates the shared followStatus and posts an add or remove event on the default
 * EventBus.
 */
package com.talnetec.ixvaren.ui.teaching.teacher;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.ixvaren.android.utils.image.load.LoadImageUtil;
import cn.ixvaren.android.view.RoundImageView;
import cn.ixvaren.android.view.loadingview.OnReloadListener;
import cn.ixvaren.android.view.loadingview.impl.LoadingView;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.ui.BaseActivity;
import com.talnetec.ixvaren.ui.teaching.biz.TeachingBiz;
import com.talnetec.ixvaren.ui.teaching.event.AddSpaceEvent;
import com.talnetec.ixvaren.ui.teaching.event.RemoveSpaceEvent;
import com.talnetec.ixvaren.ui.teaching.model.TCourse;
import com.talnetec.ixvaren.ui.teaching.model.TSpace;
import com.talnetec.ixvaren.ui.teaching.model.TUser;
import com.talnetec.ixvaren.ui.teaching.model.TeacherTab;

import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

@SuppressLint("UseSparseArrays")
public class TeacherDetailActivity extends BaseActivity {
    private String teacherCode;
    private long teacherId;
    private LoadingView promptView;
    private RadioGroup rpTabs;
    /**
     * Maps radio button ids to the descriptor holding each tab's fragment class. It is built only
     * after a successful load, so the checked-change listener must not fire before then.
     */
    private HashMap<Integer, TeacherTab> teacherTabsCache;
    /**
     * Tab fragments already created, keyed by radio id. Each tab is instantiated at most once and
     * reused on later switches.
     */
    private HashMap<Integer, BaseTeacherTabFragment> tabFragmentCache = new HashMap<>();
    /**
     * Radio id of the tab now shown; 0 means no tab fragment has been added yet.
     */
    private int currentTabId;
    private TUser teacher;
    private List<TCourse> courses;
    private RoundImageView ivTeacherAvatar;
    private TextView tvTeacherName;
    private TextView tvTeacherCollege;
    private ImageView ivUserType;
    private ImageView ivUserFollow;
    private BizDataAsyncTask<Void> loadOrUpdateTeacherDataTask;
    private BizDataAsyncTask<Void> followUserDataTask;
    private BizDataAsyncTask<Void> unfollowUserDataTask;
    /**
     * 0 means not following, and any other value counts as following. It is fetched only for other
     * users, so on the user's own profile it keeps its initial 0.
     */
    private int followStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tuser_detail);

        init();
    }

    private void init() {
        Intent intent = getIntent();
        teacherCode = intent.getStringExtra("tteacher_code");

        // With no code, the teacher must arrive as JSON under "tteacher". Its id is taken now so
        // the background load can refetch the teacher by id.
        if (teacherCode == null) {
            Gson gson = new GsonBuilder().create();
            teacher = gson.fromJson(intent.getStringExtra("tteacher"), TUser.class);
            teacherId = teacher.getId();
        }

        findViewById(R.id.iv_back).setOnClickListener(this);
        ivTeacherAvatar = (RoundImageView) findViewById(R.id.iv_teacher_avatar);
        tvTeacherName = (TextView) findViewById(R.id.tv_teacher_name);
        tvTeacherCollege = (TextView) findViewById(R.id.tv_teacher_college);
        ivUserType = (ImageView) findViewById(R.id.iv_user_type);
        ivUserFollow = (ImageView) findViewById(R.id.iv_user_follow);
        ivUserFollow.setOnClickListener(this);
        promptView = (LoadingView) findViewById(R.id.prompt_view);
        promptView.setOnReloadListener(new OnReloadListener() {
            @Override
            public void onReload() {
                loadTeacherDetail();
            }
        });

        rpTabs = (RadioGroup) findViewById(R.id.rp_tabs);

        rpTabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The first check (currentTabId 0) creates and adds the fragment for the checked
                // id. Later checks hide the current fragment, then show a cached one or create and
                // add a new one. Example: material, then profile, then material creates two
                // fragments, and the third switch only hides profile and shows the cached
                // material.
                FragmentManager fm = getSupportFragmentManager();
                try {
                    FragmentTransaction ft = fm.beginTransaction();

                    if (currentTabId == 0) {
                        // The fragment gets teacher, courses, radio group and follow status as
                        // they are at creation. A cached fragment shown later is not given newer
                        // values.
                        BaseTeacherTabFragment fragment = teacherTabsCache.get(checkedId)
                                .getFragmentClass().newInstance();
                        fragment.setTeacher(teacher);
                        fragment.setCourses(courses);
                        fragment.setRpTabs(rpTabs);
                        fragment.setFollowStatus(followStatus);
                        tabFragmentCache.put(checkedId, fragment);
                        currentTabId = checkedId;

                        ft.add(R.id.ll_teacher_tabs_container, fragment);
                        // Allowing state loss lets a tab switch commit even after the activity has
                        // saved its state; that change is then not part of the saved state.
                        ft.commitAllowingStateLoss();
                    } else {
                        BaseTeacherTabFragment oldFragment = tabFragmentCache.get(currentTabId);
                        BaseTeacherTabFragment fragment = tabFragmentCache.get(checkedId);

                        if (fragment == null) {
                            fragment = teacherTabsCache.get(checkedId).getFragmentClass()
                                    .newInstance();
                            fragment.setTeacher(teacher);
                            fragment.setCourses(courses);
                            fragment.setRpTabs(rpTabs);
                            fragment.setFollowStatus(followStatus);
                            tabFragmentCache.put(checkedId, fragment);
                            currentTabId = checkedId;

                            ft.hide(oldFragment);
                            ft.add(R.id.ll_teacher_tabs_container, fragment);
                            ft.commitAllowingStateLoss();
                        } else {
                            ft.hide(oldFragment);
                            ft.show(fragment);
                            ft.commitAllowingStateLoss();
                        }
                        currentTabId = checkedId;
                    }
                } catch (InstantiationException e) {
                    App.Logger.e("TeacherSpaceFragment", "", e);
                } catch (IllegalAccessException e) {
                    App.Logger.e("TeacherSpaceFragment", "", e);
                }
            }
        });

        loadTeacherDetail();
    }

    /**
     * Each descriptor captures teacherId at call time, so this runs only after the load has
     * resolved the id, which matters when the teacher was given by code.
     */
    private void initTeacherTabsCache() {
        teacherTabsCache = new HashMap<>();
        teacherTabsCache.put(R.id.rb_material, new TeacherTab(teacherId, TabFragmentMaterial.class));
        teacherTabsCache.put(R.id.rb_profile, new TeacherTab(teacherId, TabFragmentProfile.class));
        teacherTabsCache.put(R.id.rb_discuss, new TeacherTab(teacherId, TabFragmentDiscuss.class));
    }

    private void loadTeacherDetail() {
        // On success the task builds the tab map, then checks the first tab, which runs the
        // checked-change listener to add its fragment, and then fills the header. The order
        // matters because the listener reads teacherTabsCache.
        loadOrUpdateTeacherDataTask = new BizDataAsyncTask<Void>(true, getSimpleLoadingView()) {
            @Override
            protected void onPreExecute() {
                promptView.showForLoading();
            }

            @Override
            protected Void doExecute() throws ZYException, BizFailure {
                try {
                    // A fixed 700 ms pause before fetching; an interrupt just ends the pause
                    // early.
                    Thread.sleep(700);
                } catch (InterruptedException ignored) {
                }
                // With only a code, the teacher is fetched by code and teacherId is set from the
                // result. Otherwise the copy from the extra is replaced by a fresh fetch by id.
                if (teacher == null) {
                    teacher = TeachingBiz.getUserDetail(teacherCode);
                    teacherId = teacher.getId();
                } else {
                    teacher = TeachingBiz.getUserDetail(teacherId);
                }
                // The follow status is skipped for the signed-in user's own profile, where the
                // follow button is hidden below.
                if (teacherId != App.getCurrentUser().getId()) {
                    followStatus = TeachingBiz.getFollowStatus(teacherId, App.getCurrentUser().getId());
                }
                courses = TeachingBiz.getCourseListByTeacherId(teacherId);
                return null;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                super.onPostExecute(success);
                // A failure shows the error state, whose reload listener runs loadTeacherDetail
                // again.
                if (!success) {
                    promptView.showForError();
                } else {
                    promptView.hide();
                }
            }

            @Override
            protected void onExecuteSucceeded(Void result) {
                initTeacherTabsCache();
                rpTabs.check(R.id.rb_material);
                if (teacherId == App.getCurrentUser().getId()) {
                    ivUserFollow.setVisibility(View.GONE);
                } else {
                    ivUserFollow.setVisibility(View.VISIBLE);
                    // A selected button means following; any non-zero status selects it.
                    ivUserFollow.setSelected(followStatus != 0);
                }

                LoadImageUtil.loadImage(TeacherDetailActivity.this, teacher.getLargeAvatar(),
                        R.drawable.default_avatar_in_teacher, R.drawable.default_avatar_in_teacher,
                        ivTeacherAvatar);

                tvTeacherName.setText(teacher.getName());
                tvTeacherCollege.setText(teacher.getCollege());
                if (teacher.needShowUserTypeIcon()) {
                    ivUserType.setVisibility(View.VISIBLE);
                    ivUserType.setImageResource(teacher.getUserTypeIcon());
                } else {
                    ivUserType.setVisibility(View.GONE);
                }

            }
        };
        loadOrUpdateTeacherDataTask.execute();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_user_follow:
                // followStatus picks the action: 0 follows, any other value unfollows.
                if (followStatus == 0) {
                    followUser();
                } else {
                    unfollowUser();
                }
                break;
        }
    }

    private void followUser() {
        // teacher is null only while a load by code has not finished, so a click then does
        // nothing.
        if (teacher == null) {
            return;
        }
        followUserDataTask = new BizDataAsyncTask<Void>(getSimpleLoadingView()) {
            @Override
            protected Void doExecute() throws ZYException, BizFailure {
                TeachingBiz.followUser(teacherId);
                return null;
            }

            @Override
            protected void onExecuteSucceeded(Void result) {
                ivUserFollow.setSelected(true);
                // Keeps followStatus in step with the button so the next click unfollows. Tab
                // fragments keep the status they received when they were created.
                followStatus = 1;
                // 发送添加关注教师的事件
                TSpace space = new TSpace(teacher.getId(), teacher.getName(), "teacher", 0,
                        true);
                EventBus.getDefault().post(new AddSpaceEvent(space));
            }
        };
        followUserDataTask.execute();
    }

    private void unfollowUser() {
        if (teacher == null) {
            return;
        }
        unfollowUserDataTask = new BizDataAsyncTask<Void>(getSimpleLoadingView()) {

            @Override
            protected Void doExecute() throws ZYException, BizFailure {
                TeachingBiz.unfollowUser(teacherId);
                return null;
            }

            @Override
            protected void onExecuteSucceeded(Void result) {
                ivUserFollow.setSelected(false);
                // Reset to 0 so the next click follows again. The removal event carries a space
                // built with the same arguments as the add event in followUser.
                followStatus = 0;
                // 发送移除关注教师的事件
                TSpace space = new TSpace(teacher.getId(), teacher.getName(), "teacher", 0,
                        true);
                EventBus.getDefault().post(new RemoveSpaceEvent(space));
            }
        };
        unfollowUserDataTask.execute();
    }

    @Override
    protected void onDestroy() {
        // Only tasks that were started are non-null. Each one is cancelled with interruption
        // allowed before the activity is torn down.
        if (loadOrUpdateTeacherDataTask != null) {
            loadOrUpdateTeacherDataTask.cancel(true);
        }
        if (followUserDataTask != null) {
            followUserDataTask.cancel(true);
        }
        if (unfollowUserDataTask != null) {
            unfollowUserDataTask.cancel(true);
        }
        super.onDestroy();
    }
}
