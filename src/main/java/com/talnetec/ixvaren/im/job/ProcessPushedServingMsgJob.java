package com.talnetec.ixvaren.im.job;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.api.biz.ServingBiz;
import com.talnetec.ixvaren.global.BaseJob;
import com.talnetec.ixvaren.im.manager.IMRelatedActivityStatusManager;
import com.talnetec.ixvaren.im.manager.MessageNotificationManager;
import com.talnetec.ixvaren.im.model.IMRelatedActivityStatus;
import com.talnetec.ixvaren.im.processor.message.ServingMessageProcessor;
import com.talnetec.ixvaren.local.data.ServingDao;
import com.talnetec.ixvaren.local.data.ServingMessageDao;
import com.talnetec.ixvaren.model.Serving;
import com.talnetec.ixvaren.model.ServingMessage;
import com.talnetec.ixvaren.ui.message.event.ExtraAction;
import com.talnetec.ixvaren.ui.message.event.InsertOrUpdateServingAndServingMessageEvent;
import com.talnetec.ixvaren.ui.teaching.event.ShowPushedMessageNotificationEvent;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * 处理推送来的服务(订阅号)消息:新消息、关注、服务信息更新及消息删除。
 * 存储服务及其消息,发出更新事件,有新消息时请求显示通知。
 */
public class ProcessPushedServingMsgJob extends BaseJob {

	private static final long serialVersionUID = 1L;

	private String type;
	private boolean notificationEnabled;
	private boolean soundEnabled;
	private int servingId;
	private int servingMsgId;
	private List<ServingMessage> smList;

	private transient ServingDao servingDao = ServingDao.getInstance();
	private transient ServingMessageDao servingMessageDao = ServingMessageDao.getInstance();

	public ProcessPushedServingMsgJob(String type, boolean notificationEnabled, boolean soundEnabled) {
		super("process_pushed_serving_msg");
		this.type = type;
		this.notificationEnabled = notificationEnabled;
		this.soundEnabled = soundEnabled;
	}

	public void setServingId(int servingId) {
		this.servingId = servingId;
	}

	public void setServingMsgId(int servingMsgId) {
		this.servingMsgId = servingMsgId;
	}

	public void setSmList(List<ServingMessage> smList) {
		this.smList = smList;
	}

	@Override
	public void onRun() throws Throwable {
		if (App.getCurrentUser() == null) {
			return;
		}

		if (ServingMessageProcessor.TYPE_SERVING_MSG_DELETED.equals(type)) {
			processDeletedMessage();
			return;
		}

		Serving serving = servingDao.getServingById(servingId);
		boolean paramsChanged = false;
		// 本地没有该服务,或者服务被关注/信息有更新时,从服务端获取服务信息
		if (serving == null || ServingMessageProcessor.TYPE_SUBSCRIBE_SERVING.equals(type)
				|| ServingMessageProcessor.TYPE_UPDATE_SERVING.equals(type)) {
			Serving remote = ServingBiz.retrieveServingById(servingId);
			if (serving != null) {
				remote.setNewMessageCount(serving.getNewMessageCount());
				remote.setLastMessage(serving.getLastMessage());
				remote.setModifyTime(serving.getModifyTime());
				paramsChanged = ServingMessageProcessor.TYPE_UPDATE_SERVING.equals(type);
			}
			serving = remote;
			if (!serving.isSubscribed()) {
				servingDao.deleteServing(servingId);
				EventBus.getDefault().post(new InsertOrUpdateServingAndServingMessageEvent(serving, null));
				return;
			}
			servingDao.insertOrUpdateServing(serving);
		}

		boolean hasNewMessage = smList != null && smList.size() > 0;
		if (hasNewMessage) {
			servingMessageDao.insertOrUpdateServingMessages(smList, servingId);
			// 正在查看该服务的会话时不增加未读数
			IMRelatedActivityStatus status = IMRelatedActivityStatusManager.getInstance().getServingStatus();
			boolean isViewing = status.isOpen() && ("" + servingId).equals(status.getCurGroupId());
			for (ServingMessage sm : smList) {
				serving = servingDao.updateOneServing(sm, !isViewing);
			}
		}

		EventBus.getDefault().post(new InsertOrUpdateServingAndServingMessageEvent(serving, smList)
				.setServingParamsHasChanged(paramsChanged));
		if (hasNewMessage) {
			EventBus.getDefault().post(new ShowPushedMessageNotificationEvent(
					MessageNotificationManager.NotificationType.SERVING, smList,
					notificationEnabled && serving.notificationIsOpened(), soundEnabled));
		}
	}

	private void processDeletedMessage() {
		servingMessageDao.deleteMessageById(servingMsgId);
		Serving serving = servingDao.getServingById(servingId);
		if (serving == null) {
			return;
		}
		// 删除的是最后一条消息时,以剩下的最后一条消息作为服务的最新消息
		ServingMessage last = serving.getLastMessage();
		if (last != null && last.getId() == servingMsgId) {
			serving.setLastMessage(servingMessageDao.getLastServingMessage(servingId));
			servingDao.insertOrUpdateServing(serving);
		}

		ServingMessage deleted = new ServingMessage();
		deleted.setId(servingMsgId);
		deleted.setServingId(servingId);
		List<ServingMessage> deletedList = new ArrayList<ServingMessage>();
		deletedList.add(deleted);
		EventBus.getDefault().post(new InsertOrUpdateServingAndServingMessageEvent(serving, deletedList)
				.setExtraAction(ExtraAction.DELETE_SERVING_MSG));
	}
}
