/*
 * Collects what the user composed (text field, images, audio, video, cloud files, mark toggle,
 * target and sync orgs) and turns it into a queued PublishWeiboJob. publish() checks the network,
 * the content and the length flag, snapshots the state into a WeiboDraft through initDraft(), then
 * builds placeholder Weibo and/or Comment objects sharing one generated id according to action,
 * hands them to the job and finishes the host screen. edtContent and ivMark must be set before
 * publish() or initDraft(), since both are dereferenced, and for the transpond and comment actions
 * weibo must be set too. context must be an Activity, because publish() casts it to finish it.
 */
package com.talnetec.ixvaren.ui.home.publish;

import android.app.Activity;
import android.content.Context;
import android.widget.EditText;
import android.widget.ImageView;

import cn.ixvaren.android.utils.NetworkDetector;
import cn.ixvaren.android.utils.image.select.IImage;
import cn.ixvaren.java.utils.StringUtil;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.AppConfig;
import com.talnetec.ixvaren.JobManagerHolder;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.model.AttachPic;
import com.talnetec.ixvaren.model.AttachVideo;
import com.talnetec.ixvaren.model.Comment;
import com.talnetec.ixvaren.model.Organization;
import com.talnetec.ixvaren.model.User;
import com.talnetec.ixvaren.model.Weibo;
import com.talnetec.ixvaren.model.WeiboDraft;
import com.talnetec.ixvaren.ui.home.app.cloud_disk.model.CloudNode;
import com.talnetec.ixvaren.util.audio.ZYAudio;

import java.util.ArrayList;

public class PublishWeiboHelper {

	/**
	 * Org a new weibo is posted to; it defaults to the official org and is always placed last in
	 * the sync id string.
	 */
	private int targetOrgId = AppConfig.OFFICIAL_ORG_ID;
	/**
	 * Selects the branch publish() takes: create, transpond or comment.
	 */
	private int action;
	private EditText edtContent;
	private Context context;
	private ZYAudio audioFile;
	private AttachVideo videoFile;
	private ArrayList<IImage> addedTempImagelist = new ArrayList<IImage>();
	private ArrayList<CloudNode> addedTempCloudFilelist = new ArrayList<CloudNode>();
	/**
	 * Set from outside; publish() refuses to send while it is true.
	 */
	private boolean textOutRange;
	private ArrayList<Organization> syncToOrgList = new ArrayList<Organization>();
	private Weibo weibo;
	private WeiboDraft draft;
	/**
	 * Read only by the comment branch; 0 unless set.
	 */
	private int replyCommentId = 0;
	/**
	 * Its selected state means "also comment" when transponding and "also transpond" when
	 * commenting, and it is stored in the draft.
	 */
	private ImageView ivMark;
	
	public PublishWeiboHelper(Context context) {
		this.context = context;
	}
	
	public void publish() {
		// Checked first so nothing is queued or drafted while offline.
		if (!NetworkDetector.isNetworkAvailable(context)) {
			App.Logger.t(context, R.string.network_not_available);
			return;
		}
		
		// The trimmed text is what gets sent, while initDraft reads the field again and keeps the
		// untrimmed text.
		String content = edtContent.getText().toString().trim();
		// Empty text falls back: a transpond gets a fixed string resource, anything else gets one
		// label per attached kind, e.g. images plus a video give "图片 视频 " with its trailing space
		// kept.
		if (content.length() == 0) {
			if (action == AppConfig.ActionCode.TRANSPOND_WEIBO) {
				content = context.getString(R.string.forward_weibo);
			} else {
				content = (addedTempImagelist.size() > 0 ? "图片 " : "")
						+ (audioFile != null ? "语音 " : "")
						+ (videoFile != null ? "视频 " : "")
						+ (addedTempCloudFilelist.size() > 0 ? "文件 " : "");
			}
			
			// Only no text together with no attachments trims to empty here.
			if (content.trim().length() == 0) {
				App.Logger.t(context, R.string.please_input_content);
				return;
			}
		}
		
		if (textOutRange) {
			App.Logger.t(context, R.string.text_count_out_200);
			return;
		}
		
		PublishWeiboJob job = new PublishWeiboJob();
		// The draft is built before the job runs so the job can re-save it on failure and delete
		// it on success.
		initDraft();
		job.setDraft(draft);
		
		Weibo tempWeibo = null;
		Comment tempComment = null;
		User currentUser = App.getCurrentUser();
		// Used as both id and cache id of every placeholder; the job copies the cache id onto
		// server results so listeners can match them to the placeholder.
		int tempId = StringUtil.genMinusUniqueId();
		
		switch(action) {
		case AppConfig.ActionCode.CREATE_NEW_WEIBO: //发微博
			// A non-empty sync list switches to the sync target, which sends the comma-separated
			// org ids instead of one org.
			if (syncToOrgList != null && syncToOrgList.size() > 0) {
				job.setJobTarget(PublishWeiboJob.JOB_TARGET_PUBLISH_SYNC_ORGS);
				job.setSyncOrdIds(genSelectedOrgIds()); //连同当前显示的组织id组成同步圈id串
			} else {
				job.setJobTarget(PublishWeiboJob.JOB_TARGET_PUBLISH);
			}
			
			tempWeibo = new Weibo();
			
			tempWeibo.setCompanyId(targetOrgId);
			tempWeibo.setWeiboId(tempId);
			tempWeibo.setCacheId(tempId);
			tempWeibo.setUid(currentUser.getId());
			tempWeibo.setUserface(currentUser.getFace());
			tempWeibo.setUsername(currentUser.getUserName());
			tempWeibo.setContent(content);
			tempWeibo.setRelType(0);
			// Picture entries are built from the local display paths; the job uploads them later.
			tempWeibo.setAttachPics(genMemAttachPics());
			tempWeibo.setAudio(audioFile);
			ArrayList<AttachVideo> videoList = new ArrayList<AttachVideo>();
			if (videoFile != null) {
				videoList.add(videoFile);
				tempWeibo.setAttachVideos(videoList);
			}
			// The cloud file list is shared by reference with the helper and the draft.
			tempWeibo.setAttachCloudFiles(addedTempCloudFilelist);
			
			job.setTempWeibo(tempWeibo);
			
			break;
			
		case AppConfig.ActionCode.TRANSPOND_WEIBO: //转发微博
			
			job.setJobTarget(PublishWeiboJob.JOB_TARGET_TRANSPOND);
			job.setOperatedWeibo(weibo);
			
			tempWeibo = new Weibo();
			tempWeibo.setWeiboId(tempId);
			tempWeibo.setCacheId(tempId);
			tempWeibo.setContent(content);
			tempWeibo.setUid(App.getCurrentUser().getId());
			tempWeibo.setUserface(App.getCurrentUser().getFace());
			tempWeibo.setUsername(App.getCurrentUser().getUserName());
			// Points the placeholder at the root weibo: forwarding a forward references the
			// original, so forwards never nest.
			tempWeibo.setTranspond(weibo.getTranspond() == null ? weibo : weibo.getTranspond());
			
			// A comment placeholder is made only when the mark is selected; the job uses its
			// presence as the "also comment" flag for the forward call.
			if (ivMark.isSelected()) { //若点选了评论，则构造一条评论对象。
				tempComment = new Comment();
				tempComment.setCacheId(tempId);
				tempComment.setCommentId(tempId);
				tempComment.setUid(App.getCurrentUser().getId());
				tempComment.setUname(currentUser.getUserName());
				tempComment.setUserface(currentUser.getFace());
				tempComment.setContent(content);
				tempComment.setWeibo(weibo);
			}
			
			break;
			
		case AppConfig.ActionCode.COMMENT_WEIBO: //评论微博
			
			job.setJobTarget(PublishWeiboJob.JOB_TARGET_COMMENT);
			job.setOperatedWeibo(weibo);
			tempComment = new Comment();
			
			tempComment.setContent(content);
			tempComment.setWeibo(weibo);
			tempComment.setReplyCommentId(replyCommentId);
			
			tempComment.setCacheId(tempId);
			tempComment.setCommentId(tempId);
			tempComment.setUid(App.getCurrentUser().getId());
			tempComment.setUname(currentUser.getUserName());
			tempComment.setUserface(currentUser.getFace());
			tempComment.setContent(content);
			tempComment.setAudio(audioFile);
			
			// Audio forces COMMENT_ONLY; otherwise the mark decides, e.g. audio with the mark
			// selected still gives COMMENT_ONLY.
			Comment.CommentType commentType = 
					audioFile != null ? Comment.CommentType.COMMENT_ONLY : (ivMark.isSelected() ? Comment.CommentType.TRANSPOND_WEIBO : Comment.CommentType.COMMENT_ONLY);
			tempComment.setType(commentType);
			
			// Only the transponding comment type gets a placeholder weibo, which the job later
			// swaps for the weibo returned with the comment.
			if (commentType == Comment.CommentType.TRANSPOND_WEIBO) {
				Weibo orgOp = weibo.getTranspond() == null ? weibo : weibo.getTranspond(); //直接将被评论微博进行转发。显示被评论微博，
				tempWeibo = new Weibo();
				tempWeibo.setWeiboId(tempId);
				tempWeibo.setCacheId(tempId);
				tempWeibo.setContent(content);
				tempWeibo.setUid(App.getCurrentUser().getId());
				tempWeibo.setUserface(App.getCurrentUser().getFace());
				tempWeibo.setUsername(App.getCurrentUser().getUserName());
				tempWeibo.setTranspond(orgOp);
			}
			
			break;
		}
		
		// Both setters ignore null, so a branch that made no object leaves that job field unset.
		job.setTempComment(tempComment);
		job.setTempWeibo(tempWeibo);
		
		// The screen closes right after queueing; success or failure is reported later by the job
		// through events and toasts.
		JobManagerHolder.getInstance().getPublishWeiboJobManager().addJob(job);
		((Activity)context).finish();
	}

	/**
	 * Joins the sync org ids with commas, skipping targetOrgId wherever it appears and appending
	 * it last: list [3,5,7] with target 5 gives "3,7,5".
	 */
	private String genSelectedOrgIds() {
		String result = "";
		for (int i = 0; i < syncToOrgList.size(); i++) {
			if (syncToOrgList.get(i).getId() == targetOrgId) {
				continue;
			}
			
			result += syncToOrgList.get(i).getId() + ",";
		}
		
		result += targetOrgId;
		
		return result;
	}

	/**
	 * Reuses a draft passed in through setDraft so an edited draft keeps its id; a new one gets
	 * the current milliseconds as id, while mtime is stored in seconds. The lists are stored by
	 * reference, not copied.
	 */
	public void initDraft() {
		if (draft == null) {
			draft = new WeiboDraft();
			draft.setId(System.currentTimeMillis());
		}
		
		draft.setTargetOrgId(targetOrgId);
		draft.setMtime(System.currentTimeMillis() / 1000);
		draft.setContent(edtContent.getText().toString());
		draft.setMarkSelected(ivMark.isSelected());
		draft.setAddedImageList(addedTempImagelist);
		draft.setAddedCloudFile(addedTempCloudFilelist);
		draft.setSyncToOrgList(syncToOrgList);
		draft.setAction(action);
		draft.setWeibo(weibo);
		draft.setVideo(videoFile);
		draft.setAudio(audioFile);
	}
	
	/**
	 * Uses the display path for all three picture fields; the job uploads any picture whose json
	 * string is unset, reading its picUrl.
	 */
	private ArrayList<AttachPic> genMemAttachPics() {
		ArrayList<AttachPic> list = new ArrayList<AttachPic>();
		
		for (IImage image : addedTempImagelist) {
			String path = image.getDisplayPath();
			list.add(new AttachPic(path, path, path));
		}
		
		return list;
	}

	public ZYAudio getAudioFile() {
		return audioFile;
	}

	public void setAudioFile(ZYAudio audioFile) {
		this.audioFile = audioFile;
	}

	public AttachVideo getVideoFile() {
		return videoFile;
	}

	public void setVideoFile(AttachVideo videoFile) {
		this.videoFile = videoFile;
	}

	public ArrayList<IImage> getAddedTempImagelist() {
		return addedTempImagelist;
	}

	/**
	 * Null becomes an empty list so the size() checks in publish() cannot fail.
	 */
	public void setAddedTempImagelist(ArrayList<IImage> addedTempImagelist) {
		this.addedTempImagelist = addedTempImagelist == null ? new ArrayList<IImage>() : addedTempImagelist;
	}

	public ArrayList<CloudNode> getAddedTempCloudFilelist() {
		return addedTempCloudFilelist;
	}

	public void setAddedTempCloudFilelist(ArrayList<CloudNode> addedTempCloudFilelist) {
		this.addedTempCloudFilelist = addedTempCloudFilelist;
	}

	public EditText getEdtContent() {
		return edtContent;
	}

	public void setEdtContent(EditText edtContent) {
		this.edtContent = edtContent;
	}

	public int getAction() {
		return action;
	}

	public void setAction(int action) {
		this.action = action;
	}

	public int getTargetOrgId() {
		return targetOrgId;
	}

	public void setTargetOrgId(int targetOrgId) {
		this.targetOrgId = targetOrgId;
	}

	public boolean isTextOutRange() {
		return textOutRange;
	}

	public void setTextOutRange(boolean textOutRange) {
		this.textOutRange = textOutRange;
	}

	public ArrayList<Organization> getSyncToOrgList() {
		return syncToOrgList;
	}

	public void setSyncToOrgList(ArrayList<Organization> syncToOrgList) {
		this.syncToOrgList = syncToOrgList;
	}

	public Weibo getWeibo() {
		return weibo;
	}

	public void setWeibo(Weibo weibo) {
		this.weibo = weibo;
	}

	public WeiboDraft getDraft() {
		return draft;
	}

	public void setDraft(WeiboDraft draft) {
		this.draft = draft;
	}

	public int getReplyCommentId() {
		return replyCommentId;
	}

	public void setReplyCommentId(int replyCommentId) {
		this.replyCommentId = replyCommentId;
	}

	public ImageView getIvMark() {
		return ivMark;
	}

	public void setIvMark(ImageView ivMark) {
		this.ivMark = ivMark;
	}
}
