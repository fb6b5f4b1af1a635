/*
 * Base list screen for live videos: once the host activity is created, init calls initView to find
 * the LiveVideoListView, attach a hidden empty-state text beside it and build a LiveRoomAdapter
 * over liveVideoList, then sets that adapter on the list. Subclasses override initView, call super
 * first, then set flags on lvLiveVideo before the adapter is attached.
 */
package com.talnetec.ixvaren.ui.home.app.live.fragment;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.ui.fragment.BaseFragment;
import com.talnetec.ixvaren.ui.home.app.live.LiveRoomAdapter;
import com.talnetec.ixvaren.ui.home.app.live.LiveVideoListView;

import java.util.ArrayList;
import java.util.List;

public class BaseLiveVideoListFragment extends BaseFragment {

    protected LiveVideoListView lvLiveVideo;
    protected LiveRoomAdapter adapter;
    protected List<BaseModel> liveVideoList;

    @Override
    protected int getContentViewID() {
        return R.layout.base_live_video_list_fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        init();
    }

    protected void initView() {
        lvLiveVideo = (LiveVideoListView) findViewById(R.id.lv);
        liveVideoList = new ArrayList<>();

        // Inflated without a parent, so it is added to the list's parent before being given to the
        // list as its empty view; it starts hidden.
        TextView tvEmptyView = (TextView) View.inflate(getAct(), R.layout.message_group_list_empty_view, null);
        tvEmptyView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        tvEmptyView.setText(R.string.no_live_video_current);
        tvEmptyView.setVisibility(View.GONE);
        ((ViewGroup) lvLiveVideo.getParent()).addView(tvEmptyView);
        lvLiveVideo.setEmptyView(tvEmptyView);

        adapter = new LiveRoomAdapter(liveVideoList, this);
    }

    protected void init() {
        initView();
        lvLiveVideo.setAdapter(adapter);
    }


}
