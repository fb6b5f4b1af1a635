/*
 * Hosts a ZXing scanner fragment and decides where each decoded string goes. When started with an
 * action id, the result is posted on EventBus as a HandleScanResultEvent and the screen closes.
 * Otherwise PreHandlerManager gets the first chance, and anything it does not consume goes to
 * HandlerManager, which processes the code on the server and dispatches it. Camera errors either
 * retry the scan, when permission is held, or show a single permission prompt whose cancel closes
 * the screen. restartScan resumes scanning after a one-second delay; HandlerManager calls it when
 * server processing fails.
 */
package com.talnetec.ixvaren.ui.scan;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.ixvaren.android.utils.permission.PermissionUtil;
import cn.ixvaren.android.utils.permission.prompt.PermissionPromptDialog;
import cn.ixvaren.android.utils.permission.prompt.PermissionPromptUtil;
import cn.ixvaren.android.utils.permission.prompt.model.CameraPermissionPrompter;
import cn.ixvaren.java.utils.StringUtil;
import cn.ixvaren.zxinglib.ZXingFragment;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.ui.BaseActivity;
import com.talnetec.ixvaren.ui.scan.event.HandleScanResultEvent;
import com.talnetec.ixvaren.ui.scan.handler.HandlerManager;
import com.talnetec.ixvaren.ui.scan.pre_handler.PreHandlerManager;

import org.greenrobot.eventbus.EventBus;

public class ZXingScanActivity extends BaseActivity implements
		ZXingFragment.ZXingFragmentCallback {

	/**
	 * Starts the scanner with no action id, so each result goes through the pre-handler and
	 * handler chain.
	 */
	public static void start(Context context) {
		start(context, null);
	}

	/**
	 * A non-empty actionId makes the scan result go back through EventBus instead of being handled
	 * here. An id that StringUtil.isEmpty rejects is not stored, so onCreate reads null.
	 */
	public static void start(Context context, String actionId) {
		Intent intent = new Intent(context, ZXingScanActivity.class);

		if (!StringUtil.isEmpty(actionId)) {
			intent.putExtra("action_id", actionId);
		}

		context.startActivity(intent);
	}

	private HandlerManager handlerManager;
	private PreHandlerManager preHandlerManager;
	private PermissionPromptDialog cameraPermissionPromptDialog;
	private CameraPermissionPrompter cameraPermissionPrompter;
	private ZXingFragment zxingFragment;
	/**
	 * A null value means results are handled locally; a non-null value means they are handed back
	 * through EventBus.
	 */
	private String actionId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zxing_scan);
		// The activity is itself the click listener; onClick closes the screen when the back
		// button is tapped.
		findViewById(R.id.btn_back).setOnClickListener(this);
		actionId = getIntent().getStringExtra("action_id");
		handlerManager = new HandlerManager();
		preHandlerManager = new PreHandlerManager();
		zxingFragment = (ZXingFragment) getSupportFragmentManager()
				.findFragmentById(R.id.scanner_fragment);
		// Registers this activity to receive onScanResult and onCameraError from the fragment.
		zxingFragment.setCallBack(this);
	}

	@Override
	public void onScanResult(String result) {

		if (actionId != null) {
			EventBus.getDefault().post(new HandleScanResultEvent(actionId, result));
			// Closing right after posting hands control back to the requester, and the return
			// keeps the local handlers from also acting on the same code.
			finish();
			return;
		}
        
        //预处理器首先进行处理
        if (preHandlerManager.preHandleQRCode(this, result)){
            return;
        }

		handlerManager.handleQRCode(this, result);
	}

	@Override
	public void onCameraError() {
		// If permission is already granted, the fragment is resumed to retry opening the camera
		// instead of prompting.
		if (PermissionUtil.checkCameraPermission()) {
			zxingFragment.onResume();
			return;
		}

		// Created once and reused for later prompts.
		if (cameraPermissionPrompter == null) {
			cameraPermissionPrompter = new CameraPermissionPrompter("相机权限",
					"需要开启相机权限来采集图片数据");
		}

		// Keeps a repeated camera error from stacking a second dialog over one that is still open.
		if (cameraPermissionPromptDialog != null
				&& cameraPermissionPromptDialog.isShowing()) {
			return;
		}

		cameraPermissionPromptDialog = PermissionPromptUtil.prompt(this, "扫码操作需要开启相机权限",
				cameraPermissionPrompter,
				new PermissionPromptDialog.PermissionPromptDialogCallBack() {
					@Override
					public void onPreGotoAppInfo() {

					}

					@Override
					public void onCancel() {
						// The scanner cannot work without the camera, so cancelling the prompt
						// closes it.
						finish();
					}
				});

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == R.id.btn_back) {
			finish();
		}
	}

	/**
	 * Waits 1000 ms before resuming the fragment. postDelayed runs the Runnable on the view's UI
	 * thread.
	 */
	public void restartScan() {
		llContentContainer.postDelayed(new Runnable() {
			@Override
			public void run() {
				zxingFragment.onResume();
			}
		}, 1000);
	}

}
