/*
 * Holds the weibo that the listed actions belong to, set through setWeibo, and an optional
 * listener for changes to action counts. Subclasses read weibo when they bind rows.
 */
package com.talnetec.ixvaren.ui.home.action;

import android.content.Context;

import com.talnetec.ixvaren.adapter.ZYAdapter;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.Weibo;

import java.util.List;

/**
 * 点赞、评论、转发的Adapter的基类
 */
public abstract class WeiboActionContentAdapter extends ZYAdapter {
	protected Weibo weibo;
	/**
	 * Stays null until setWeiboActionCountChangedListener is called.
	 */
	protected WeiboActionCountChangedListener weiboActionCountChangedListener;

	public WeiboActionContentAdapter(List<BaseModel> baseModelList,
			Context context) {
		super(baseModelList, context);
	}
	
	public void setWeiboActionCountChangedListener(
			WeiboActionCountChangedListener weiboActionCountChangedListener) {
		this.weiboActionCountChangedListener = weiboActionCountChangedListener;
	}

	public interface WeiboActionCountChangedListener {
		void onActionCountChanged();
	}

	public void setWeibo(Weibo weibo) {
		this.weibo = weibo;
	}
}
