/*
 * Scrolls the layout's content smoothly: a Scroller interpolates positions over the given duration
 * (400 ms by default), and computeScroll applies them on each draw pass until the animation ends.
 */
package com.talnetec.ixvaren.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.Scroller;

public class ILinearLayout extends LinearLayout {
	private Scroller mScroller;
	private static final int DEFAULT_DURATION = 400;

	public ILinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
	}

	public ILinearLayout(Context context) {
		super(context);
		mScroller = new Scroller(context);
	}

	public void smoothScrollTo(int fx, int fy) {
        int dx = fx - mScroller.getFinalX();
        int dy = fy - mScroller.getFinalY();
        smoothScrollBy(dx, dy);
    }
	
	public void smoothScrollTo(int fx, int fy, int duration) {
        int dx = fx - mScroller.getFinalX();
        int dy = fy - mScroller.getFinalY();
        smoothScrollBy(dx, dy, duration);
    }
	
	public void smoothScrollBy(int dx, int dy) {
        smoothScrollBy(dx, dy, DEFAULT_DURATION);
    }

	public void smoothScrollBy(int dx, int dy, int duration) {
        // Starting from the scroller's final position instead of the current scroll lets calls
        // made mid-animation add up: after a scroll ending at x=100, smoothScrollTo(300, 0) moves
        // by 200.
        mScroller.startScroll(mScroller.getFinalX(), mScroller.getFinalY(), dx, dy, duration);
        invalidate();
    }
	
	@Override  
	public void computeScroll() {  
	    if(mScroller.computeScrollOffset()) {
	         scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
	         // Each applied step requests another redraw, which calls computeScroll again until
	         // computeScrollOffset returns false.
	         postInvalidate();
	    }
	    super.computeScroll();
	}

}
