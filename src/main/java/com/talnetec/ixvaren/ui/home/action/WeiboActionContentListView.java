/*
 * Base list view for a weibo's action lists. Its constructor applies a shared divider and
 * background, and it keeps the weibo whose actions the subclasses load.
 */
package com.talnetec.ixvaren.ui.home.action;

import android.content.Context;
import android.util.AttributeSet;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.model.Weibo;

public abstract class WeiboActionContentListView extends RefreshableListView {
	/**
	 * Must be set through setWeibo before a load, because subclasses read its ids.
	 */
	protected Weibo weibo;
	
	public WeiboActionContentListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDivider(context.getResources().getDrawable(R.drawable.weibo_detail_list_devider));
		setBackgroundResource(R.drawable.topic_item_selector1);
	}
	
	public void setWeibo(Weibo weibo) {
		this.weibo = weibo;
	}

}
