/*
 * Builds one endless, linear RotateAnimation when constructed and reuses it for every start; show
 * only makes the image visible without spinning, as the pull gesture needs.
 */
package com.talnetec.ixvaren.ui.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

/**
 * A loading image that spins around its centre: showStartAnim shows it and starts the spin,
 * hideFinishAnim stops the spin and hides it.
 */
public class RotatableImageView extends ImageView {

	static final int ROTATION_ANIMATION_DURATION = 1200;

	private final Animation rotateAnimation;

	public RotatableImageView(Context context) {
		this(context, null);
	}

	public RotatableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Pivots at half the view's own width and height; 720 degrees per 1200 ms cycle is two
		// turns every 1.2 seconds, restarting at 0 each cycle.
		rotateAnimation = new RotateAnimation(0f, 720f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		rotateAnimation.setInterpolator(new LinearInterpolator());
		rotateAnimation.setDuration(ROTATION_ANIMATION_DURATION);
		rotateAnimation.setRepeatCount(Animation.INFINITE);
		rotateAnimation.setRepeatMode(Animation.RESTART);
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}

	public void showStartAnim() {
		setVisibility(View.VISIBLE);
		// Clearing first makes a repeated start begin again from 0 degrees.
		clearAnimation();
		startAnimation(rotateAnimation);
	}

	public void hideFinishAnim() {
		clearAnimation();
		setVisibility(View.GONE);
	}
}
