/*
 * Shows a teacher's space inside a teaching channel, for the teacher id passed in the
 * "tteacher_id" argument. Once the host activity exists, the fragment wires its views and builds
 * the fixed three-tab map. It then starts a background task that fetches the user details, courses
 * and follow status. On success it checks the first tab and fills the header. Tab content lives in
 * child fragments tagged with their radio id, created on first selection and then hidden or shown.
 * Teacher, courses and radio group are applied again whenever a cached fragment is shown.
 */
package com.talnetec.ixvaren.ui.teaching.teacher;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.ui.teaching.BaseTeachingChannelFragment;
import com.talnetec.ixvaren.ui.teaching.biz.TeachingBiz;
import com.talnetec.ixvaren.ui.teaching.model.TCourse;
import com.talnetec.ixvaren.ui.teaching.model.TUser;
import com.talnetec.ixvaren.ui.teaching.model.TeacherTab;

import java.util.HashMap;
import java.util.List;

@SuppressLint("UseSparseArrays")
public class TeacherSpaceFragment extends BaseTeachingChannelFragment {
    /**
     * Read once from the arguments in init.
     */
    private long teacherId;
    private LoadingView promptView;
    private RadioGroup rpTabs;
    private HashMap<Integer, TeacherTab> teacherTabsCache;
    private HashMap<Integer, BaseTeacherTabFragment> tabFragmentCache = new HashMap<>();
    /**
     * Radio id of the tab now shown. It is 0 until this instance adds its first tab fragment, and
     * that 0 triggers removal of restored fragments.
     */
    private int currentTabId;
    private TUser teacher;
    private List<TCourse> courses;
    private ImageView ivTeacherAvatar;
    private TextView tvTeacherName;
    private TextView tvTeacherCollege;
    private ImageView ivUserType;
    private BizDataAsyncTask<Void> loadTeacherDetailTask;
    /**
     * Handed to each tab fragment only when the fragment is created.
     */
    private int followStatus;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        init();
    }

    private void init() {
        // Bundle.getLong yields 0 when the key is absent, and that 0 is then used as the id for
        // every fetch.
        teacherId = getArguments().getLong("tteacher_id");
        promptView = (LoadingView) findViewById(R.id.prompt_view);

        ivTeacherAvatar = (RoundImageView) findViewById(R.id.iv_teacher_avatar);
        tvTeacherName = (TextView) findViewById(R.id.tv_teacher_name);
        tvTeacherCollege = (TextView) findViewById(R.id.tv_teacher_college);
        ivUserType = (ImageView) findViewById(R.id.iv_user_type);
        promptView.setOnReloadListener(new OnReloadListener() {
            @Override
            public void onReload() {
                loadTeacherDetail();
            }
        });

        // The tab map can be built before the load because teacherId is already known from the
        // arguments.
        teacherTabsCache = new HashMap<>();
        teacherTabsCache.put(R.id.rb_material, new TeacherTab(teacherId, TabFragmentMaterial.class));
        teacherTabsCache.put(R.id.rb_profile, new TeacherTab(teacherId, TabFragmentProfile.class));
        teacherTabsCache.put(R.id.rb_discuss, new TeacherTab(teacherId, TabFragmentDiscuss.class));

        rpTabs = (RadioGroup) findViewById(R.id.rp_tabs);

        rpTabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Child fragment manager, so tab fragments belong to this fragment rather than to
                // the host activity.
                FragmentManager fm = getChildFragmentManager();
                try {
                    FragmentTransaction ft = fm.beginTransaction();

                    // On the first selection, any child fragments the manager restored under a tab
                    // tag are removed in the same transaction. Otherwise a recreated fragment
                    // would show the old copy and the newly added one together. Example: after
                    // recreation, a restored fragment tagged with the material radio id is removed
                    // before a new material fragment is added.
                    if (currentTabId == 0) {
                        for (Integer id : teacherTabsCache.keySet()) {
                            Fragment restored = fm.findFragmentByTag(String.valueOf(id));
                            if (restored != null) {
                                ft.remove(restored);
                            }
                        }
                        try {
                            BaseTeacherTabFragment fragment = teacherTabsCache.get(checkedId)
                                    .getFragmentClass().newInstance();
                            setFragmentData(fragment);
                            fragment.setFollowStatus(followStatus);
                            tabFragmentCache.put(checkedId, fragment);
                            currentTabId = checkedId;

                            // The tag is the radio id as a string, which is what the restore
                            // cleanup above looks up.
                            ft.add(R.id.ll_teacher_tabs_container, fragment, String.valueOf(checkedId));
                            ft.commitAllowingStateLoss();
                        } catch (java.lang.InstantiationException e) {
                            e.printStackTrace();
                        }
                    } else {
                        BaseTeacherTabFragment oldFragment = tabFragmentCache.get(currentTabId);
                        BaseTeacherTabFragment fragment = tabFragmentCache.get(checkedId);

                        if (fragment == null) {
                            try {
                                fragment = teacherTabsCache.get(checkedId).getFragmentClass()
                                        .newInstance();
                                setFragmentData(fragment);
                                fragment.setFollowStatus(followStatus);
                                tabFragmentCache.put(checkedId, fragment);
                                currentTabId = checkedId;

                                ft.hide(oldFragment);
                                ft.add(R.id.ll_teacher_tabs_container, fragment, String.valueOf(checkedId));
                                ft.commitAllowingStateLoss();
                            } catch (java.lang.InstantiationException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // A cached fragment gets the current teacher, courses and radio group
                            // before being shown, but its follow status stays as set at creation.
                            setFragmentData(fragment);
                            ft.hide(oldFragment);
                            ft.show(fragment);
                            ft.commitAllowingStateLoss();
                        }
                        currentTabId = checkedId;
                    }
                } catch (Fragment.InstantiationException e) {
                    App.Logger.e("TeacherSpaceFragment", "", e);
                } catch (IllegalAccessException e) {
                    App.Logger.e("TeacherSpaceFragment", "", e);
                }
            }

            // Shared by the create and reshow paths; follow status is set separately, only on
            // creation.
            private void setFragmentData(BaseTeacherTabFragment fragment) {
                fragment.setTeacher(teacher);
                fragment.setCourses(courses);
                fragment.setRpTabs(rpTabs);
            }
        });

        loadTeacherDetail();
    }

    private void loadTeacherDetail() {
        // The task shows the loading state, fetches on the background thread, and on success
        // checks the first tab, which runs the listener to add its fragment, before filling the
        // header.
        loadTeacherDetailTask = new BizDataAsyncTask<Void>() {
            @Override
            protected void onPreExecute() {
                promptView.showForLoading();
            }

            @Override
            protected Void doExecute() throws ZYException, BizFailure {
                teacher = TeachingBiz.getUserDetail(teacherId);
                courses = TeachingBiz.getCourseListByTeacherId(teacherId);
                // Fetched for every teacher id, including the signed-in user's own.
                followStatus = TeachingBiz.getFollowStatus(teacherId, App.getCurrentUser().getId());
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
                // RadioGroup.check runs the listener only if this button is not already checked.
                rpTabs.check(R.id.rb_material);

                LoadImageUtil.loadImage(getActivity(), teacher.getLargeAvatar(),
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
        loadTeacherDetailTask.execute();
    }


    @Override
    protected int getContentViewID() {
        return R.layout.fragment_teacher;
    }

    @Override
    public void onDestroy() {
        // The load task exists only once init has run; it is cancelled with interruption allowed
        // before the fragment is destroyed.
        if (loadTeacherDetailTask != null) {
            loadTeacherDetailTask.cancel(true);
        }
        super.onDestroy();
    }
}
