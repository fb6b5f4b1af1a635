/*
 * Sends one private letter in the background. onRun first saves the local letter and its group and
 * moves the letter's time past the group's newest stored letter. It then uploads pictures, voice
 * and a cloud-disk link, and calls the create or reply API that jobTarget selects. On success the
 * server's letter (and, on create, its group) replace the local ones. Any exception instead marks
 * the local letter with send status 1. Either way both are saved again and one
 * InsertOrUpdatePlMsgGroupAndPlMsgEvent is posted. pl, plGroup and jobTarget must be set first,
 * and toUids too for a pushed create.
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
import com.talnetec.ixvaren.api.biz.PersonalLetterBiz;
import com.talnetec.ixvaren.api.biz.WeiboBiz;
import com.talnetec.ixvaren.global.BaseJob;
import com.talnetec.ixvaren.local.data.PLMsgDao;
import com.talnetec.ixvaren.local.data.PLMsgGroupDao;
import com.talnetec.ixvaren.local.data.RecentlyContactDao;
import com.talnetec.ixvaren.model.AttachPic;
import com.talnetec.ixvaren.model.PLMessage;
import com.talnetec.ixvaren.model.PersonalLetter;
import com.talnetec.ixvaren.model.PersonalLetterStruct;
import com.talnetec.ixvaren.model.User;
import com.talnetec.ixvaren.ui.home.app.cloud_disk.biz.FileBiz;
import com.talnetec.ixvaren.ui.home.app.cloud_disk.biz.UserBiz;
import com.talnetec.ixvaren.ui.home.app.cloud_disk.model.CloudNode;
import com.talnetec.ixvaren.ui.message.event.InsertOrUpdatePlMsgGroupAndPlMsgEvent;
import com.talnetec.ixvaren.ui.message.event.InsertOrUpdateRecentlyContactEvent;
import com.talnetec.ixvaren.util.audio.ZYAudio;

import java.io.File;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * 
 * 描述：私信发布Job
 */
public class PublishPersonalLetterJob extends BaseJob {

	/**
	 * pl and plGroup start as the local copies and are swapped for the server's objects inside
	 * onRun, so the final save and event use whichever copies the run ended with.
	 */
	private PersonalLetter pl;
	private PLMessage plGroup;

	/**
	 * Used only by createForPush, so a phone-terminal create ignores it.
	 */
	private String toUids;
	private int orgId;
	private List<User> memberList;

	/**
	 * 用于区分新建和回复
	 */
	private int jobTarget;
	/**
	 * A jobTarget matching neither constant skips both switch cases, yet the letter and group are
	 * still saved and the event posted.
	 */
	public static final int JOB_TARGET_CREATE = 1;
	public static final int JOB_TARGET_REPLY = 2;

	private static final long serialVersionUID = 1L;

	private PLMsgDao plMsgDao = PLMsgDao.getInstance();
	private PLMsgGroupDao plMsgGroupDao = PLMsgGroupDao.getInstance();
	
	public PublishPersonalLetterJob() {
		this("publish_personalletter_job");
	}

	public PublishPersonalLetterJob(String name) {
		super(name);
	}

	@Override
	public void onAdded() {
		super.onAdded();
	}

	@Override
	public void onRun() throws Throwable {
		String promptMessage = null;
		try {
			plMsgGroupDao.insertOrUpdateOnePlMsgGroup(plGroup);
			PersonalLetter latestPl = plMsgDao
					.getLatestPersonalLetterByGroupId(plGroup.getGroupId());
			long lastMake = 0;
			if (null != latestPl) {
				lastMake = latestPl.getMtime();
			}
			// Example: the newest stored letter has mtime 1000 and this one also has 1000, so it
			// becomes 1005 and sorts after it.
			if (pl.getMtime() <= lastMake) {
				pl.setMtime(lastMake + 5);
			}
			plMsgDao.insertOrUpdatePersonlLetter(pl);

			// The uploads run after the local save, so a failed upload still leaves a stored
			// letter that the catch then marks as failed.
			String picString = genTargetPicJsonArrayStr(pl.getAttachPictures());
			String audioString = genTargetAudioJsonStr(pl.getAudio());
			String cloudFileJsonString = genCloudFileJson(pl.getCloudFile());

			PersonalLetterStruct struct = null;
			switch (jobTarget) {
			case JOB_TARGET_CREATE:
				if (pl.getTerminal() == PersonalLetter.TERMINAL_PHONE) {
					struct = PersonalLetterBiz.createForTerminal(
							pl.getContent(), picString, audioString, cloudFileJsonString);
				} else {
					struct = PersonalLetterBiz.createForPush(toUids,
							1, pl.getContent(), picString,
							audioString, cloudFileJsonString);
				}
				// The local cache id is copied onto the server's letter before pl is replaced on
				// the next line, so the saved result keeps that id.
				struct.getPersonalLetter().setCacheMessageId(
						pl.getCacheMessageId());
				pl = struct.getPersonalLetter();
				struct.getPLMessage().setGroupCacheId(plGroup.getGroupCacheId());
				plGroup = struct.getPLMessage();

				plGroup.setLastMessage(pl);

				// Recent contacts are updated only for a dual group whose single member is not the
				// current user.
				if (plGroup.getMemberList().size() == 1
						&& plGroup.getType() == PLMessage.MESSAGE_TYPE_DUAL) {
					if (plGroup.getMemberList().get(0).getId() != App
							.getCurrentUser().getId()) {
						RecentlyContactDao.getInstance().insertOrUpdate(
								plGroup.getMemberList().get(0));
						EventBus.getDefault().post(
								new InsertOrUpdateRecentlyContactEvent());
					}
				}
				break;
			case JOB_TARGET_REPLY:
				// A reply sends only the list id and content; plGroup is kept and only its last
				// message changes.
				PersonalLetter letter = PersonalLetterBiz.replyForPush(pl.getListId(), pl.getContent(), picString, audioString, cloudFileJsonString);
				letter.setCacheMessageId(pl.getCacheMessageId());
				pl = letter;
				plGroup.setLastMessage(pl);
				// 最近联系人同步
				if (plGroup.getMemberList().get(0).getId() != App
						.getCurrentUser().getId()) {
					RecentlyContactDao.getInstance().insertOrUpdate(
							plGroup.getMemberList().get(0));
					EventBus.getDefault().post(
							new InsertOrUpdateRecentlyContactEvent());
				}
				break;
			}
		} catch (Exception e) {
			// Only a BizFailure's message reaches the prompt; any other exception leaves it null.
			if (e instanceof BizFailure) {
				promptMessage = e.getMessage();
			}
			pl.setSendStatus(1);
			plGroup.setLastMessage(pl);
		}

		// This runs after success and failure alike, saving whichever letter and group the run
		// ended with.
		plMsgDao.insertOrUpdatePersonlLetter(pl);
		plMsgGroupDao.insertOrUpdateOnePlMsgGroup(plGroup);
		EventBus.getDefault().post(
				new InsertOrUpdatePlMsgGroupAndPlMsgEvent(plGroup,
						pl).setPromptMessage(promptMessage));
	}
	
	@Override
	protected void onCancel() {
		super.onCancel();
	}

	/**
	 * Returns null, not "[]", when there is no file. Otherwise it logs in to the cloud disk with
	 * the app token and asks for a download key for a one-id array. It stores the key and the
	 * derived URL on the node itself and returns a one-element JSON array. Example: id 42 sends
	 * ids "[42]".
	 */
	private String genCloudFileJson(CloudNode cn) throws BizFailure, ZYException {
		if (null == cn) {
			return null;
		}
		String user_cent_id =UserBiz.login(App.getToken());
		String ids ="["+cn.getId()+"]";
		String downLoadKey =FileBiz.getDownloadKey(user_cent_id, ids, 0);
		cn.setDownloadkey(downLoadKey);
		String url =AppConfig.CLOUD_DISK_DOWNLOAD_SERVER_ROOT_URL+"?sk="+ downLoadKey;
		cn.setUrl(url);
		Gson gson = new GsonBuilder().create();
		return "[" + gson.toJson(cn) + "]";
	}
	
	/**
	 * 先把图片上传再生成相应的字符串
	 */
	private String genTargetPicJsonArrayStr(List<AttachPic> pics)
			throws BizFailure, ZYException {
		// Null and empty lists both give "[]".
		if (pics == null || pics.size() == 0) {
			return "[]";
		}

		String result = "[";
		for (AttachPic pic : pics) {
			String path = pic.getPicUrl();
			// Pictures that already hold a JSON string skip the upload, so a second run does not
			// upload them again.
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
			// The list is non-empty here, so at least one trailing comma exists; "[a,b," becomes
			// "[a,b]".
			result = result.substring(0, result.length() - 1);
		}
		result += "]";
		return result;
	}

	private String genTargetAudioJsonStr(ZYAudio za) throws BizFailure,
			ZYException {

		if (za == null) {
			return "[]";
		}
		String path = za.getAudioUrl();
		// Only paths with the file prefix are uploaded and replaced by the returned URL; any other
		// URL is sent as it is.
		if (path.startsWith(LoadImageUtil.PREFIX_FILE)) {
			path = path.replace(LoadImageUtil.PREFIX_FILE, "");
			ZYAudio uploadedZya = ApiBiz.uploadVoice(new File(path));
			za.setAudioUrl(uploadedZya.getAudioUrl());
		}
		return za.toJsonString();
	}

	/**
	 * Takes JOB_TARGET_CREATE or JOB_TARGET_REPLY.
	 */
	public void setJobTarget(int jobTarget) {
		this.jobTarget = jobTarget;
	}

	public void setToUids(String toUids) {
		this.toUids = toUids;
	}

	public void setOrgId(int orgId) {
		this.orgId = orgId;
	}

	public void setPl(PersonalLetter pl) {
		this.pl = pl;
	}
	
	public void setPlGroup(PLMessage plGroup) {
		this.plGroup = plGroup;
	}

	public void setMemberList(List<User> memberList) {
		this.memberList = memberList;
	}
	
}
