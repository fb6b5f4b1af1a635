/*
 * Shows an animated playback indicator. The constructor picks a background drawable from a
 * direction attribute, lets an explicit background resource override it, and keeps that background
 * as an AnimationDrawable. show() and hide() change visibility and start or stop the animation
 * together.
 */
package com.talnetec.ixvaren.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.talnetec.ixvaren.R;

public class AudioPlayingImageView extends ImageView {

	public static final int LTR = 0;
	public static final int RTL = 1;

	protected AnimationDrawable animDrawable;

	public AudioPlayingImageView(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray obtainStyledAttributes = context.obtainStyledAttributes(
				attrs, R.styleable.VoicePlayingImageView);

		int mode = obtainStyledAttributes.getInt(R.styleable.VoicePlayingImageView_voiceDirection, LTR);
		// Any value other than LTR selects the right-facing background, not only RTL.
		if (mode == LTR) {
			setBackgroundResource(R.drawable.audio_playing_left_bg);
		} else {
			setBackgroundResource(R.drawable.audio_playing_right_bg);
		}

		int bgResid = obtainStyledAttributes.getResourceId(R.styleable.VoicePlayingImageView_voiceBackground, -1);
		if (bgResid != -1) {
			setBackgroundResource(bgResid);
		}

		// The cast requires the final background to be an animation-list drawable; any other
		// drawable type throws ClassCastException here.
		animDrawable = (AnimationDrawable) getBackground();

		obtainStyledAttributes.recycle();

	}

	public void show() {
		setVisibility(View.VISIBLE);
		// The isRunning checks stop repeated show or hide calls from restarting or re-stopping the
		// animation.
		if (animDrawable != null && !animDrawable.isRunning()) {
			animDrawable.start();
		}
	}

	public void hide() {
		setVisibility(View.GONE);
		if (animDrawable != null && animDrawable.isRunning()) {
			animDrawable.stop();
		}
	}

}
