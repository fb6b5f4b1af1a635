/*
 * Base activity that wraps each subclass layout in a RelativeLayout root built in code, optionally
 * with a header bar pinned at the top and the content pushed below it. Subclasses opt in to the
 * header and to EventBus registration by overriding the two need methods. The header's back button
 * calls finish, which runs the onPreFinish hook first. A single progress HUD is created lazily and
 * centered over whichever root is current.
 */
package cn.ixvaren.centerplatform.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import cn.ixvaren.centerplatform.R;
import cn.ixvaren.centerplatform.view.ProgressHud;
import cn.ixvaren.centerplatform.web.header.OPHeaderView;

import org.greenrobot.eventbus.EventBus;

public class BaseOPActivity extends FragmentActivity implements OPHeaderView.OPHeaderViewClickCallBack {

    /**
     * Set only when needSetupOPHeaderView returns true during setContentView; otherwise it stays
     * null, which hideHeaderView checks.
     */
    protected OPHeaderView mOpHeaderView;
    protected RelativeLayout mOpRootView;
    protected View mContentView;
    protected ProgressHud mProgressHud;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same flag is checked again in onDestroy, so an override must return a constant value
        // or registration and unregistration will not pair up.
        if (needRegisterEventBus()) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        // A fresh root is built on every call, so views added to an earlier root, including the
        // HUD, stay there until getProgressHud moves the HUD over.
        initRootView();
        super.setContentView(mOpRootView);
        RelativeLayout.LayoutParams contentLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        if (needSetupOPHeaderView()) {
            int headerHeight = getResources().getDimensionPixelSize(R.dimen.op_header_height);
            mOpHeaderView = genHeaderView();
            mOpHeaderView.setDefaultHeaderLeftImageRes(R.drawable.op_header_back_icon_selector);
            mOpHeaderView.setOpHeaderViewClickCallBack(this);
            RelativeLayout.LayoutParams opHeaderLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headerHeight);
            opHeaderLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            mOpRootView.addView(mOpHeaderView, opHeaderLayoutParams);
            // The content fills the parent but starts below the header; for a header height of 48
            // px the content gets a 48 px top margin.
            contentLayoutParams.setMargins(0, headerHeight, 0, 0);
        }
        // Inflated without a parent, so the RelativeLayout params built above decide its size and
        // position.
        mContentView = View.inflate(this, layoutResID, null);
        mOpRootView.addView(mContentView, contentLayoutParams);
    }

    protected void initRootView() {
        mOpRootView = new RelativeLayout(this);
        mOpRootView.setBackgroundColor(-591874);
        mOpRootView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (needRegisterEventBus()) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void finish() {
        onPreFinish();
        super.finish();
    }

    protected OPHeaderView genHeaderView() {
        return new OPHeaderView(this);
    }

    @Override
    public void onClickDefaultOPHeaderLeft() {
        finish();
    }

    @Override
    public void onClickDefaultOPHeaderRight() {

    }

    /**
     * Hook that finish calls just before the activity finishes; empty by default.
     */
    protected void onPreFinish() {

    }

    protected boolean needRegisterEventBus() {
        return false;
    }

    protected boolean needSetupOPHeaderView() {
        return false;
    }

    /**
     * Only acts when a header was built, and relies on setContentView having set mContentView;
     * clearing the top margin lets the content fill the space the header used.
     */
    public void hideHeaderView() {
        if (mOpHeaderView != null) {
            mOpHeaderView.setVisibility(View.GONE);
            RelativeLayout.LayoutParams contentLayoutParams = (RelativeLayout.LayoutParams) mContentView.getLayoutParams();
            contentLayoutParams.setMargins(0, 0, 0, 0);
            mContentView.setLayoutParams(contentLayoutParams);
        }
    }

    public ProgressHud getProgressHud() {
        return getProgressHud(null);
    }

    /**
     * The HUD is created once and reattached to the current root if it is not already in it, for example
     * after setContentView builds a new root.
     */
    public ProgressHud getProgressHud(String defaultLoadingText) {
        if (mProgressHud == null) {
            mProgressHud = genProgerssHud();
        }
        // Requires setContentView to have run first, since the HUD is attached to mOpRootView.
        if (mProgressHud.getParent() != mOpRootView) {
            if (mProgressHud.getParent() != null) {
                ((ViewGroup) mProgressHud.getParent()).removeView(mProgressHud);
            }
            RelativeLayout.LayoutParams hudParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            hudParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            mOpRootView.addView(mProgressHud, hudParams);
        }
        // Set on every lookup, so the no-argument overload passes null as the loading text each
        // time.
        mProgressHud.setDefaultLoadingText(defaultLoadingText);
        return mProgressHud;
    }

    protected ProgressHud genProgerssHud() {
        return new ProgressHud(this);
    }
}
