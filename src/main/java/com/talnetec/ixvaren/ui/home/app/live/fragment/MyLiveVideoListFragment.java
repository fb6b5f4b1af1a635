/*
 * Live video list flagged as "my", set once the base has found the list view.
 */
package com.talnetec.ixvaren.ui.home.app.live.fragment;

/**
 * 我的
 *
 */
public class MyLiveVideoListFragment extends BaseLiveVideoListFragment {

    @Override
    protected void initView() {
        super.initView();
        lvLiveVideo.setMy(true);
    }

}
