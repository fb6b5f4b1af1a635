/*
 * List view that pages live rooms from LiveBiz 20 at a time, filtered by the following and my
 * flags and the app id set by its owner. Refresh fetches page 1, the footer fetches the page after
 * the last one loaded, and pageNum changes only after a load succeeds.
 */
package com.talnetec.ixvaren.ui.home.app.live;

import android.content.Context;
import android.util.AttributeSet;

import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.talnetec.ixvaren.api.biz.LiveBiz;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.ui.listview.BaseListView;

import java.util.List;

public class LiveVideoListView extends BaseListView {
	private boolean isFollowing = false;
	private boolean isMy = false;

	/**
	 * Last page loaded. A failed footer load leaves it unchanged, so the same page is requested
	 * again.
	 */
	private int pageNum = 1;

	private String appId;

	public LiveVideoListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDivider(null);
	}

	@Override
	protected List<? extends BaseModel> doRefreshNew() throws BizFailure,
			ZYException {
		return LiveBiz.getLiveVideoList("", "", isFollowing, isMy, 1,
				20, appId);
	}

	@Override
	protected List<? extends BaseModel> doRefreshFooter() throws BizFailure,
			ZYException {
		return LiveBiz.getLiveVideoList("", "", isFollowing, isMy, pageNum + 1,
				20, appId);
	}

	@Override
	protected void onRefreshSucceed(List<? extends BaseModel> loadedList,
			int refreshType) {
		super.onRefreshSucceed(loadedList, refreshType);

		// Type 1 resets to page 1, matching what doRefreshNew fetches; any other type counts one
		// more page. After pages 1 and 2 have loaded, the next footer asks for page 3.
		if (refreshType == 1) {
			pageNum = 1;
		} else {
			pageNum++;
		}
	}

	@Override
	public int getPageCount() {
		return 100;
	}

	public boolean isFollowing() {
		return isFollowing;
	}

	public void setFollowing(boolean isFollowing) {
		this.isFollowing = isFollowing;
	}

	public boolean isMy() {
		return isMy;
	}

	public void setMy(boolean isMy) {
		this.isMy = isMy;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

}
