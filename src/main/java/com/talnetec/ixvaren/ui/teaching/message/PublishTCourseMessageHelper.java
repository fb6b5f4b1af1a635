/*
 * Turns the text typed into an input view, or an earlier message picked for resending, into a
 * queued publish job for one course. publish checks the network and the input, and asks for
 * confirmation before a resend. doPubllish then marks the message as submitting, queues a
 * PublishTCourseMessageJob and posts an InsertOrUpdateTcourseOrTCourseMsgEvent so listeners can
 * show the message at once. setTextInputView must be called before publish, because both paths
 * read or clear that view.
 */
package com.talnetec.ixvaren.ui.teaching.message;

import android.content.Context;
import android.widget.EditText;

import cn.ixvaren.android.utils.NetworkDetector;
import cn.ixvaren.android.utils.PromptOkCancel;
import cn.ixvaren.android.utils.SoftInputUtil;
import cn.ixvaren.java.utils.StringUtil;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.JobManagerHolder;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.ui.teaching.event.InsertOrUpdateTcourseOrTCourseMsgEvent;
import com.talnetec.ixvaren.ui.teaching.message.job.PublishTCourseMessageJob;
import com.talnetec.ixvaren.ui.teaching.model.TCourse;
import com.talnetec.ixvaren.ui.teaching.model.TCourseMessage;
import com.talnetec.ixvaren.ui.teaching.model.TUser;

import org.greenrobot.eventbus.EventBus;

public class PublishTCourseMessageHelper {

	private Context context;
	private TCourse course;
	private EditText textInputView;
	
	public PublishTCourseMessageHelper(Context context, TCourse course) {
		this.context = context;
		this.course = course;
	}
	
	
	/**
	 * Publishes a new message built from the input view's text.
	 */
	public void publish() {
		publish(null);
	}
	
	
	/**
	 * A non-null message is treated as a resend and needs confirmation. A null message means a new
	 * one, which needs non-empty input text; otherwise a prompt is shown and nothing is queued.
	 */
	public void publish(final TCourseMessage message) {
		SoftInputUtil.hideSoftKeyboard(textInputView);
		if (!NetworkDetector.isNetworkAvailable(context)) {
			App.Logger.t(context, R.string.network_not_available);
			return;
		}
		
		if (message == null && StringUtil.isEmpty(textInputView.getText().toString())) {
			App.Logger.t(context, R.string.please_input_content);
			return;
		}
		
		if (message != null) { // 有些消息发送失败，因为某种原因，后来又能提交了，需要重发一下
			// The resend runs only if the user confirms in the dialog; cancelling leaves the
			// message untouched.
			new PromptOkCancel(context) {

				@Override
				protected void onOk() {
					doPubllish(message);
				}
				
			}.show(R.string.prompt, R.string.confirm_resend_message);
		} else {
			doPubllish(message);
		}
	}
	
	/**
	 * For a new message, fills in the course id, a fresh cache id, the common type, the current
	 * time, the trimmed input text and the current user as sender. The job holds this same message
	 * object, and its run copies the job id from it onto the server result.
	 */
	private void doPubllish(TCourseMessage message) {
		if (message == null) {
			message = new TCourseMessage();
			message.setCourseId(course.getId());
			message.setCacheId(StringUtil.genMinusUniqueLongId());
			message.setType(TCourseMessage.TYPE_COMMON);
			message.setTimestamp(System.currentTimeMillis());
			message.setContent(textInputView.getText().toString().trim());
			message.setSender(new TUser(App.getCurrentUser().getId(), App.getCurrentUser().getTrueName(), App.getCurrentUser().getFace()));
		}
		message.setSendStatus(1); // 正在提交中
		// Makes the pending message the course's latest message so the course list can show it
		// before the server answers.
		course.setLastestMessage(message);

		PublishTCourseMessageJob job = new PublishTCourseMessageJob();
		job.setCourse(course);
		job.setCourseMessage(message);
		long jobId = JobManagerHolder.getInstance().getPublishTCourseMessageJobManager().addJob(job);
		message.setJobId(jobId);
		// Posted after the job is queued, so listeners see the message in the submitting state
		// with its job id set.
		EventBus.getDefault().post(new InsertOrUpdateTcourseOrTCourseMsgEvent(course, message));
		// Clears the input after new sends and after confirmed resends alike.
		textInputView.setText("");
	}
	
	public void setTextInputView(EditText textInputView) {
		this.textInputView = textInputView;
	}
	
	public void setCourse(TCourse course) {
		this.course = course;
	}
}
