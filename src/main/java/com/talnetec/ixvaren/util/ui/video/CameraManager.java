/*
 * Wraps the legacy android.hardware.Camera and keeps at most one camera open at a time. openCamera
 * opens the camera chosen by cameraId, initCameraRotationDegree sets how the preview is turned,
 * startCameraPreview draws into a SurfaceHolder, and releaseCamera stops the preview and frees the
 * camera. The camera and previewing fields are shared by all methods, and each one returns early
 * while the camera is null, so after a failed open the rest do nothing. switchCamera runs release,
 * flip id, open, rotate and preview, in that order.
 */
package com.talnetec.ixvaren.util.ui.video;

import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.talnetec.ixvaren.App;

import java.io.IOException;

/**
 * Opens, previews, switches and releases the camera used for recording (the back camera first).
 */
@SuppressWarnings("deprecation")
public class CameraManager {

	private Camera camera;
	/**
	 * The id passed to Camera.open; switchCamera toggles it between the back and front facing
	 * constants.
	 */
	private int cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
	private int cameraDisplayOrientation;
	private boolean previewing;

	public Camera getCamera() {
		return camera;
	}

	public boolean hasMultipleCameras() {
		return Camera.getNumberOfCameras() > 1;
	}

	public void openCamera() {
		if (camera != null) {
			return;
		}
		try {
			// A failed open, for example with the camera busy or no permission, arrives as a
			// RuntimeException and is caught below.
			camera = Camera.open(cameraId);
		} catch (RuntimeException e) {
			App.Logger.e("CameraManager", "open camera failed: " + e);
			camera = null;
		}
	}

	/**
	 * Works out how far the preview must turn for the display rotation (a Surface.ROTATION_*
	 * value) and sets it on the camera.
	 */
	public void initCameraRotationDegree(int displayRotation) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		int degrees = 0;
		switch (displayRotation) {
			case Surface.ROTATION_90:
				degrees = 90;
				break;
			case Surface.ROTATION_180:
				degrees = 180;
				break;
			case Surface.ROTATION_270:
				degrees = 270;
				break;
			default:
				break;
		}
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			// The front camera's result is mirrored. Example: sensor orientation 270 at ROTATION_0
			// gives (270 + 0) % 360 = 270, and (360 - 270) % 360 = 90.
			cameraDisplayOrientation = (360 - (info.orientation + degrees) % 360) % 360;
		} else {
			// Example: sensor orientation 90 at ROTATION_0 gives (90 - 0 + 360) % 360 = 90; at
			// ROTATION_90 it gives 0. Adding 360 keeps the value from going negative.
			cameraDisplayOrientation = (info.orientation - degrees + 360) % 360;
		}
		// The value is stored even with no camera open, so getCameraDisplayOrientation still
		// returns it.
		if (camera != null) {
			camera.setDisplayOrientation(cameraDisplayOrientation);
		}
	}

	public int getCameraDisplayOrientation() {
		return cameraDisplayOrientation;
	}

	public void startCameraPreview(SurfaceHolder holder) {
		if (camera == null || previewing) {
			return;
		}
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
			// Set only after both calls succeed, so a failed start can be tried again.
			previewing = true;
		} catch (IOException | RuntimeException e) {
			App.Logger.e("CameraManager", "start preview failed: " + e);
		}
	}

	public void stopCameraPreview() {
		if (camera != null && previewing) {
			camera.stopPreview();
		}
		// Cleared even with no camera open, so the next start is not blocked.
		previewing = false;
	}

	/**
	 * Changes between the back and the front camera and restarts the preview on the new one.
	 */
	public void switchCamera(SurfaceHolder holder, int displayRotation) {
		if (!hasMultipleCameras()) {
			return;
		}
		// The current camera is released before another is opened.
		releaseCamera();
		cameraId = cameraId == Camera.CameraInfo.CAMERA_FACING_BACK
				? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
		openCamera();
		// Runs after openCamera so that setDisplayOrientation reaches the new camera, whose facing
		// changes the result.
		initCameraRotationDegree(displayRotation);
		startCameraPreview(holder);
	}

	public void releaseCamera() {
		if (camera != null) {
			// The preview is stopped before release, and camera is set to null so that openCamera
			// can open again.
			stopCameraPreview();
			camera.release();
			camera = null;
		}
	}
}
