/*
 * Holds the wallet settings: a switch enabling gesture-password entry, a row to change the
 * pattern, and a global shake switch. The gesture switch persists to AppLocalCache, but if the
 * user has no gesture password it opens LockSetupActivity instead. The setup outcome returns as an
 * InitGesturePasswordEvent, which sets the switch and the row to match. The change row opens
 * UnlockActivity in ACTION_FOR_SET mode.
 */
package com.talnetec.ixvaren.ui.my.wallet;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import cn.ixvaren.android.view.SwitchButton;
import cn.ixvaren.java.utils.StringUtil;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.local.AppLocalCache;
import com.talnetec.ixvaren.ui.BaseHeaderActivity;
import com.talnetec.ixvaren.ui.my.wallet.event.InitGesturePasswordEvent;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WalletSettingActivity extends BaseHeaderActivity {

	private LinearLayout llChangeGesturePassword;
	private SwitchButton swGesturePssword;
	/**
	 * Set by the event handler just before it calls setChecked, so the listener it triggers saves
	 * the state instead of opening setup again. The listener clears it afterwards.
	 */
	private boolean isChangeGestureStatusSuccess;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wallet_setting);

		init();
	}

	private void init() {
		setHeaderCenterTextRes(R.string.wallet_setting);

		llChangeGesturePassword = (LinearLayout) findViewById(R.id.ll_change_gesture_password);
		boolean isOpen = AppLocalCache.isGestureInput();
		llChangeGesturePassword.setVisibility(isOpen ? View.VISIBLE
				: View.GONE);
		swGesturePssword = (SwitchButton) findViewById(R.id.switch_gesture_password);
		
		swGesturePssword.setChecked(isOpen);
		swGesturePssword
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isOpen) {
						// With no stored gesture password and no event in progress, the toggle
						// opens setup and returns without saving anything.
						if (StringUtil.isEmpty(App.getCurrentUser()
								.getGesturePwd()) && !isChangeGestureStatusSuccess) {
							Intent intent = new Intent(
									WalletSettingActivity.this,
									LockSetupActivity.class);
							startActivity(intent);
							return;
						} else {
							// The change row is shown only while gesture entry is on.
							AppLocalCache.setGustureInput(isOpen);
							if (isOpen) {
								llChangeGesturePassword
										.setVisibility(View.VISIBLE);
								// Opening the switch resets the stored unlock time to 0.
								AppLocalCache.saveGesturePasswordTimeOut(0);
							} else {
								llChangeGesturePassword.setVisibility(View.GONE);
							}
						}
						// Cleared after each handled change, so later user toggles go through the
						// password check again.
						isChangeGestureStatusSuccess = false;
					}
				});
		llChangeGesturePassword.setOnClickListener(this);
		
		SwitchButton swGlobalShake = (SwitchButton) findViewById(R.id.switch_global_shake);
		swGlobalShake.setChecked(AppLocalCache.isGlobalShakeOpen());
		swGlobalShake.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				AppLocalCache.setGlobalShakeStatus(isChecked);
			}
		});
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);

		switch (v.getId()) {
		case R.id.ll_change_gesture_password:
			Intent intent = new Intent(this, UnlockActivity.class);
			intent.putExtra("action", UnlockActivity.ACTION_FOR_SET);
			startActivity(intent);
			break;
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onInitGesturePasswordEvent(InitGesturePasswordEvent event) {
		// Must be set before setChecked, so any listener call it causes takes the saving branch.
		isChangeGestureStatusSuccess = true;
		swGesturePssword.setChecked(event.isInitSuccess());
		AppLocalCache.setGustureInput(event.isInitSuccess());
		if (!event.isInitSuccess()) {
			llChangeGesturePassword.setVisibility(View.GONE);
		} else {
			llChangeGesturePassword.setVisibility(View.VISIBLE);
			AppLocalCache.saveGesturePasswordTimeOut(0);
		}
	}

	@Override
	protected boolean needRegisterEventBus() {
		return true;
	}
}
