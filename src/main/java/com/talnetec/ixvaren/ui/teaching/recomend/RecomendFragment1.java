/*
 * A simpler recommendation page that shows only course cards, built from the TColumn1 columns that
 * TeachingBiz1.getRecomendCourse returns in one call. The loading view, pull-down refresh and 700
 * ms delayed background load work as in the banner version. Here, though, each run collects
 * results into its own list and swaps them into columns on the UI thread before redrawing. Tapping
 * a card header opens TopicCourseActivity1 with the column's key and name rather than the
 * serialized column.
 */
package com.talnetec.ixvaren.ui.teaching.recomend;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.ixvaren.android.utils.DensityUtil;
import cn.ixvaren.android.view.loadingview.OnReloadListener;
import cn.ixvaren.android.view.loadingview.impl.LoadingView;
import cn.ixvaren.android.view.pulltorefresh.PullToRefreshBase;
import cn.ixvaren.android.view.pulltorefresh.PullToRefreshScrollView;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.ui.teaching.BaseTeachingChannelFragment;
import com.talnetec.ixvaren.ui.teaching.TopicCourseActivity1;
import com.talnetec.ixvaren.ui.teaching.biz.TeachingBiz1;
import com.talnetec.ixvaren.ui.teaching.model.TColumn1;
import com.talnetec.ixvaren.ui.teaching.util.SpaceItemDecoration;
import com.talnetec.ixvaren.ui.teaching.view.TeachingTopicCourseAdapter;

import java.util.ArrayList;
import java.util.List;

public class RecomendFragment1 extends BaseTeachingChannelFragment {

    @Override
    protected int getContentViewID() {
        return R.layout.fragment_recomend;
    }

    private PullToRefreshScrollView pullToRefreshScrollView;
    private LoadingView promptView;

    private BizDataAsyncTask<Void> retrieveRecomendDetailTask;
    /**
     * Starts empty and is replaced only in onExecuteSucceeded, so a failed load leaves the
     * previous columns and cards in place.
     */
    private List<TColumn1> columns = new ArrayList<>();
    private LinearLayout llRecomendContainer;

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
    }

    private void initViews() {
        promptView = (LoadingView) findViewById(R.id.prompt_view);
        promptView.setOnReloadListener(new OnReloadListener() {
            @Override
            public void onReload() {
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
        llRecomendContainer = (LinearLayout) findViewById(R.id.ll_recomend_container);
        retrieveRecomendDetail(false);
    }

    private void retrieveRecomendDetail(final boolean isPullToRefresh) {
        retrieveRecomendDetailTask = new BizDataAsyncTask<Void>() {

            // Each task instance has its own list, so every retry or pull refresh starts from
            // empty.
            private final List<TColumn1> loaded = new ArrayList<>();

            @Override
            protected void onPreExecute() {
                if (!isPullToRefresh) {
                    promptView.showForLoading();
                }
            }

            @Override
            protected Void doExecute() throws ZYException, BizFailure {

                try {
                    // Waits 700 ms before the request; an interrupt is only logged.
                    Thread.sleep(700L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // The new columns are collected on the worker thread; the shared list is
                // replaced on the UI thread before the new ones are drawn.
                loaded.addAll(TeachingBiz1.getRecomendCourse());
                return null;

            }

            @Override
            protected void onPostExecute(Boolean result) {
                // On failure the old cards stay, the pull header is stopped and the error view is
                // shown.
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
                // Clearing before addAll replaces rather than appends: three cached columns and
                // two loaded leave two.
                columns.clear();
                columns.addAll(loaded);
                // Old cards are removed so the stack matches the new columns.
                llRecomendContainer.removeAllViews();
                for (TColumn1 column : columns) {
                    showCourseCard(column);
                }
            }
        };
        retrieveRecomendDetailTask.execute();
    }

    private View.OnClickListener moreCourseListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TColumn1 column = (TColumn1) v.getTag();
            // Only the key and display name travel in the intent, under "key" and
            // "recomend_column_name".
            Intent intent = new Intent(getContext(), TopicCourseActivity1.class);
            intent.putExtra("key", column.getKey());
            intent.putExtra("recomend_column_name", column.getName());
            getActivity().startActivity(intent);
        }
    };

    private void showCourseCard(TColumn1 column) {
        // A column without a course list gets no card.
        if (column.getCourse() == null) return;
        View courseCard = View.inflate(getActivity(), R.layout.recomend_course_card, null);
        RecyclerView rvTopicCourse = (RecyclerView) courseCard.findViewById(R.id.rv_topic_course);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        rvTopicCourse.setLayoutManager(layoutManager);
        SpaceItemDecoration spaceItemDecoration = new SpaceItemDecoration(DensityUtil.dip2px(getActivity(), 10));
        rvTopicCourse.addItemDecoration(spaceItemDecoration);
        // Unlike the banner version, the horizontal list here gets an adapter built from the whole
        // column.
        TeachingTopicCourseAdapter teachingTopicCourseAdapter = new TeachingTopicCourseAdapter(getActivity(), column);
        rvTopicCourse.setAdapter(teachingTopicCourseAdapter);
        TextView tvColumnTitle = (TextView) courseCard.findViewById(R.id.tv_recomend_course);
        tvColumnTitle.setText(column.getName());
        RelativeLayout rlRecomendCourse = (RelativeLayout) courseCard.findViewById(R.id.rl_recomend_course);
        rlRecomendCourse.setTag(column);
        rlRecomendCourse.setOnClickListener(moreCourseListener);
        llRecomendContainer.addView(courseCard);
    }

    @Override
    public void onDestroy() {
        // Cancels the most recently started load when the fragment is destroyed.
        if (retrieveRecomendDetailTask != null) {
            retrieveRecomendDetailTask.cancel(true);
        }
        super.onDestroy();
    }
}
