/*
 * Supplies the loading and error content for a loading view: a spinning 112 dp icon while loading,
 * and a reload icon above a centred prompt while in error. The constructor gives the view and both
 * states one background colour, sets reloadEnable, assigns a default id when none is set, and
 * builds the rotation. showForLoading, showForError and hide call the base class first and then
 * start or clear the spin on the icon.
 */
package com.talnetec.ixvaren.widget;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ixvaren.android.utils.DensityUtil;
import cn.ixvaren.android.view.loadingview.AbsLoadingView;

import com.talnetec.ixvaren.R;

public class CtrLoadingView extends AbsLoadingView {
	/**
	 * Assigned in the constructor only when the layout gave the view no id.
	 */
	public static final int ID = R.id.ctr_loading_view_id;

	protected ImageView ivLoading;
	protected Animation rotateAnimation;
	protected TextView tvPromptView;
	/**
	 * A linear interpolator keeps the turning speed constant through each pass.
	 */
	protected Interpolator ANIMATION_INTERPOLATOR = new LinearInterpolator();
	/**
	 * Each pass turns 720 degrees in 1500 ms, which is 480 degrees per second.
	 */
	protected static final int ROTATION_ANIMATION_DURATION = 1500;

	public CtrLoadingView(Context context, AttributeSet attrs) {
		super(context, attrs);

		setBackgroundColor(ContextCompat.getColor(context,
				R.color.ctr_content_bg_color));
		setDefaultLoadingBgColor(ContextCompat.getColor(context,
				R.color.ctr_content_bg_color));
		setDefaultErrorBgColor(ContextCompat.getColor(context,
				R.color.ctr_content_bg_color));
		reloadEnable = true;

		// 未设置Id时使用默认Id
		if (getId() == View.NO_ID)
			setId(ID);

		initAnim();
	}

	@Override
	protected View genLoadingView() {
		int loadingIconSize = DensityUtil.dip2px(context, 112);
		ivLoading = new ImageView(context);
		ivLoading.setImageResource(R.drawable.ctr_loding_icon);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(loadingIconSize,
				loadingIconSize);
		ivLoading.setLayoutParams(layoutParams);
		// setAttachedAnimation only attaches the rotation; showForLoading calls startAnimation to
		// actually run it.
		ivLoading.setAnimation(rotateAnimation);
		return ivLoading;
	}

	@Override
	protected View genErrorView() {
		LinearLayout container = new LinearLayout(context);
		container.setOrientation(LinearLayout.VERTICAL);
		container.setGravity(Gravity.CENTER);
		{
			ImageView ivReloadIcon = new ImageView(context);
			ivReloadIcon.setImageResource(R.drawable.ctr_reload);

			int reloadIconSize = DensityUtil.dip2px(context, 112);
			LinearLayout.LayoutParams childLp = new LinearLayout.LayoutParams(
					reloadIconSize, reloadIconSize);
			container.addView(ivReloadIcon, childLp);

			// Kept as a field so showErrorMessage can change its text; it stays null until
			// genErrorView has run.
			tvPromptView = new TextView(context);
			tvPromptView.setTextColor(0xff87899e);
			// Without a unit argument, setTextSize takes scaled pixels (sp).
			tvPromptView.setTextSize(20);
			tvPromptView.setGravity(Gravity.CENTER);
			int paddingWidth = DensityUtil.dip2px(context, 40);
			int paddingTop = DensityUtil.dip2px(context, 18);
			tvPromptView.setPadding(paddingWidth, paddingTop, paddingWidth, 0);

			childLp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			container.addView(tvPromptView, childLp);

			// The layout params are RelativeLayout params, so this container expects a
			// RelativeLayout parent.
			container.setLayoutParams(new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

		}
		return container;
	}

	@Override
	protected void showErrorMessage(String msg) {
		// A null message falls back to the load_failed string.
		if (msg == null)
			tvPromptView.setText(R.string.load_failed);
		else
			tvPromptView.setText(msg);
	}

	protected void initAnim() {
		// Pivots are 0.5 of the view's own width and height, so the icon spins about its centre
		// from 0 to 720 degrees.
		rotateAnimation = new RotateAnimation(0, 360 * 2, Animation.RELATIVE_TO_SELF,
				0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
		rotateAnimation.setInterpolator(ANIMATION_INTERPOLATOR);
		rotateAnimation.setDuration(ROTATION_ANIMATION_DURATION);
		// INFINITE repeats combined with RESTART mode start every pass again from 0 degrees, so
		// there is no reversal.
		rotateAnimation.setRepeatCount(Animation.INFINITE);
		rotateAnimation.setRepeatMode(Animation.RESTART);
	}

	@Override
	public void showForError(String errMsg) {
		super.showForError(errMsg);
		// This relies on ivLoading having been built by genLoadingView; clearing the animation
		// stops the spin when the error view is shown.
		ivLoading.clearAnimation();
	}

	@Override
	public void showForLoading(String loadingMsg) {
		super.showForLoading(loadingMsg);
		ivLoading.startAnimation(rotateAnimation);
	}

	@Override
	public void hide() {
		super.hide();
		ivLoading.clearAnimation();
	}

}
