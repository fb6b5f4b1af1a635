/*
 * Screen that starts the CtrBiz.autoCtr request for the course passed in the Intent and waits for
 * the answer while an icon spins. On success it forwards the returned list and the course to
 * AutoCtrProcessActivity and closes itself. On network loss, timeout, failure or exception it
 * hides the content and shows an error view whose reload sends the same request again. Leaving by
 * the cancel button or the back key needs confirmation in a dialog.
 */
package com.talnetec.ixvaren.ui.nativeapp.ctr;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import cn.ixvaren.android.utils.PromptOkCancel;
import cn.ixvaren.android.view.loadingview.OnReloadListener;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.CtrBiz;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.Course;
import com.talnetec.ixvaren.ui.BaseActivity;
import com.talnetec.ixvaren.widget.CtrLoadingView;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("HandlerLeak")
public class AutoCtrActivity extends BaseActivity {

	private BizDataAsyncTask<List<BaseModel>> autoCtrTask;
	private CtrLoadingView loadingView;
	private View content;
	private ImageView ivLoading;
	private Course course;

	/**
	 * With the 720-degree rotation below, 5000 ms per cycle gives 144 degrees per second, or one
	 * full turn every 2.5 seconds.
	 */
	final static int ROTATION_ANIMATION_DURATION = 5000;
	private Animation mRotateAnimation;
	private Interpolator ANIMATION_INTERPOLATOR = new LinearInterpolator();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_auto_ctr);
		// Alpha 0xF2 is 242 of 255, about 95% opaque.
		llContentContainer.setBackgroundColor(0xF2FFFFFF);// 略透明的白色
		init();
	}

	private void init() {
		course = (Course) getIntent().getSerializableExtra("course");

		// Pivots at half the view's width and height, so the icon turns about its own center; the
		// linear interpolator and RESTART keep the speed even across repeats.
		mRotateAnimation = new RotateAnimation(0f, 720f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		mRotateAnimation.setInterpolator(ANIMATION_INTERPOLATOR);
		mRotateAnimation.setDuration(ROTATION_ANIMATION_DURATION);
		mRotateAnimation.setRepeatCount(Animation.INFINITE);
		mRotateAnimation.setRepeatMode(Animation.RESTART);

		content = findViewById(R.id.ll);
		loadingView = (CtrLoadingView) findViewById(R.id.ctr_loading_view_id);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
		ivLoading = (ImageView) findViewById(R.id.iv_loading);
		ivLoading.startAnimation(mRotateAnimation);

		// Retrying from the error view repeats the whole request with the same course.
		loadingView.setOnReloadListener(new OnReloadListener() {
			@Override
			public void onReload() {
				autoCtr();
			}
		});

		autoCtr();
	}

	private void autoCtr() {
		// Each call replaces the field, so onDestroy can cancel only the latest task.
		autoCtrTask = new BizDataAsyncTask<List<BaseModel>>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				content.setVisibility(View.VISIBLE);
				loadingView.showForLoading();
			}

			@Override
			protected List<BaseModel> doExecute() throws ZYException,
					BizFailure {
				return CtrBiz.autoCtr(course.getId());
			}

			@Override
			protected void onExecuteSucceeded(List<BaseModel> result) {
				Intent intent = new Intent(AutoCtrActivity.this,
						AutoCtrProcessActivity.class);
				// The cast assumes CtrBiz returns an ArrayList, which is Serializable; any other
				// List type would throw ClassCastException here.
				intent.putExtra("unattened_students", (ArrayList) result);
				intent.putExtra("course", course);
				startActivity(intent);
				overridePendingTransition(R.anim.bottom_to_top, R.anim.none);
				// Finishing right after the start keeps this screen out of the back stack, so back
				// from the next screen does not return here.
				finish();
			}

			@Override
			protected void onNetworkNotAvailable() {
				content.setVisibility(View.GONE);
				loadingView.showForError(R.string.network_not_available);
			}

			@Override
			protected void onOperationTimeout() {
				content.setVisibility(View.GONE);
				loadingView.showForError(R.string.msg_opreation_timeout);
			}

			@Override
			protected void onExecuteFailure(BizFailure bizFailure) {
				super.onExecuteFailure(bizFailure);
				content.setVisibility(View.GONE);
				loadingView.showForError();
			}

			@Override
			protected void onExecuteException(ZYException e) {
				super.onExecuteException(e);
				content.setVisibility(View.GONE);
				loadingView.showForError();
			}
		};

		autoCtrTask.execute();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_cancel:
			// Leaving needs the user to confirm; only onOk closes the screen.
			new PromptOkCancel(AutoCtrActivity.this) {
				@Override
				protected void onOk() {
					back();
				}
			}.show(R.string.prompt, R.string.prompt_cancel_auto_ctr);
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Back never closes directly; it shows the same confirmation as the cancel button.
		new PromptOkCancel(AutoCtrActivity.this) {
			@Override
			protected void onOk() {
				back();
			}
		}.show(R.string.prompt, R.string.prompt_cancel_auto_ctr);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Asks the latest task to cancel, with interruption allowed, once the screen is destroyed.
		if (autoCtrTask != null)
			autoCtrTask.cancel(true);
	}

	private void back() {
		// overridePendingTransition is called after finish so the exit plays top_to_bottom instead
		// of the default transition.
		finish();
		overridePendingTransition(R.anim.none, R.anim.top_to_bottom);
	}
}
