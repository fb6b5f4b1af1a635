package com.talnetec.ixvaren.im.job;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.api.biz.OneStepRelationBiz;
import com.talnetec.ixvaren.global.BaseJob;
import com.talnetec.ixvaren.im.manager.IMRelatedActivityStatusManager;
import com.talnetec.ixvaren.im.manager.MessageNotificationManager;
import com.talnetec.ixvaren.im.model.IMRelatedActivityStatus;
import com.talnetec.ixvaren.local.data.OneStepRelationDao;
import com.talnetec.ixvaren.local.data.OneStepRelationMessageDao;
import com.talnetec.ixvaren.model.OneStepRelation;
import com.talnetec.ixvaren.model.OneStepRelationMessage;
import com.talnetec.ixvaren.ui.message.event.InsertOrUpdateOneStepRelationAndMessageEvent;
import com.talnetec.ixvaren.ui.teaching.event.ShowPushedMessageNotificationEvent;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

/**
 * 处理推送来的一步关联消息:存储消息,更新其一步关联(最新消息、修改时间、未读数),
 * 发出更新事件,并请求显示通知。
 */
public class ProcessPushedOneStepRelationMessageJob extends BaseJob {

	private static final long serialVersionUID = 1L;

	private OneStepRelationMessage message;
	private String type;
	private boolean notificationEnabled;
	private boolean soundEnabled;

	private transient OneStepRelationDao relationDao = OneStepRelationDao.getInstance();
	private transient OneStepRelationMessageDao messageDao = OneStepRelationMessageDao.getInstance();

	public ProcessPushedOneStepRelationMessageJob(OneStepRelationMessage message, String type,
			boolean notificationEnabled, boolean soundEnabled) {
		super("process_pushed_one_step_relation_msg");
		this.message = message;
		this.type = type;
		this.notificationEnabled = notificationEnabled;
		this.soundEnabled = soundEnabled;
	}

	@Override
	public void onRun() throws Throwable {
		if (App.getCurrentUser() == null) {
			return;
		}

		messageDao.insertOrUpdateOneStepRelationMessage(message);

		// 自己发的消息,或者正在查看该一步关联时,不增加未读数
		IMRelatedActivityStatus status = IMRelatedActivityStatusManager.getInstance().getOneStepRelationStatus();
		boolean isViewing = status.isOpen() && message.getRelationId().equals(status.getCurGroupId());
		boolean fromMe = message.getFromUid() == App.getCurrentUser().getId();
		boolean increase = !isViewing && !fromMe;

		OneStepRelation relation = relationDao.updateOneRelation(message, increase);
		if (relation == null) {
			// 本地没有该一步关联,从服务端获取一步关联列表
			List<OneStepRelation> relations = OneStepRelationBiz.getRelationList();
			int index = relations.indexOf(findProbe(message.getRelationId()));
			if (index == -1) {
				return;
			}
			relationDao.insertOrUpdateOneRelatioon(relations.get(index));
			relation = relationDao.updateOneRelation(message, increase);
		}

		EventBus.getDefault().post(new InsertOrUpdateOneStepRelationAndMessageEvent(relation, message));
		if (!fromMe) {
			EventBus.getDefault().post(new ShowPushedMessageNotificationEvent(
					MessageNotificationManager.NotificationType.ONE_STEP_RELATION, message,
					notificationEnabled && relation.notificationIsOpened(), soundEnabled));
		}
	}

	private static OneStepRelation findProbe(String relationId) {
		OneStepRelation probe = new OneStepRelation();
		probe.setId(relationId);
		return probe;
	}
}
