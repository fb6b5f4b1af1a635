/*
 * A HorizontalScrollView that, while its child is wider than itself, records the last raw touch X
 * on every touch event and the scroll offset on each move, then hands every event to the standard
 * scroll handling unchanged.
 */
package com.talnetec.ixvaren.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

public class BetterHorizontalScrollView extends HorizontalScrollView {

	/**
	 * Starts at -1 before any touch event has been recorded.
	 */
	private float lastRawX = -1;

	private int lastScrollX = -1;

	public BetterHorizontalScrollView(Context context) {
		super(context);
	}

	public BetterHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// When the child fits, events pass straight through and lastRawX and lastScrollX are left
		// untouched.
		if (!canScroll())
			return super.dispatchTouchEvent(ev);

		float rawX = ev.getRawX();
		// getScrollX is the current horizontal scroll offset in pixels.
		int scrollX = getScrollX();

		int action = ev.getAction();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			canScroll();
			break;
		case MotionEvent.ACTION_UP:
			break;
		case MotionEvent.ACTION_MOVE:

			if (rawX > lastRawX) {
				if (lastScrollX == scrollX || lastScrollX < scrollX) { // 请牢记，此处对于getScrollX
																		// 是滚动距离
				}

			} else if (rawX < lastRawX) {
				if (lastScrollX > scrollX) {
				}
			}

			// Only move events update lastScrollX, while lastRawX below is updated for every event
			// that reaches this point.
			lastScrollX = scrollX;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			break;
		}
		lastRawX = ev.getRawX();

		return super.dispatchTouchEvent(ev);
	}

	/**
	 * True only when the first child plus horizontal padding is wider than this view; for example,
	 * width 400, child 380 and padding 10 + 10 gives 400 < 400, which is false, so there is
	 * nothing to scroll.
	 */
	private boolean canScroll() {
		View child = getChildAt(0);
		if (child != null) {
			int childWidth = child.getWidth();
			return getWidth() < childWidth + getPaddingLeft()
					+ getPaddingRight();
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		return super.onTouchEvent(ev);
	}
}
