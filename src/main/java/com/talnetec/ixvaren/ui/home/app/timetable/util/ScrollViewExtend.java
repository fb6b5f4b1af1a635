/*
 * Keeps the vertical ScrollView from taking over gestures that are mostly horizontal, so a
 * horizontally scrolling child keeps handling them.
 */
package com.talnetec.ixvaren.ui.home.app.timetable.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * 说明:
 * 原因：如果ScrollView里面包含HorizontalScrollView，那么在横向滑动过程ScrollView也会出现滚动
 * 处理:当检测到X轴滑动距离>y轴滑动距离,让ScrollView不要处理自己的Touch事件。当然也可以设置在X轴滑动距
 *     离比Y轴滑动距离大的时候ScrollView不要处理自己的Touch事件。但是条件实在太苛刻，一丝不注意手指向
 *     下的时候ScrollView就不能滑动了。
 * 结论:外面设置ScrollView不滑动，里面设置HorizontalScrollView能够滑动。这样ScrollView操作位移问题
 *     就完美解决了。当然类似的结构：HorizontalScrollView里面包含ScrollView也是同理
 */

public class ScrollViewExtend extends ScrollView{

	/**
	 * The distances sum the absolute movement since the last ACTION_DOWN, and xLast and yLast hold
	 * the previous touch point.
	 */
	private float xDistance,yDistance,xLast,yLast;
	
	public ScrollViewExtend(Context context,AttributeSet attrs){
		super(context,attrs);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev){
		switch(ev.getAction()){
			case MotionEvent.ACTION_DOWN:
				xDistance = yDistance = 0f;
				xLast = ev.getX();
				yLast = ev.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				final float curX = ev.getX();
				final float curY = ev.getY();
				
				xDistance += Math.abs(curX - xLast);
				yDistance += Math.abs(curY - yLast);
				xLast = curX;
				yLast = curY;
				
				// Returning false without calling super keeps the ScrollView from starting its own
				// drag. Example: moves of (5,2) then (3,4) total 8 across and 6 down, so the
				// gesture stays with the child.
				if(xDistance > yDistance){
					return false;
				}
		}
		
		return super.onInterceptTouchEvent(ev);
	}
}
