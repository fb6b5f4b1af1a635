/*
 * Restyles ViewPager pages during a swipe: each page shrinks toward 85% of its size and turns
 * about the Y axis. Pages more than one page to the left are left untouched.
 */
package com.talnetec.ixvaren.ui.home.app.timetable.util;

import android.support.v4.view.ViewPager;
import android.view.View;

public class CourseCellDetailTransformation implements ViewPager.PageTransformer {

	private static final float MAX_ROTATE = 30.0f;
	private static final float MIN_ALPHA = 0.5f;
	private static final float MIN_SCALE = 0.85f;

	@Override
	public void transformPage(View page, float position) {
		int pageWidth = page.getWidth();
		int pageHeight = page.getHeight();
		int pivotY = pageHeight / 2;
		int pivotX = pageWidth / 2;
		// Example: position 0.1 gives scale 0.9; from an offset of 0.15 outward the scale stays at
		// 0.85.
		float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
		// MAX_ROTATE * 2 / 3 is 20, so the turn is 20 degrees times the offset: positive on the
		// left, negative on the right.
		float rotate = Math.abs(position) * (MAX_ROTATE * 2 / 3);
		if (position < -1) { // [-Infinity,-1)
			// 已不在屏幕上，不做处理
		} else if (position < 0) { // [-1,0)
			page.setScaleX(scaleFactor);
			page.setScaleY(scaleFactor);
			page.setRotationY(rotate);			
		} else if (position >= 0 && position < 1) { // [0,1)
			page.setScaleX(scaleFactor);
			page.setScaleY(scaleFactor);
			page.setRotationY(-rotate);
		} else if (position >= 1) {
			page.setScaleX(scaleFactor);
			page.setScaleY(scaleFactor);
			page.setRotationY(-rotate);
		}
	}
}
