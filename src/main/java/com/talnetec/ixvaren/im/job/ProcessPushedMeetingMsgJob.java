/*
 * Handles one pushed meeting event in the process_pushed_meeting_msg group. A delete push removes
 * the meeting and its messages. Otherwise the meeting is fetched when missing locally, on
 * invitation or on update, and a join push applies the join state. Messages are then stored with
 * unread counts, and an update event is posted, plus a notification request for new messages or an
 * invitation. The id, message and join-state setters must be called before the job runs.
 */
package com.talnetec.ixvaren.im.job;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.api.biz.MeetingBiz;
import com.talnetec.ixvaren.global.BaseJob;
import com.talnetec.ixvaren.im.manager.IMRelatedActivityStatusManager;
import com.talnetec.ixvaren.im.manager.MessageNotificationManager;
import com.talnetec.ixvaren.im.model.IMRelatedActivityStatus;
import com.talnetec.ixvaren.im.processor.message.MeetingMessageProcessor;
import com.talnetec.ixvaren.local.data.MeetingDao;
import com.talnetec.ixvaren.local.data.MeetingMessageDao;
import com.talnetec.ixvaren.model.Meeting;
import com.talnetec.ixvaren.model.MeetingMessage;
import com.talnetec.ixvaren.ui.message.event.ExtraAction;
import com.talnetec.ixvaren.ui.message.event.InsertOrUpdateMeetingAndMeetingMessageEvent;
import com.talnetec.ixvaren.ui.teaching.event.ShowPushedMessageNotificationEvent;

import org.greenrobot.eventbus.EventBus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 处理推送来的会议消息:新消息、受邀参加会议、参与状态变化、会议删除及会议信息更新。
 * 存储会议及其消息,发出更新事件,有新消息或邀请时请求显示通知。
 */
public class ProcessPushedMeetingMsgJob extends BaseJob {

	private static final long serialVersionUID = 1L;

	private String type;
	private boolean notificationEnabled;
	private boolean soundEnabled;
	private int meetingId;
	private List<MeetingMessage> mmList;
	/**
	 * Used only when type is the join or unjoin push.
	 */
	private int joinState;

	private transient MeetingDao meetingDao = MeetingDao.getInstance();
	private transient MeetingMessageDao meetingMessageDao = MeetingMessageDao.getInstance();

	public ProcessPushedMeetingMsgJob(String type, boolean notificationEnabled, boolean soundEnabled) {
		super("process_pushed_meeting_msg");
		this.type = type;
		this.notificationEnabled = notificationEnabled;
		this.soundEnabled = soundEnabled;
	}

	public void setMeetingId(int meetingId) {
		this.meetingId = meetingId;
	}

	public void setMmList(List<MeetingMessage> mmList) {
		this.mmList = mmList;
	}

	public void setJoinState(int joinState) {
		this.joinState = joinState;
	}

	@Override
	public void onRun() throws Throwable {
		if (App.getCurrentUser() == null) {
			return;
		}

		Meeting meeting = meetingDao.getServingById(meetingId);

		// Delete runs before any server fetch. Local data is removed even when no meeting was
		// stored, but the delete event needs the stored meeting, so none is posted in that case.
		if (MeetingMessageProcessor.TYPE_DELETE_MEEGING.equals(type)) {
			meetingDao.deleteServing(meetingId);
			meetingMessageDao.deleteServingMessages(meetingId);
			if (meeting != null) {
				EventBus.getDefault().post(new InsertOrUpdateMeetingAndMeetingMessageEvent(meeting, null)
						.setExtraAction(ExtraAction.DELETE_MEETING));
			}
			return;
		}

		boolean paramsChanged = false;
		// 本地没有该会议,或被邀请/会议信息有更新时,从服务端获取会议信息
		if (meeting == null || MeetingMessageProcessor.TYPE_INVITED_MEETING.equals(type)
				|| MeetingMessageProcessor.TYPE_UPDATE_MEETING.equals(type)) {
			Meeting remote = MeetingBiz.retrieveServingById(meetingId);
			// The local unread count, last message and modify time survive the refresh;
			// paramsChanged is set only for an update push, not for an invitation to a meeting
			// already stored.
			if (meeting != null) {
				remote.setNewMessageCount(meeting.getNewMessageCount());
				remote.setLastMessage(meeting.getLastMessage());
				remote.setModifyTime(meeting.getModifyTime());
				paramsChanged = MeetingMessageProcessor.TYPE_UPDATE_MEETING.equals(type);
			}
			meeting = remote;
			meetingDao.insertOrUpdateServing(meeting);
		}

		ExtraAction extraAction = null;
		if (MeetingMessageProcessor.TYPE_JOIN_OR_UNJOIN_MEETING.equals(type)) {
			// The pushed joinState overwrites the stored one and the meeting is saved again, even
			// if the fetch above has just saved it.
			meeting.setJoinState(joinState);
			meetingDao.insertOrUpdateServing(meeting);
			extraAction = ExtraAction.CHANGE_MEETING_JOIN_STATE;
		}

		boolean hasNewMessage = mmList != null && mmList.size() > 0;
		if (hasNewMessage) {
			meetingMessageDao.insertOrUpdateServingMessages(mmList, meetingId);
			// 正在查看该会议的会话时不增加未读数
			IMRelatedActivityStatus status = IMRelatedActivityStatusManager.getInstance().getMeetingStatus();
			// Viewing means the meeting screen is open on this meeting id as text; in that case
			// messages are stored without raising the unread count.
			boolean isViewing = status.isOpen() && ("" + meetingId).equals(status.getCurGroupId());
			for (MeetingMessage mm : mmList) {
				meeting = meetingDao.updateOneServing(mm, !isViewing);
			}
		}

		EventBus.getDefault().post(new InsertOrUpdateMeetingAndMeetingMessageEvent(meeting, mmList)
				.setMeetingParamsHasChanged(paramsChanged).setExtraAction(extraAction));

		if (hasNewMessage || MeetingMessageProcessor.TYPE_INVITED_MEETING.equals(type)) {
			// The notification data pairs the push type with the meeting, so an invitation without
			// messages can still be shown.
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("type", type);
			data.put("data", meeting);
			EventBus.getDefault().post(new ShowPushedMessageNotificationEvent(
					MessageNotificationManager.NotificationType.MEETING, data,
					notificationEnabled && meeting.notificationIsOpened(), soundEnabled));
		}
	}
}
