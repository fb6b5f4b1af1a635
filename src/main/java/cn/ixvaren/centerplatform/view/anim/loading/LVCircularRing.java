/*
 * Draws a spinning loading ring. startAnim runs an endless animator whose value is the arc's start
 * angle, and each update redraws. onDraw paints the full ring and then a 90 degree arc from that
 * angle. The stroke width follows the view's size on every draw, and the animation only ends
 * through stopAnim.
 */
package cn.ixvaren.centerplatform.view.anim.loading;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * Loading indicator: a ring in the view colour with a short arc in the bar colour turning
 * round it while the animation runs.
 */
public class LVCircularRing extends View {

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    /**
     * Current start of the arc in degrees, from 0 to 360; it stays where it was when the animation
     * stops.
     */
    private float startAngle;
    private ValueAnimator animator;

    public LVCircularRing(Context context) {
        this(context, null);
    }

    public LVCircularRing(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setViewColor(int color) {
        ringPaint.setColor(color);
        invalidate();
    }

    public void setBarColor(int color) {
        barPaint.setColor(color);
        invalidate();
    }

    public void startAnim() {
        // Any running animator is cancelled first, so repeated starts never leave two animators
        // redrawing the view.
        stopAnim();
        animator = ValueAnimator.ofFloat(0f, 360f);
        animator.setDuration(1000);
        animator.setInterpolator(new LinearInterpolator());
        // Runs from 0 to 360 degrees over 1000 ms, linear and repeated forever, which is one full
        // turn per second at constant speed.
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                startAngle = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    public void stopAnim() {
        if (animator != null) {
            // Clearing the reference makes a second stopAnim do nothing and lets startAnim build a
            // fresh animator.
            animator.cancel();
            animator = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is a tenth of the shorter side, so a 100 by 80 view draws 8 px lines.
        float stroke = Math.min(getWidth(), getHeight()) / 10f;
        ringPaint.setStrokeWidth(stroke);
        barPaint.setStrokeWidth(stroke);
        // The stroke is centred on the oval's outline, so insetting by a full stroke leaves half a
        // stroke of margin and nothing is clipped.
        oval.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        canvas.drawArc(oval, 0, 360, false, ringPaint);
        // Drawn after the ring so that the bar covers it.
        canvas.drawArc(oval, startAngle, 90, false, barPaint);
    }
}
