/*
 * Looks up resource ids by field name through reflection, and copies an image file into the shared
 * Pictures collection. Saving goes through MediaStore on Android 10 and later, and through a
 * direct file write plus a media scan before that. Both branches share the private copy() stream
 * loop, and any exception in either branch is logged and reported as false.
 */
package cn.ixvaren.android.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;

/**
 * Resource lookup by name, and saving pictures to the public gallery.
 */
public class AndroidUtil {

    /**
     * The id of the resource named name in an R class (e.g. R.drawable.class), or -1 when there
     * is none.
     */
    public static int getResId(String name, Class<?> rClass) {
        try {
            // Resource ids are static int fields, so the field is read with a null instance; a
            // missing name or a non-int field falls into the catch and yields -1.
            Field field = rClass.getDeclaredField(name);
            return field.getInt(null);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Copies the image file into the public Pictures collection: through MediaStore on Android
     * 10 and later, as a file in the Pictures directory (then media-scanned) before.
     *
     * @return true when the copy was written
     */
    public static boolean saveImageWithAndroidQ(Context context, File imageFile, String fileName, String description) {
        if (imageFile == null || !imageFile.exists()) {
            return false;
        }
        // A name without a dot gets .jpg added: photo becomes photo.jpg, while shot.png is kept as
        // it is.
        String displayName = fileName.contains(".") ? fileName : fileName + ".jpg";
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DISPLAY_NAME, displayName);
                values.put(MediaStore.Images.Media.DESCRIPTION, description);
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
                ContentResolver resolver = context.getContentResolver();
                // The insert creates the gallery entry first and returns its URI, or null when the
                // provider refuses it; the bytes are then written through that URI.
                Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    return false;
                }
                try (OutputStream out = resolver.openOutputStream(uri)) {
                    return copy(imageFile, out);
                }
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                // The result of mkdirs is ignored; a missing directory shows up as an exception
                // from FileOutputStream, which is caught below.
                dir.mkdirs();
                File target = new File(dir, displayName);
                boolean ok;
                try (OutputStream out = new FileOutputStream(target)) {
                    ok = copy(imageFile, out);
                }
                // This runs only after the stream is closed, so the scanner sees the complete
                // file.
                FileMountBroadcaster.broadcastFileMount(context, target.getAbsolutePath());
                return ok;
            }
        } catch (Exception e) {
            LogUtil.e("AndroidUtil", "saveImageWithAndroidQ", e);
            return false;
        }
    }

    private static boolean copy(File from, OutputStream out) throws java.io.IOException {
        // openOutputStream may return null, and that is the only case in which copy returns false;
        // every other failure throws.
        if (out == null) {
            return false;
        }
        try (InputStream in = new FileInputStream(from)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        }
        return true;
    }
}
