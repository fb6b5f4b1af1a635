/*
 * A ScrollView that reports vertical scroll moves and reaching the bottom to two optional
 * listeners. Each is set through its setter, and a null listener leaves that event unreported.
 */
package com.talnetec.ixvaren.ui.home.action;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class WeiboDetailScrollView extends ScrollView {
	
	private OnScrollingListener onScrollingListener;
	private onScrolledToBottomListener onScrolledToBottomListener;

	public WeiboDetailScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// Changes that are only horizontal are not reported.
		if (t != oldt && onScrollingListener != null) {
			if (onScrollingListener != null)
				onScrollingListener.onScrolling(l, t, oldl, oldt);
		}
		
		// The bottom counts as reached when offset plus view height covers the content range, e.g.
		// t 1200 + height 800 >= range 2000; this fires on every scroll change while the condition
		// holds, not just once.
		if (t + getHeight() >= computeVerticalScrollRange() &&
				onScrolledToBottomListener != null) {
			onScrolledToBottomListener.onScrolledToBottom();
		}
	}
	
	public void setOnScrollingListener(OnScrollingListener onScrollingListener) {
		this.onScrollingListener = onScrollingListener;
	}
	
	public void setOnScrolledToBottomListener(onScrolledToBottomListener onScrolledToBottomListener) {
		this.onScrolledToBottomListener = onScrolledToBottomListener;
	}
	
	public interface OnScrollingListener {
		void onScrolling(int l, int t, int oldl, int oldt);
	}
	
	public interface onScrolledToBottomListener {
		void onScrolledToBottom();
	}

}
