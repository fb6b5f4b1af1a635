/*
 * Holds the thumbnail side for lists, computed once from App.getAppContext() when the class loads,
 * and a helper that crops a bitmap to a centred square.
 */
package com.talnetec.ixvaren.util.ui.image;

import android.graphics.Bitmap;

import cn.ixvaren.android.utils.DensityUtil;

import com.talnetec.ixvaren.App;

/**
 * Sizes and cuts for attached pictures.
 */
public class ImageZoomUtil {

	/** Side of an attached picture's square thumbnail in a list, in px (80dp). */
	public static final int ATTACH_PIC_MAX_SIZE = DensityUtil.dip2px(App.getAppContext(), 80.0F);

	/**
	 * Cuts the largest centred square out of the bitmap (e.g. for an avatar); a square bitmap is
	 * returned as it is.
	 */
	public static Bitmap clipImage(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		if (width == height) {
			return bitmap;
		}
		int side = Math.min(width, height);
		// For 300 x 200, side is 200 and the cut starts at (50, 0). For 301 x 200 it still starts
		// at 50 and leaves one column on the right. The result is a new bitmap, and the source is
		// not recycled.
		return Bitmap.createBitmap(bitmap, (width - side) / 2, (height - side) / 2, side, side);
	}
}
