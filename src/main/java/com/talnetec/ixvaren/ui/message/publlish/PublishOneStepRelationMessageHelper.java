/*
 * Turns whatever the user has staged for a one-step relation (voice, pictures, a cloud file or the
 * typed text) into an OneStepRelationMessage, queues a PublishOneStepRelationMessageJob for it and
 * posts an InsertOrUpdateOneStepRelationAndMessageEvent so listeners can show it before the job
 * runs. publish checks the network first, then either asks the user to confirm a resend of an
 * existing message or builds a new one. setEdtContent must be called before a new message is
 * published, because doPubllish reads the text box and clears it afterwards.
 */
package com.talnetec.ixvaren.ui.message.publlish;

import android.content.Context;
import android.widget.EditText;

import cn.ixvaren.android.utils.NetworkDetector;
import cn.ixvaren.android.utils.PromptOkCancel;
import cn.ixvaren.android.utils.image.select.IImage;
import cn.ixvaren.java.utils.StringUtil;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.JobManagerHolder;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.model.AttachPic;
import com.talnetec.ixvaren.model.AttachVideo;
import com.talnetec.ixvaren.model.OneStepRelation;
import com.talnetec.ixvaren.model.OneStepRelationMessage;
import com.talnetec.ixvaren.model.User;
import com.talnetec.ixvaren.ui.home.app.cloud_disk.model.CloudNode;
import com.talnetec.ixvaren.ui.message.event.InsertOrUpdateOneStepRelationAndMessageEvent;
import com.talnetec.ixvaren.util.audio.ZYAudio;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class PublishOneStepRelationMessageHelper {
	private OneStepRelation msgGroup;
	private EditText edtContent;
	/**
	 * Images staged for the next message; genAttachPics turns each one into an AttachPic, and the
	 * list is cleared after a new message is queued.
	 */
	private ArrayList<IImage> addedTempImagelist = new ArrayList<>();
	private AttachVideo videoFile;
	private ZYAudio audioFile;
private CloudNode cloudFile;
	private Context context;
   public PublishOneStepRelationMessageHelper(Context context, OneStepRelation msgGroup) {
	this.context = context;
	this.msgGroup = msgGroup;
}
	public void publish() {
		publish(null);
	}

	/**
	 * A non-null msg is a resend: it is queued again as it is, after the user confirms. A null msg
	 * builds a new message from the staged input.
	 */
	public void publish(final OneStepRelationMessage msg) {
		if (!NetworkDetector.isNetworkAvailable(context)) {
			App.Logger.t(context, R.string.network_not_available);
			// Only the voice clip and images are dropped when offline; the typed text and
			// cloudFile stay staged.
			audioFile = null;
			addedTempImagelist.clear();
			return;
		}
		if (msg != null) {
			new PromptOkCancel(context) {
				@Override
				protected void onOk() {
					doPubllish(msg);
				};
			}.show(R.string.prompt, R.string.confirm_resend_message);
		} else {
			doPubllish(msg);	
		}
	}

	/**
	 * A new message carries one kind of content, picked in order: audio first, then pictures, then
	 * the cloud file, and text only when none is staged. For example, with audio and two images
	 * staged, only the audio is sent, yet both are cleared at the end.
	 */
	private void doPubllish(OneStepRelationMessage message) {
		boolean isNew = message == null;
		if (message == null) 
		{
			
			message = new OneStepRelationMessage();
			// The same generated id goes into messageId and cacheMessageId; the job copies
			// cacheMessageId onto the server's reply so that reply can be matched to this pending
			// message.
			int messageId = StringUtil.genMinusUniqueId();
			message.setRelationId(msgGroup.getId());
			message.setMessageId(messageId);
			message.setCacheMessageId(messageId);
			User currentUser = App.getCurrentUser();
			message.setFromUid(currentUser.getId());
			message.setFromFace(currentUser.getFace());
			message.setFromUname(currentUser.getUserName());
			message.setType(OneStepRelationMessage.TYPE_COMMON);
			// Stored in seconds; the job compares it with the latest stored mtime of the group.
			message.setMtime(System.currentTimeMillis() / 1000);
		

			if (audioFile != null) {
				// 发语音消息
				message.setAudio(audioFile);
				message.setContent(context.getString(R.string.voice));
			
				
			} else if (addedTempImagelist.size() > 0) {
				// 发图片消息
				message.setAttachPictures(genAttachPics());
				message.setContent(context.getString(R.string.pic));
			}
			else if( cloudFile != null){
				message.setCloudFile(cloudFile);
				message.setContent(context.getString(R.string.file));
			}
			else  {
				// 发纯文本消息
				message.setContent(edtContent.getText().toString().trim());
			} }

		// Resends are also set to 2 here, replacing the 1 that the job sets when publishing fails.
		message.setSendStatus(2);
		msgGroup.setLatestMessage(message);
		
		PublishOneStepRelationMessageJob job = new PublishOneStepRelationMessageJob();
		job.setMsg(message);
		job.setMsgGroup(msgGroup);
		// addJob returns the job id, which is stored on the message before the event is posted.
		long jobId = JobManagerHolder.getInstance().getPublishOneStepRelationMessageJobManager().addJob(job);
		message.setJobId(jobId);
		EventBus.getDefault().post(
				new InsertOrUpdateOneStepRelationAndMessageEvent(msgGroup, message));

		// Only a new send clears the input, so a resend leaves the user's current draft alone.
		if (isNew) {
			edtContent.setText("");
			audioFile = null;
			cloudFile = null;
			addedTempImagelist.clear();
		}
	}

	/**
	 * Each image's display path is used for all three AttachPic URLs; the job uploads any picture
	 * whose JSON string is still null.
	 */
	private ArrayList<AttachPic> genAttachPics() {
		ArrayList<AttachPic> attachPics = new ArrayList<>();
		for(IImage image:addedTempImagelist) {
			String picUrl = image.getDisplayPath();
			AttachPic attachPic = new AttachPic(picUrl, picUrl, picUrl);
			attachPics.add(attachPic);
		}
		return attachPics;
	}

	public EditText getEdtContent() {
		return edtContent;
	}

	public void setEdtContent(EditText edtContent) {
		this.edtContent = edtContent;
	}

	public OneStepRelation getPlMessage() {
		return msgGroup;
	}

	public void setPlMessage(OneStepRelation msgGroup) {
		this.msgGroup = msgGroup;
	}

	public ArrayList<IImage> getAddedTempImagelist() {
		return addedTempImagelist;
	}

	public void setAddedTempImagelist(ArrayList<IImage> addedTempImagelist) {
		this.addedTempImagelist = addedTempImagelist;
	}

	public AttachVideo getVideoFile() {
		return videoFile;
	}

	public void setVideoFile(AttachVideo videoFile) {
		this.videoFile = videoFile;
	}

	public ZYAudio getAudioFile() {
		return audioFile;
	}

	public void setAudioFile(ZYAudio audioFile) {
		this.audioFile = audioFile;
	}
	public void setCloudFile(CloudNode cloudFile) {
		this.cloudFile = cloudFile;
	}
}
