/*
 * Draws an on/off switch itself instead of using a button drawable. Measuring picks a default size
 * of 50x30 dp, and drawing paints a rounded track coloured by the checked state plus a white thumb
 * at the matching end. CompoundButton supplies the checked state and the toggle on click. Each
 * draw reads isChecked and isEnabled again, so state changes show on the next redraw.
 */
package cn.ixvaren.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import cn.ixvaren.android.utils.DensityUtil;

/**
 * An on/off switch drawn as a rounded track with a round thumb: green with the thumb on the right
 * when checked, grey with the thumb on the left when not. A tap toggles it (CompoundButton).
 */
public class SwitchButton extends CompoundButton {

    private static final int COLOR_ON = 0xFF4CD964;
    private static final int COLOR_OFF = 0xFFDDDDDD;
    private static final int COLOR_THUMB = 0xFFFFFFFF;
    private static final int DISABLED_ALPHA = 0x80;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();

    public SwitchButton(Context context) {
        this(context, null);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwitchButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setClickable(true);
        // Removes the default check-mark drawable and the background so that only the custom
        // drawing shows.
        setButtonDrawable(null);
        setBackground(null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize keeps the 50dp default unless the parent's spec demands an exact size or
        // caps it at a smaller one; the height works the same way with 30dp.
        int width = resolveSize(DensityUtil.dip2px(getContext(), 50), widthMeasureSpec);
        int height = resolveSize(DensityUtil.dip2px(getContext(), 30), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A disabled switch draws both track and thumb at alpha 0x80 out of 0xFF, about half
        // opacity.
        int alpha = isEnabled() ? 0xFF : DISABLED_ALPHA;
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        // Half the content height makes both ends of the track fully round.
        float radius = h / 2;
        track.set(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + w, getPaddingTop() + h);
        paint.setColor(isChecked() ? COLOR_ON : COLOR_OFF);
        paint.setAlpha(alpha);
        canvas.drawRoundRect(track, radius, radius, paint);
        // The thumb is 8% of the height smaller than the track ends. For h = 30px the radius is
        // 15, the inset is 2.4 and the thumb radius is 12.6.
        float inset = h * 0.08f;
        // The thumb centre sits one radius in from the chosen end, which puts it concentric with
        // that rounded end of the track.
        float cx = isChecked() ? track.right - radius : track.left + radius;
        paint.setColor(COLOR_THUMB);
        paint.setAlpha(alpha);
        canvas.drawCircle(cx, track.centerY(), radius - inset, paint);
    }
}
