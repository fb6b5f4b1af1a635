/*
 * Turns a raw scanned code into an action. A background task sends the code to
 * ScanCodeBiz.process, reads the "action" and "parameter" entries from the returned map, and
 * dispatches a Result to the handler registered for that action. The constructor builds the
 * handler list first and then derives the action map from it. Actions with no registered handler
 * fall back to PlanTextHandler. A failed task restarts scanning, and an exception thrown while
 * handling shows an error prompt and then closes the screen.
 */
package com.talnetec.ixvaren.ui.scan.handler;

import android.app.Activity;

import cn.ixvaren.android.utils.PromptOk;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.ScanCodeBiz;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.ui.BaseActivity;
import com.talnetec.ixvaren.ui.scan.ZXingScanActivity;
import com.talnetec.ixvaren.ui.scan.handler.impl.BrowseProfileHandler;
import com.talnetec.ixvaren.ui.scan.handler.impl.FreshmanHandler;
import com.talnetec.ixvaren.ui.scan.handler.impl.ImmuFreshmanHandler;
import com.talnetec.ixvaren.ui.scan.handler.impl.ImmuPayHandler;
import com.talnetec.ixvaren.ui.scan.handler.impl.MeetingSignHandler;
import com.talnetec.ixvaren.ui.scan.handler.impl.OpenWebHandler;
import com.talnetec.ixvaren.ui.scan.handler.impl.PlanTextHandler;
import com.talnetec.ixvaren.ui.scan.handler.impl.QRLoginFroLivePCDeviceHandler;
import com.talnetec.ixvaren.ui.scan.handler.impl.QRLoginHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HandlerManager {

	/* 存储二维码动作以及对应的处理器 */
	private HashMap<String, IQRCodeHandler> handlerMap = new HashMap<>();

	/* 存储处理器集合 */
	private List<IQRCodeHandler> handlerList;

	/**
	 * Also placed in handlerList, so it is registered for its own actions and also catches every
	 * unmatched action.
	 */
	private IQRCodeHandler defaultHandler;

	public HandlerManager() {
		initHandlerList();
		// The map is built from handlerList, so the list must be filled first.
		initHandlerMap();
	}

	private void initHandlerList() {
		handlerList = new ArrayList<>();
		defaultHandler = new PlanTextHandler();
		handlerList.add(defaultHandler);
		handlerList.add(new QRLoginFroLivePCDeviceHandler());
		handlerList.add(new OpenWebHandler());
		handlerList.add(new QRLoginHandler());
		handlerList.add(new BrowseProfileHandler());
		handlerList.add(new ImmuFreshmanHandler());
		handlerList.add(new MeetingSignHandler());
		handlerList.add(new FreshmanHandler());
		handlerList.add(new ImmuPayHandler());
	}

	/**
	 * HashMap.put overwrites, so if two handlers declare the same action, the one later in
	 * handlerList wins.
	 */
	private void initHandlerMap() {
		List<String> needHandleActionList;
		for (IQRCodeHandler handler : handlerList) {
			needHandleActionList = handler.getNeedHandleActionList();

			for (String action : needHandleActionList) {
				handlerMap.put(action, handler);
			}

		}
	}

	private void handleResult(IQRCodeHandler.Result result) {
		// A response without an "action" entry yields null, which reaches the default handler
		// unless some handler declared a null action.
		if (handlerMap.containsKey(result.getAction())) {
			handlerMap.get(result.getAction()).handleResult(result);
		} else {
			defaultHandler.handleResult(result);
		}
	}

	public void handleQRCode(final Activity activity, final String qrCode) {
		// The activity must be a BaseActivity, because of the cast, and its loading view is shown
		// while the request runs.
		new BizDataAsyncTask<HashMap<String, String>>(
				((BaseActivity) activity).getSimpleLoadingView()) {
			@Override
			protected HashMap<String, String> doExecute() throws ZYException,
					BizFailure {
				return ScanCodeBiz.process(qrCode);
			}

			@Override
			protected void onPostExecute(Boolean success) {
				super.onPostExecute(success);

				// On failure the scan restarts after a delay. This cast requires the activity to
				// be a ZXingScanActivity.
				if (!success) {
					((ZXingScanActivity) activity).restartScan();
				}

			}

			@Override
			protected void onExecuteSucceeded(HashMap<String, String> result) {
				// Any exception from a handler, such as a handler calling split on a null
				// parameter, is caught here. The user sees a prompt, and pressing OK closes the
				// scanner.
				try {
					HandlerManager.this.handleResult(new IQRCodeHandler.Result(activity,
							result.get("action"), result.get("parameter"),
							qrCode));
				} catch (Exception e) {
					new PromptOk(activity) {
						@Override
						protected void onOk() {
							activity.finish();
						}
					}.show(R.string.prompt, "二维码解析错误");
				}

			}
		}.execute();
	}
}
