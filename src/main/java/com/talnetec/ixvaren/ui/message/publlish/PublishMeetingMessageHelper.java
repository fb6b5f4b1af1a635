/*
 * Publishes a meeting message optimistically. It builds a local MeetingMessage from the text box
 * or the selected images, makes it the meeting's last message and queues a
 * PublishMeetingMessageJob. It then posts an InsertOrUpdate event at once, so the UI shows the
 * pending message before the job finishes. setMeeting and setEdtContent must be called before
 * publish, because doPubllish reads both. Passing an existing message resends it after a
 * confirmation dialog.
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
import com.talnetec.ixvaren.model.Meeting;
import com.talnetec.ixvaren.model.MeetingMessage;
import com.talnetec.ixvaren.model.User;
import com.talnetec.ixvaren.ui.message.event.InsertOrUpdateMeetingAndMeetingMessageEvent;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class PublishMeetingMessageHelper {
    /**
     * Images chosen for the next message; this list is cleared once a new message is queued, and
     * also when publish finds no network.
     */
    private ArrayList<IImage> addedTempImagelist = new ArrayList<IImage>();
    private Context context;
    private EditText edtContent;
    private Meeting meeting;

    public PublishMeetingMessageHelper(Context context) {
        this.context = context;
    }

    public void publish() {
        publish(null);
    }

    /**
     * With no network a toast is shown and the chosen images are dropped. A non-null message is a
     * resend and waits for the dialog's OK; null builds a new message right away.
     */
    public void publish(final MeetingMessage meetingMessage) {
        // 先检查网络可用性
        boolean network = NetworkDetector.isNetworkAvailable(context);
        if (!network) {
            App.Logger.t(context, R.string.network_not_available);
            addedTempImagelist.clear();
            return;
        }

        if (meetingMessage != null) {
            new PromptOkCancel(context) {
                @Override
                protected void onOk() {
                    doPubllish(meetingMessage);
                }

            }.show(R.string.prompt, R.string.confirm_resend_message);
        } else {
            doPubllish(meetingMessage);
        }
    }


    private void doPubllish(MeetingMessage meetingMessage) {
        // 隐藏软键盘
        SoftInputUtil.hideSoftKeyboard(edtContent);

        // 提交一个发布会议消息Job
        PublishMeetingMessageJob job = new PublishMeetingMessageJob();

        // isNew is taken before the parameter is reassigned below, because it later decides
        // whether the input and images are cleared.
        boolean isNew = meetingMessage == null;
        if (meetingMessage == null) {
            meetingMessage = new MeetingMessage();
            // One generated id serves as both id and cacheId; the job copies this cacheId onto the
            // server's returned messages.
            int cacheId = StringUtil.genMinusUniqueId();
            meetingMessage.setId(cacheId);
            meetingMessage.setCacheId(cacheId);
            meetingMessage.setServingId(meeting.getId());

            meetingMessage.setType(MeetingMessage.TYPE_FROM_USER); // 添加到UI时的类型肯定都是消息

            User user = App.getCurrentUser();
            meetingMessage.setMaker(user.getId());
            meetingMessage.setMakerName(user.getUserName());
            meetingMessage.setMakerFace(user.getFace());

            // makeDate is in seconds; the job moves it later if it is not after the newest stored
            // message.
            meetingMessage.setMakeDate(System.currentTimeMillis() / 1000);

            // 有附图时内容设为图片提示文字，否则取输入框内容
            if (addedTempImagelist.size() > 0) {
                // When images are attached, typed text is not sent; the content becomes the pic
                // string.
                meetingMessage.setAttachPics(genAttachPics());
                meetingMessage.setContent(context.getString(R.string.pic));
            } else {
                meetingMessage.setContent(edtContent.getText().toString().trim());
            }
        }

        // Status 2 is set on new and resent messages alike before queuing; the job writes 0 on
        // success or 1 on failure.
        meetingMessage.setSendStatus(2);
        meeting.setLastMessage(meetingMessage);
        meeting.setModifyTime(System.currentTimeMillis() / 1000);
        job.setMeeting(meeting);
        job.setMeetingMessage(meetingMessage);
        long jobId = JobManagerHolder.getInstance().getPublishMettingMessageJobManager()
                .addJob(job);
        meetingMessage.setJobId(jobId);

        // 更新UI
        List<MeetingMessage> meetingMessages = new ArrayList<MeetingMessage>();
        meetingMessages.add(meetingMessage);
        EventBus.getDefault().post(
                new InsertOrUpdateMeetingAndMeetingMessageEvent(meeting, meetingMessages));

        // A resend leaves the input box and images alone, since the message was not built from
        // them.
        if (isNew) {
            // 清空输入框
            edtContent.setText("");

            // 清空已添加的图片
            addedTempImagelist.clear();
        }
    }


    private ArrayList<AttachPic> genAttachPics() {
        ArrayList<AttachPic> attachPics = new ArrayList<AttachPic>();

        for (IImage tempImage : addedTempImagelist) {
            String imagePath = tempImage.getDisplayPath();
            // The display path fills all three AttachPic fields; the job uploads each pic whose
            // json string is still null.
            AttachPic pic = new AttachPic(imagePath, imagePath, imagePath);
            attachPics.add(pic);
        }

        return attachPics;
    }


    public void setEdtContent(EditText edtContent) {
        this.edtContent = edtContent;
    }

    /**
     * @param meeting
     *            the meeting to set
     */
    public void setMeeting(Meeting meeting) {
        this.meeting = meeting;
    }

    /**
     * @param addedTempImagelist
     *            the addedTempImagelist to set
     */
    public void setAddedTempImagelist(
            ArrayList<IImage> addedTempImagelist) {
        this.addedTempImagelist = addedTempImagelist;
    }

    /**
     * @return the addedTempImagelist
     */
    public ArrayList<IImage> getAddedTempImagelist() {
        return addedTempImagelist;
    }
}
