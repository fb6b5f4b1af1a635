/*
 * Runs one composed weibo, forward or comment against the server in the background and keeps the
 * UI and local cache in step through EventBus. onRun posts the placeholders first, makes the call
 * chosen by jobTarget (uploading local pictures, audio and video and fetching cloud-file download
 * keys as needed), then replaces each placeholder with the server result carrying the same cache
 * id. On success the draft is deleted and the counters of the operated weibo raised; on any
 * exception the draft is saved again, the placeholders are marked deleted and a failure toast is
 * posted. PublishWeiboHelper sets the target, draft and temp objects before queueing.
 */
package com.talnetec.ixvaren.ui.home.publish;

import cn.ixvaren.android.utils.image.load.LoadImageUtil;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.google.gson.GsonBuilder;
import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.AppConfig;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.ApiBiz;
import com.talnetec.ixvaren.api.biz.WeiboBiz;
import com.talnetec.ixvaren.global.BaseJob;
import com.talnetec.ixvaren.local.data.WeiboDao;
import com.talnetec.ixvaren.local.data.WeiboDraftDao;
import com.talnetec.ixvaren.model.AttachPic;
import com.talnetec.ixvaren.model.AttachVideo;
import com.talnetec.ixvaren.model.CTResult;
import com.talnetec.ixvaren.model.Comment;
import com.talnetec.ixvaren.model.Weibo;
import com.talnetec.ixvaren.model.WeiboDraft;
import com.talnetec.ixvaren.ui.home.app.cloud_disk.biz.FileBiz;
import com.talnetec.ixvaren.ui.home.app.cloud_disk.biz.UserBiz;
import com.talnetec.ixvaren.ui.home.app.cloud_disk.model.CloudNode;
import com.talnetec.ixvaren.ui.home.event.InsertOrUpdateCommentEvent;
import com.talnetec.ixvaren.ui.home.event.InsertOrUpdateWeiboEvent;
import com.talnetec.ixvaren.ui.home.event.OnUpdateOneWeiboDraftEvent;
import com.talnetec.ixvaren.ui.home.event.ToastEvent;
import com.talnetec.ixvaren.ui.message.event.ExtraAction;
import com.talnetec.ixvaren.util.audio.ZYAudio;

import java.io.File;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class PublishWeiboJob extends BaseJob {

	private static final long serialVersionUID = 1L;
	
	public static final int JOB_TARGET_PUBLISH = 0x1;
	public static final int JOB_TARGET_TRANSPOND = 0x2;
	public static final int JOB_TARGET_COMMENT = 0x3;
	public static final int JOB_TARGET_PUBLISH_SYNC_ORGS = 0x4; //发布微博并同步到其他组织
	
	/**
	 * One of the JOB_TARGET constants; it picks the server call and the success and failure
	 * messages.
	 */
	private int jobTarget;
	private Weibo operatedWeibo;
	private Weibo tempWeibo;
	private Comment tempComment;
	private WeiboDao weiboDao;
	private WeiboDraftDao weiboDraftDao;
	private WeiboDraft draft;
	/**
	 * Comma-separated org ids built by the helper, with the current org last; read only by the
	 * sync target.
	 */
	private String syncOrdIds;

	public PublishWeiboJob(String groupId) {
		super(groupId);
		weiboDao = WeiboDao.getInstance();
		weiboDraftDao = WeiboDraftDao.getInstance();
	}
	
	/**
	 * Every job made this way shares the group id "publish_weibo_job".
	 */
	public PublishWeiboJob() {
		this("publish_weibo_job");
	}

	@Override
	public void onAdded() {
		
	}

	@Override
	public void onRun() throws Throwable {
		// True only in the sync branch; together with JOB_TARGET_PUBLISH it marks a new post,
		// which is stored locally and skips the counter updates.
		boolean isPublishOperate = false;
		try {
			// The placeholder is shown at once, flagged as a new post only for the two publish
			// targets.
			if (tempWeibo != null)
				EventBus.getDefault().post(new InsertOrUpdateWeiboEvent(tempWeibo)
					.setPublishNewWeiboOperate(jobTarget == JOB_TARGET_PUBLISH || jobTarget == JOB_TARGET_PUBLISH_SYNC_ORGS));
			if (tempComment != null)
				EventBus.getDefault().post(new InsertOrUpdateCommentEvent(tempComment));
			int msgResId = 0;
			switch (jobTarget) {
			case JOB_TARGET_PUBLISH:
				msgResId = R.string.publish_success;
				
				// Uploads run before the publish call; any failure throws into the catch block,
				// which keeps the draft.
				String targetAudioString = genTargetAudioJsonStr(tempWeibo.getAudio());
				String targetPicJsonArrayStr = genTargetPicJsonArrayStr(tempWeibo.getAttachPics());
				String targetVideoStr = genTargetVideoJsonStr(tempWeibo.getAttachVideos());
				String targetFileStrs = genTargetCloudFileJsonArrayStr(tempWeibo.getAttachCloudFiles());
				
				Weibo publishWeibo = WeiboBiz.publishWeibo(tempWeibo.getCompanyId(), tempWeibo.getContent(), targetPicJsonArrayStr, 
						"[]", targetAudioString, "[]", targetVideoStr, targetFileStrs);
				// Copying the cache id lets listeners replace the placeholder with the server
				// weibo.
				publishWeibo.setCacheId(tempWeibo.getCacheId());
				tempWeibo = publishWeibo;
				
				break;
			case JOB_TARGET_PUBLISH_SYNC_ORGS:
				msgResId = R.string.publish_success;
				isPublishOperate = true;
				// One publish_sync call posts to every org of the sync id list (the current org last).
				Weibo syncWeibo = WeiboBiz.publishSync(syncOrdIds, tempWeibo.getContent(),
						genTargetPicJsonArrayStr(tempWeibo.getAttachPics()), "[]");
				syncWeibo.setCacheId(tempWeibo.getCacheId());
				tempWeibo = syncWeibo;
				break;
			case JOB_TARGET_TRANSPOND:
				msgResId = R.string.transpond_success;
				// The last argument asks the server to also comment whenever a comment placeholder
				// exists.
				CTResult forwardResult = (CTResult) WeiboBiz.forward(operatedWeibo.getCompanyId(),
						operatedWeibo.getWeiboId(), tempWeibo, tempComment != null);
				Weibo forwardWeibo = forwardResult.getWeibo();
				forwardWeibo.setCacheId(tempWeibo.getCacheId());
				tempWeibo = forwardWeibo;
				if (tempComment != null) {
					Comment forwardComment = forwardResult.getComment();
					if (forwardComment != null) {
						forwardComment.setCacheId(tempComment.getCacheId());
						tempComment = forwardComment;
					}
				}
				break;
			case JOB_TARGET_COMMENT:
				msgResId = R.string.comment_success;
				// The return value is discarded: the call is made to upload a local audio file and
				// write the remote URL into the comment's audio before the comment is sent.
				genTargetAudioJsonStr(tempComment.getAudio());
				
				CTResult commentResult = (CTResult) WeiboBiz.comment(operatedWeibo.getCompanyId(), tempComment);
				Comment targetComment = commentResult.getComment();
				targetComment.setCacheId(tempComment.getCacheId());
				tempComment = targetComment;
				
				// A temp weibo exists here only for the transponding comment type.
				if (tempWeibo != null) {
					Weibo transWeibo = commentResult.getWeibo();
					if (transWeibo != null) {
						transWeibo.setCacheId(tempWeibo.getCacheId());
						tempWeibo = transWeibo;
					}
				}
				
				break;
			}
			if (tempWeibo != null) {
				// Only new posts are written to the weibo cache; forward and comment results are
				// only posted as events.
				if (jobTarget == JOB_TARGET_PUBLISH || isPublishOperate) {
					weiboDao.insertOrUpdateOneWeibo(tempWeibo);
				}
				
				EventBus.getDefault().post(new InsertOrUpdateWeiboEvent(tempWeibo)
							   .setPublishNewWeiboOperate(jobTarget == JOB_TARGET_PUBLISH ? true : isPublishOperate));
			}
			if (tempComment != null)
				EventBus.getDefault().post(new InsertOrUpdateCommentEvent(tempComment));
			
			// For forwards and comments the comment count rises by one if a comment was made, and
			// the forward count rises on the root: forwarding a forward raises the original's
			// count, which is stored and posted separately.
			if (jobTarget != JOB_TARGET_PUBLISH && !isPublishOperate) {
				if (tempComment != null)
					operatedWeibo.setComment(operatedWeibo.getComment() + 1);
				if (tempWeibo != null) {
					if (operatedWeibo.getTranspond() == null)
						operatedWeibo.setTranspondCount(operatedWeibo.getTranspondCount() + 1);
					else {
						Weibo orgWeibo = operatedWeibo.getTranspond();
						orgWeibo.setTranspondCount(orgWeibo.getTranspondCount() + 1);
						weiboDao.updateOneWeibo(orgWeibo);
						EventBus.getDefault().post(new InsertOrUpdateWeiboEvent(orgWeibo));
					}
				}
				weiboDao.updateOneWeibo(operatedWeibo);
				EventBus.getDefault().post(new InsertOrUpdateWeiboEvent(operatedWeibo));
			}
			
			// The draft is removed only after every step above has succeeded.
			weiboDraftDao.deleteOnDraft(draft.getId());
			EventBus.getDefault().post(new OnUpdateOneWeiboDraftEvent(draft)
				.setExtraAction(ExtraAction.DELETE_WEIBO_DRAFT));
			
			EventBus.getDefault().post(new ToastEvent(msgResId));
		} catch (Exception e) {
			// The draft is always set by the helper before queueing, so it can be saved again here
			// for a later retry.
			weiboDraftDao.insertOrUpdateOneDraft(draft);
			EventBus.getDefault().post(new OnUpdateOneWeiboDraftEvent(draft));
			
			// Marks whatever tempWeibo holds at this point: the placeholder, or the server result
			// if the failure came after the swap.
			if (tempWeibo != null) {
				tempWeibo.setDel(true);
				EventBus.getDefault().post(new InsertOrUpdateWeiboEvent(tempWeibo));
			}
			if (tempComment != null) {
				tempComment.setHasDel(true);
				EventBus.getDefault().post(new InsertOrUpdateCommentEvent(tempComment));
			}
			
			int msgResId = 0;
			switch (jobTarget) {
			case JOB_TARGET_PUBLISH:
			case JOB_TARGET_PUBLISH_SYNC_ORGS:
				msgResId = R.string.send_weibo_ng_and_save_to_draft;
				break;
			case JOB_TARGET_COMMENT:
				msgResId = R.string.comment_failure;
				break;
			case JOB_TARGET_TRANSPOND:
				msgResId = R.string.transpond_failure;
			}
			// A BizFailure with a message shows the server's text instead of the generic resource.
			if (e instanceof BizFailure && e.getMessage() != null) {
				EventBus.getDefault().post(new ToastEvent(e.getMessage()));
			} else {
				EventBus.getDefault().post(new ToastEvent(msgResId));
			}
		}
	}
	
	/**
	 * Builds the JSON array text by concatenation, uploading each picture that has no json string
	 * yet (local file prefix stripped) and caching the result on the picture; two pictures give
	 * "[a,b]", and an empty list stays "[" and becomes "[]".
	 */
	private String genTargetPicJsonArrayStr(List<AttachPic> attachPics) throws BizFailure, ZYException {
		if (attachPics == null) {
			return "[]";
		}
		
		String targetJsonStr = "[";
		for (AttachPic pic : attachPics) {
			String path = pic.getPicUrl();
			if (pic.getJsonString() == null) {
				String fullPath = path.startsWith(LoadImageUtil.PREFIX_FILE) ?
						path.replace(LoadImageUtil.PREFIX_FILE, "") : path;
				pic.setJsonString(WeiboBiz.uploadPic(new File(fullPath)).getJsonString());
			}
			
			targetJsonStr += (pic.getJsonString() + ",");
		}
		
		// Drops the trailing comma; a length of 1 means no entries were added.
		targetJsonStr = targetJsonStr.length() > 1 ? targetJsonStr.substring(0, targetJsonStr.length() - 1) : targetJsonStr;
		targetJsonStr += "]";
		
		return targetJsonStr;
	}
	
	/**
	 * Uploads only when the URL carries the local file prefix, replacing it with the remote URL;
	 * returns the audio's own JSON, not an array, and "[]" when there is no audio.
	 */
	private String genTargetAudioJsonStr(ZYAudio audio) throws BizFailure, ZYException {
		if (audio == null)
			return "[]";
		
		if (audio.getAudioUrl().startsWith(LoadImageUtil.PREFIX_FILE)) {
			String relPath = audio.getAudioUrl().replace(LoadImageUtil.PREFIX_FILE, "");
			audio.setAudioUrl(ApiBiz.uploadVoice(new File(relPath)).getAudioUrl());
		}
		return audio.toJsonString();
	}
	
	/**
	 * Same joining as for pictures, but the upload result is not stored back on the video, so its
	 * JSON is read from the returned object.
	 */
	private String genTargetVideoJsonStr(List<AttachVideo> attachVideo) throws BizFailure, ZYException {
		if (attachVideo == null) {
			return "[]";
		}
		
		String targetJsonStr = "[";
		for (AttachVideo video : attachVideo) {
			String path = video.getTempLocalPath();
			AttachVideo result = video;
			if (video.getJsonString() == null) {
				String fullPath = path.startsWith(LoadImageUtil.PREFIX_FILE) ?
						path.replace(LoadImageUtil.PREFIX_FILE, "") : path;
				result = WeiboBiz.uploadVideo(new File(fullPath));
			}
			
			targetJsonStr += (result.getJsonString() + ",");
		}
		
		targetJsonStr = targetJsonStr.length() > 1 ? targetJsonStr.substring(0, targetJsonStr.length() - 1) : targetJsonStr;
		targetJsonStr += "]";
		
		return targetJsonStr;
	}
	
	/**
	 * Fetches a download key by logging in with the app token only when the file has none, builds
	 * the download URL from it, then serializes the whole node with Gson.
	 */
	private String genTargetCloudFileJsonArrayStr(List<CloudNode> cloudFiles) throws BizFailure, ZYException {
		if (cloudFiles == null || cloudFiles.size() == 0) {
			return "[]";
		}
		
		String targetJsonStr = "[";
		for (CloudNode file : cloudFiles) {
			if (file.getDownloadkey() == null) {
				file.setDownloadkey(FileBiz.getDownloadKey(UserBiz.login(App.getToken()),
						"[" + file.getId() + "]", 0));
			}
			
			file.setUrl(AppConfig.CLOUD_DISK_DOWNLOAD_SERVER_ROOT_URL + "?sk=" + file.getDownloadkey());
			targetJsonStr += ((new GsonBuilder().create()).toJson(file) + ",");
		}
		
		targetJsonStr = targetJsonStr.length() > 1 ? targetJsonStr.substring(0, targetJsonStr.length() - 1) : targetJsonStr;
		targetJsonStr += "]";
		
		return targetJsonStr;
	}

	public int getJobTarget() {
		return jobTarget;
	}

	public void setJobTarget(int jobTarget) {
		this.jobTarget = jobTarget;
	}
	
	public void setOperatedWeibo(Weibo operatedWeibo) {
		this.operatedWeibo = operatedWeibo;
	}

	/**
	 * Null is ignored; the timestamp is stamped when the object is handed to the job.
	 */
	public void setTempWeibo(Weibo tempWeibo) {
		if (tempWeibo == null) return;
		this.tempWeibo = tempWeibo;
		this.tempWeibo.setTimestamp(System.currentTimeMillis());
	}

	public void setTempComment(Comment tempComment) {
		if (tempComment == null) return;
		this.tempComment = tempComment;
		this.tempComment.setTimestamp(System.currentTimeMillis());
	}

	public void setDraft(WeiboDraft draft) {
		this.draft = draft;
	}

	public void setSyncOrdIds(String syncOrdIds) {
		this.syncOrdIds = syncOrdIds;
	}
	
	
}
