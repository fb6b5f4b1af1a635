/*
 * Records one camera clip of up to 60 seconds, then lets the user replay, discard or accept it.
 * init builds a VideoRecordingManager over the SurfaceView and wires the buttons, and onResume
 * checks file-system, camera and mic permissions before starting the preview. Starting a take
 * picks file paths, starts the recorder and runs a one-second Timer whose ticks reach
 * recordTimeHandler on the main thread. Stopping ends the recording and builds a thumbnail on a
 * background task. Accepting saves that thumbnail and hands a VideoInFolder back to the caller as
 * the activity result.
 */
package com.talnetec.ixvaren.util.ui.video;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ixvaren.android.utils.StorageUtil;
import cn.ixvaren.android.utils.image.select.SelectImageUtil;
import cn.ixvaren.android.utils.permission.PermissionUtil;
import cn.ixvaren.android.utils.permission.prompt.PermissionPromptDialog;
import cn.ixvaren.android.utils.permission.prompt.PermissionPromptUtil;
import cn.ixvaren.android.utils.permission.prompt.model.BasePermissionPrompter;
import cn.ixvaren.android.utils.permission.prompt.model.CameraPermissionPrompter;
import cn.ixvaren.android.utils.permission.prompt.model.FileSystemPermissionPrompter;
import cn.ixvaren.android.utils.permission.prompt.model.MicPermissionPrompter;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.task.EasyLocalTask;
import com.talnetec.ixvaren.ui.BaseActivity;
import com.talnetec.ixvaren.ui.home.app.live.PlayVideoActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint({ "SimpleDateFormat", "HandlerLeak" })
public class VideoRecordActivity extends BaseActivity {
	private ImageView ivPlay, ivCancel, ivOk, ivReversecamera,
			ivVideoPreviewImage, ivStartOrStop;
	private LinearLayout llCameraControlView;
	private TextView tvRecordTime;
	private VideoRecordingManager recordingManager;
	// Static, so paths survive across instances; startRecording sets them, and a new screen and
	// cancel set videoPath back to null.
	private static String videoPath, videoName, thumbImagePath, thumbImageName;
	private static File videoDir, thumbImageDir;
	private boolean isCameraOk;
	private Timer timer;
	// Seconds left in the current take: startTimer sets it to 60 and each tick lowers it by one.
	// onClickOk turns it into the clip length; for example, stopping with 45 left gives (60 - 45)
	// * 1000 = 15000 ms.
	private int recordTiem;
	// Thumbnail from the last stop; it stays null until that task finishes, or if none could be
	// made, and then accepting saves no image.
	private Bitmap thumbBitmap;
	
	private List<BasePermissionPrompter> prompterList;
	private FileSystemPermissionPrompter fileSystemPermissionPrompter;
	private CameraPermissionPrompter cameraPermissionPrompter;
	private MicPermissionPrompter micPermissionPrompter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_record);

		init();
	}
	
	// The Handler is created while the activity is being built on the main thread, so it can touch
	// the text view. At 10 seconds or fewer the time turns red, and reaching 0 stops recording,
	// which cancels the timer so no further tick arrives.
	private Handler recordTimeHandler = new Handler() {
		public void handleMessage(Message msg) {
			recordTiem--;
			tvRecordTime.setText(genTimeString(recordTiem));
			if (recordTiem <= 10) {
				tvRecordTime.setTextColor(0xFFFF0000);
				if (recordTiem == 0) {
					//immediately stop
					stopRecording();
				}
			} else {
				tvRecordTime.setTextColor(0xFFFFFFFF);
			}
		};
	};

	@SuppressWarnings("deprecation")
	private void init() {
		// 获取音频、视频的根路径
		videoPath = null;
		videoDir = StorageUtil.getMediaCacheDir();
		thumbImageDir = StorageUtil.getChildDirOfPicCache("media_thumb_pic");
		
		SurfaceView videoView = (SurfaceView) findViewById(R.id.video_view);
		recordingManager = new VideoRecordingManager(videoView, this);
		ivPlay = (ImageView) findViewById(R.id.iv_play);
		ivCancel = (ImageView) findViewById(R.id.iv_cancel);
		ivOk = (ImageView) findViewById(R.id.iv_ok);
		ivReversecamera = (ImageView) findViewById(R.id.iv_reverse_camera);
		ivVideoPreviewImage = (ImageView) findViewById(R.id.iv_video_preview_image);
		ivStartOrStop = (ImageView) findViewById(R.id.iv_start_or_stop);

		llCameraControlView = (LinearLayout) findViewById(R.id.ll_camera_control);
		tvRecordTime = (TextView) findViewById(R.id.tv_record_time);

		// The switch button only gets a listener when there is more than one camera; otherwise it
		// is removed from the layout.
		if (recordingManager.getCameraManager().hasMultipleCameras()) {
			ivReversecamera.setOnClickListener(this);
		} else {
			ivReversecamera.setVisibility(View.GONE);
		}

		ivPlay.setOnClickListener(this);
		ivCancel.setOnClickListener(this);
		ivOk.setOnClickListener(this);
		ivStartOrStop.setOnClickListener(this);
	}

	// 参数决定画面的长宽；
	// 取不超过屏幕尺寸的最大分辨率
	@SuppressWarnings("deprecation")
	private CameraHelper.MySize genVideoSize() {
		List<CameraHelper.MySize> sizes = CameraHelper
				.getCameraSupportedVideoSizes(recordingManager
						.getCameraManager().getCamera());

		if (sizes == null) {
			return null;
		}

		CameraHelper.MySize chooseSize = null;
		// Width is checked against screen height and height against screen width. The loop stops
		// at the first size that exceeds either bound and keeps the last size before it. The
		// result is null when the list is empty or its first size is already too large, and that
		// null is passed on to startRecording.
		for (CameraHelper.MySize size : sizes) {
			if (size.getWidth() > App.getScreenHeight()
					|| size.getHeight() > App.getScreenWidth()) {
				break;
			}
			chooseSize = size;
		}
		return chooseSize;
	}

	// Formats seconds as zero-padded mm:ss; for example, 75 gives min 1 and sec 15, so "01:15",
	// and 9 gives "00:09".
	private String genTimeString(int recordTime) {
		int min = recordTime / 60, sec = recordTime % 60;
		StringBuilder sbTimeString = new StringBuilder();
		if (min < 10) {
			sbTimeString.append(0);
		}
		sbTimeString.append(min).append(":");
		if (sec < 10) {
			sbTimeString.append(0);
		}
		sbTimeString.append(sec);
		return sbTimeString.toString();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {

		case R.id.iv_reverse_camera:
			switchCamera();
			break;
		case R.id.iv_start_or_stop:
			if (recordingManager.isRecording()) {
				stopRecording();
			} else {
				startRecording();
			}
			break;
		case R.id.iv_ok:
			onClickOk();
			break;
		case R.id.iv_cancel:
			// A non-null videoPath means a finished take exists: the file is deleted and the
			// record controls return. Clearing the path makes the next cancel close the screen.
			if (videoPath != null) {
				// 除去创建的视频
				new File(videoPath).delete();
				ivOk.setVisibility(View.GONE);
				llCameraControlView.setVisibility(View.VISIBLE);
				ivPlay.setVisibility(View.GONE);
				ivVideoPreviewImage.setVisibility(View.GONE);
				ivStartOrStop.setVisibility(View.VISIBLE);
				videoPath = null;
			} else {
				finish();
			}
			break;
		case R.id.iv_play:
			// The local file path of the take is passed to the player under the "url" extra.
			Intent i = new Intent(this, PlayVideoActivity.class);
			i.putExtra("url", videoPath);
			startActivity(i);
			break;
		default:
			break;
		}
	}

	private void onClickOk() {
		new EasyLocalTask<Void, VideoInFolder>() {

			@Override
			protected void onPreExecute() {
				getSimpleLoadingView().show();
			}

			@Override
			protected VideoInFolder doInBackground(Void... params) {
				SelectImageUtil.notifySystemScanOneFile(
						VideoRecordActivity.this, new File(
								VideoRecordActivity.videoPath));
				// recordTiem holds the remaining seconds, so the length recorded is 60 minus it,
				// in milliseconds.
				VideoInFolder ivf = new VideoInFolder(0, videoPath, (60 - recordTiem)
						* 1000, videoName);
				// The thumbnail is written as JPEG at quality 100. Its path is set on the result
				// only when no exception is thrown, so a failed write still returns the video,
				// just without a thumbnail path.
				Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
				try {
					if (thumbBitmap != null) {
						thumbBitmap.compress(format, 100, new FileOutputStream(thumbImagePath));
						ivf.setThumbImagePath(thumbImagePath);
					}
				} catch (FileNotFoundException e) {
					App.Logger
							.e("SAVE_IMAGE_TO_LOCAL_CACHE_THROW_EXCEPTION",
									"将图片存放到本地缓存中出现异常", e);
				} catch (IllegalStateException e) {
					App.Logger
							.e("SAVE_IMAGE_TO_LOCAL_CACHE_THROW_EXCEPTION",
									"将图片存放到本地缓存中出现异常", e);
				}
				return ivf;
			}

			@Override
			protected void onPostExecute(VideoInFolder result) {
				// The result goes back to the caller under "video_in_folder" with RESULT_OK, and
				// then the screen closes.
				getSimpleLoadingView().hide();
				Intent i = new Intent();
				i.putExtra("video_in_folder", result);
				setResult(RESULT_OK, i);
				finish();
			}

		}.execute();
	}

	private void stopRecording() {
		// The recorder and timer stop first, so no later tick can reach 0 and call this method
		// again.
		recordingManager.stopRecording();
		stopTimer();
		// End state: the start/stop button is unselected and hidden, and cancel and ok are shown;
		// play and the preview image appear only once the thumbnail task finishes.
		tvRecordTime.setVisibility(View.GONE);
		ivCancel.setVisibility(View.VISIBLE);
		ivOk.setVisibility(View.VISIBLE);
		ivStartOrStop.setVisibility(View.VISIBLE);
		ivStartOrStop.setSelected(false);
		ivStartOrStop.setVisibility(View.GONE);
		new EasyLocalTask<Void, Bitmap>() {
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				getSimpleLoadingView().show();
			}
			@Override
			protected Bitmap doInBackground(Void... params) {
				// This runs off the main thread and may return null, which leaves the preview
				// empty and makes onClickOk skip saving a thumbnail.
				return ThumbnailUtils.createVideoThumbnail(
						VideoRecordActivity.videoPath,
			             MediaStore.Video.Thumbnails.MICRO_KIND);
			}
			@Override
			protected void onPostExecute(Bitmap result) {
				super.onPostExecute(result);
				thumbBitmap = result;
				getSimpleLoadingView().hide();
				ivVideoPreviewImage.setImageBitmap(thumbBitmap);
				ivVideoPreviewImage.setVisibility(View.VISIBLE);
				ivPlay.setVisibility(View.VISIBLE);
			}
		}.execute();
		
	}

	private void startRecording() {
		// Paths must be set before the recorder starts, because the recorder is given videoPath as
		// its output.
		prepareRecordVideoPathAndName();
		recordingManager.startRecording(videoPath, genVideoSize());
		tvRecordTime.setVisibility(View.VISIBLE);
		llCameraControlView.setVisibility(View.GONE);
		ivCancel.setVisibility(View.GONE);
		ivOk.setVisibility(View.GONE);
		ivStartOrStop.setSelected(true);
		ivStartOrStop.setVisibility(View.VISIBLE);
		startTimer();
	}

	@SuppressWarnings("deprecation")
	private void switchCamera() {
		recordingManager.switchCamera();
	}

	private void startTimer() {
		// The first tick fires at once (delay 0), so the display shows 00:59 right after start and
		// reaches 0 after 59 more seconds.
		recordTiem = 60;
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// The TimerTask runs on the Timer's own thread, so it only posts message 1, and
				// all UI work happens in recordTimeHandler.
				recordTimeHandler.sendEmptyMessage(1);
			}
		}, 0, 1000);
	}

	private void stopTimer() {
		// Cancelling stops future ticks, and removing queued message 1 drops any tick already
		// posted, so the count cannot fall after a stop.
		timer.cancel();
		recordTimeHandler.removeMessages(1);
	}

	private void prepareRecordVideoPathAndName() {
		// The name holds the date and time down to the minute. The video and its thumbnail share
		// this stem, one in the media cache dir and the other in the media_thumb_pic picture
		// cache.
		@SuppressWarnings("deprecation")
		String sDateTime = new SimpleDateFormat("yyyy_MM_dd_HH:mm")
				.format(new Date(System.currentTimeMillis()));
		videoName = sDateTime + ".mp4";
		thumbImageName = sDateTime + ".jpg";
		videoPath = videoDir.getAbsolutePath() + File.separator + videoName;
		thumbImagePath = thumbImageDir.getAbsolutePath() + File.separator + thumbImageName;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Prompters are created once per instance, and the list is built together with the first
		// one, so it is ordered file system, camera, mic and later resumes reuse it.
		if (fileSystemPermissionPrompter == null) {
			fileSystemPermissionPrompter = new FileSystemPermissionPrompter();
			prompterList = new ArrayList<BasePermissionPrompter>();
			prompterList.add(fileSystemPermissionPrompter);
		}
		if (cameraPermissionPrompter == null) {
			cameraPermissionPrompter = new CameraPermissionPrompter();
			prompterList.add(cameraPermissionPrompter);
		}
		if (micPermissionPrompter == null) {
			micPermissionPrompter = new MicPermissionPrompter();
			prompterList.add(micPermissionPrompter);
		}
		// The preview starts only when checkPermissions accepts the whole list; otherwise a prompt
		// is shown, and cancelling it closes the screen.
		boolean allowed = PermissionUtil.checkPermissions(this, prompterList);
		if (!allowed) {
			PermissionPromptUtil.prompt(this, "录制视频需要以下权限", prompterList,
					new PermissionPromptDialog.PermissionPromptDialogCallBack() {

						@Override
						public void onPreGotoAppInfo() {
						}

						@Override
						public void onCancel() {
							finish();
						}
					});
			return;
		} else {
			recordingManager.startCameraPreview();
		}
	}

	@Override
	protected void onPause() {
		// The preview is stopped before super.onPause while the screen is hidden; onResume starts
		// it again.
		recordingManager.stopCameraPreview();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Releases the camera and recorder before the activity is torn down.
		recordingManager.dispose();
		super.onDestroy();
	}
}
