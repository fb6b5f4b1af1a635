package com.talnetec.ixvaren.im.job;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.api.biz.PersonalLetterBiz;
import com.talnetec.ixvaren.global.BaseJob;
import com.talnetec.ixvaren.im.manager.IMRelatedActivityStatusManager;
import com.talnetec.ixvaren.im.manager.MessageNotificationManager;
import com.talnetec.ixvaren.im.model.IMRelatedActivityStatus;
import com.talnetec.ixvaren.local.data.PLMsgDao;
import com.talnetec.ixvaren.local.data.PLMsgGroupDao;
import com.talnetec.ixvaren.model.PLMessage;
import com.talnetec.ixvaren.model.PersonalLetter;
import com.talnetec.ixvaren.ui.message.event.InsertOrUpdatePlMsgGroupAndPlMsgEvent;
import com.talnetec.ixvaren.ui.teaching.event.ShowPushedMessageNotificationEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * 处理推送来的私信("message")或私信撤回("withdraw_message"):
 * 存储私信、更新其聊天组(最新消息、修改时间、未读数),发出更新事件,并请求显示通知。
 */
public class ProcessPushedPersonalLetterJob extends BaseJob {

	private static final long serialVersionUID = 1L;

	private static final String GROUP = "process_pushed_personal_letter";

	private PersonalLetter pl;
	private long withdrawMessageId;
	private long withdrawListId;
	private String type;
	private boolean notificationEnabled;
	private boolean soundEnabled;

	private transient PLMsgDao plMsgDao = PLMsgDao.getInstance();
	private transient PLMsgGroupDao plMsgGroupDao = PLMsgGroupDao.getInstance();

	public ProcessPushedPersonalLetterJob(PersonalLetter pl, String type,
			boolean notificationEnabled, boolean soundEnabled) {
		super(GROUP);
		this.pl = pl;
		this.type = type;
		this.notificationEnabled = notificationEnabled;
		this.soundEnabled = soundEnabled;
	}

	public ProcessPushedPersonalLetterJob(long withdrawMessageId, long withdrawListId, String type,
			boolean notificationEnabled, boolean soundEnabled) {
		super(GROUP);
		this.withdrawMessageId = withdrawMessageId;
		this.withdrawListId = withdrawListId;
		this.type = type;
		this.notificationEnabled = notificationEnabled;
		this.soundEnabled = soundEnabled;
	}

	@Override
	public void onRun() throws Throwable {
		if (App.getCurrentUser() == null) {
			return;
		}
		if (pl != null) {
			processNewLetter();
		} else {
			processWithdraw();
		}
	}

	private void processNewLetter() throws Throwable {
		plMsgDao.insertOrUpdatePersonlLetter(pl);

		// 自己(其他终端)发的私信,或者正在查看该聊天时,不增加未读数
		IMRelatedActivityStatus status = IMRelatedActivityStatusManager.getInstance().getPersonalLetterStatus();
		boolean isViewing = status.isOpen() && ("" + pl.getListId()).equals(status.getCurGroupId());
		boolean increase = !isViewing && pl.getFromUid() != App.getCurrentUser().getId();

		PLMessage plGroup = plMsgGroupDao.updateOnePlMsgGroup(pl, increase);
		if (plGroup == null) {
			// 本地没有该聊天组,从服务端获取
			plGroup = PersonalLetterBiz.retrievePLGroup(pl.getListId());
			plGroup.setLastMessage(pl);
			plGroup.setModifyTime(pl.getMtime());
			plGroup.setNewMessageCount(increase ? 1 : 0);
			plMsgGroupDao.insertOrUpdateOnePlMsgGroup(plGroup);
		}

		EventBus.getDefault().post(new InsertOrUpdatePlMsgGroupAndPlMsgEvent(plGroup, pl));
		if (pl.getFromUid() != App.getCurrentUser().getId()) {
			EventBus.getDefault().post(new ShowPushedMessageNotificationEvent(
					MessageNotificationManager.NotificationType.PL, pl,
					notificationEnabled && plGroup.notificationIsOpened(), soundEnabled));
		}
	}

	private void processWithdraw() {
		PersonalLetter withdrawn = plMsgDao.getPersonalLetterById(withdrawMessageId);
		if (withdrawn == null) {
			return;
		}
		withdrawn.setWithdraw(true);
		plMsgDao.insertOrUpdatePersonlLetter(withdrawn);

		PLMessage plGroup = plMsgGroupDao.getPlMsgByGroupId((int) withdrawListId);
		if (plGroup != null) {
			PersonalLetter latest = plMsgDao.getLatestPersonalLetterByGroupId((int) withdrawListId);
			// 撤回的是最后一条消息时,更新聊天组的最新消息
			if (latest != null && latest.equals(withdrawn)) {
				plGroup.setLastMessage(withdrawn);
				plMsgGroupDao.insertOrUpdateOnePlMsgGroup(plGroup);
			}
		}
		EventBus.getDefault().post(new InsertOrUpdatePlMsgGroupAndPlMsgEvent(plGroup, withdrawn));
	}
}
