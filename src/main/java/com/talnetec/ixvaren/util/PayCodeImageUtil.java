/*
 * Renders pay codes as bitmaps with ZXing. The QR code goes through EncodingUtils with no logo.
 * encodeBarcode encodes the barcode with Code128Writer, turns it into black and white pixels and
 * scales it to the exact size asked; creatBarcode can then draw it onto a taller white bitmap with
 * the content centred below. rotate turns a finished image.
 */
package com.talnetec.ixvaren.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import cn.ixvaren.zxinglib.encoding.EncodingUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;

import java.util.EnumMap;
import java.util.Map;

/**
 * Draws the pay code images: a square QR code and a CODE_128 barcode, optionally with its content
 * printed below it.
 */
public class PayCodeImageUtil {

	public static Bitmap createQRImage(String content, int size) {
		return EncodingUtils.createQRCode(content, size, size, null);
	}

	/**
	 * @param width       width of the whole image
	 * @param height      height of the bars
	 * @param textHeight  height of the text band under the bars
	 * @param textSize    text size in pixels
	 * @param displayCode whether the content is printed under the bars
	 */
	public static Bitmap creatBarcode(Context context, String content, int width, int height,
									  int textHeight, int textSize, boolean displayCode) {
		Bitmap barcode = encodeBarcode(content, width, height);
		// With no text to show, the bare barcode of height px is returned; if encoding failed, the
		// result is null.
		if (!displayCode || barcode == null) {
			return barcode;
		}
		Bitmap result = Bitmap.createBitmap(width, height + textHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		canvas.drawColor(Color.WHITE);
		canvas.drawBitmap(barcode, 0, 0, null);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
		paint.setTextSize(textSize);
		paint.setTextAlign(Paint.Align.CENTER);
		Paint.FontMetrics fm = paint.getFontMetrics();
		// FontMetrics top is negative and bottom positive, so this centres the glyph box in the
		// text band. With textHeight 40, top -30 and bottom 8, the baseline is height + 31, and
		// the glyphs span height + 1 to height + 39.
		float baseline = height + (textHeight - fm.bottom - fm.top) / 2;
		canvas.drawText(content, width / 2f, baseline, paint);
		// The barcode has already been drawn onto result, so only the combined bitmap is returned.
		barcode.recycle();
		return result;
	}

	private static Bitmap encodeBarcode(String content, int width, int height) {
		Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
		hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
		// MARGIN 0 asks the writer for no quiet zone around the bars.
		hints.put(EncodeHintType.MARGIN, 0);
		BitMatrix matrix;
		try {
			matrix = new Code128Writer().encode(content, BarcodeFormat.CODE_128, width, height, hints);
		} catch (WriterException | IllegalArgumentException e) {
			return null;
		}
		int w = matrix.getWidth();
		int h = matrix.getHeight();
		int[] pixels = new int[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
		// The matrix can come out at another size than asked, so it is stretched to exactly width
		// x height. Filtering is off so the bar edges stay hard.
		if (w != width || h != height) {
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, false);
			bitmap.recycle();
			return scaled;
		}
		return bitmap;
	}

	/**
	 * Returns the bitmap turned by the given degrees (clockwise); the source is left as it is.
	 */
	public static Bitmap rotate(Bitmap bitmap, int degrees) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}
}
