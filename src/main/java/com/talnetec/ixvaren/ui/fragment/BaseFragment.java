/*
 * Shared base for the app's fragments: it inflates the subclass layout to fill its parent and
 * caches the host as mainAct when it is a MainActivity. When needRegisterEventBus returns true, it
 * ties EventBus registration to the lifecycle. It slides the view out when the view is destroyed.
 * The remaining public methods are empty hooks for subclasses to override.
 */
package com.talnetec.ixvaren.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import cn.ixvaren.android.view.loadingview.impl.SimpleLoadingView;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.ui.BaseActivity;
import com.talnetec.ixvaren.ui.MainActivity;

import org.greenrobot.eventbus.EventBus;

public abstract class BaseFragment extends Fragment {
    /**
     * Static, so every fragment shares these two animations, and the screen width is read once,
     * when the class loads. fragmentOut moves the view from 0 to one screen width right and holds
     * the end position.
     */
    public static Animation fragmentOut = new TranslateAnimation(0.0F,
            App.getScreenWidth(), 0.0F, 0.0F);
    public static Animation fragmentIn;
    protected View baseView;
    protected MainActivity mainAct;

    static {
        fragmentOut.setDuration(300L);
        fragmentOut.setFillEnabled(true);
        fragmentOut.setFillAfter(true);
        // Slides in from one screen width right to 0 over 300 ms, without holding the end state.
        fragmentIn = new TranslateAnimation(
                App.getScreenWidth(), 0.0F, 0.0F, 0.0F);
        fragmentIn.setDuration(300L);
    }

    public BaseFragment() {
    }

    protected BaseActivity getAct() {
        return (BaseActivity) this.getActivity();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stays null under any other host activity.
        if (this.getActivity() instanceof MainActivity) {
            this.mainAct = (MainActivity) this.getActivity();
        }

        if (this.needRegisterEventBus()) {
            EventBus.getDefault().register(this);
        }

    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // On the first pass onCreate has already registered, so the check keeps this from
        // registering twice.
        if (this.needRegisterEventBus() && !EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the layout root's own size attributes are not applied; the
        // params below set match-parent instead.
        this.baseView = inflater.inflate(this.getContentViewID(), null);
        this.baseView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return this.baseView;
    }

    public void onDestroyView() {
        super.onDestroyView();
        // Registration happens in onCreate and again in onActivityCreated when the view is
        // recreated; unregistration happens in onDestroyView.
        if (this.needRegisterEventBus()) {
            EventBus.getDefault().unregister(this);
        }

        this.onDestroyViewWithAnim();
    }

    protected void onDestroyViewWithAnim() {
        if (this.baseView == null) {
            this.baseView = this.getView();
        }

        this.baseView.startAnimation(fragmentOut);
    }

    /**
     * Requires the host to be a BaseActivity, since getAct casts without a check.
     */
    public SimpleLoadingView getWaitView() {
        return this.getAct().getSimpleLoadingView();
    }

    public View findViewById(int viewId) {
        if (this.baseView == null) {
            this.baseView = this.getView();
        }

        return this.baseView.findViewById(viewId);
    }

    public void autoRefresh() {
    }

    public void onFeedback(Intent data) {
    }

    protected boolean needRegisterEventBus() {
        return false;
    }

    protected abstract int getContentViewID();

    public void onFragmentResult(Bundle data) {
    }

    public Bundle genFragmentResult() {
        return null;
    }
}
