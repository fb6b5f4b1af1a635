/*
 * Builds a serving message from the composer's text or picked images and queues it on the publish
 * job manager. publish() makes a new message, while publish(sm) resends an existing one after a
 * confirm dialog. Both stop early without a network. The message is posted at once with send
 * status 2 so it shows before the job ends. setEdtContent and setServing must be called before
 * publishing.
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
import com.talnetec.ixvaren.model.Serving;
import com.talnetec.ixvaren.model.ServingMessage;
import com.talnetec.ixvaren.model.User;
import com.talnetec.ixvaren.ui.message.event.InsertOrUpdateServingAndServingMessageEvent;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * 
 * 描述：发布校园服务的消息助手类
 */
public class PublishServingMessageHelper {
	private Context context;
	private EditText edtContent;
	private Serving serving;
	
	/**
	 * When this holds any images, the message is sent as pictures, its content is the "pic" string
	 * and the typed text is ignored.
	 */
	private ArrayList<IImage> addedTempImagelist = new ArrayList<IImage>();

	public PublishServingMessageHelper(Context context) {
		super();
		this.context = context;
	}

	public void publish() {
		publish(null);
	}

	public void publish(final ServingMessage sm) {
		// Without a network the picked images are discarded and nothing is queued.
		if(!NetworkDetector.isNetworkAvailable(context)){
			App.Logger.t(context, R.string.network_not_available);
			addedTempImagelist.clear();
			return;
		}
		if (sm != null) {
			new PromptOkCancel(context) {

				@Override
				protected void onOk() {
					doPubllish(sm);
				}
			}.show(R.string.prompt, R.string.confirm_resend_message);
		} else {
			doPubllish(sm);
		}
	}

	private void doPubllish(ServingMessage sm) {
		// 隐藏输入法
		SoftInputUtil.hideSoftKeyboard(edtContent);

		PublishServingMessageJob job = new PublishServingMessageJob();
		// Taken before sm is replaced below, since it decides whether the composer is cleared at
		// the end.
		boolean isNew = sm == null;
		if (sm == null) {
			sm = new ServingMessage();
			// One negative unique id serves as both id and cache id; the job later copies the
			// cache id onto the server's message.
			int uid = StringUtil.genMinusUniqueId();
			sm.setId(uid);
			sm.setCacheId(uid);
			sm.setServingId(serving.getId());
			sm.setType(ServingMessage.TYPE_FROM_USER);
			User userMe = App.getCurrentUser();
			sm.setMaker(userMe.getId());
			sm.setMakerName(userMe.getUserName());
			sm.setMakerFace(userMe.getFace());
			// Seconds, matching the modify time set below.
			sm.setMakeDate(System.currentTimeMillis() / 1000);

			if (addedTempImagelist.size() > 0) {
				sm.setAttachPics(genAttachPics());
				sm.setContent(context.getString(R.string.pic));
			} else {
				sm.setContent(edtContent.getText().toString().trim());
			}
		}
		// Status 2 marks the message as sending; the job later sets 0 on success or 1 on failure.
		sm.setSendStatus(2);

		serving.setLastMessage(sm);
		serving.setModifyTime(System.currentTimeMillis() / 1000);

		job.setServing(serving);
		job.setServingMessage(sm);

		// addJob's return value is kept on the message as its job id.
		sm.setJobId(JobManagerHolder.getInstance()
				.getPublishServingMessageJobManager().addJob(job));

		List<ServingMessage> messages = new ArrayList<ServingMessage>();
		messages.add(sm);
		EventBus.getDefault().post(
				new InsertOrUpdateServingAndServingMessageEvent(serving,
						messages));

		// Only a new message clears the composer, so a resend leaves the current input alone.
		if (isNew) {
			edtContent.setText("");
			addedTempImagelist.clear();
		}
	}

	private ArrayList<AttachPic> genAttachPics() {
		ArrayList<AttachPic> apList = new ArrayList<AttachPic>();
		for (IImage iImage : addedTempImagelist) {
			String imgPath = iImage.getDisplayPath();
			// The display path fills all three AttachPic fields; the job later uploads from the
			// picture URL, dropping any file prefix.
			apList.add(new AttachPic(imgPath, imgPath, imgPath));
		}
		return apList;
	}

	public void setEdtContent(EditText edtContent) {
		this.edtContent = edtContent;
	}

	public void setServing(Serving serving) {
		this.serving = serving;
	}

	public void setAddedTempImagelist(ArrayList<IImage> addedTempImagelist) {
		this.addedTempImagelist = addedTempImagelist;
	}

	public ArrayList<IImage> getAddedTempImagelist() {
		return addedTempImagelist;
	}

}
