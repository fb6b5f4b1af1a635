/*
 * Screen that lets the user pick a countdown length from a grid of TimeItem choices, then sends
 * the course id and those seconds to CtrBiz.autoCtr1. After a successful start a Handler counts
 * down once per second on screen, and when it passes zero the activity asks
 * CtrBiz.getAutoCtrResult for the list, forwards it with the course to AutoCtrProcessActivity and
 * closes. isStartingAutoCtr guards against a second start while the request runs, isAutoCtring
 * blocks starting again and the back key once the countdown has begun, and the error view's reload
 * retries whichever step was set up last.
 */
package com.talnetec.ixvaren.ui.nativeapp.ctr;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ixvaren.android.utils.DensityUtil;
import cn.ixvaren.android.view.loadingview.OnReloadListener;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.talnetec.ixvaren.App;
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
public class AutoCtrActivity1 extends BaseActivity {

	private BizDataAsyncTask<Integer> autoCtrTask;
	/**
	 * Fetches the list once the countdown ends; kept in a field so onDestroy can cancel it.
	 */
	private BizDataAsyncTask<List<BaseModel>> getAutoCtrResultTask;
	/** 是否正在自动签到 */
	private boolean isAutoCtring;
	/** 是否正在开启自动签到 */
	private boolean isStartingAutoCtr;

	private CtrLoadingView loadingView;
	/** 倒计时选择面板容器 */
	private View countdownTimeChoosePanerlContainer;
	/** 倒计时选择面板 */
	private RelativeLayout rlCountdownTimeChoosePanel;
	/** 正在自动签到面板 */
	private View autoCtrPanelContainer;
	private Button btnStartOrCancel;
	private TextView tvCountdown;
	private ImageView ivLoading;
	private Course course;

	private EditText edtCustomCountdownTime;

	final static int ROTATION_ANIMATION_DURATION = 5000;
	private Animation mRotateAnimation;
	private Interpolator ANIMATION_INTERPOLATOR = new LinearInterpolator();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_auto_ctr1);
		llContentContainer.setBackgroundColor(0xF2FFFFFF);// 略透明的白色
		init();
	}

	private void init() {
		course = (Course) getIntent().getSerializableExtra("course");

		mRotateAnimation = new RotateAnimation(0f, 720f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		mRotateAnimation.setInterpolator(ANIMATION_INTERPOLATOR);
		mRotateAnimation.setDuration(ROTATION_ANIMATION_DURATION);
		mRotateAnimation.setRepeatCount(Animation.INFINITE);
		mRotateAnimation.setRepeatMode(Animation.RESTART);

		autoCtrPanelContainer = findViewById(R.id.ll_auto_ctr_panel_container);
		countdownTimeChoosePanerlContainer = findViewById(R.id.ll_countdown_time_choose_panel_container);
		rlCountdownTimeChoosePanel = (RelativeLayout) findViewById(R.id.rl_countdown_time_choose_panel);
		tvCountdown = (TextView) findViewById(R.id.tv_auto_ctr_countdown);
		loadingView = (CtrLoadingView) findViewById(R.id.ctr_loading_view_id);
		btnStartOrCancel = (Button) findViewById(R.id.btn_start_or_cancel);
		btnStartOrCancel.setOnClickListener(this);
		ivLoading = (ImageView) findViewById(R.id.iv_loading);
		ivLoading.startAnimation(mRotateAnimation);

		// Until the result step begins, a retry from the error view restarts the countdown request
		// with the current selection.
		loadingView.setOnReloadListener(new OnReloadListener() {
			@Override
			public void onReload() {
				autoCtr(getSelectedCountdownSecond());
			}
		});

		// Builds the grid of countdown choices; the start button does nothing until one is tapped.
		fillllCountdownTimeChoosePanel();
	}

	private void autoCtr(final int countdownSecond) {

		// Set before the request so taps on the start button are ignored while it runs;
		// onPostExecute clears it, so a failed start can be tried again.
		isStartingAutoCtr = true;

		autoCtrTask = new BizDataAsyncTask<Integer>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				loadingView.showForLoading();
				countdownTimeChoosePanerlContainer.setVisibility(View.GONE);
			}

			@Override
			protected Integer doExecute() throws ZYException, BizFailure {
				return CtrBiz.autoCtr1(course.getId(), countdownSecond);
			}

			@Override
			protected void onExecuteSucceeded(Integer apiId) {
				// From here on the back key and the start button do nothing, as both check this
				// flag.
				isAutoCtring = true;
				btnStartOrCancel.setText(R.string.cancel);
				btnStartOrCancel
						.setBackgroundResource(R.drawable.ctr_btn_gray_selector);
				autoCtrPanelContainer.setVisibility(View.VISIBLE);
				loadingView.hide();
				// 隐藏倒计时选择面板
				countdownTimeChoosePanerlContainer.setVisibility(View.GONE);
				// Copies the chosen seconds into the field the countdown handler decrements.
				AutoCtrActivity1.this.countdownSecond = countdownSecond;
				// Sends the first tick at once, so the starting value shows without a one-second
				// delay.
				countdownHandler.sendEmptyMessage(1);
			}

			@Override
			protected void onPostExecute(Boolean isExecuteSucceeded) {
				super.onPostExecute(isExecuteSucceeded);
				isStartingAutoCtr = false;
			}

			@Override
			protected void onNetworkNotAvailable() {
				loadingView.showForError(R.string.network_not_available);
			}

			@Override
			protected void onOperationTimeout() {
				loadingView.showForError(R.string.msg_opreation_timeout);
			}

			@Override
			protected void onExecuteFailure(BizFailure bizFailure) {
				super.onExecuteFailure(bizFailure);
				loadingView.showForError();
			}

			@Override
			protected void onExecuteException(ZYException e) {
				super.onExecuteException(e);
				loadingView.showForError();
			}
		};

		autoCtrTask.execute();
	}

	/**
	 * 获取自动签到结果
	 */
	private void getAutoCtrResult() {
		getAutoCtrResultTask = new BizDataAsyncTask<List<BaseModel>>(true) {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				autoCtrPanelContainer.setVisibility(View.GONE);
				loadingView.showForLoading();
				// 再允许ReloadListener使用getAutoCtrResult重试
				loadingView.setOnReloadListener(new OnReloadListener() {
					@Override
					public void onReload() {
						getAutoCtrResult();
					}
				});
			}

			@Override
			protected List<BaseModel> doExecute() throws ZYException,
					BizFailure {
				return CtrBiz.getAutoCtrResult(course.getId());
			}

			@Override
			protected void onExecuteSucceeded(List<BaseModel> result) {
				Intent intent = new Intent(AutoCtrActivity1.this,
						AutoCtrProcessActivity.class);
				// As in AutoCtrActivity, the list must be an ArrayList to pass as a Serializable
				// extra.
				intent.putExtra("unattened_students", (ArrayList) result);
				intent.putExtra("course", course);
				startActivity(intent);
				overridePendingTransition(R.anim.bottom_to_top, R.anim.none);
				finish();
			}

			@Override
			protected void onNetworkNotAvailable() {
				loadingView.showForError(R.string.network_not_available);
			}

			@Override
			protected void onOperationTimeout() {
				loadingView.showForError(R.string.msg_opreation_timeout);
			}

			@Override
			protected void onExecuteFailure(BizFailure bizFailure) {
				super.onExecuteFailure(bizFailure);
				loadingView.showForError();
			}

			@Override
			protected void onExecuteException(ZYException e) {
				super.onExecuteException(e);
				loadingView.showForError();
			}
		};
		getAutoCtrResultTask.execute();
	}

	private int countdownSecond;

	/** 获取选中的倒计时秒数 */
	private int getSelectedCountdownSecond() {
		// Returns the seconds of the first child whose TimeItem tag is selected, or 15 when none
		// is; every child must carry a TimeItem tag or the cast fails.
		int childCount = rlCountdownTimeChoosePanel.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = rlCountdownTimeChoosePanel.getChildAt(i);
			TimeItem timeItem = (TimeItem) child.getTag();
			if (timeItem.isSelected()) {
				return timeItem.getSecond();
			}
		}
		return 15;
	}

	// 倒计时Handler
	@SuppressLint("HandlerLeak")
	private Handler countdownHandler = new Handler() {
		// Each tick shows the current value, then decrements it and reschedules itself one second
		// later. Starting from 3, the texts 3, 2, 1 and 0 appear a second apart; right after 0 is
		// shown the value becomes -1 and the result is fetched, about 3 seconds after the start.
		public void handleMessage(Message msg) {
			tvCountdown.setText(getString(R.string.waiting_sign_with_countdown,
					countdownSecond));
			countdownSecond--;
			// Stopping at -1 rather than 0 lets the 0 text display before the fetch begins.
			if (countdownSecond == -1) {
				// 倒计时结束
				getAutoCtrResult();
				return;
			}
			countdownHandler.sendEmptyMessageDelayed(1, 1000);
		};
	};

	/** 倒计时时间选项面板上的时间选项是否已经有选中项 */
	private boolean isCountdownTimeSelected = false;

	/** 倒计时时间选项面板上的时间选项点击监听器 */
	private View.OnClickListener onTimeItemClickLis = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Once any item is tapped the start button turns blue and the selection check in
			// onClick passes.
			isCountdownTimeSelected = true;
			btnStartOrCancel
					.setBackgroundResource(R.drawable.ctr_btn_blue_selector);
			int childCount = rlCountdownTimeChoosePanel.getChildCount();
			for (int i = 0; i < childCount; i++) {

				View child = rlCountdownTimeChoosePanel.getChildAt(i);
				TimeItem timeItem = (TimeItem) child.getTag();
				// Only the tapped child is selected; the view state drives the background selector
				// and the TimeItem flag is what getSelectedCountdownSecond reads, so both are
				// updated together.
				if (v == child) {
					child.setSelected(true);
					timeItem.setSelected(true);
				} else {
					child.setSelected(false);
					timeItem.setSelected(false);
				}
			}
		}
	};

	/**
	 * 填充时间选择面板
	 */
	private void fillllCountdownTimeChoosePanel() {
		int spacing = getResources().getDimensionPixelSize(
				R.dimen.double_common_margin);
		// Three columns with one spacing left of, between and right of them: a 1080-pixel screen
		// with 30-pixel spacing gives (1080 - 120) / 3 = 320-pixel items.
		int width = (App.getScreenWidth() - 4 * spacing) / 3;
		int height = DensityUtil.dip2px(AutoCtrActivity1.this, 43);
		List<TimeItem> timeItemList = TimeItem.genCommonTimeItemList();
		// Clearing first means a second call rebuilds the grid instead of adding duplicates.
		rlCountdownTimeChoosePanel.removeAllViews();
		int itemCount = timeItemList.size();
		for (int i = 0; i < itemCount; i++) {
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					width, height);
			TimeItem timeItem = timeItemList.get(i);
			TextView tvTimeItem = new TextView(AutoCtrActivity1.this);
			tvTimeItem.setGravity(Gravity.CENTER);
			tvTimeItem.setTextColor(getResources().getColor(R.color.white));
			tvTimeItem.setTextSize(15);
			tvTimeItem
					.setBackgroundResource(R.drawable.time_item_tv_bg_selector);
			tvTimeItem.setSelected(timeItem.isSelected());
			tvTimeItem.setText(timeItem.getValue()
					+ getString(timeItem.getTimeUnit().getNameRes()));
			// The tag links the view to its TimeItem for the click listener and
			// getSelectedCountdownSecond.
			tvTimeItem.setTag(timeItem);
			tvTimeItem.setOnClickListener(onTimeItemClickLis);
			// Item i goes to column i % 3 and row i / 3; with 30-pixel spacing and 320-pixel
			// width, item 4 sits at left 30 + 350 = 380 and one row height plus 30 pixels down,
			// while row 0 gets no top margin.
			lp.setMargins(spacing + (i % 3) * (spacing + width),
					(i / 3) * (spacing + height), 0, 0);
			rlCountdownTimeChoosePanel.addView(tvTimeItem, lp);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_start_or_cancel:

			// Checks run in order: no choice yet shows a prompt, a start already in flight is
			// ignored, and once the countdown is running a tap does nothing.
			if (!isCountdownTimeSelected) {
				App.Logger.t(this, R.string.please_choose_ctr_countdown_time);
				return;
			}

			if (isStartingAutoCtr) {
				return;
			}

			if (!isAutoCtring) {
				autoCtr(getSelectedCountdownSecond());
			}

			break;
		}
	}

	@Override
	public void onBackPressed() {
		// After a successful start, back does nothing; before it, back closes without
		// confirmation.
		if (!isAutoCtring) {
			back();
		}
	}

	@Override
	protected void onDestroy() {
		// Removing pending ticks stops the countdown from calling getAutoCtrResult after the
		// screen is gone; both tasks are then asked to cancel.
		countdownHandler.removeMessages(1);
		if (autoCtrTask != null)
			autoCtrTask.cancel(true);
		if (getAutoCtrResultTask != null)
			getAutoCtrResultTask.cancel(true);
		super.onDestroy();
	}

	private void back() {
		// overridePendingTransition is called after finish so the exit plays top_to_bottom instead
		// of the default transition.
		finish();
		overridePendingTransition(R.anim.none, R.anim.top_to_bottom);
	}
}
