/*
 * Runs the gesture-pattern unlock screen that guards the wallet and the gesture-password change
 * flow. init reads the intent extras, decodes the stored pattern, restores the remaining attempt
 * count, and blocks input if a lockout started under ten minutes ago. Each finished pattern
 * reaches onPatternDetected, which either routes onward and finishes, or consumes an attempt. When
 * attempts reach zero it records a lockout time, which init checks on the next launch. The attempt
 * count and lockout time persist in AppLocalCache between launches.
 */
package com.talnetec.ixvaren.ui.my.wallet;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import cn.ixvaren.android.utils.PromptOk;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.AppConfig;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.local.AppLocalCache;
import com.talnetec.ixvaren.ui.BaseHeaderActivity;
import com.talnetec.ixvaren.util.Des3Util;
import com.talnetec.ixvaren.widget.LockPatternView;

import java.util.List;

public class UnlockActivity extends BaseHeaderActivity implements
		LockPatternView.OnPatternListener {

	/**
	 * Comes from the "action" extra and defaults to ACTION_FOR_WALLET. It picks both the first
	 * prompt and the screen opened after a correct pattern.
	 */
	private int action;
	/**
	 * Stored pattern after Des3Util decoding, compared against LockPatternView.patternToString of
	 * the drawn cells.
	 */
	private String gesturePwd;
	private LockPatternView lockPatternView;
	private TextView tvPrompt;

	private Animation shakXAnim;

	/**
	 * The 5 is only an initial value, since init overwrites it from AppLocalCache.
	 */
	private int canInputTimes = 5;

	public static final int ACTION_FOR_WALLET = 11;
	public static final int ACTION_FOR_SET = 12;

	private final int WHAT_CLEAR_PATTERN = 1;

	/**
	 * Read only when action is ACTION_FOR_WALLET: 1, the default, opens WalletActivity and any
	 * other value opens PayCodeActivity.
	 */
	private int nextAction;

	/**
	 * Clears the pattern after a delay, so the Wrong display mode stays visible for 700 ms before
	 * the grid resets.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_CLEAR_PATTERN:
				lockPatternView.clearPattern();
				break;

			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_unlock);
		init();
	}

	private void init() {
		action = getIntent().getIntExtra("action", ACTION_FOR_WALLET);
		nextAction = getIntent().getIntExtra("next_action", 1);
		setHeaderCenterTextRes(R.string.gesture_pwd);
		lockPatternView = (LockPatternView) findViewById(R.id.lock_pattern);
		lockPatternView.setOnPatternListener(this);
		tvPrompt = (TextView) findViewById(R.id.tv_prompt);
		tvPrompt
				.setText(action == ACTION_FOR_WALLET ? R.string.please_input_gesture_pwd
						: R.string.please_input_old_gesture_pwd);
		shakXAnim = AnimationUtils.loadAnimation(this, R.anim.shake_x1);
		gesturePwd = Des3Util.decode(App.getCurrentUser().getGesturePwd());

		lockPatternView.clearPattern();
		lockPatternView.enableInput();

		canInputTimes = AppLocalCache.getGestureCanInputTimes();

		// A stored value of 0 means no lockout has been recorded.
		long gestureLockedTime = AppLocalCache.getGestureLockLockedTime();

		if (gestureLockedTime != 0) {
			long current = System.currentTimeMillis();
			long restLockedTime = gestureLockedTime
					+ 600000L
					- System.currentTimeMillis();
			long interval = current - gestureLockedTime;

			// 600000 ms is a ten-minute lockout. For example, locked 200 s ago gives interval
			// 200000, so input is disabled and about 400000 ms remain.
			if (interval < 600000L) {
				String showTime = getRestTime(restLockedTime);
				lockPatternView.disableInput();
				tvPrompt.setTextColor(getResources().getColor(
						R.color.gesture_lock_red_color));
				tvPrompt.setText(getString(R.string.many_times_error_please_try_again_later,showTime));
			}
		}
		findViewById(R.id.tv_forget_password).setOnClickListener(this);
	}

	/**
	 * Formats milliseconds as minutes and seconds, dropping zero parts. For example, 400000 gives
	 * 6 minutes and 40 seconds ("6分40秒"), 120000 gives only "2分", and under 1000 gives an empty
	 * string.
	 */
	private String getRestTime(long time) {
		StringBuffer timeLeft = new StringBuffer();
		long left = time / (1000 * 60);
		if (left > 0)
			timeLeft.append(left + "分");
		left = time / 1000 % 60;
		if (left > 0)
			timeLeft.append(left + "秒");
		return timeLeft.toString();
	}

	@Override
	public void onPatternStart() {

	}

	@Override
	public void onPatternCleared() {

	}

	@Override
	public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {

	}

	@Override
	public void onPatternDetected(List<LockPatternView.Cell> pattern) {
		// Patterns under four cells are rejected without using up an attempt.
		if (pattern.size() < 4) {
			lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
			tvPrompt.setText(R.string.gesture_too_sort);
			tvPrompt.setTextColor(getResources().getColor(
					R.color.gesture_lock_red_color));
			tvPrompt.startAnimation(shakXAnim);
			handler.sendEmptyMessageDelayed(WHAT_CLEAR_PATTERN, 700);
			return;
		}

		if (LockPatternView.patternToString(pattern).equals(gesturePwd)) {
			// Stores the time of this successful unlock.
			AppLocalCache.saveGesturePasswordTimeOut(System
					.currentTimeMillis());

			if (action == ACTION_FOR_WALLET) {

				if (nextAction == 1) {
					// 去钱包页面
					Intent intent = new Intent(this, WalletActivity.class);
					startActivity(intent);
				} else {
					// 去付款码页面
					Intent intent = new Intent(this, PayCodeActivity.class);
					startActivity(intent);
				}
			} else if (action == ACTION_FOR_SET) {
				Intent intent = new Intent(this, LockSetupActivity.class);
				intent.putExtra("action", LockSetupActivity.ACTION_MODIFY);
				startActivity(intent);
			}

			// A success restores the full five attempts for the next session.
			AppLocalCache
					.saveGestureCanInputTimes(5);
			finish();
		} else {
			lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
			// Each wrong pattern of at least four cells costs one attempt, and the new count is
			// shown in the prompt.
			canInputTimes -= 1;
			tvPrompt.setText(getString(
					R.string.pwd_error_can_input_time_prompt, canInputTimes));
			tvPrompt.setTextColor(getResources().getColor(
					R.color.gesture_lock_red_color));
			tvPrompt.startAnimation(shakXAnim);
			handler.sendEmptyMessageDelayed(WHAT_CLEAR_PATTERN, 700);
			// On the last failure the counter is reset to 5 and the lockout timestamp is saved.
			// The dialog then finishes the screen, so the lockout only takes effect when init runs
			// again.
			if (canInputTimes == 0) {
				AppLocalCache
						.saveGestureCanInputTimes(5);
				AppLocalCache.saveGestureLockLockedTime(System
						.currentTimeMillis());
				
				new PromptOk(this) {
					@Override
					protected void onOk() {
						UnlockActivity.this.finish();
					}
				}.show(R.string.prompt, R.string.many_times_error_please_tray_again_later);
			
			} else {
				AppLocalCache.saveGestureCanInputTimes(canInputTimes);
			}
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// Reset is launched for a result, so onActivityResult can continue to pattern setup.
		if (v.getId() == R.id.tv_forget_password) {
			// 跳去重置手势密码
			Intent intent = new Intent(this, ResetGesturePasswordActivity.class);
			startActivityForResult(intent, AppConfig.RequestCode.RESET_GESTURE_PASSWORD);
		}
	}

	@Override
	protected void onPreFinish() {
		super.onPreFinish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful reset leads to LockSetupActivity in ACTION_SET mode. This screen then
		// finishes, because the old pattern no longer applies.
		if (requestCode == AppConfig.RequestCode.RESET_GESTURE_PASSWORD
				&& resultCode == RESULT_OK) {
			Intent intent = new Intent(this, LockSetupActivity.class);
			intent.putExtra("action", LockSetupActivity.ACTION_SET);
			startActivity(intent);
			finish();
		}
	}
}
