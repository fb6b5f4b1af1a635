/*
 * Draws a thin progress line with the percentage text riding at its end. The reached part runs
 * from the left padding to a point proportional to progress, the text follows it, and the
 * unreached part fills what is left up to the right padding. Sizes are converted from dp once in
 * the constructor; setProgress stores a new value and redraws, and onMeasure sizes the height to
 * the text.
 */
package cn.ixvaren.centerplatform.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import cn.ixvaren.centerplatform.utils.OPDensityUtil;

/**
 * A horizontal progress bar that draws the reached part, the rest, and the percentage
 * between them.
 */
public class OPNumberProgressBar extends View {

    private static final int REACHED_COLOR = 0xff0a75f9;
    private static final int UNREACHED_COLOR = 0xffcccccc;

    /**
     * Fixed at 100 here, so progress is already a percentage; every division below uses it.
     */
    private int max = 100;
    private int progress = 0;

    private final Paint reachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint unreachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Bar thickness of 1.5 dp and a gap of 3 dp on each side of the text, both in pixels.
     */
    private final int barHeight;
    private final int textOffset;

    public OPNumberProgressBar(Context context) {
        this(context, null);
    }

    public OPNumberProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        barHeight = OPDensityUtil.dip2px(context, 1.5f);
        textOffset = OPDensityUtil.dip2px(context, 3);
        reachedPaint.setColor(REACHED_COLOR);
        unreachedPaint.setColor(UNREACHED_COLOR);
        textPaint.setColor(REACHED_COLOR);
        textPaint.setTextSize(OPDensityUtil.dip2px(context, 10));
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        // A value outside 0..max is ignored without notice: the old progress stays and no redraw
        // happens.
        if (progress < 0 || progress > max) {
            return;
        }
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height fits the text line plus the vertical padding and is never less than the bar;
        // resolveSize then applies the parent's limits.
        int height = (int) (textPaint.descent() - textPaint.ascent()) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(Math.max(height, barHeight), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Uses integer division: progress 37 with max 100 shows "37%".
        String text = progress * 100 / max + "%";
        float textWidth = textPaint.measureText(text);
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float centerY = getHeight() / 2f;
        // Only the width left after the text and its two gaps is scaled by progress, so at 100 the
        // text ends flush with the right padding. With a content width of 300, text of 30, a gap
        // of 6 and progress 50, this gives paddingLeft + (300 - 30 - 12) * 50 / 100, which is
        // paddingLeft + 129.
        float reachedEnd = getPaddingLeft() + (width - textWidth - 2 * textOffset) * progress / max;
        canvas.drawRect(getPaddingLeft(), centerY - barHeight / 2f, reachedEnd, centerY + barHeight / 2f, reachedPaint);
        float textStart = reachedEnd + textOffset;
        // Ascent is negative, so subtracting half of descent + ascent centres the text vertically
        // on the bar.
        canvas.drawText(text, textStart, centerY - (textPaint.descent() + textPaint.ascent()) / 2f, textPaint);
        float unreachedStart = textStart + textWidth + textOffset;
        // At 100% unreachedStart equals the right edge of the content, so no grey part is drawn.
        if (unreachedStart < getWidth() - getPaddingRight()) {
            canvas.drawRect(unreachedStart, centerY - barHeight / 2f, getWidth() - getPaddingRight(), centerY + barHeight / 2f, unreachedPaint);
        }
    }
}
