/*
 * Reads a QR code from an image file. It first reads only the image bounds, then decodes a
 * downsampled copy that fits MAX_SIDE, copies out its ARGB pixels and hands them to ZXing, which
 * looks only for QR codes.
 */
package com.talnetec.ixvaren.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * Looks for a QR code in an image file (e.g. a picture the user long-pressed).
 */
public class ScanningImageQrUtil {

	/** Images are decoded at most this many pixels on their longer side. */
	private static final int MAX_SIDE = 800;

	/**
	 * @return the text of the QR code in the image, or null when the image holds none or cannot
	 * be read
	 */
	public static String scanning(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sampleSize = 1;
		// Doubles the sample size until the longer side fits. A 3000 x 2000 image gives 3000, then
		// 1500, then 750, so sampleSize ends at 4. If the bounds can't be read, the loop doesn't
		// run and the next decode returns null.
		while (Math.max(options.outWidth, options.outHeight) / sampleSize > MAX_SIDE) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null) {
			return null;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		// The pixels are copied before this line, so the bitmap can be freed before the slower
		// decode.
		bitmap.recycle();

		Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
		hints.put(DecodeHintType.CHARACTER_SET, "utf-8");
		hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
		// TRY_HARDER trades speed for a better chance of finding the code.
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		try {
			return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
					new RGBLuminanceSource(width, height, pixels))), hints).getText();
		} catch (NotFoundException e) {
			return null;
		}
	}
}
