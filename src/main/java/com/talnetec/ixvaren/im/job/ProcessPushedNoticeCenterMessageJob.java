package com.talnetec.ixvaren.im.job;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.global.BaseJob;
import com.talnetec.ixvaren.im.manager.MessageNotificationManager;
import com.talnetec.ixvaren.local.data.NoticeCenterMessageDao;
import com.talnetec.ixvaren.model.NoticeCenterMessage;
import com.talnetec.ixvaren.ui.message.event.InsertOrUpdateNoticeCenterMessageEvent;
import com.talnetec.ixvaren.ui.teaching.event.ShowPushedMessageNotificationEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * 处理推送来的公告中心消息:存储消息,发出更新事件(消息列表据此更新公告中心的最新消息与未读数),
 * 并请求显示通知。
 */
public class ProcessPushedNoticeCenterMessageJob extends BaseJob {

	private static final long serialVersionUID = 1L;

	private NoticeCenterMessage ncm;
	private String type;
	private boolean notificationEnabled;
	private boolean soundEnabled;

	public ProcessPushedNoticeCenterMessageJob(NoticeCenterMessage ncm, String type,
			boolean notificationEnabled, boolean soundEnabled) {
		super("process_pushed_notice_center_msg");
		this.ncm = ncm;
		this.type = type;
		this.notificationEnabled = notificationEnabled;
		this.soundEnabled = soundEnabled;
	}

	@Override
	public void onRun() throws Throwable {
		if (App.getCurrentUser() == null) {
			return;
		}

		NoticeCenterMessageDao.getInstance().insertOrUpdateNoticeCenterMessage(ncm);

		EventBus.getDefault().post(new InsertOrUpdateNoticeCenterMessageEvent(ncm));
		EventBus.getDefault().post(new ShowPushedMessageNotificationEvent(
				MessageNotificationManager.NotificationType.NCM, ncm, notificationEnabled, soundEnabled));
	}
}
