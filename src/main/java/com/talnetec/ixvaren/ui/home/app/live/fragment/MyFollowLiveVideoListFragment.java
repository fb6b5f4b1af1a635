/*
 * Live video list flagged as following, set after the base finds the list view.
 */
package com.talnetec.ixvaren.ui.home.app.live.fragment;

/**
 * 我关注的
 *
 */
public class MyFollowLiveVideoListFragment extends BaseLiveVideoListFragment {

    @Override
    protected void initView() {
        super.initView();
        lvLiveVideo.setFollowing(true);
    }

}
