/*
 * Handles system pushed messages about organization membership. Join requests raise local unread
 * counters. An agreement adds the organization to the current user and saves the user. A rejection
 * marks the organization as not joined. Each outcome is posted on the EventBus so counters and
 * organization views can refresh, and a system notification event follows when requested. The type
 * constants serve both as the keys registered in initNeedProcessMessageTypeList and as the branch
 * selectors in processPushedMessage.
 */
package com.talnetec.ixvaren.im.processor.message;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.api.biz.task.EasyLocalTask;
import com.talnetec.ixvaren.im.manager.MessageNotificationManager;
import com.talnetec.ixvaren.im.processor.MessageProcessor;
import com.talnetec.ixvaren.jobs.event.UpdateNewMessageCountEvent;
import com.talnetec.ixvaren.local.data.UserDao;
import com.talnetec.ixvaren.model.Organization;
import com.talnetec.ixvaren.ui.message.event.InsertOrUpdateOrgEvent;
import com.talnetec.ixvaren.ui.teaching.event.ShowPushedMessageNotificationEvent;
import com.talnetec.ixvaren.util.poll.PollHelper;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName: SystemMessageProcessor
 * @Description: 处理与系统有关的推送消息，比如审核通过，审核未通过......
 */
public class SystemMessageProcessor extends MessageProcessor {
	/**
	 * 需要申请加入的校组织的成员填写自己的入学年份
	 */
	public static final String TYPE_APPLY_JOIN_ORG = "org";
	
	/**
	 * 需要申请加入的社团/班级的成员填写自己的基本资料
	 */
	public static final String TYPE_APPLY_JOIN_GROUP = "group";
	
	/**
	 * 入校申请已被校组织管理员同意
	 */
	public static final String TYPE_JOIN_ORG_AGREE = "join_org_agree";
	
	/**
	 * 入校申请已被校组织管理员拒绝
	 */
	public static final String TYPE_JOIN_ORG_DISAGREE = "join_org_disagree";
	
	/**
	 * 自动入校
	 */
	public static final String TYPE_CREATE_ORG_AGREE = "create_org_agree";
	
	public static final String TYPE_CREATE_ORG_DISAGREE = "create_org_disagree";
	
	public static final String TYPE_APP_MSG = "raw";
	
	private Gson gson = new GsonBuilder().create();
	
	public SystemMessageProcessor(Context context) {
		super(context);
	}

	/* (non-Javadoc)
	 * @see com.talnetec.ixvaren.im.processor.MessageProcessor#initNeedProcessMessageTypeList()
	 */
	@Override
	protected void initNeedProcessMessageTypeList() {
		// create_org_disagree and raw are registered here but match no branch in
		// processPushedMessage, so for them only the notification event is posted.
		needProcessMessageTypeList.add(TYPE_APPLY_JOIN_GROUP);
		needProcessMessageTypeList.add(TYPE_APPLY_JOIN_ORG);
		needProcessMessageTypeList.add(TYPE_JOIN_ORG_AGREE);
		needProcessMessageTypeList.add(TYPE_JOIN_ORG_DISAGREE);
		needProcessMessageTypeList.add(TYPE_CREATE_ORG_AGREE);
		needProcessMessageTypeList.add(TYPE_CREATE_ORG_DISAGREE);
		needProcessMessageTypeList.add(TYPE_APP_MSG);
	}

	/**
	 *  轮询到消息模式：
	 *   1.入校申请已通过审核，更新本地内存中的成员资料数据，加入校组织或社团/班级信息。并发送全局事件更新相关组织的数据。
	 */
	@Override
	public void processPushedMessage(String messageType, JSONObject messageBody,
			boolean showNotification, boolean playVoice) throws JSONException {
		if (messageType.equals(TYPE_APPLY_JOIN_GROUP)) {
			PollHelper.getInstance().getNewMessageCount()
					.increaseGroupApplyMsgCount();
			EventBus.getDefault().post(new UpdateNewMessageCountEvent());
		} else if (messageType.equals(TYPE_APPLY_JOIN_ORG)) {
			PollHelper.getInstance().getNewMessageCount().increaseFreshmanCount();
			EventBus.getDefault().post(new UpdateNewMessageCountEvent());
		} else if (messageType.equals(TYPE_JOIN_ORG_AGREE) || messageType.equals(TYPE_CREATE_ORG_AGREE)) {
			// An agreement carries the full organization as a JSON string under "org"; if the key
			// is missing, getString throws JSONException to the caller before any state changes.
			Organization accessedOrg = gson.fromJson(
					messageBody.getString("org"), Organization.class);
			accessedOrg.setState(Organization.USER_AND_ORG_STATE_JOINED);
			if (messageType.equals(TYPE_CREATE_ORG_AGREE)) {
				// 整合一下数据，这个数据不会传过来，要自己加上。
				accessedOrg.setMemberCount(1);
			}
			// The in-memory user is updated first so that the background task below saves a user
			// that already holds the new organization; reversing the order would save the old
			// membership.
			App.addOneOrgToCurrentUser(accessedOrg);
			// The database write runs in the background and is not awaited, so listeners of the
			// event posted below may see the organization before it is saved.
			new EasyLocalTask<Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {
					UserDao.getInstance().updateUser(App.getCurrentUser());
					return null;
				}
				
			}.execute();
			
			EventBus.getDefault().post(new InsertOrUpdateOrgEvent(accessedOrg));
		} else if (messageType.equals(TYPE_JOIN_ORG_DISAGREE)) {
			// A rejection carries only the organization id, so a placeholder Organization with an
			// empty name is sent just to switch that organization to the unjoined state.
			int id = messageBody.getInt("id");
			Organization disAccessedOrg = new Organization(id, "");
			disAccessedOrg.setState(Organization.USER_AND_ORG_STATE_UNJOINED);
			EventBus.getDefault().post(new InsertOrUpdateOrgEvent(disAccessedOrg));
		}
		
		// Every registered type reaches this point, including those that changed no state; when
		// showNotification is false, playVoice alone produces nothing here.
		if (!showNotification) {
			return;
		}
		
		// 发送显示系统通知的事件
		EventBus.getDefault().post(new ShowPushedMessageNotificationEvent(
				MessageNotificationManager.NotificationType.SYSTEM,
				null, showNotification, playVoice));
		
	}

}
