/*
 * Publishes a classroom message optimistically. It builds a local ClassroomMessage from the text
 * box or the selected images, makes it the classroom's last message and queues a
 * PublishClassRoomMessageJob. It then posts an InsertOrUpdate event at once, so the UI shows the
 * pending message before the job runs. setClassroom and setEdtContent must be called before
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
import com.talnetec.ixvaren.model.Classroom;
import com.talnetec.ixvaren.model.ClassroomMessage;
import com.talnetec.ixvaren.model.User;
import com.talnetec.ixvaren.ui.message.event.InsertOrUpdateClassroomAndClassroomMessageEvent;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class PublishClassRoomMessageHelper {
    /**
     * Images chosen for the next message; this list is cleared once a new message is queued, and
     * also when publish finds no network.
     */
    private ArrayList<IImage> addedTempImagelist = new ArrayList<IImage>();
    private Context context;
    private EditText edtContent;
    private Classroom classroom;

    public PublishClassRoomMessageHelper(Context context) {
        this.context = context;
    }

    public void publish() {
        publish(null);
    }

    /**
     * With no network a toast is shown and the chosen images are dropped. A non-null message is a
     * resend and waits for the dialog's OK; null builds a new message right away.
     */
    public void publish(final ClassroomMessage classroomMessage) {
        // 先检查网络可用性
        boolean network = NetworkDetector.isNetworkAvailable(context);
        if (!network) {
            App.Logger.t(context, R.string.network_not_available);
            addedTempImagelist.clear();
            return;
        }

        if (classroomMessage != null) {
            new PromptOkCancel(context) {
                @Override
                protected void onOk() {
                    doPubllish(classroomMessage);
                }

            }.show(R.string.prompt, R.string.confirm_resend_message);
        } else {
            doPubllish(classroomMessage);
        }
    }


    private void doPubllish(ClassroomMessage classroomMessage) {
        // 隐藏软键盘
        SoftInputUtil.hideSoftKeyboard(edtContent);

        // 提交一个发布课堂消息Job
        PublishClassRoomMessageJob job = new PublishClassRoomMessageJob();

        // isNew is taken before the parameter is reassigned below, because it later decides
        // whether the input and images are cleared.
        boolean isNew = classroomMessage == null;
        if (classroomMessage == null) {
            classroomMessage = new ClassroomMessage();
            // One generated id serves as both id and cacheId; the job copies this cacheId onto the
            // server's returned messages.
            int cacheId = StringUtil.genMinusUniqueId();
            classroomMessage.setId(cacheId);
            classroomMessage.setCacheId(cacheId);
            classroomMessage.setServingId(classroom.getId());

            classroomMessage.setType(ClassroomMessage.TYPE_FROM_USER); // 添加到UI时的类型肯定都是消息

            User user = App.getCurrentUser();
            classroomMessage.setMaker(user.getId());
            classroomMessage.setMakerName(user.getUserName());
            classroomMessage.setMakerFace(user.getFace());

            // makeDate is in seconds; the job moves it later if it is not after the newest stored
            // message.
            classroomMessage.setMakeDate(System.currentTimeMillis() / 1000);


            // 有附图时内容设为图片提示文字，否则取输入框内容
            if (addedTempImagelist.size() > 0) {
                // When images are attached, typed text is not sent; the content becomes the pic
                // string.
                classroomMessage.setAttachPics(genAttachPics());
                classroomMessage.setContent(context.getString(R.string.pic));
            } else {
                classroomMessage.setContent(edtContent.getText().toString().trim());
            }
        }

        // Status 2 is set on new and resent messages alike before queuing; the job writes 0 on
        // success or 1 on failure.
        classroomMessage.setSendStatus(2);
        classroom.setLastMessage(classroomMessage);
        classroom.setModifyTime(System.currentTimeMillis() / 1000);
        job.setClassroom(classroom);
        job.setClassroomMessage(classroomMessage);
        long jobId = JobManagerHolder.getInstance().getPublishClassroomMessageJobManager()
                .addJob(job);
        classroomMessage.setJobId(jobId);

        // 更新UI
        List<ClassroomMessage> classroomMessages = new ArrayList<ClassroomMessage>();
        classroomMessages.add(classroomMessage);
        EventBus.getDefault().post(
                new InsertOrUpdateClassroomAndClassroomMessageEvent(classroom, classroomMessages));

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
     * @param classroom
     *            the classroom to set
     */
    public void setClassroom(Classroom classroom) {
        this.classroom = classroom;
    }

    /**
     * @param addedTempImagelist the addedTempImagelist to set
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
