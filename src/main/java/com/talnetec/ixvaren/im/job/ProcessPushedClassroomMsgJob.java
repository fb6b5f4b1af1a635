/*
 * Job run in the process_pushed_classroom_msg group, so pushes are handled one at a time in
 * arrival order. The caller sets the classroom id and message list before queueing. onRun
 * refreshes the local classroom from the server when needed and drops it if the user is no longer
 * subscribed. It then stores the messages, updates unread counts, and posts an update event
 * followed by a notification request.
 */
package com.talnetec.ixvaren.im.job;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.api.biz.ClassroomBiz;
import com.talnetec.ixvaren.global.BaseJob;
import com.talnetec.ixvaren.im.manager.IMRelatedActivityStatusManager;
import com.talnetec.ixvaren.im.manager.MessageNotificationManager;
import com.talnetec.ixvaren.im.model.IMRelatedActivityStatus;
import com.talnetec.ixvaren.im.processor.message.ClassroomMessageProcessor;
import com.talnetec.ixvaren.local.data.ClassroomDao;
import com.talnetec.ixvaren.local.data.ClassroomMessageDao;
import com.talnetec.ixvaren.model.Classroom;
import com.talnetec.ixvaren.model.ClassroomMessage;
import com.talnetec.ixvaren.ui.message.event.ExtraAction;
import com.talnetec.ixvaren.ui.message.event.InsertOrUpdateClassroomAndClassroomMessageEvent;
import com.talnetec.ixvaren.ui.teaching.event.ShowPushedMessageNotificationEvent;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

/**
 * 处理推送来的课堂消息及课堂信息更新:存储课堂及其消息,发出更新事件,有新消息时请求显示通知。
 */
public class ProcessPushedClassroomMsgJob extends BaseJob {

	private static final long serialVersionUID = 1L;

	private String type;
	private boolean notificationEnabled;
	private boolean soundEnabled;
	private int classroomId;
	private List<ClassroomMessage> cmList;

	/**
	 * The DAOs are transient and are taken from their singletons when the job object is built, so
	 * they are no part of any serialized job state.
	 */
	private transient ClassroomDao classroomDao = ClassroomDao.getInstance();
	private transient ClassroomMessageDao classroomMessageDao = ClassroomMessageDao.getInstance();

	public ProcessPushedClassroomMsgJob(String type, boolean notificationEnabled, boolean soundEnabled) {
		super("process_pushed_classroom_msg");
		this.type = type;
		this.notificationEnabled = notificationEnabled;
		this.soundEnabled = soundEnabled;
	}

	public void setClassroomId(int classroomId) {
		this.classroomId = classroomId;
	}

	public void setCmList(List<ClassroomMessage> cmList) {
		this.cmList = cmList;
	}

	@Override
	public void onRun() throws Throwable {
		if (App.getCurrentUser() == null) {
			return;
		}

		Classroom classroom = classroomDao.getServingById(classroomId);
		boolean paramsChanged = false;
		// 本地没有该课堂或课堂信息有更新时,从服务端获取课堂信息
		if (classroom == null || ClassroomMessageProcessor.TYPE_UPDATE_CLASSROOM.equals(type)) {
			Classroom remote = ClassroomBiz.retrieveServingById(classroomId);
			if (classroom != null) {
				// The server copy replaces the local one, but the local unread count, last message
				// and modify time are carried into it; paramsChanged marks that an existing
				// classroom was refreshed.
				remote.setNewMessageCount(classroom.getNewMessageCount());
				remote.setLastMessage(classroom.getLastMessage());
				remote.setModifyTime(classroom.getModifyTime());
				paramsChanged = true;
			}
			classroom = remote;
			// An unsubscribed classroom is removed with its messages and a delete event is posted.
			// The job stops there, so pushed messages for it are not stored.
			if (!classroom.isSubscribed()) {
				classroomDao.deleteServing(classroomId);
				classroomMessageDao.deleteServingMessages(classroomId);
				EventBus.getDefault().post(new InsertOrUpdateClassroomAndClassroomMessageEvent(classroom, null)
						.setExtraAction(ExtraAction.DELETE_CLASSROOM));
				return;
			}
			classroomDao.insertOrUpdateServing(classroom);
		}

		boolean hasNewMessage = cmList != null && cmList.size() > 0;
		if (hasNewMessage) {
			classroomMessageDao.insertOrUpdateServingMessages(cmList, classroomId);
			// 正在查看该课堂的会话时不增加未读数
			IMRelatedActivityStatus status = IMRelatedActivityStatusManager.getInstance().getClassroomStatus();
			// The chat counts as open only when the classroom screen is open and its current group
			// id equals this classroom id as text, such as 57 and "57".
			boolean isViewing = status.isOpen() && ("" + classroomId).equals(status.getCurGroupId());
			for (ClassroomMessage cm : cmList) {
				// updateOneServing returns the classroom after each message, so classroom ends as
				// the state after the last one; unread counts grow only when not viewing.
				classroom = classroomDao.updateOneServing(cm, !isViewing);
			}
		}

		EventBus.getDefault().post(new InsertOrUpdateClassroomAndClassroomMessageEvent(classroom, cmList)
				.setClassroomParamsHasChanged(paramsChanged));
		if (hasNewMessage) {
			// The notification is shown only if both the push flag and the classroom's own switch
			// allow it, while sound follows the push flag alone.
			EventBus.getDefault().post(new ShowPushedMessageNotificationEvent(
					MessageNotificationManager.NotificationType.CLASSROOM, cmList,
					notificationEnabled && classroom.notificationIsOpened(), soundEnabled));
		}
	}
}
