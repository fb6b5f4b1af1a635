package com.talnetec.ixvaren.ui.home.app.live.fragment;

/**
 * 所有视频
 *
 */
public class AllVideoListFragment extends BaseLiveVideoListFragment {

}
