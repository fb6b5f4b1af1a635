/*
 * Builds the teaching channel's recommendation page: a banner carousel on top and a vertical stack
 * of cards, one per column of type "course" or "teacher". A background task fetches banners and
 * columns, then each column's courses or teachers. On success it rebuilds the card stack on the UI
 * thread. The full-screen loading view covers the first load and retries, while pull-down refresh
 * reloads in place. A followed-teacher event from the event bus restarts a refresh when an
 * affected teacher is shown. Tapping a card header opens that column's full list, passing the
 * column as JSON.
 */
package com.talnetec.ixvaren.ui.teaching.recomend;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.ixvaren.android.utils.DensityUtil;
import cn.ixvaren.android.view.UnScrollableListView;
import cn.ixvaren.android.view.banner.FlyBanner;
import cn.ixvaren.android.view.banner.adapter.BaseFlyBannerAdaper;
import cn.ixvaren.android.view.banner.adapter.impl.FlyBannerAdapter;
import cn.ixvaren.android.view.loadingview.OnReloadListener;
import cn.ixvaren.android.view.loadingview.impl.LoadingView;
import cn.ixvaren.android.view.pulltorefresh.PullToRefreshBase;
import cn.ixvaren.android.view.pulltorefresh.PullToRefreshScrollView;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.ui.teaching.BaseTeachingChannelFragment;
import com.talnetec.ixvaren.ui.teaching.TopicCourseActivity;
import com.talnetec.ixvaren.ui.teaching.biz.TeachingBiz;
import com.talnetec.ixvaren.ui.teaching.course.CourseDetailActivity;
import com.talnetec.ixvaren.ui.teaching.event.ChangeFollowedTeacherStateEvent;
import com.talnetec.ixvaren.ui.teaching.model.TBanner;
import com.talnetec.ixvaren.ui.teaching.model.TColumn;
import com.talnetec.ixvaren.ui.teaching.model.TCourse;
import com.talnetec.ixvaren.ui.teaching.model.TUser;
import com.talnetec.ixvaren.ui.teaching.util.SpaceItemDecoration;
import com.talnetec.ixvaren.ui.teaching.view.TeachingRecomendTeacherAdapter;
import com.talnetec.ixvaren.ui.web.SCWebUtil;
import com.talnetec.ixvaren.util.AdminFilter;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RecomendFragment extends BaseTeachingChannelFragment {

    @Override
    protected int getContentViewID() {
        return R.layout.fragment_recomend;
    }

    private PullToRefreshScrollView pullToRefreshScrollView;
    private LoadingView promptView;

    /**
     * Kept so onDestroy can cancel the load that was started last.
     */
    private BizDataAsyncTask<Void> retrieveRecomendDetailTask;
    private FlyBanner fbTeachingCycleHeadline;
    private List<TBanner> banners;
    private List<TColumn> columns;
    private LinearLayout llRecomendContainer;

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
    }

    @Override
    protected boolean needRegisterEventBus() {
        return true;
    }

    private void initViews() {
        promptView = (LoadingView) findViewById(R.id.prompt_view);
        promptView.setOnReloadListener(new OnReloadListener() {
            @Override
            public void onReload() {
                // A retry from the error view shows the full-screen loading state again, unlike a
                // pull refresh.
                retrieveRecomendDetail(false);
            }
        });
        pullToRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.pull_refresh_scrollview);
        pullToRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                retrieveRecomendDetail(true);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
            }

        });
        pullToRefreshScrollView.getLoadingLayoutProxy().setLoadingDrawable(getResources().getDrawable(R.drawable.ic_progress_one));
        pullToRefreshScrollView.setScrollingWhileRefreshingEnabled(true);
        fbTeachingCycleHeadline = (FlyBanner) findViewById(R.id.fb_teaching_cycle_headerline);
        // Banner height is width * 34 / 75 in integer math. A 1080 px wide screen gives 1080 * 34
        // = 36720, then / 75 = 489 px (489.6 truncated).
        fbTeachingCycleHeadline.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (App.getScreenWidth()) * 34 / 75));
        llRecomendContainer = (LinearLayout) findViewById(R.id.ll_recomend_container);
        // The first load starts here with the full-screen loading view.
        retrieveRecomendDetail(false);
    }

    /**
     * These flags live on the fragment, not on a task, so they persist across reloads. Once a flag
     * is set, later runs skip that request and reuse the stored list.
     */
    private boolean requestTBannerState = false;
    private boolean requestTColumnState = false;
    private boolean requestTCourseState = false;
    private boolean requestTUserState = false;

    private void retrieveRecomendDetail(final boolean isPullToRefresh) {
        retrieveRecomendDetailTask = new BizDataAsyncTask<Void>() {

            @Override
            protected void onPreExecute() {
                // A pull refresh keeps the current content visible and shows only the pull
                // header's progress.
                if (!isPullToRefresh) {
                    promptView.showForLoading();
                }
            }

            @Override
            protected Void doExecute() throws ZYException, BizFailure {
                try {
                    // Waits 700 ms on the worker thread before any request. An interrupt is only
                    // logged, and the requests still run.
                    Thread.sleep(700L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Banners and the column list are fetched only on the first pass that reaches
                // here. Later refreshes reuse them and only refill each column.
                if (!requestTBannerState) {
                    banners = TeachingBiz.getBannerList();
                    requestTBannerState = true;
                }
                if (!requestTColumnState) {
                    columns = TeachingBiz.getColumnList();
                    requestTColumnState = true;
                }

                // Each run refetches courses or teachers into the shared column objects, since
                // requestTCourseState and requestTUserState stay false. Columns of any other type
                // are skipped.
                for (TColumn column : columns) {
                    if ("course".equals(column.getType())) {
                        if (!requestTCourseState) {
                            List<TCourse> courses = TeachingBiz.getRecommendCourseList(column.getCategoryId(), column.getOrderType(), column.getShowCount());
                            column.setCourse(courses);
                            requestTColumnState = true;
                        }
                    }
                    if ("teacher".equals(column.getType())) {
                        if (!requestTUserState) {
                            List<TUser> teachers = TeachingBiz.getRecommendTeacherList(column.getShowCount());
                            column.setTeachers(teachers);
                            requestTColumnState = true;
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // Only the success branch goes to the superclass handler and hides the loading
                // view. On failure the pull header is stopped and the error view offers a retry.
                if (result) {
                    super.onPostExecute(result);
                    promptView.hide();
                } else {
                    pullToRefreshScrollView.onRefreshComplete();
                    promptView.showForError();
                }
            }

            @Override
            protected void onExecuteSucceeded(Void obj) {
                pullToRefreshScrollView.onRefreshComplete();
                // Old cards are removed first, so a refresh replaces the stack instead of
                // appending a second copy.
                llRecomendContainer.removeAllViews();
                // A missing or empty banner list hides the carousel.
                if (banners == null || banners.size() == 0) {
                    fbTeachingCycleHeadline.setVisibility(View.GONE);
                } else {
                    List<BaseFlyBannerAdaper.ImageInfo> imageInfoList = new ArrayList<>();
                    for (int i = 0; i < banners.size(); i++) {
                        TBanner banner = banners.get(i);
                        // Each image carries its TBanner, but clicks look the banner up by
                        // position in banners, so both lists must keep the same order.
                        imageInfoList.add(new BaseFlyBannerAdaper.ImageInfo(banner.getUrl(), null, banner));
                    }
                    if (imageInfoList.size() != 0) {
                        fbTeachingCycleHeadline.setup(new FlyBannerAdapter(getActivity(), imageInfoList, R.drawable.default_attach_image) {
                            @Override
                            protected void onItemClick(int position) {
                                TBanner tBanner = banners.get(position);
                                // For "webview", params is opened as a web address. For "course",
                                // params must be a numeric course id (Long.parseLong throws on
                                // other text); the detail screen gets a TCourse with only its id
                                // set, serialized under "tcourse". Any other action does nothing.
                                if (tBanner.getAction().equals("webview")) {
                                    SCWebUtil.openWeb(getAct(), tBanner.getParams(), null);
                                } else if (tBanner.getAction().equals("course")) {
                                    Intent intent = new Intent(getActivity(), CourseDetailActivity.class);
                                    TCourse tCourse = new TCourse();
                                    tCourse.setId(Long.parseLong(tBanner.getParams()));
                                    intent.putExtra("tcourse", new GsonBuilder().create().toJson(tCourse));
                                    startActivity(intent);
                                }
                            }
                        });
                    }
                }
                // Cards are added in column order. A course or teacher column whose list was never
                // set gets no card.
                for (TColumn column : columns) {
                    if ("course".equals(column.getType())) {
                        showCourseCard(column);
                    }
                    if ("teacher".equals(column.getType())) {
                        showTeacherCard(column);
                    }
                }
            }
        };
        retrieveRecomendDetailTask.execute();
    }

    private View.OnClickListener moreCourseListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Gson gson = new GsonBuilder().create();
            // The whole column, including its fetched course list, is serialized into the
            // "tcolumn_json" extra for the topic screen.
            TColumn column = (TColumn) v.getTag();
            Intent intent = new Intent(getActivity(), TopicCourseActivity.class);
            intent.putExtra("tcolumn_json", gson.toJson(column));
            getActivity().startActivity(intent);
        }
    };

    private View.OnClickListener moreTeacherListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Gson gson = new GsonBuilder().create();
            // Same hand-off as for courses; RecomendTeacherActivity reads the column back from
            // "tcolumn_json".
            TColumn column = (TColumn) v.getTag();
            Intent intent = new Intent(getActivity(), RecomendTeacherActivity.class);
            intent.putExtra("tcolumn_json", gson.toJson(column));
            getActivity().startActivity(intent);
        }
    };


    private void showCourseCard(TColumn column) {
        // Skips a column whose course list was never set. Otherwise it builds a horizontal list
        // with 10 dp gaps, titles it from the column and lets the header row open the full topic
        // list via its tag.
        if (column.getCourse() == null) return;
        View courseCard = View.inflate(getActivity(), R.layout.recomend_course_card, null);
        RecyclerView rvTopicCourse = (RecyclerView) courseCard.findViewById(R.id.rv_topic_course);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        rvTopicCourse.setLayoutManager(layoutManager);
        SpaceItemDecoration spaceItemDecoration = new SpaceItemDecoration(DensityUtil.dip2px(getActivity(), 10));
        rvTopicCourse.addItemDecoration(spaceItemDecoration);
        TextView tvColumnTitle = (TextView) courseCard.findViewById(R.id.tv_recomend_course);
        tvColumnTitle.setText(column.getTitle());
        RelativeLayout rlRecomendCourse = (RelativeLayout) courseCard.findViewById(R.id.rl_recomend_course);
        rlRecomendCourse.setTag(column);
        rlRecomendCourse.setOnClickListener(moreCourseListener);
        llRecomendContainer.addView(courseCard);
    }

    private void showTeacherCard(TColumn column) {
        if (column.getTeachers() == null) return;
        View teacherCard = View.inflate(getActivity(), R.layout.recomend_teacher_card, null);
        TeachingRecomendTeacherAdapter teachingRecomendTeacherAdapter = new TeachingRecomendTeacherAdapter(getActivity());
        // The adapter gets the list returned by AdminFilter.getFilteredAdminTUsers, while the
        // event handler below searches column.getTeachers() directly.
        teachingRecomendTeacherAdapter.setTeachers(AdminFilter.getFilteredAdminTUsers(column.getTeachers()));
        UnScrollableListView lvRecomendTeacher = (UnScrollableListView) teacherCard.findViewById(R.id.lv_recomend_teacher);
        lvRecomendTeacher.setAdapter(teachingRecomendTeacherAdapter);
        TextView tvColumnTitle = (TextView) teacherCard.findViewById(R.id.tv_recomend_teacher);
        tvColumnTitle.setText(column.getTitle());
        RelativeLayout rlRecomendCourse = (RelativeLayout) teacherCard.findViewById(R.id.rl_recomend_teacher);
        // The header row's tag is the column, which moreTeacherListener reads back on click.
        rlRecomendCourse.setTag(column);
        rlRecomendCourse.setOnClickListener(moreTeacherListener);
        llRecomendContainer.addView(teacherCard);

    }

    @Override
    public void onDestroy() {
        if (retrieveRecomendDetailTask != null) {
            // Cancels the most recently started load when the fragment is destroyed.
            retrieveRecomendDetailTask.cancel(true);
        }
        super.onDestroy();
    }


    /**
     * Runs on the main thread. contains relies on TUser's equals, so whether a column matches
     * depends on how TUser defines equality.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChangeFolledTeacherState(ChangeFollowedTeacherStateEvent event) {
        // columns is still null until the first load has succeeded
        if (columns == null) return;
        for (TColumn column : columns) {
            List<TUser> teachers = column.getTeachers();
            if (teachers == null || teachers.size() == 0) continue;
            boolean isChanged = teachers.contains(event.gettUser());
            // Each column that contains the user posts its own refresh 200 ms later, so two
            // matching columns post two refreshes.
            if (isChanged) {
                pullToRefreshScrollView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pullToRefreshScrollView.setRefreshingFromStart();
                    }
                }, 200);
            }
        }
    }
}
