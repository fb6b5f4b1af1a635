/*
 * Keeps one base matrix that fits the bitmap into the view and recomputes it whenever the bitmap
 * or the layout changes. The crop frame is stored in bitmap pixels and mapped through that matrix
 * only for drawing. Touch moves are divided by the matrix scale to turn screen distances into
 * bitmap pixels. CropImage sets and reads the frame through the package-private accessors.
 */
package cn.ixvaren.android.utils.image.crop.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Shows a bitmap fitted into the view with a crop frame over it: outside the frame the image is
 * dimmed, and dragging moves the frame within the image. The frame is kept in bitmap pixels.
 */
public class CropImageView extends ImageView {

    /**
     * Bitmap-to-view transform; it stays the identity until both a bitmap and a non-zero view size
     * are known.
     */
    private final Matrix baseMatrix = new Matrix();
    private final Paint dimPaint = new Paint();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path dimPath = new Path();
    private Bitmap bitmap;
    private RectF cropRect;
    private float lastX;
    private float lastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        // Translucent black for the area outside the frame.
        dimPaint.setColor(0x99000000);
        framePaint.setColor(0xFFFFFFFF);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(3f);
    }

    /**
     * Drops the bitmap and the crop frame.
     */
    public void clear() {
        bitmap = null;
        cropRect = null;
        setImageDrawable(null);
    }

    /**
     * Shows the bitmap fitted and centred in the view.
     *
     * @param resetSupp whether the frame is dropped too
     */
    public void setImageBitmapResetBase(Bitmap b, boolean resetSupp) {
        bitmap = b;
        if (resetSupp) {
            cropRect = null;
        }
        super.setImageBitmap(b);
        updateBaseMatrix();
    }

    void setCropRect(RectF rect) {
        cropRect = rect;
        invalidate();
    }

    RectF getCropRect() {
        return cropRect;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        updateBaseMatrix();
    }

    private void updateBaseMatrix() {
        // Before the first layout the view has no size; onLayout calls this again once it does.
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        baseMatrix.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        setImageMatrix(baseMatrix);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (cropRect == null) {
            return;
        }
        RectF frame = new RectF();
        baseMatrix.mapRect(frame, cropRect);
        dimPath.reset();
        // With even-odd fill, the frame rectangle inside the full-view rectangle becomes a hole,
        // so one drawPath dims everything except the frame.
        dimPath.setFillType(Path.FillType.EVEN_ODD);
        dimPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        dimPath.addRect(frame, Path.Direction.CW);
        canvas.drawPath(dimPath, dimPaint);
        canvas.drawRect(frame, framePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no frame or no bitmap, the touch is not consumed and goes on to other handlers.
        if (cropRect == null || bitmap == null) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                float[] scale = new float[9];
                baseMatrix.getValues(scale);
                // The fit scale is uniform, so the x scale serves both axes. At scale 0.5, a 20
                // pixel finger move moves the frame 40 bitmap pixels.
                float s = scale[Matrix.MSCALE_X] == 0 ? 1 : scale[Matrix.MSCALE_X];
                float dx = (event.getX() - lastX) / s;
                float dy = (event.getY() - lastY) / s;
                lastX = event.getX();
                lastY = event.getY();
                // Clamps the step so the frame stays inside the bitmap: with the right edge at 990
                // of 1000, a step of 40 becomes 10.
                dx = Math.max(-cropRect.left, Math.min(dx, bitmap.getWidth() - cropRect.right));
                dy = Math.max(-cropRect.top, Math.min(dy, bitmap.getHeight() - cropRect.bottom));
                cropRect.offset(dx, dy);
                invalidate();
                return true;
            default:
                return true;
        }
    }
}
