/*
 * Runs a subclass's doExecute off the main thread behind a spinner dialog and routes the outcome
 * on the UI thread. doInBackground stores either the result, a ZYException or a BizFailure and
 * returns true or false. onPostExecute then calls onExecuteSucceeded or one toast hook chosen by
 * the stored error's kind, unless the dialog was cancelled. setProgressStyle restyles the dialog's
 * message text through reflection.
 */
package com.talnetec.ixvaren.api.biz.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.NetWorkNotAvailableException;
import cn.ixvaren.exceptions.OperationTimeOutException;
import cn.ixvaren.exceptions.ZYException;
import cn.ixvaren.java.utils.ReflectUtil;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;

/**
 * 文件传输（上传、下载）进度显示任务。 带取消功能，非常适合上传下载。
 *
 * @param <Result>
 */
public abstract class FileTransferProgressTask<Result> extends ProgressTask<Void, Void, Boolean> {
	private static final String LOG_TAG = "FileTransferProgressTask";
	/**
	 * Only one of these three is set per run, because each catch in doInBackground returns at
	 * once.
	 */
	private Result mResult;
	private ZYException mException;
	private BizFailure mFailure;

	public FileTransferProgressTask(Context context, String progressMessage, int progressTitle) {
		// Every constructor uses a spinner; those without a cancelable argument make the dialog
		// cancelable.
		super(context, ProgressDialog.STYLE_SPINNER, progressMessage, progressTitle, true);
	}

	public FileTransferProgressTask(Context context, String progressMessage) {
		// A title of 0 makes ProgressTask skip setTitle, so the dialog has no title.
		this(context, progressMessage, 0);
	}

	public FileTransferProgressTask(Context context, int progressMessage, int progressTitle) {
		super(context, ProgressDialog.STYLE_SPINNER, progressMessage, progressTitle, true);
	}

	public FileTransferProgressTask(Context context, String progressMessage, int progressTitle, boolean cancelable) {
		super(context, ProgressDialog.STYLE_SPINNER, progressMessage, progressTitle, cancelable);
	}

	public FileTransferProgressTask(Context context, int progressMessage, int progressTitle, boolean cancelable) {
		super(context, ProgressDialog.STYLE_SPINNER, progressMessage, progressTitle, cancelable);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Runs after super.onPreExecute has shown the dialog, so its window already holds the
		// message view being looked up.
		setProgressStyle();
	}

	protected void setProgressStyle() {
		// 这里是hack，看看就好，实际上在真实项目中，要慎用
		try {
			// Reads the platform's internal id "message" by reflection to reach the dialog's
			// message TextView.
			Class<?> resClass = Class.forName("com.android.internal.R");
			Class<?> idClass = ReflectUtil.getInnerClass(resClass, "id");
			if (idClass != null) {
				Object messageResourceId = ReflectUtil.getFieldValue(idClass, "message");
				TextView messageView = (TextView) progressDialog.getWindow().getDecorView()
						.findViewById((Integer) messageResourceId);
				messageView.setTextColor(Color.GRAY);
				messageView.setTextSize(20);
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "Reflect progress number format resource failed", e);
		}
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		// Errors are kept in fields instead of thrown so onPostExecute can report them on the UI
		// thread.
		try {
			mResult = doExecute();
			return true;
		} catch (ZYException e) {
			mException = e;
			return false;
		} catch (BizFailure e) {
			mFailure = e;
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		// Set by the dialog's cancel listener; a cancelled task reports neither success nor error.
		if (mTaskCancelled) { // 取消任务
			return;
		}
		if (result) { // 正常，非异常和失败
			onExecuteSucceeded(mResult);
		} else {
			// Exception kinds are tested from most specific to generic, so each exception triggers
			// exactly one hook.
			if (mException instanceof NetWorkNotAvailableException) {
				onNetworkNotAvailable();
			} else if (mException instanceof OperationTimeOutException) {
				onOperationTimeout();
			} else if (mException != null) {
				onExecuteException(mException);
			}
			// Checked separately because a false result comes from either an exception or a
			// failure.
			if (mFailure != null) {
				onExecuteFailure(mFailure);
			}
		}
	}

	protected void onNetworkNotAvailable() {
		Toast.makeText(App.getAppContext(), R.string.network_not_available, Toast.LENGTH_SHORT).show();
	}

	protected void onExecuteException(ZYException e) {
		Toast.makeText(App.getAppContext(), R.string.msg_file_transfer_exception, Toast.LENGTH_SHORT).show();
	}

	protected void onOperationTimeout() {
		Toast.makeText(App.getAppContext(), R.string.msg_opreation_timeout, Toast.LENGTH_SHORT).show();
	}

	protected void onExecuteFailure(BizFailure failure) {
		// A failure with no message falls back to a generic file-may-be-deleted text.
		if (failure.getMessage() != null) {
			Toast.makeText(App.getAppContext(), failure.getMessage(), Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(App.getAppContext(), R.string.msg_file_may_be_deleted, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Runs on the background thread; only ZYException and BizFailure are caught, so any other
	 * exception escapes doInBackground.
	 */
	protected abstract Result doExecute() throws ZYException, BizFailure;

	protected abstract void onExecuteSucceeded(Result result);


}
