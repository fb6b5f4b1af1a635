/*
 * Wraps HackyAsyncTask with a ProgressDialog built in the constructor, shown in onPreExecute and
 * dismissed in onPostExecute. Cancelling the dialog cancels the task, sets mTaskCancelled for
 * subclasses to check and calls the onTaskCancelled hook.
 */
package com.talnetec.ixvaren.api.biz.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import cn.ixvaren.android.task.HackyAsyncTask;

/**
 * 该类主要实现一个带进度框的AsyncTask 该类的doInBackground可以返回执行状态的信息
 * 
 * @param <Result>
 */
public abstract class ProgressTask<Params,Progress, Result> extends  HackyAsyncTask<Params, Integer, Result> {

	protected ProgressDialog progressDialog;
	protected String progressMessage;
	protected int progressTitle;
	protected Context context;
	/**
	 * Only the dialog's cancel listener sets this; subclasses read it after super.onPostExecute to
	 * skip their result handling.
	 */
	protected boolean mTaskCancelled = false;
	protected boolean cancelable = true;

	public ProgressTask(Context context, int progressStyle, String progressMessage,
			int progressTitle, boolean cancelable) {
		this.context = context;
		this.progressMessage = progressMessage;
		this.progressTitle = progressTitle;
		this.cancelable = cancelable;
		progressDialog = new ProgressDialog(context);
		progressDialog.setCancelable(this.cancelable);
		progressDialog.setProgressStyle(progressStyle);
		progressDialog.setMessage(progressMessage);
		// Title ids of 0 or below leave the dialog untitled.
		if (progressTitle > 0) {
			progressDialog.setTitle(progressTitle);
		}
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// The task is cancelled first, then the flag is set and the subclass hook runs,
				// all on the dialog's thread.
				cancel(true);
				mTaskCancelled = true;
				onTaskCancelled();
			}
		});
	}

	public ProgressTask(Context context, int progressStyle, int progressMessage,
			int progressTitle, boolean cancelable) {
		// Resolves the message resource through the context before delegating, so the context must
		// be non-null here.
		this(context, progressStyle, context.getString(progressMessage),
				progressTitle, cancelable);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog.show();
	}

	@Override
	protected void onPostExecute(Result result) {
		super.onPostExecute(result);
		// Dismisses only a showing dialog, which also covers one already closed by cancel.
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		if (mTaskCancelled) { // 取消任务
			return;
		}
	}

	protected void onTaskCancelled() {
		// do nothing 正常用于子类
	}

}
