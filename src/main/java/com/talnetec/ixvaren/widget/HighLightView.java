/*
 * Dims this view with translucent black and clears a circle over a target view, then reports a tap
 * that is pressed and released inside that circle's bounding square. The constructor that takes a
 * view runs init once to fix the circle's center and radius, so the target must already be laid
 * out. onDraw and onTouchEvent then read those fields, and downInClickRect carries state from
 * press to release.
 */
package com.talnetec.ixvaren.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.talnetec.ixvaren.App;

public class HighLightView extends ImageView {
	// 目标视图
	private View destView;

	// 目标视图的圆心坐标
	private int cx, cy;

	// 高亮目标的圆的半径
	private int radius;

	// 点击了目标区域之后的回调
	private OnClickDestViewListener callBack;

	// 按下时是否在目标区域
	private boolean downInClickRect;

	public HighLightView(Context context, View destView) {
		super(context);
		this.destView = destView;
		init();
	}

	public HighLightView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 初始化视图
	 */
	private void init() {
		int screenWidth = App.getScreenWidth();
		int screenHeight = App.getScreenHeight();

		int[] viewXY = new int[2];
		destView.getLocationInWindow(viewXY);
		int dx = viewXY[0]; // 目标视图左上角坐标
		int dy = viewXY[1];

		int width = destView.getWidth();
		int height = destView.getHeight();

		// 以目标视图较短边的一半为半径
		if (width > height) {
			radius = height / 2;
		} else {
			radius = width / 2;
		}

		// cx and cy are window coordinates, while drawing and touch use this view's own
		// coordinates, so they match only when this view starts at the window origin. Example: a
		// 200x80 target at (40, 300) gives radius 40 and center (140, 340).
		cx = dx + width / 2;
		cy = dy + height / 2;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// 使画面变暗
		int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null, Canvas.ALL_SAVE_FLAG);
		// The saveLayer above holds the dimming and the cleared circle in an offscreen layer, so
		// CLEAR erases only that layer and the image drawn by super shows through the hole.
		canvas.drawARGB(100, 0, 0, 0);

		// 挖下一个圆形区域
		Paint paint = new Paint();
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		canvas.drawCircle(cx, cy, radius, paint);

		paint.setXfermode(null);
		canvas.restoreToCount(layer);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// 如果按下时在目标区域，才认为这次事件合法
			if (isInClickRect(new PointF(event.getX(), event.getY()))) {
				downInClickRect = true;
			}
			break;

		case MotionEvent.ACTION_UP:
			if (!downInClickRect) {
				break;
			}
			// 如果合法的按下事件后目标区域内抬起才认为用户点击了目标视图
			if (isInClickRect(new PointF(event.getX(), event.getY())) && callBack != null) {
				callBack.onClick();
			}
			downInClickRect = false;
			break;
		}
		// Every touch is consumed, so views beneath receive none.
		return true;
	}

	/**
	 * 判断点是否在目标视图的区域内
	 * 
	 * @param point
	 * @return
	 */
	private boolean isInClickRect(PointF point) {
		// Tests the square around the circle, so its corners also count as hits.
		return point.x >= (cx - radius) && point.x <= (cx + radius) && point.y >= (cy - radius) && point.y <= (cy + radius);
	}

	/**
	 * 为高亮视图设置回调函数，用来监听用户是否点击了目标区域
	 * 
	 * @param callBack
	 */
	public void setCallBack(OnClickDestViewListener callBack) {
		this.callBack = callBack;
	}

	public static interface OnClickDestViewListener {
		/**
		 * 点击了目标区域
		 */
		void onClick();
	}

}
