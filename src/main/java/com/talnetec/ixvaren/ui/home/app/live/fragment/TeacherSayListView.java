/*
 * Loads the room host's messages for BaseListView. A full refresh asks for the first page with a
 * since id of 0. A footer load continues from the weibo id of the last item in listData.
 */
package com.talnetec.ixvaren.ui.home.app.live.fragment;

import android.content.Context;
import android.util.AttributeSet;

import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.talnetec.ixvaren.api.biz.TeachingBiz;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.LiveInteractionMessage;
import com.talnetec.ixvaren.ui.listview.BaseListView;

import java.util.List;

public class TeacherSayListView extends BaseListView
{
	private String roomId;

	public TeacherSayListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected List<? extends BaseModel> doRefreshNew() throws BizFailure,
			ZYException
	{
		return TeachingBiz.retrieveHostWeibos(roomId, 0, getPageCount(), 0);
	}

	@Override
	protected List<? extends BaseModel> doRefreshFooter() throws BizFailure,
			ZYException
	{
		// The last loaded item is cast to LiveInteractionMessage, so listData must hold only that
		// type. Its weibo id is sent as the since id that marks where the next page starts.
		LiveInteractionMessage mb = (LiveInteractionMessage) listData.get(listData.size() - 1);
		int sinceId = mb.getWeiboId();
		return TeachingBiz.retrieveHostWeibos(roomId, sinceId, getPageCount(), 0);
	}

	public void setRoomId(String roomId)
	{
		this.roomId = roomId;
	}

}
