/*
 * Copies the camera's supported sizes into MySize objects and sorts them by pixel area. It uses
 * the deprecated android.hardware.Camera API, which is why the warning is suppressed.
 */
package com.talnetec.ixvaren.util.ui.video;

import android.hardware.Camera;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Camera sizes for video recording.
 */
@SuppressWarnings("deprecation")
public class CameraHelper {

	/**
	 * The video sizes the camera supports (its preview sizes when it reports no separate video
	 * sizes), smallest first; null without a camera.
	 */
	public static List<MySize> getCameraSupportedVideoSizes(Camera camera) {
		if (camera == null) {
			return null;
		}
		Camera.Parameters parameters = camera.getParameters();
		List<Camera.Size> sizes = parameters.getSupportedVideoSizes();
		// Android reports null video sizes when video uses the preview sizes, so the preview sizes
		// stand in.
		if (sizes == null) {
			sizes = parameters.getSupportedPreviewSizes();
		}
		if (sizes == null) {
			return null;
		}
		List<MySize> result = new ArrayList<>();
		for (Camera.Size size : sizes) {
			result.add(new MySize(size.width, size.height));
		}
		Collections.sort(result, new Comparator<MySize>() {
			@Override
			public int compare(MySize lhs, MySize rhs) {
				// Sorted by ascending area: 640 x 480 (307,200) comes before 1280 x 720 (921,600).
				// Sizes with equal areas keep the camera's order because Collections.sort is
				// stable.
				return lhs.getWidth() * lhs.getHeight() - rhs.getWidth() * rhs.getHeight();
			}
		});
		return result;
	}

	public static class MySize {
		private final int width;
		private final int height;

		public MySize(int width, int height) {
			this.width = width;
			this.height = height;
		}

		public int getWidth() {
			return width;
		}

		public int getHeight() {
			return height;
		}
	}
}
