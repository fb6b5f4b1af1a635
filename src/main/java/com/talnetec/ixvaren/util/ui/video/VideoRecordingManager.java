/*
 * Ties the preview SurfaceView to a CameraManager and a MediaRecorderManager and follows the
 * surface lifecycle through SurfaceHolder.Callback. When the surface is created, the camera is
 * opened, its rotation set from the display rotation and the preview started. When the surface is
 * destroyed, any recording is stopped and the camera released. Recording calls pass the current
 * camera and its display orientation to the recorder.
 */
package com.talnetec.ixvaren.util.ui.video;

import android.app.Activity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class VideoRecordingManager implements SurfaceHolder.Callback {
	
	private CameraManager cameraManager;
	private SurfaceView videoView;
	private MediaRecorderManager recorderManager;
	private Activity activity;
	
	public VideoRecordingManager(SurfaceView videoView, Activity activity) {
		this.videoView = videoView;
		// The camera is opened in surfaceCreated once the surface exists, not in this constructor.
		this.videoView.getHolder().addCallback(this);
		this.cameraManager = new CameraManager();
		recorderManager = new MediaRecorderManager();
		this.activity = activity;
	}
	
	public boolean startRecording(String recordVideoPath, CameraHelper.MySize videoSize) {
		int cameraRotationDegree = this.cameraManager.getCameraDisplayOrientation();
		return recorderManager.startRecording(this.cameraManager.getCamera(), recordVideoPath, videoSize, cameraRotationDegree);
	}
	
	public boolean stopRecording() {
		return recorderManager.stopRecording();
	}
	
	public SurfaceHolder getDisplay() {
		return videoView.getHolder();
	}
	
	public CameraManager getCameraManager() {
		return cameraManager;
	}
	
	public void dispose() {
		// videoView is null afterwards, so startCameraPreview and switchCamera must not be called
		// after dispose.
		videoView = null;
		cameraManager.releaseCamera();
		recorderManager.releaseRecorder();
	}
	
	public void stopCameraPreview() {
		cameraManager.stopCameraPreview();
	}
	
	public void startCameraPreview() {
		cameraManager.startCameraPreview(videoView.getHolder());
	}
	
	@SuppressWarnings("deprecation")
	public void switchCamera() {
		cameraManager.switchCamera(videoView.getHolder(), activity.getWindowManager().getDefaultDisplay().getRotation());
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		
	}

	@SuppressWarnings("deprecation")
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Order matters: the camera must be open before its rotation is set and the preview is
		// attached to the holder.
		this.cameraManager.openCamera();
		cameraManager.initCameraRotationDegree(activity.getWindowManager().getDefaultDisplay().getRotation());
		cameraManager.startCameraPreview(videoView.getHolder());
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		recorderManager.stopRecording();
		cameraManager.releaseCamera();
	}
	
	public boolean isRecording() {
		return recorderManager.isRecording();
	}
}
