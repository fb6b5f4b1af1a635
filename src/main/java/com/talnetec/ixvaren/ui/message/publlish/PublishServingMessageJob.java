/*
 * Sends one serving message in the background. It moves the message's make date past the newest
 * stored one, saves the serving and pending message, uploads pictures, then publishes through
 * ServingBiz. Entries of the returned list that are of user type get the local cache id and status
 * 0. The list's last entry becomes the serving's last message, and all entries are saved and
 * posted. Any exception instead marks the local message with status 1, makes it the last message,
 * saves it and posts it alone.
 */
package com.talnetec.ixvaren.ui.message.publlish;

import cn.ixvaren.android.utils.image.load.LoadImageUtil;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.talnetec.ixvaren.api.biz.ServingBiz;
import com.talnetec.ixvaren.api.biz.WeiboBiz;
import com.talnetec.ixvaren.global.BaseJob;
import com.talnetec.ixvaren.local.data.ServingDao;
import com.talnetec.ixvaren.local.data.ServingMessageDao;
import com.talnetec.ixvaren.model.AttachPic;
import com.talnetec.ixvaren.model.Serving;
import com.talnetec.ixvaren.model.ServingMessage;
import com.talnetec.ixvaren.ui.message.event.InsertOrUpdateServingAndServingMessageEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * 
 * 描述：发布校园服务的消息Job
 */
public class PublishServingMessageJob extends BaseJob {

	private Serving serving;
	private ServingMessage servingMessage;
	
	private static final long serialVersionUID = 1L;

	private ServingDao servingDao = ServingDao.getInstance();
	private ServingMessageDao servingMessageDao = ServingMessageDao
			.getInstance();
	
	public PublishServingMessageJob() {
		this("publish_servingMessage_job");
	}

	public PublishServingMessageJob(String name) {
		super(name);
	}

	@Override
	public void onAdded() {
		super.onAdded();
	}
	
	@Override
	public void onRun() throws Throwable {
		try {
			ServingMessage latestServingMessage = servingMessageDao
					.getLastServingMessage(serving.getId());
			// Example: the newest stored message has make date 1000 and this one 998, so it
			// becomes 1005 and stays last in order.
			long lastMakeTime = latestServingMessage == null ? 0
					: latestServingMessage.getMakeDate();
			if (servingMessage.getMakeDate() <= lastMakeTime) {
				servingMessage.setMakeDate(lastMakeTime + 5);
			}

			// The pending message is stored before any network call, so it persists even if the
			// upload or publish fails.
			servingDao.insertOrUpdateServing(serving);
			servingMessageDao.insertOrUpdateServingMessage(servingMessage,
					serving.getId());

			String picString = genTargetPicJsonArrayStr(servingMessage
					.getAttachPics());
			List<ServingMessage> smsWithFakes = ServingBiz.publish(
					serving.getId(), serving.getOrgId(),
					servingMessage.getContent(), picString);

			// 将缓存Id赋给真正的服务消息
			for (ServingMessage sm : smsWithFakes) {
				// Only entries of user type get the local cache id and status 0; other entries are
				// saved as returned.
				if (sm.getType() == ServingMessage.TYPE_FROM_USER) {
					sm.setCacheId(servingMessage.getCacheId());
					sm.setSendStatus(0);
				}
			}

			// The returned list's last entry is treated as the newest; an empty list makes get(-1)
			// throw, which the catch handles like any failure.
			serving.setLastMessage(smsWithFakes.get(smsWithFakes.size() - 1));
			servingDao.insertOrUpdateServing(serving);
			servingMessageDao.insertOrUpdateServingMessages(smsWithFakes,
					serving.getId());
			EventBus.getDefault().post(
					new InsertOrUpdateServingAndServingMessageEvent(serving,
							smsWithFakes));

		} catch (Exception e) {
			// Status 1 marks the send as failed; the helper shows 2 while sending and success sets
			// 0.
			servingMessage.setSendStatus(1);
			serving.setLastMessage(servingMessage);
			servingDao.insertOrUpdateServing(serving);
			servingMessageDao.insertOrUpdateServingMessage(servingMessage,
					serving.getId());
			List<ServingMessage> list = new ArrayList<ServingMessage>();
			list.add(servingMessage);
			EventBus.getDefault().post(
					new InsertOrUpdateServingAndServingMessageEvent(serving,
							list));
		}
	}
	
	/**
	 * 先把图片上传再生成相应的字符串
	 */
	private String genTargetPicJsonArrayStr(List<AttachPic> pics)
			throws BizFailure, ZYException {
		// Null and empty lists both give "[]"; pictures with a stored JSON string are not uploaded
		// again.
		if (pics == null || pics.size() == 0) {
			return "[]";
		}

		String result = "[";
		for (AttachPic pic : pics) {
			String path = pic.getPicUrl();
			if (pic.getJsonString() == null) {
				// 如果以文件前缀开头，则去掉
				if (path.startsWith(LoadImageUtil.PREFIX_FILE)) {
					path = path.replace(LoadImageUtil.PREFIX_FILE, "");
				}
				pic.setJsonString(WeiboBiz.uploadPic(new File(path))
						.getJsonString());
			}

			result += pic.getJsonString() + ",";
		}
		// 去掉结尾的逗号
		if (result.length() > 1) {
			// The list is non-empty here, so a trailing comma always exists; "[a,b," becomes
			// "[a,b]".
			result = result.substring(0, result.length() - 1);
		}
		result += "]";
		return result;
	}

	/**
	 * Both setters must be called before the job runs, as onRun reads these fields from its first
	 * line.
	 */
	public void setServing(Serving serving) {
		this.serving = serving;
	}

	public void setServingMessage(ServingMessage servingMessage) {
		this.servingMessage = servingMessage;
	}
	
	
}
