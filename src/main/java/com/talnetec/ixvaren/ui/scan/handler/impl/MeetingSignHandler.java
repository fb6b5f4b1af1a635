/*
 * Signs the user in to a meeting whose id comes from the scanned parameter. It overlays a
 * SignResultPromptView on the scanner and runs MeetingBiz.signIn in a background task while a
 * progress dialog is shown. The outcome of the task, whether success, business failure, exception,
 * no network or timeout, is shown on the overlay. The scanner is not finished, so the result stays
 * visible over it.
 */
package com.talnetec.ixvaren.ui.scan.handler.impl;

import android.app.Activity;
import android.app.ProgressDialog;
import android.widget.FrameLayout;

import cn.ixvaren.android.view.zx.SignResultPromptView;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.MeetingBiz;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.ui.BaseActivity;
import com.talnetec.ixvaren.ui.scan.handler.IQRCodeHandler;

import java.util.ArrayList;
import java.util.List;

public class MeetingSignHandler implements IQRCodeHandler {
	private static final String ACTION_MEETING_SIGN = IQRCodeHandler.ACTION_PREFIX + "SIGNIN_CONFERENCE:";
	/**
	 * Replaced by a new dialog on every sign-in and dismissed in onPostExecute.
	 */
	private ProgressDialog progressDialog;

	@Override
	public void handleResult(Result result) {
		signIn(result.getActivity(), result.getParameter());
	}

	@Override
	public List<String> getNeedHandleActionList() {
		List<String> list = new ArrayList<String>();
		list.add(ACTION_MEETING_SIGN);
		return list;
	}

	private void signIn(final Activity activity, String meetingId) {
		// Takes the part before the first "__". For example, "42__abc" gives "42", and a parameter
		// with no "__" is used whole.
		final String id = meetingId.split("__")[0]; // 会议ID
		// The overlay is created and added before the task starts so that every callback can
		// update it. root_view must be a FrameLayout in the activity's layout.
		final SignResultPromptView srpv = new SignResultPromptView(activity);
		((FrameLayout) activity.findViewById(R.id.root_view)).addView(srpv, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			
		// The activity must be a BaseActivity because of this cast.
		new BizDataAsyncTask<Void>(((BaseActivity) activity).getSimpleLoadingView()) {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				progressDialog = new ProgressDialog(activity);
				progressDialog.setMessage(activity.getString(R.string.msg_sign_in));
				progressDialog.setCancelable(true);
				progressDialog.show();
			}

			@Override
			protected Void doExecute() throws ZYException, BizFailure {
				MeetingBiz.signIn(id);
				return null;
			}

			@Override
			protected void onPostExecute(Boolean success) {
				super.onPostExecute(success);
				// Dismisses the dialog after every outcome, before the outcome-specific callbacks
				// update the overlay.
				progressDialog.dismiss();
			}

			@Override
			protected void onExecuteSucceeded(Void result) {
				srpv.showSuccess();
			}

			@Override
			protected void onExecuteException(ZYException e) {
				// Exceptions show the overlay's default failure state, without any message.
				srpv.showFailure();
			}

			@Override
			protected void onExecuteFailure(BizFailure failure) {
				// Business failures show the server's message on the overlay.
				srpv.showFailure(failure.getMessage());
			}

			@Override
			protected void onNetworkNotAvailable() {
				srpv.showFailure(activity.getString(R.string.network_not_available));
			}

			@Override
			protected void onOperationTimeout() {
				srpv.showFailure(activity.getString(R.string.msg_opreation_timeout));
			}
		}.execute();
	}
}
