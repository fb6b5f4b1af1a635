/*
 * Clips the image drawing to the largest circle centred in the view, so the picture appears round.
 * The clip path is rebuilt on every draw from the current width and height, so it follows any
 * resize without extra state.
 */
package cn.ixvaren.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView drawn inside a circle (the largest one that fits the view).
 */
public class RoundImageView extends ImageView {

    /**
     * Reused across draws so that no Path is allocated per frame; it is reset before each use.
     */
    private final Path clipPath = new Path();

    public RoundImageView(Context context) {
        super(context);
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        clipPath.reset();
        // The radius is half the shorter side. A 200x100 view gets a circle of radius 50 centred
        // at (100, 50), and the parts beyond it stay unpainted.
        clipPath.addCircle(width / 2f, height / 2f, Math.min(width, height) / 2f, Path.Direction.CW);
        // The save and restore pair keeps the clip to the image drawing only, so it does not
        // affect later drawing on the same canvas.
        canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restore();
    }
}
