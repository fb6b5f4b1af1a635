/*
 * Confirms a live-device login from a PC. The client id and timestamp come from the intent extras
 * "key_string" and "key_string2". Tapping confirm calls TeachingBiz.qrLogin and then
 * qrLoginConfirm in one task, and the screen closes in onExecuteSucceeded.
 */
package com.talnetec.ixvaren.ui.home.app.live;

import android.os.Bundle;
import android.view.View;

import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.TeachingBiz;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.ui.BaseHeaderActivity;

public class ConfirmLoginLivePCDeviceActivity extends BaseHeaderActivity {
	private String timestamp;
	private String clientId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_confirm_login_live_pc_device);
		setHeaderCenterTextRes(R.string.confirm_login);
		clientId = getIntent().getStringExtra("key_string");
		timestamp = getIntent().getStringExtra("key_string2");
		findViewById(R.id.tv_confirm_login).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);
		switch (view.getId()) {
		case R.id.tv_confirm_login:
			login();
			break;
		}

	}

	private void login() {
		BizDataAsyncTask<Void> task = new BizDataAsyncTask<Void>(
				getSimpleLoadingView()) {

			@Override
			protected Void doExecute() throws ZYException, BizFailure {
				// Both calls share one doExecute, so the confirm runs only if qrLogin returns
				// without throwing, and always with the same client id and timestamp.
				TeachingBiz.qrLogin(clientId, timestamp);
				TeachingBiz.qrLoginConfirm(clientId, timestamp);
				return null;
			}

			@Override
			protected void onExecuteSucceeded(Void result) {
				finish();
			}
		};
		task.execute();
	}
}
