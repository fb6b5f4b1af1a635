/*
 * Shows the current user's collection QR code at nearly full width and raises the screen to full
 * brightness while it is visible. onCreate tints the status bar, sizes the image view, then
 * renders the code on a background task; genQrCode builds a comma-separated payload containing the
 * user's code and encrypts it with Des3Util before PayCodeImageUtil draws it. onResume saves the
 * system brightness mode and level and switches to manual maximum, and onPause writes the saved
 * values back, so the two methods work as a pair.
 */
package com.talnetec.ixvaren.ui.my.wallet;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.ixvaren.android.utils.SystemBarTintManager;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.task.EasyLocalTask;
import com.talnetec.ixvaren.ui.BaseActivity;
import com.talnetec.ixvaren.util.Des3Util;
import com.talnetec.ixvaren.util.PayCodeImageUtil;

/**
 * 向他人展示我的收款码界面
 */
public class CollectCodeActivity extends BaseActivity {
	/** 小尺寸二维码宽度*/
	private int qrSizeSmall;
	/** 显示二维码图片控件*/
	private ImageView ivQrCode;
	/** 当前亮度模式*/
	private int curBrightnessMode;
	/** 当前亮度*/
	private int curBrightness;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_collect_code);
		// The tint is applied only on API 19 and above; older versions keep the default status
		// bar.
		tint(getResources().getColor(R.color.paycode_bg_color));
		init();
		// Must follow init, because the task reads qrSizeSmall and writes its bitmap into
		// ivQrCode.
		createMyQRImage();
	}

	/**
	 * 初始化方法
	 */
	private void init() {
		ivQrCode = (ImageView) findViewById(R.id.iv_qrcode);
		findViewById(R.id.header_left).setOnClickListener(this);
		initSize();
    }
	
	/**
	 * 设置状态栏的颜色
	 */
	private void tint(int tintColor) {
		if (Build.VERSION.SDK_INT >= 19) {
			SystemBarTintManager tintManager = new SystemBarTintManager(this);
			tintManager.setStatusBarTintEnabled(true);
			tintManager.setTintColor(tintColor);
		}
	}
	
	/**
	 * 初始化尺寸
	 */
	private void initSize() {
		// The square side is the screen width minus four double margins; a 1080 px screen with a
		// 32 px double margin gives 1080 - 128 = 952 px.
		qrSizeSmall = App.getScreenWidth() - getResources().getDimensionPixelSize(R.dimen.double_common_margin) * 4;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(qrSizeSmall, qrSizeSmall);
		ivQrCode.setLayoutParams(params);
	}
	
	/**
	 * 生成二维码
     */
	private String genQrCode() {
		// The payload has four comma-separated fields: a fixed prefix, a fixed label, the current
		// user's code and a trailing 0, and only the encrypted form goes into the image.
		StringBuilder builder = new StringBuilder();
		builder.append("ZY:TCH:IMMU:PAY:001,");
		builder.append("转账,");
		builder.append(App.getCurrentUser().getCode() + ",");
		builder.append("0");
		String data = builder.toString();
		return Des3Util.encode(data);
	}
	
	/**
	 * 更新二维码
	 */
	private void createMyQRImage() {
		new EasyLocalTask<Void, Bitmap>() {

			@Override
			protected void onPreExecute() {
				getSimpleLoadingView().show();
			}

			@Override
			protected Bitmap doInBackground(Void... params) {
				// Building the payload and drawing the bitmap both run off the main thread.
				return PayCodeImageUtil.createQRImage(genQrCode(), qrSizeSmall);
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				getSimpleLoadingView().hide();
				ivQrCode.setImageBitmap(result);
			}

		}.execute();
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.header_left:
			finish();
			break;

		default:
			break;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		try {
			// 获取当前屏幕亮度
			curBrightnessMode = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
			curBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
			
			// 将屏幕亮度设置为最高
			Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
			Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);
			
			WindowManager.LayoutParams attributes = getWindow().getAttributes();
			// 255 × (1/255) gives 1.0, the top of the 0–1 window brightness scale; it is set only
			// after both system writes succeed.
			Float _f = 255F * (1 / 255F);
			attributes.screenBrightness = _f;
			getWindow().setAttributes(attributes);
		} catch (Exception e) {
			
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		try {
			// 当退出后将屏幕亮度恢复
			Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, curBrightnessMode);
			Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, curBrightness);
			WindowManager.LayoutParams attributes = getWindow().getAttributes();
			// The saved 0–255 level is converted back to the window's 0–1 scale, for example 128
			// gives about 0.502.
			attributes.screenBrightness = curBrightness * (1 / 255F);
			getWindow().setAttributes(attributes);
		} catch (Exception e) {
			
		}
	}

}
