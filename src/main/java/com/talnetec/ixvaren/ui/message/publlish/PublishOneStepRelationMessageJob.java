/*
 * Background job that saves a one-step relation message locally, uploads its pictures, voice clip
 * and cloud-file reference, publishes it through OneStepRelationBiz, then saves and broadcasts the
 * result. setMsg and setMsgGroup must be called before the job runs. On success msg is replaced by
 * the server's copy, which keeps the local cacheMessageId. If any Exception is thrown, the local
 * copy is kept with send status 1. In both cases the final state is written through both DAOs and
 * an InsertOrUpdateOneStepRelationAndMessageEvent is posted.
 */
package com.talnetec.ixvaren.ui.message.publlish;

import cn.ixvaren.android.utils.image.load.LoadImageUtil;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.AppConfig;
import com.talnetec.ixvaren.api.biz.ApiBiz;
import com.talnetec.ixvaren.api.biz.OneStepRelationBiz;
import com.talnetec.ixvaren.api.biz.WeiboBiz;
import com.talnetec.ixvaren.global.BaseJob;
import com.talnetec.ixvaren.local.data.OneStepRelationDao;
import com.talnetec.ixvaren.local.data.OneStepRelationMessageDao;
import com.talnetec.ixvaren.model.AttachPic;
import com.talnetec.ixvaren.model.OneStepRelation;
import com.talnetec.ixvaren.model.OneStepRelationMessage;
import com.talnetec.ixvaren.ui.home.app.cloud_disk.biz.FileBiz;
import com.talnetec.ixvaren.ui.home.app.cloud_disk.biz.UserBiz;
import com.talnetec.ixvaren.ui.home.app.cloud_disk.model.CloudNode;
import com.talnetec.ixvaren.ui.message.event.InsertOrUpdateOneStepRelationAndMessageEvent;
import com.talnetec.ixvaren.util.audio.ZYAudio;

import java.io.File;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class PublishOneStepRelationMessageJob extends BaseJob {
	private static final long serialVersionUID = 1L;
	private OneStepRelationDao groupDao = OneStepRelationDao.getInstance();
	private OneStepRelationMessageDao msgDao = OneStepRelationMessageDao.getInstance();
	private OneStepRelationMessage msg;
	private OneStepRelation msgGroup;
	
	
	/**
	 * groupId is handed to BaseJob; every job made with the no-argument constructor gets the same
	 * fixed group id.
	 */
	public PublishOneStepRelationMessageJob(String groupId) {
		super(groupId);
	}

	public PublishOneStepRelationMessageJob() {
		this("publish_one_step_relation_message_job");
	}

	@Override
	public void onAdded() {
		super.onAdded();
	}

	@Override
	public void onRun() throws Throwable {
		try {
			
			// The group and the message are saved before any network call, so the pending message
			// is stored even if an upload later fails.
			groupDao.insertOrUpdateOneRelatioon(msgGroup);
			
			OneStepRelationMessage latestMsg = msgDao
					.getLatestOneStepRelationMessageByGroupId(msgGroup.getId());
			// Keeps the new message after the latest stored one. For example, if the latest is at
			// 1000 and msg is at 1000, msg moves to 1005. On a resend the latest stored message
			// can be this very message, which then moves 5 seconds past its own old time.
			long latestMsgTime = latestMsg != null ? latestMsg.getMtime() : 0;
			if (msg.getMtime() <= latestMsgTime) {
				msg.setMtime(latestMsgTime + 5);
			}

			msgDao.insertOrUpdateOneStepRelationMessage(msg);
			
			// Uploads run in order: pictures, then audio, then the cloud file. A failure in any of
			// them goes to the catch block. Pictures already uploaded keep their JSON string on
			// the same AttachPic objects, so a later run with this message skips them.
			String picsJsonStr = genTargetPicJsonArrayStr(msg
					.getAttachPictures());
			String audioJsonStr;
			String cloudfileJsonStr;
			 
				// 处理语音上传
				audioJsonStr = genTargetAudioJsonStr(msg.getAudio());
				//文件json 串
				 cloudfileJsonStr = genCloudFileJson(msg.getCloudFile());
			OneStepRelationMessage remoteMsg = OneStepRelationBiz
					.publishMessage(msgGroup.getId(),
							msgGroup.getName(), msg.getContent(),audioJsonStr,
							picsJsonStr,cloudfileJsonStr);

			// The server's message gets the local cacheMessageId so the stored row and listeners
			// can tie it to the pending one.
			remoteMsg.setCacheMessageId(msg.getCacheMessageId());
			msg = remoteMsg;
			msgGroup.setLatestMessage(remoteMsg);
			
		} catch (Exception e) {
			msg.setSendStatus(1);
			msgGroup.setLatestMessage(msg);
		}

		// Runs after both success and failure, storing either the server's copy or the local copy
		// with status 1.
		msgDao.insertOrUpdateOneStepRelationMessage(msg);
		groupDao.insertOrUpdateOneRelatioon(msgGroup);
		EventBus.getDefault().post(
				new InsertOrUpdateOneStepRelationAndMessageEvent(msgGroup, msg));
	}

	@Override
	protected void onCancel() {
		super.onCancel();
	}

	/**
	 * Joins each picture's JSON string into a JSON array text, and returns "[]" for a null or
	 * empty list. A picture without a JSON string has the file prefix removed from its URL and is
	 * uploaded through WeiboBiz.uploadPic first. For example, two pictures with JSON strings a and
	 * b give "[a,b]".
	 */
	private String genTargetPicJsonArrayStr(List<AttachPic> attachPics) throws BizFailure, ZYException {
		if (attachPics == null || attachPics.size() == 0)
			return "[]";
		
		String picUrlStr = "[";
		for (AttachPic attachPic : attachPics) {
			String picUrl = attachPic.getPicUrl();
			if (attachPic.getJsonString() == null) {
				if (picUrl.startsWith(LoadImageUtil.PREFIX_FILE))
					picUrl = picUrl.replace(LoadImageUtil.PREFIX_FILE, "");
				File file = new File(picUrl);
				AttachPic remoteAttachPic = WeiboBiz.uploadPic(file);
				
				attachPic.setJsonString(remoteAttachPic.getJsonString());
			}
			
			picUrlStr += attachPic.getJsonString() + ",";
		}
		
		picUrlStr = picUrlStr.length() > 1 ? picUrlStr.substring(0, picUrlStr.length() - 1) : picUrlStr;
		picUrlStr += "]";
		return picUrlStr;
	}

	/**
	 * Returns "[]" when there is no audio. A URL with the file prefix is treated as a local file:
	 * it is uploaded and replaced by the remote URL on the same ZYAudio, so a retry does not
	 * upload it again.
	 */
	private String genTargetAudioJsonStr(ZYAudio audio) throws BizFailure, ZYException {
		if (audio == null)
			return "[]";
		
		String audioUrl = audio.getAudioUrl();
		
		if (audioUrl.startsWith(LoadImageUtil.PREFIX_FILE)) {
			audioUrl = audioUrl.replace(LoadImageUtil.PREFIX_FILE, "");
		
			ZYAudio remoteAudio = ApiBiz.uploadVoice(new File(audioUrl));
			audio.setAudioUrl(remoteAudio.getAudioUrl());
		}
		return audio.toJsonString();
	}
	/**
	 * Returns null rather than "[]" when there is no cloud file. Otherwise it logs in with the app
	 * token, asks for a download key for the node id wrapped in brackets, stores the key and a
	 * "?sk=" download URL on the node itself, and returns the node serialized as a one-element
	 * JSON array.
	 */
	private String genCloudFileJson(CloudNode cloudNode) throws BizFailure, ZYException{
		if(cloudNode==null)
			return null;
		String downLoadKey = FileBiz.getDownloadKey(UserBiz.login(App.getToken()), "["+ cloudNode.getId() +"]", 0);;
		cloudNode.setDownloadkey(downLoadKey);
		cloudNode.setUrl(AppConfig.CLOUD_DISK_DOWNLOAD_SERVER_ROOT_URL+ "?sk="+downLoadKey);
		Gson gson =  new GsonBuilder().create();
		return "["+gson.toJson(cloudNode)+"]";
	}
	public void setMsg(OneStepRelationMessage msg) {
		this.msg = msg;
	}

	public void setMsgGroup(OneStepRelation msgGroup) {
		this.msgGroup = msgGroup;
	}
}
