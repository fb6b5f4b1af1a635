/*
 * Shows the current user's QR code as a square image sized to the screen width. init fixes the
 * size and a per-user cache file path, then starts a background task. The task encrypts a prefixed
 * user code with Des3Util, renders it to a bitmap, writes it as a JPEG to that path, and finally
 * loads the file into the image view. Both the background step and the post-execute step read
 * qrSizeBig and qrImagePath, so init must set them before createMyQRImage runs.
 */
package com.talnetec.ixvaren.ui.my;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.ixvaren.android.utils.DensityUtil;
import cn.ixvaren.android.utils.StorageUtil;
import cn.ixvaren.android.utils.image.load.LoadImageUtil;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.task.EasyLocalTask;
import com.talnetec.ixvaren.ui.BaseHeaderActivity;
import com.talnetec.ixvaren.util.Des3Util;
import com.talnetec.ixvaren.util.PayCodeImageUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class MyQRActivity extends BaseHeaderActivity {
	private ImageView ivMyQR;
	private int qrSizeBig;

	private File codeImageDir;

	private String imageName;

	private String qrImagePath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_qr);
		setHeaderCenterTextRes(R.string.my_qr);
		init();
	}

	private void init() {
		// The side is the screen width minus a 30dp margin on each side; on a 1080px screen where
		// 30dp is 90px, the side is 1080 - 180 = 900px.
		qrSizeBig = App.getScreenWidth() - DensityUtil.dip2px(this, 30) * 2;
		ivMyQR = (ImageView) findViewById(R.id.iv_qr);
		ivMyQR.setLayoutParams(new LinearLayout.LayoutParams(qrSizeBig, qrSizeBig));

		// The user code in the file name keeps one cached image per user on the same device.
		imageName = "my_qr_image_" + App.getCurrentUser().getCode() + ".jpg";
		codeImageDir = StorageUtil.getChildDirOfHiddenCache("user_qr");
		qrImagePath = codeImageDir.getAbsolutePath() + File.separator
				+ imageName;
		createMyQRImage();
	}

	private String genMyQRCode() {
		String userCode = App.getCurrentUser().getCode();
		return Des3Util.encode("ZY:TCH:BROWSE_PROFILE:" + userCode);
	}

	private void createMyQRImage() {
		// The loading view is shown before and hidden after the work, while rendering and the file
		// write run in doInBackground off the UI thread.
		new EasyLocalTask<Void, Void>() {

			@Override
			protected void onPreExecute() {
				getSimpleLoadingView().show();
			}

			@Override
			protected Void doInBackground(Void... params) {
				genMyQRCode();
				Bitmap bm = PayCodeImageUtil.createQRImage(genMyQRCode(),
						qrSizeBig);
				saveBitmap(bm, qrImagePath);
				// The view is filled from the saved file, not from this bitmap, so the bitmap can
				// be freed once it has been compressed.
				bm.recycle();
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				getSimpleLoadingView().hide();
				LoadImageUtil.loadImage(MyQRActivity.this,
						LoadImageUtil.PREFIX_FILE + qrImagePath,
						R.drawable.transparent_image,
						R.drawable.transparent_image, ivMyQR, false, false);
			}
		}.execute();
	}

	private void saveBitmap(Bitmap bitmap, String targetUrl) {
		Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
		try {
			// Quality 100 is the maximum JPEG quality; a file that cannot be opened or a compress
			// error is only logged, so onPostExecute still runs.
			bitmap.compress(format, 100, new FileOutputStream(targetUrl));
		} catch (FileNotFoundException e) {
			App.Logger.e("SAVE_IMAGE_TO_LOCAL_CACHE_THROW_EXCEPTION",
					"将图片存放到本地缓存中出现异常", e);
		} catch (IllegalStateException e) {
			App.Logger.e("SAVE_IMAGE_TO_LOCAL_CACHE_THROW_EXCEPTION",
					"将图片存放到本地缓存中出现异常", e);
		}
	}

}
