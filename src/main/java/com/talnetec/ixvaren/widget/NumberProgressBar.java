/*
 * Draws three parts along one line, from left to right: the reached bar, the "N%" text and the
 * unreached bar. setProgress stores a clamped value, and onDraw works out every position from that
 * value and the current text width. Sizes are given in dp and sp and converted to pixels in the
 * constructor.
 */
package com.talnetec.ixvaren.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * A thin horizontal progress bar with the percentage written at the head of the reached part
 * (used for web page loading).
 */
public class NumberProgressBar extends View {

	private static final int REACHED_COLOR = 0xFF3399FF;
	private static final int UNREACHED_COLOR = 0xFFCCCCCC;
	private static final int MAX = 100;

	private final Paint reachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint unreachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float barHeight;
	private final float textOffset;
	private int progress;

	public NumberProgressBar(Context context) {
		this(context, null);
	}

	public NumberProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		barHeight = dp(1.5f);
		textOffset = dp(3f);
		reachedPaint.setColor(REACHED_COLOR);
		unreachedPaint.setColor(UNREACHED_COLOR);
		textPaint.setColor(REACHED_COLOR);
		textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10,
				getResources().getDisplayMetrics()));
	}

	private float dp(float value) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				getResources().getDisplayMetrics());
	}

	/** Progress 0..100; values outside are clamped. */
	public void setProgress(int progress) {
		// For example, 120 becomes 100 and -5 becomes 0.
		this.progress = Math.max(0, Math.min(MAX, progress));
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// Tall enough for the taller of the bar and one line of text, plus vertical padding.
		// resolveSize lets the parent's exact or at-most limit win, and the width always takes the
		// spec's size.
		int wanted = (int) Math.ceil(Math.max(barHeight, textPaint.descent() - textPaint.ascent()))
				+ getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(width, resolveSize(wanted, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float left = getPaddingLeft();
		float right = getWidth() - getPaddingRight();
		float centerY = getHeight() / 2f;
		String text = progress + "%";
		float textWidth = textPaint.measureText(text);
		// The track leaves out the text and a gap on each side, so the text still fits at 100.
		// Example: width 300, no padding, "50%" 20 px wide, 3 px offset: (300 - 20 - 6) * 50 / 100
		// = 137.
		float reachedEnd = left + (right - left - textWidth - textOffset * 2) * progress / MAX;
		if (progress > 0) {
			canvas.drawRect(left, centerY - barHeight / 2, reachedEnd, centerY + barHeight / 2, reachedPaint);
		}
		// At 0 there is no reached bar and the text starts at the left edge; otherwise it starts 3
		// px after the bar, at 140 in the example.
		float textStart = progress > 0 ? reachedEnd + textOffset : left;
		// Moves the baseline so the middle of the text sits on centerY.
		canvas.drawText(text, textStart, centerY - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
		float unreachedStart = textStart + textWidth + textOffset;
		// In the example the unreached bar runs from 163 to 300; it is skipped when the text
		// already reaches the right edge.
		if (unreachedStart < right) {
			canvas.drawRect(unreachedStart, centerY - barHeight / 2, right, centerY + barHeight / 2, unreachedPaint);
		}
	}
}
