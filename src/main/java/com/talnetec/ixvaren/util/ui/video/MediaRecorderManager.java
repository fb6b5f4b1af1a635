/*
 * Starts and stops a MediaRecorder that records from a camera the caller has already opened.
 * startRecording unlocks that camera and hands it to the recorder. releaseRecorder frees the
 * recorder and locks the camera again; both stopRecording and a failed start reach it. isRecording
 * blocks a second start and any stop without a start.
 */
package com.talnetec.ixvaren.util.ui.video;

import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;

import com.talnetec.ixvaren.App;

/**
 * Records video and sound from an open camera into an mp4 file.
 */
@SuppressWarnings("deprecation")
public class MediaRecorderManager {

	private MediaRecorder recorder;
	private Camera camera;
	private boolean isRecording;

	/**
	 * @param videoSize      the frame size, or null for the profile's own size
	 * @param rotationDegree how far the saved video is turned to match the preview
	 * @return false when there is no camera or the recorder cannot start
	 */
	public boolean startRecording(Camera camera, String recordVideoPath,
								  CameraHelper.MySize videoSize, int rotationDegree) {
		if (camera == null || isRecording) {
			return false;
		}
		// Kept so releaseRecorder can lock it again afterwards.
		this.camera = camera;
		recorder = new MediaRecorder();
		try {
			// The camera is unlocked before setCamera so the recorder can use it.
			camera.unlock();
			recorder.setCamera(camera);
			recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
			recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			// The sources are set before setProfile, which takes the output format, encoders and
			// frame size from the high-quality profile.
			recorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH));
			if (videoSize != null) {
				// Comes after setProfile, so this size replaces the profile's size.
				recorder.setVideoSize(videoSize.getWidth(), videoSize.getHeight());
			}
			recorder.setOrientationHint(rotationDegree);
			recorder.setOutputFile(recordVideoPath);
			// prepare comes before start; a bad path or size fails here and goes to the catch.
			recorder.prepare();
			recorder.start();
			isRecording = true;
			return true;
		} catch (Exception e) {
			App.Logger.e("MediaRecorderManager", "start recording failed: " + e);
			releaseRecorder();
			return false;
		}
	}

	public boolean stopRecording() {
		if (!isRecording) {
			return false;
		}
		boolean stopped = true;
		try {
			recorder.stop();
		} catch (RuntimeException e) {
			// stop throws when nothing valid was recorded; the file is then unusable.
			stopped = false;
		}
		// The recorder is released whether or not stop succeeded.
		releaseRecorder();
		return stopped;
	}

	public void releaseRecorder() {
		isRecording = false;
		if (recorder != null) {
			recorder.reset();
			recorder.release();
			recorder = null;
		}
		if (camera != null) {
			try {
				// Hands the camera back to this process's Camera object so its preview can go on.
				camera.lock();
			} catch (RuntimeException e) {
				// The camera was released already.
			}
			camera = null;
		}
	}

	public boolean isRecording() {
		return isRecording;
	}
}
