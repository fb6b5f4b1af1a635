/*
 * Builds a PersonalLetter in a PLMessage conversation from the staged voice clip, pictures, cloud
 * file or typed text, queues a PublishPersonalLetterJob for it and posts an
 * InsertOrUpdatePlMsgGroupAndPlMsgEvent. publish checks the network and that the group has at
 * least one member; for a multi-person group it also checks that the current user is a member. It
 * then either confirms a resend or builds a new letter. A group with a negative id is treated as
 * new: for types 1 and 3 it gets a memberIds key, it is stamped with a modify time, and its job
 * gets target 1 instead of 2.
 */
package com.talnetec.ixvaren.ui.message.publlish;

import android.content.Context;
import android.widget.EditText;

import cn.ixvaren.android.utils.NetworkDetector;
import cn.ixvaren.android.utils.PromptOkCancel;
import cn.ixvaren.android.utils.SoftInputUtil;
import cn.ixvaren.android.utils.image.select.IImage;
import cn.ixvaren.java.utils.StringUtil;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.JobManagerHolder;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.model.AttachPic;
import com.talnetec.ixvaren.model.AttachVideo;
import com.talnetec.ixvaren.model.PLMessage;
import com.talnetec.ixvaren.model.PersonalLetter;
import com.talnetec.ixvaren.model.User;
import com.talnetec.ixvaren.ui.home.app.cloud_disk.model.CloudNode;
import com.talnetec.ixvaren.ui.message.event.InsertOrUpdatePlMsgGroupAndPlMsgEvent;
import com.talnetec.ixvaren.util.audio.ZYAudio;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class PublishPersonalLetterHelper {
	private PLMessage plMessage;
	private EditText edtContent;
	private ArrayList<IImage> addedTempImagelist = new ArrayList<>();
	private AttachVideo videoFile;
	private ZYAudio audioFile;
	private CloudNode cloudFile;
	private Context context;
	
	
	public PublishPersonalLetterHelper(Context context, PLMessage plMessage) {
		this.context = context;
		this.plMessage = plMessage;
	}

	public void publish() {
		publish(null);
	}

	public void publish(final PersonalLetter pl) {
		if (!NetworkDetector.isNetworkAvailable(context)) {
			App.Logger.t(context, R.string.network_not_available);
			audioFile = null;
			addedTempImagelist.clear();
			return;
		}
		
		// indexOf relies on User.equals to find the current user among the members.
		ArrayList<User> members = plMessage.getMemberList();
		// 如果是多人组，则判断自己在不在群组中
		if (plMessage.getType() == PLMessage.MESSAGE_TYPE_MULTIPLE) {
			// Only multi-person groups check membership; other types go straight to the member
			// count check.
			if (members.indexOf(App.getCurrentUser()) == -1) {
				SoftInputUtil.hideSoftKeyboard(edtContent);
				App.Logger.t(context, R.string.you_are_not_in_this_pl_group);
				return;
			}
		}
		
		// 组成员最少要1个人
		if (members.size() < 1) {
			// The keyboard is hidden before the message so the notice is not covered. This check
			// also means genSelectedUidsString never runs on an empty list, where substring(0, -1)
			// would throw.
			SoftInputUtil.hideSoftKeyboard(edtContent);
			App.Logger.t(context, R.string.please_choose_dialog_members);
			return;
		}
		
		if (pl != null) {
			new PromptOkCancel(context) {
				@Override
				protected void onOk() {
					doPubllish(pl);
				};
			}.show(R.string.prompt, R.string.confirm_resend_message);
		} else {
			doPubllish(pl);	
		}
	}

	private void doPubllish(PersonalLetter pl) {
		int tmpGroupId = plMessage.getGroupId();
		int plMessageType = plMessage.getType();
		// A negative id marks a group not yet created on the server.
		boolean isNewPlGroup = tmpGroupId < 0;
		if (isNewPlGroup) {
			if(plMessageType == 1 || plMessageType == 3) {
				String undelinedDualGroupMemberIds = genMemberIdsByUnderlineForDualGroup(plMessage);
				plMessage.setMemberIds(undelinedDualGroupMemberIds);
			}
		}
		
		
		
		boolean isNew = pl == null;
		if (pl == null) 
		{
			
			pl = new PersonalLetter();
			int messageId = StringUtil.genMinusUniqueId();
			// listId takes the group id as it is, so it can be negative for a new group.
			pl.setListId(tmpGroupId);
			pl.setMessageId(messageId);
			pl.setCacheMessageId(messageId);
			User currentUser = App.getCurrentUser();
			pl.setFromUid(currentUser.getId());
			pl.setFromFace(currentUser.getFace());
			pl.setFromUname(currentUser.getUserName());
			pl.setType(PersonalLetter.TYPE_COMMON);
			pl.setMtime(System.currentTimeMillis() / 1000);
			if(plMessage.getType() == PLMessage.MESSAGE_TYPE_END_TO_END) {
				pl.setTerminal(PersonalLetter.TERMINAL_PHONE);
			}
			
			// Content is picked in order: audio first, then pictures, then the cloud file, with
			// text used only when none is staged; attachments get a placeholder string as content.
			if (audioFile != null) {
				// 发语音消息
				pl.setAudio(audioFile);
				pl.setContent(context.getString(R.string.voice));
				
				
				
			} else if (addedTempImagelist.size() > 0) {
				// 发图片消息
				pl.setAttachPictures(genAttachPics());
				pl.setContent(context.getString(R.string.pic));
			}
			else if( cloudFile != null){
				pl.setCloudFile(cloudFile);
				pl.setContent(context.getString(R.string.file));
			}else {
				// 发纯文本消息
				pl.setContent(edtContent.getText().toString().trim());
			}
		}

		// Resends are set to 2 as well, replacing whatever status a failed job left.
		pl.setSendStatus(2);
		plMessage.setLastMessage(pl);
		
		PublishPersonalLetterJob job = new PublishPersonalLetterJob();
		job.setOrgId(plMessage.getOrgId());
		// Recipients are the member list only, joined by commas in list order; for example,
		// members 7 and 3 give "7,3".
		job.setToUids(genSelectedUidsString());
		job.setMemberList(plMessage.getMemberList());
		job.setPl(pl);
		job.setPlGroup(plMessage);
		if (isNewPlGroup) {
			plMessage.setModifyTime(System.currentTimeMillis() / 1000);
			job.setJobTarget(1);
		} else {
			job.setJobTarget(2);
		}
		
		// addJob's returned id is stored on the letter before listeners see it through the event.
		long jobId = JobManagerHolder.getInstance().getPublishPersonalLetterJobManager().addJob(job);
		pl.setJobId(jobId);
		EventBus.getDefault().post(
				new InsertOrUpdatePlMsgGroupAndPlMsgEvent(plMessage, pl));

		// Only a new send clears the draft and the staged attachments; a resend keeps them.
		if (isNew) {
			edtContent.setText("");
			audioFile = null;
			addedTempImagelist.clear();
			cloudFile = null;
		}
	}

	private ArrayList<AttachPic> genAttachPics() {
		ArrayList<AttachPic> attachPics = new ArrayList<>();
		for(IImage image:addedTempImagelist) {
			String picUrl = image.getDisplayPath();
			AttachPic attachPic = new AttachPic(picUrl, picUrl, picUrl);
			attachPics.add(attachPic);
		}
		return attachPics;
	}

	//类型3只返回自己的id，其他类型用下划线连接按id排序的组员id（含自己）
	public static String genMemberIdsByUnderlineForDualGroup(PLMessage plMessage) {
		if(plMessage.getType() == PLMessage.MESSAGE_TYPE_END_TO_END) {
			return String.valueOf(App.getCurrentUser().getId());
		}
		List<User> unsortedUsers = new ArrayList<>();
		unsortedUsers.addAll(plMessage.getMemberList());
		unsortedUsers.add(App.getCurrentUser());
		
		// Ids are compared as Long values, so the order is numeric, not textual.
		Collections.sort(unsortedUsers, new Comparator<User>() {
			@Override
			public int compare(User lhs, User rhs) {
				return Long.valueOf(lhs.getId()).compareTo(Long.valueOf(rhs.getId()));
			}
		});
		
		String undelinedMemberStr = "";
		
		for(User user:unsortedUsers) {
			undelinedMemberStr += "_" + user.getId();
		}
		
		// Drops the leading underscore; the list is never empty here because the current user is
		// always added.
		return undelinedMemberStr.substring(1);
	}
	
	/**
	 * Builds the comma-joined recipient list; the last character, a trailing comma, is cut off,
	 * which requires at least one member.
	 */
	private String genSelectedUidsString() {
		String selectedUidStr = "";
		
		for(User member:plMessage.getMemberList()) {
			selectedUidStr += member.getId() + ",";
		}
		return selectedUidStr.substring(0, selectedUidStr.length() - 1);
	}

	public EditText getEdtContent() {
		return edtContent;
	}

	public void setEdtContent(EditText edtContent) {
		this.edtContent = edtContent;
	}

	public PLMessage getPlMessage() {
		return plMessage;
	}

	public void setPlMessage(PLMessage plMessage) {
		this.plMessage = plMessage;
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
