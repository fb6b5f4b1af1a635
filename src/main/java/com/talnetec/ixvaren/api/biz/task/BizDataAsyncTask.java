/*
 * Adds app-wide handling of business failures to BaseDataAsyncTask by comparing the failure
 * message with localized strings.
 */
package com.talnetec.ixvaren.api.biz.task;

import cn.ixvaren.android.task.BaseDataAsyncTask;
import cn.ixvaren.android.view.loadingview.impl.SimpleLoadingView;
import cn.ixvaren.exceptions.BizFailure;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.event.OnPostLogoutEvent;
import com.talnetec.ixvaren.event.VerifyDeviceEvent;

import org.greenrobot.eventbus.EventBus;

public abstract class BizDataAsyncTask<Result> extends BaseDataAsyncTask<Result> {

	public BizDataAsyncTask(boolean showLoading, SimpleLoadingView loadingView) {
		super(showLoading, loadingView);
	}

	public BizDataAsyncTask(boolean showLoading) {
		super(showLoading);
	}

	public BizDataAsyncTask(SimpleLoadingView loadingView) {
		super(loadingView);
	}

	public BizDataAsyncTask() {
	}

	@Override
	protected void onExecuteFailure(BizFailure failure) {
		// 这种写法不好，
		if (App.getAppContext().getString(R.string.msg_device_not_match).equals(mFailure.getMessage())) {
			EventBus.getDefault().post(new VerifyDeviceEvent());
			return;
		}
		// For every other failure the default handling runs first, then an expired or failed auth
		// message additionally posts OnPostLogoutEvent.
		super.onExecuteFailure(failure);
		if (App.getAppContext().getString(R.string.auth_expire).equals(mFailure.getMessage()) ||
			App.getAppContext().getString(R.string.auth_failure).equals(mFailure.getMessage())) {
			EventBus.getDefault().post(new OnPostLogoutEvent());
		}
	}

}
