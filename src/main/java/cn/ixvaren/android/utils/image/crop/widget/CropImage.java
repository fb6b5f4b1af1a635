/*
 * Drives the crop. crop stores the bitmap and gives the view a starting frame in bitmap pixels,
 * the view lets the user drag that frame, and cropAndSave reads the frame back and cuts that part
 * from the stored bitmap. crop must run before cropAndSave, which relies on both the stored bitmap
 * and the view's frame. saveToLocal writes any bitmap to disk.
 */
package cn.ixvaren.android.utils.image.crop.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Handler;

import cn.ixvaren.android.utils.LogUtil;
import cn.ixvaren.android.utils.StorageUtil;
import cn.ixvaren.android.utils.image.crop.CropImageActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Crops a square out of a bitmap shown in a CropImageView: crop() puts a centred square frame
 * (four fifths of the shorter side) over the image, the user moves it, and cropAndSave() cuts
 * the framed part out. The handler is told to show and hide the progress bar around the work.
 */
public class CropImage {

    private static final float FRAME_RATIO = 0.8f;

    private final Context context;
    private final CropImageView imageView;
    private final Handler handler;
    private Bitmap bitmap;

    public CropImage(Context context, CropImageView imageView, Handler handler) {
        this.context = context;
        this.imageView = imageView;
        this.handler = handler;
    }

    /**
     * Puts the crop frame over the bitmap.
     */
    public void crop(Bitmap bitmap) {
        this.bitmap = bitmap;
        handler.sendEmptyMessage(CropImageActivity.SHOW_PROGRESS);
        // For a 1000 by 600 bitmap: side is 600 * 0.8 = 480, left is (1000 - 480) / 2 = 260 and
        // top is (600 - 480) / 2 = 60, which gives the frame 260, 60, 740, 540.
        float side = Math.min(bitmap.getWidth(), bitmap.getHeight()) * FRAME_RATIO;
        float left = (bitmap.getWidth() - side) / 2f;
        float top = (bitmap.getHeight() - side) / 2f;
        imageView.setCropRect(new RectF(left, top, left + side, top + side));
        handler.sendEmptyMessage(CropImageActivity.REMOVE_PROGRESS);
    }

    /**
     * The part of the bitmap inside the frame.
     */
    public Bitmap cropAndSave() {
        RectF r = imageView.getCropRect();
        // Rounds the frame to whole pixels and clamps it into the bitmap so createBitmap is not
        // asked for pixels past the edge. For example, left 995 with width 10 in a 1000-wide
        // bitmap gives width 5.
        int left = Math.max(0, Math.round(r.left));
        int top = Math.max(0, Math.round(r.top));
        int width = Math.min(bitmap.getWidth() - left, Math.round(r.width()));
        int height = Math.min(bitmap.getHeight() - top, Math.round(r.height()));
        return Bitmap.createBitmap(bitmap, left, top, width, height);
    }

    /**
     * Writes the bitmap as JPEG to path, or, when path is null, to a new file in the "crop"
     * folder of the picture cache.
     *
     * @return the file written, null when writing failed
     */
    public File saveToLocal(Bitmap bitmap, String path) {
        File file = path != null ? new File(path)
                : new File(StorageUtil.getChildDirOfPicCache("crop"), System.currentTimeMillis() + ".jpg");
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes JPEG at quality 90; an existing file at path is overwritten.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return file;
        } catch (IOException e) {
            LogUtil.e("CropImage", "saveToLocal", e);
            return null;
        }
    }
}
