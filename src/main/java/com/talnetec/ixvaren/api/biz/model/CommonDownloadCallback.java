/*
 * Marshals download callbacks onto the main thread and drives a spinner dialog from them. Each of
 * the four on* callbacks wraps its DownloadRequestForm in a Message with a WHAT_* code and posts
 * it to a main-looper Handler. The Handler calls the matching handle* hook: show the dialog before
 * the download, then dismiss it and toast on success or failure, and hand progress to subclasses.
 * Cancelling the dialog cancels the inherited okHttpCall and sets hasCanceled, and from then on
 * success, failure and progress messages are logged and dropped. The dialog and Handler are built
 * in init() from the constructor, before any callback can arrive.
 */
package com.talnetec.ixvaren.api.biz.model;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.ixvaren.android.utils.http.model.DownloadRequestForm;
import cn.ixvaren.android.utils.http.model.IDownloadCallback;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;

import java.io.File;

public class CommonDownloadCallback extends IDownloadCallback {
	/**
	 * Message codes that route each posted callback to its handle* hook; the default branch
	 * ignores any other value.
	 */
	protected static final int WHAT_ON_PRE = 1;
	protected static final int WHAT_ON_SUCCESS = 2;
	protected static final int WHAT_ON_FAILURE = 3;
	protected static final int WHAT_ON_PROGRESS = 4;
	protected Context context;
	protected ProgressDialog pd;
	protected boolean cancelable;
	/**
	 * Written by the dialog's cancel listener and read in the Handler on the main thread; once
	 * true it stays true for this instance.
	 */
	protected boolean hasCanceled;
	protected Handler handler;

	public CommonDownloadCallback(Context context) {
		this(context, false);
	}

	public CommonDownloadCallback(Context context, boolean cancelable) {
		this.context = context;
		this.cancelable = cancelable;
		init();
	}

	/**
	 * Runs from the constructor, so a subclass that overrides it must still create pd and handler,
	 * or the on* methods fail on a null handler.
	 */
	protected void init() {
		pd = new ProgressDialog(context, ProgressDialog.STYLE_SPINNER);
		pd.setCancelable(cancelable);
		pd.setMessage(context.getString(R.string.file_downloading));
		pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Aborts the running HTTP call only if one has been set; the flag below is raised
				// either way, so late results are still suppressed.
				if (okHttpCall != null) {
					okHttpCall.cancel();
				}
				hasCanceled = true;
			}
		});

		// Bound to the main looper, so handle* hooks may touch views whichever thread the download
		// library uses for the callbacks.
		handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Every message carries the form as obj, so all four branches can read URL, file,
				// exception or sizes from it.
				DownloadRequestForm form = (DownloadRequestForm) msg.obj;
				switch (msg.what) {
					case WHAT_ON_PRE:
						handleOnPreDownload(form.getDownloadUrl(), form.getDestFile());
						break;
					case WHAT_ON_SUCCESS:
						// A download that finishes after the user cancelled is logged and not
						// shown; the failure and progress branches do the same.
						if (hasCanceled) {
							App.Logger.e("DOWNLOAD_CALLBACK", "Download call has been canceled!");
							return;
						}
						handleOnDownloadSuccess(form.getDownloadUrl(), form.getDestFile());
						break;
					case WHAT_ON_FAILURE:
						if (hasCanceled) {
							App.Logger.e("DOWNLOAD_CALLBACK", "Download call has been canceled!");
							return;
						}
						handleOnDownloadFailure(form.getDownloadUrl(), form.getDestFile(), form.getDownloadFailureException());
						break;
					case WHAT_ON_PROGRESS:
						if (hasCanceled) {
							App.Logger.e("DOWNLOAD_CALLBACK", "Download call has been canceled!");
							return;
						}
						handleOnProgress(form.getCurrentDownloadSize(), form.getTotalSize());
						break;
					default:
						break;
				}
			}
		};
	}


	@Override
	public void onPreDownload(DownloadRequestForm form) {
		// obtainMessage reuses a pooled Message; the other three callbacks follow this same
		// pattern with their own code.
		Message msg = handler.obtainMessage();
		msg.obj = form;
		msg.what = WHAT_ON_PRE;
		handler.sendMessage(msg);
	}

	@Override
	public void onDownloadSuccess(DownloadRequestForm form) {
		Message msg = handler.obtainMessage();
		msg.obj = form;
		msg.what = WHAT_ON_SUCCESS;
		handler.sendMessage(msg);
	}

	@Override
	public void onDownloadFailure(DownloadRequestForm form) {
		Message msg = handler.obtainMessage();
		msg.obj = form;
		msg.what = WHAT_ON_FAILURE;
		handler.sendMessage(msg);
	}

	@Override
	public void onProgress(DownloadRequestForm form) {
		Message msg = handler.obtainMessage();
		msg.obj = form;
		msg.what = WHAT_ON_PROGRESS;
		handler.sendMessage(msg);
	}

	protected void handleOnPreDownload(String downloadUrl, File destFile) {
		//显示进度框
		pd.show();
	}

	protected void handleOnDownloadSuccess(String downloadUrl, File destFile) {
		if (hasCanceled) {
			return;
		}
		// Guards against dismissing a dialog that was never shown or is already gone.
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
		App.Logger.t(context, R.string.file_download_success);
	}

	protected void handleOnDownloadFailure(String downloadUrl, File destFile, Exception ex) {
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
		App.Logger.t(context, R.string.file_download_failure);
	}

	//可以在子类中实现此方法，来做一些自定义的进度更新，如更新界面上的progressbar
	protected void handleOnProgress(long currentSize, long totalSize) {

	}
}
