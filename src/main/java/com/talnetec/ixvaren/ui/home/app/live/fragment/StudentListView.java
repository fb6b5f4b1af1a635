/*
 * Pages through a live room's member list for BaseListView. A full refresh fetches page 1, and a
 * footer load fetches the page after the last one that loaded.
 */
package com.talnetec.ixvaren.ui.home.app.live.fragment;

import android.content.Context;
import android.util.AttributeSet;

import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.talnetec.ixvaren.api.biz.TeachingBiz;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.ui.listview.BaseListView;

import java.util.List;

public class StudentListView extends BaseListView
{
	private String liveRoomId;
	/**
	 * Last page loaded successfully. After a fresh load page is 1, so a footer load asks for page
	 * 2. When that succeeds with a page index other than 1, page rises to 2, and the next footer
	 * load asks for 3.
	 */
	private int page;

	public StudentListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	@Override
	protected void onRefreshSucceed(List<? extends BaseModel> data, int newPageIndex)
	{
		super.onRefreshSucceed(data, newPageIndex);
		if (newPageIndex == 1) page = 1;
		else page++;
	}

	@Override
	protected List<? extends BaseModel> doRefreshNew() throws BizFailure,
			ZYException
	{
		return TeachingBiz.getMemberList(liveRoomId, 1, getPageCount());
	}

	@Override
	protected List<? extends BaseModel> doRefreshFooter() throws BizFailure,
			ZYException
	{
		return TeachingBiz.getMemberList(liveRoomId, page + 1, getPageCount());
	}

	public String getLiveRoomId()
	{
		return liveRoomId;
	}

	public void setLiveRoomId(String liveRoomId)
	{
		this.liveRoomId = liveRoomId;
	}

}
