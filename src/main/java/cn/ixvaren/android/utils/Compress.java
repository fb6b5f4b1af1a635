/*
 * Decodes a picture file in two BitmapFactory passes, first the bounds and then the pixels, using
 * a power-of-two sample size. It can then rotate the picture by its EXIF orientation tag and
 * encode it as JPEG bytes. compressPictureToByteArray chains the rotated decode and the encode,
 * and every decoding path returns null when the file cannot be opened or is not a decodable image.
 */
package cn.ixvaren.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Shrinks pictures before they are shown or uploaded: decoded with a sample size so that the
 * longer side is at most MAX_SIDE pixels, turned upright by the EXIF orientation, and encoded as
 * JPEG.
 */
public class Compress {

    /**
     * After sampling, the longer side is at most this many pixels; because sampling halves in
     * steps, it can end well below this value.
     */
    private static final int MAX_SIDE = 1280;
    private static final int JPEG_QUALITY = 80;

    /**
     * The picture as JPEG bytes, ready for an upload.
     */
    public static byte[] compressPictureToByteArray(Context context, File file) {
        Bitmap bitmap = compressPicToRotatedBitmap(context, file.getAbsolutePath());
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 80 on the 0 to 100 JPEG scale; any rotation has already been applied to the
        // bitmap.
        bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        return out.toByteArray();
    }

    /**
     * The picture decoded at a reduced size (not rotated).
     */
    public static Bitmap compressPictureToBitmap(Context context, File file) {
        return decodeSampled(file.getAbsolutePath());
    }

    /**
     * The picture decoded at a reduced size and turned upright by its EXIF orientation.
     */
    public static Bitmap compressPicToRotatedBitmap(Context context, String path) {
        Bitmap bitmap = decodeSampled(path);
        if (bitmap == null) {
            return null;
        }
        int degree = readPictureDegree(path);
        if (degree == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        // filter true smooths the rotated pixels; for 90 and 270 degrees the width and height
        // swap, so 1000x750 becomes 750x1000.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * The bitmap scaled by the factor in both directions.
     */
    public static Bitmap scale(Bitmap bitmap, float scale) {
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        // A factor of 0.5 turns 1000x750 into 500x375.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    private static Bitmap decodeSampled(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds only the size is read and no pixels are allocated; outWidth and
        // outHeight stay non-positive when the stream is not an image.
        options.inJustDecodeBounds = true;
        decode(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sampleSize = 1;
        // This is integer division: for 4000x3000, 4000 and 2000 both exceed 1280 but 1000 does
        // not, so the sample size is 4 and the decode is 1000x750.
        while (Math.max(options.outWidth, options.outHeight) / sampleSize > MAX_SIDE) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return decode(path, options);
    }

    private static Bitmap decode(String path, BitmapFactory.Options options) {
        try (InputStream in = new FileInputStream(path)) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            return null;
        }
    }

    private static int readPictureDegree(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            // Only the three rotations map to degrees; normal, missing and mirrored orientations
            // give 0, as does an unreadable file.
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }
}
