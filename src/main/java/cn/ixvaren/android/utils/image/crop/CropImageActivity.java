/*
 * Activity that decodes an image from a path in its starting Intent, shows it in a CropImageView
 * driven by CropImage, and on save writes the cropped bitmap and posts an OnCropImageOkEvent
 * through EventBus with the requester id from the Intent. onCreate reads the extras and calls
 * init, which finishes the activity at once if decoding returns null or throws. mHandler, which is
 * passed to CropImage, shows or hides a centred ProgressBar when it receives SHOW_PROGRESS or
 * REMOVE_PROGRESS.
 */
package cn.ixvaren.android.utils.image.crop;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import cn.ixvaren.R;
import cn.ixvaren.android.utils.Compress;
import cn.ixvaren.android.utils.image.crop.event.OnCropImageOkEvent;
import cn.ixvaren.android.utils.image.crop.widget.CropImage;
import cn.ixvaren.android.utils.image.crop.widget.CropImageView;
import cn.ixvaren.config.Config;

import java.io.File;

import org.greenrobot.eventbus.EventBus;

/**
 * 裁剪图片
 *
 */
public class CropImageActivity extends Activity implements OnClickListener {

	/**
	 * Message codes handled by mHandler.
	 */
	public static final int SHOW_PROGRESS = 2000;
	public static final int REMOVE_PROGRESS = 2001;

	private Bitmap mBitmap;
	private CropImageView mImageView;
	private CropImage mCrop;
	private String mPath;
	private Button mSave;
	private Button mCancel;
	private ProgressBar mProgressBar;

	public int screenWidth = 0;
	public int screenHeight = 0;
	private String savePath;
	/**
	 * -1 when the Intent has no requester_id; it is echoed back unchanged in the result event.
	 */
	private long requesterId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zylib_activity_image_crop);
		requesterId =getIntent().getLongExtra("requester_id", -1L);
		mPath = getIntent().getStringExtra("crop_image_source_path");
		// May be null, because CropImageUtil adds this extra only when a save path is given; the
		// value goes straight to saveToLocal.
		savePath = getIntent().getStringExtra("crop_image_save_path");
		init();
	}

    @Override
    protected void onStop() {
       super.onStop();
        
        // Drops the reference when the activity stops; onDestroy recycles only a bitmap that is
        // still referenced.
        if(mBitmap != null){
            mBitmap = null;
        }
    	
    }

    private void init() {
		getWindowWH();
		mImageView = (CropImageView) findViewById(R.id.iv_croup);
		mSave = (Button) findViewById(R.id.btn_save);
		mCancel = (Button) findViewById(R.id.btn_cancel);
		mSave.setOnClickListener(this);
		mCancel.setOnClickListener(this);
		
		try {
			// Decodes with the application context from Config, not with this activity.
			mBitmap = Compress.compressPicToRotatedBitmap(Config.getInstance().getContext(), mPath);
			createBitmap(mPath, screenWidth, screenHeight);
		    // A null bitmap or any exception finishes the activity before the crop view is set up;
		    // addProgressbar still runs afterwards in both cases.
		    if(mBitmap == null){
		    	finish();
			}else{
				resetImageView(mBitmap);
			}
		} catch (Exception e) {
			finish();
		}
        addProgressbar();
	}
	
	private void getWindowWH() {
		DisplayMetrics dm = new DisplayMetrics();  
		getWindowManager().getDefaultDisplay().getMetrics(dm);  
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
	}

	/**
	 * 初始化图片，清除之前的操作
	 */
	private void resetImageView(Bitmap b) {
		mImageView.clear();
		mImageView.setImageBitmap(b);
		mImageView.setImageBitmapResetBase(b, true);
		// mCrop is assigned only here, and onClick's save branch uses it.
		mCrop = new CropImage(CropImageActivity.this, mImageView, mHandler);
		mCrop.crop(b);
	}

	private Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_PROGRESS:
				mProgressBar.setVisibility(View.VISIBLE);
				break;
			case REMOVE_PROGRESS:
				// Drops any SHOW_PROGRESS still queued, so a delayed show cannot override this
				// hide.
				mHandler.removeMessages(SHOW_PROGRESS);
				mProgressBar.setVisibility(View.INVISIBLE);
				break;
			}
			// Returning false lets Handler's own handleMessage run too, which does nothing because
			// it is not overridden.
			return false;
		}
	});

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_cancel) {// 取消 返回
			finish();
		} else if (id == R.id.btn_save) {// 保存
			// Crop first, then write to disk, then post the event carrying the written file, and
			// only then finish.
			Bitmap b = mCrop.cropAndSave();
			File file = mCrop.saveToLocal(b, savePath);
			EventBus.getDefault().post(new OnCropImageOkEvent(requesterId, file));
			finish();
		}
	}

	protected void addProgressbar() { // 初始化进度框
		mProgressBar = new ProgressBar(this);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.CENTER;
		// addContentView layers the bar over the inflated layout; it stays invisible until
		// SHOW_PROGRESS arrives.
		this.addContentView(mProgressBar, layoutParams);
		mProgressBar.setVisibility(View.INVISIBLE);
	}

	/**
	 * 压缩图片，避免OOM
	 */
	public Bitmap createBitmap(String path, int dw, int dh) {
		try {
			BitmapFactory.Options op = new BitmapFactory.Options();
			// Bounds-only pass: fills outWidth and outHeight without allocating pixels.
			op.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, op);
			double in = 0d;
			int wi = 0;
			int ww = op.outWidth;
			int hh = op.outHeight;
			// If either side is smaller than the screen, in stays 0 and the sample size becomes 1.
			// Otherwise the longer side is divided by its screen side: a 4000x3000 image on a
			// 1080x1920 screen gives in = 4000/1080 ≈ 3.70.
			if (ww < dw || hh < dh) {
				in = 0.0f;
				wi = ww;
			} else {
				if (ww > hh) {
					in = (double) ww / dw;
					wi = dw;
					hh = (int) (hh / in);
				} else {
					in = (double) hh / dh;
					wi = (int) (ww / in);
					hh = dh;
				}
			}

			// Truncates and then adds one, so 3.70 gives 4 and an exact 2.0 gives 3.
			op.inSampleSize = (int) in + 1;
			op.inJustDecodeBounds = false;
			op.outHeight = hh;
			op.outWidth = wi;
			return BitmapFactory.decodeFile(path, op);
		} catch (Exception e) {
			// Any exception while decoding yields null instead of propagating.
			return null;
		}
	}
	@Override
    protected void onDestroy() {
        super.onDestroy();
        
        if(mBitmap != null){
            mBitmap.recycle();
        }
    }

}
