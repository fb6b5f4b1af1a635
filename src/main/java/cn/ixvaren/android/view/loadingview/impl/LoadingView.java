/*
 * Full-page loading overlay: the loading view is an animated image above a loading caption, and
 * the error view is an error image above a message text. It overrides the show and hide paths to
 * start the frame animation when loading is shown and to stop it when the error view is shown or
 * the overlay is hidden. When showForError gets no message, a default error string resource is
 * shown.
 */
package cn.ixvaren.android.view.loadingview.impl;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ixvaren.R;
import cn.ixvaren.android.utils.DensityUtil;
import cn.ixvaren.android.view.loadingview.AbsLoadingView;

/**
 * 加载的view的样式
 */
public class LoadingView extends AbsLoadingView {
    /**
     * Both are assigned by the gen methods during the superclass constructor, so neither may get
     * an initializer.
     */
    protected AnimationDrawable animDrawable;
    protected TextView tvErrorMsg;

    public LoadingView(Context context) {
        this(context, null);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Applies until the first show call, which sets defaultLoadingBgColor instead.
        setBackgroundColor(context.getResources().getColor(R.color.white));
        // 100 dp of top padding shifts the centred children down from the overlay's centre.
        setPadding(0, DensityUtil.dip2px(context, 100), 0, 0);
        reloadEnable = true;
    }

    @Override
    protected View genLoadingView() {
        LinearLayout llLoading = new LinearLayout(context);
        llLoading.setGravity(Gravity.CENTER);
        llLoading.setOrientation(LinearLayout.VERTICAL);

        /**
         * 正在加载的动画展示
         */
        ImageView ivLoading = new ImageView(context);
        ivLoading.setImageResource(R.drawable.zylib_loading_view_loading);
        // The cast requires the drawable resource to be an animation list; the animation is only
        // started in showForLoading.
        animDrawable = (AnimationDrawable) ivLoading.getDrawable();
        llLoading.addView(ivLoading);
        TextView tvLoading = new TextView(context);
        tvLoading.setText(R.string.zylib_loading_view_loading);
        tvLoading.setGravity(Gravity.CENTER);
        tvLoading.setTextColor(context.getResources().getColor(R.color.c4));
        tvLoading.setTextSize(16);
        tvLoading.setPadding(DensityUtil.dip2px(context, 40), DensityUtil.dip2px(context, 15), DensityUtil.dip2px(context, 40), 0);
        llLoading.addView(tvLoading);

        return llLoading;
    }

    @Override
    protected View genErrorView() {
        LinearLayout llError = new LinearLayout(context);
        llError.setGravity(Gravity.CENTER);
        llError.setOrientation(LinearLayout.VERTICAL);

        /**
         * 加载失败的展示
         */
        ImageView ivError = new ImageView(context);
        ivError.setImageResource(R.drawable.zylib_loading_view_error);
        llError.addView(ivError);
        tvErrorMsg = new TextView(context);
        tvErrorMsg.setGravity(Gravity.CENTER);
        tvErrorMsg.setTextSize(16);
        tvErrorMsg.setTextColor(context.getResources().getColor(R.color.c4));
        tvErrorMsg.setPadding(DensityUtil.dip2px(context, 40), DensityUtil.dip2px(context, 15), DensityUtil.dip2px(context, 40), 0);
        llError.addView(tvErrorMsg);
        return llError;
    }

    @Override
    public void showForLoading(String msg) {
        super.showForLoading(msg);
        // Checking isRunning first avoids restarting the frames when loading is shown twice in a
        // row.
        if (animDrawable != null && !animDrawable.isRunning()) {
            animDrawable.start();
        }
    }

    @Override
    public void showForError(String msg) {
        super.showForError(msg);
        // Runs after the base call, which has already hidden the loading view and set the error
        // text.
        if (animDrawable != null && animDrawable.isRunning()) {
            animDrawable.stop();
        }
    }

    @Override
    public void hide() {
        super.hide();
        if (animDrawable != null && animDrawable.isRunning()) {
            animDrawable.stop();
        }
    }

    @Override
    protected void showErrorMessage(String msg) {
        if (msg != null) {// 如果有传递过来的提示信息的话展示提示信息，没有传递的话，就使用默认的提示信息
            tvErrorMsg.setText(msg);
        } else {
            tvErrorMsg.setText(R.string.zylib_loading_view_error);
        }

    }
}
