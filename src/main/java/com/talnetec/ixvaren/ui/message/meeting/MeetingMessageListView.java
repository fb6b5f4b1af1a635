/*
 * Loads one meeting's messages into a BaseListView, reading from the local store first and falling
 * back to the server. Each doRefreshNew places the newly loaded messages ahead of those already
 * shown and records how many were added, so onRefreshSucceed can scroll back to the previously
 * first message. setMeetingId must be called before a refresh.
 */
package com.talnetec.ixvaren.ui.message.meeting;

import android.content.Context;
import android.util.AttributeSet;

import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.talnetec.ixvaren.api.biz.MeetingBiz;
import com.talnetec.ixvaren.local.data.MeetingMessageDao;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.MeetingMessage;
import com.talnetec.ixvaren.ui.listview.BaseListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MeetingMessageListView extends BaseListView {
	
	MeetingMessageDao meetingMessageDao;
	
	private int meetingId;
	
	/**
	 * Number of messages added by the last doRefreshNew, used as the scroll position after the
	 * refresh.
	 */
	private int selection;

	public MeetingMessageListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.selection = 0;
		this.meetingMessageDao = MeetingMessageDao.getInstance();
	}

	@Override
	protected void onRefreshSucceed(List<? extends BaseModel> list, int totalCount) {
		super.onRefreshSucceed(list, totalCount);
		setSelection(selection);
	}
	
	@Override
	protected List<? extends BaseModel> doRefreshNew()
			throws BizFailure, ZYException {
		
		// With an empty list the lookup starts from 0; otherwise it starts from the first shown
		// message's makeDate.
		long lastMakeDate = 0;
		
		if (listData != null && listData.size() > 0) {
			lastMakeDate 
				= ((MeetingMessage) listData.get(0)).getMakeDate();
		}
		
		// 保存所有的消息
		List<BaseModel> allMessages = new ArrayList<BaseModel>();
		List<MeetingMessage> servingMessages 
			= meetingMessageDao.getServingMessageList(meetingId, lastMakeDate);
		
		if (servingMessages.size() == 0) {
			// Uses the first shown message with a positive id and skips any with id 0 or less; 0
			// is sent if none has a positive id.
			int lastMessageId = 0;
			for (BaseModel meetingMessage : listData) {
				if (((MeetingMessage) meetingMessage).getId() > 0) {
					lastMessageId = ((MeetingMessage) meetingMessage).getId();
					break;
				}
			}
			
			// 本地没有缓存的消息时从服务器获取并保存
			servingMessages = MeetingBiz.retrieveMessages(meetingId, lastMessageId);
			meetingMessageDao.insertOrUpdateServingMessages(servingMessages, meetingId);
		}
		
		// Example: 20 loaded messages are placed ahead of the shown ones, so selecting index 20
		// keeps the former first message in view.
		selection = servingMessages.size();
		
		allMessages.addAll(servingMessages);
		// Only the new batch is sorted; the existing messages are then appended behind it
		// unchanged.
		Collections.sort(allMessages);
		allMessages.addAll(listData);
		return allMessages;
	}
	
	@Override
	protected List<? extends BaseModel> doRefreshFooter() throws BizFailure,
			ZYException {
		// 直接调用父类
		return super.doRefreshFooter();
	}

	@Override
	protected boolean isSilently() {
		return true;
	}

	/**
	 * Load-more is off, so only doRefreshNew adds messages.
	 */
	@Override
	protected boolean isSupplyLoadMoreEnable() {
		return false;
	}

	@Override
	public int getPageCount() {
		return 0;
	}
	
	public void setMeetingId(int meetingId) {
		this.meetingId = meetingId;
	}

}
