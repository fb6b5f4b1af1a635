/*
 * Sends one classroom message in the background. It first sets the send time after the newest
 * stored message and caches the classroom and the pending message. It then uploads any unsent
 * images, calls ClassroomBiz.publish, and stores and posts the messages the server returns. Any
 * exception along the way saves the original message with status 1 instead and posts it, so the UI
 * shows the failure. setClassroom and setClassroomMessage must be called before the job runs.
 */
package com.talnetec.ixvaren.ui.message.publlish;

import cn.ixvaren.android.utils.image.load.LoadImageUtil;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.talnetec.ixvaren.api.biz.ClassroomBiz;
import com.talnetec.ixvaren.api.biz.WeiboBiz;
import com.talnetec.ixvaren.global.BaseJob;
import com.talnetec.ixvaren.local.data.ClassroomDao;
import com.talnetec.ixvaren.local.data.ClassroomMessageDao;
import com.talnetec.ixvaren.model.AttachPic;
import com.talnetec.ixvaren.model.Classroom;
import com.talnetec.ixvaren.model.ClassroomMessage;
import com.talnetec.ixvaren.ui.message.event.InsertOrUpdateClassroomAndClassroomMessageEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class PublishClassRoomMessageJob extends BaseJob {
    private static final long serialVersionUID = 1L;

    private Classroom classroom;
    private ClassroomMessage classroomMessage;
    /**
     * The DAO singletons are fetched when the job is built, not when it runs.
     */
    private ClassroomDao classroomDao = ClassroomDao.getInstance();
    private ClassroomMessageDao classroomMessageDao = ClassroomMessageDao.getInstance();

    public PublishClassRoomMessageJob() {
        // Every job made by the no-argument constructor passes this same group id to BaseJob.
        this("publish_classroomMessage_job");
    }

    public PublishClassRoomMessageJob(String groupId) {
        super(groupId);
    }

    @Override
    public void onAdded() {
        super.onAdded();
    }

    @Override
    public void onRun() throws Throwable {
        try {
            ClassroomMessage lastMessage = classroomMessageDao.getLastServingMessage(classroom
                    .getId());

            long lastMakeDate = 0;
            if (lastMessage != null) {
                lastMakeDate = lastMessage.getMakeDate();
            }

            // Keeps the new message ordered after stored ones. For example, a last stored time of
            // 1000 and an own makeDate of 998 gives 1005. With no stored message lastMakeDate is
            // 0, so any positive time is kept.
            if (classroomMessage.getMakeDate() <= lastMakeDate) {
                // 保证发送时间晚于最后一条消息
                classroomMessage.setMakeDate(lastMakeDate + 5);
            }

            // 把Classroom和ClassroomMessage数据先放入缓存
            classroomDao.insertOrUpdateServing(classroom);
            // The pending message is cached before the network calls, so it is stored even if they
            // fail.
            classroomMessageDao.insertOrUpdateServingMessage(classroomMessage, classroom.getId());

            String attachPicsJsonStr = genTargetPicJsonArrayStr(classroomMessage.getAttachPics());
            // The server returns a list of messages. Each one of user type gets the local cacheId
            // and status 0, so the cache entry keyed by that cacheId takes the server's version.
            List<ClassroomMessage> messages = ClassroomBiz.publish(classroom.getId(),
                    classroom.getOrgId(),
                    classroomMessage.getContent(), attachPicsJsonStr);

            // 把所有type为消息的记录的cacheId设为发布消息记录的cacheId，sendStatus设为发送成功
            for (ClassroomMessage message : messages) {
                if (message.getType() == ClassroomMessage.TYPE_FROM_USER) {
                    message.setCacheId(classroomMessage.getCacheId());
                    message.setSendStatus(0);
                }
            }

            // 设置最新消息
            ClassroomMessage latestMessage = messages.get(messages.size() - 1);
            classroom.setLastMessage(latestMessage);

            // 将该情况下的Classroom和List<ClassroomMessage>放入缓存
            classroomDao.insertOrUpdateServing(classroom);
            classroomMessageDao.insertOrUpdateServingMessages(messages, classroom.getId());

            EventBus.getDefault().post(
                    new InsertOrUpdateClassroomAndClassroomMessageEvent(classroom, messages));
        } catch (Exception e) {
            // One handler covers cache, upload and publish errors alike; it saves the message as
            // it stood, with its possibly moved makeDate.
            classroomMessage.setSendStatus(1);
            classroom.setLastMessage(classroomMessage);
            classroomDao.insertOrUpdateServing(classroom);
            classroomMessageDao.insertOrUpdateServingMessage(classroomMessage, classroom.getId());
            List<ClassroomMessage> temp = new ArrayList<>();
            temp.add(classroomMessage);
            EventBus.getDefault().post(
                    new InsertOrUpdateClassroomAndClassroomMessageEvent(classroom, temp));
        }
    }

    // 先上传所有尚未上传的图片文件，取得json字符串，再把所有图片的json字符串拼成json数组字符串
    private String genTargetPicJsonArrayStr(List<AttachPic> attachPics)
            throws BizFailure, ZYException {
        // A null or empty list yields "[]" with no uploads.
        if (attachPics == null || attachPics.size() == 0) {
            return "[]";
        }

        StringBuilder jsonArrayBuilder = new StringBuilder("[");
        for (AttachPic pic : attachPics) {
            String picUrl = pic.getPicUrl();
            // A pic whose json string is already set is not uploaded again. Storing the json
            // string on the pic lets a later run on the same object skip the upload.
            if (pic.getJsonString() == null) {
                // 开始上传图片
                if (picUrl.startsWith(LoadImageUtil.PREFIX_FILE)) {
                    // Removes the LoadImageUtil file prefix so the remainder can be opened as a
                    // File path.
                    picUrl = picUrl.replace(LoadImageUtil.PREFIX_FILE, "");
                }
                AttachPic targetPic = WeiboBiz.uploadPic(new File(picUrl));
                pic.setJsonString(targetPic.getJsonString());
            }
            jsonArrayBuilder.append(pic.getJsonString()).append(",");
        }

        // 去除最后一个","
        String jsonArrayStr = jsonArrayBuilder.length() > 1 ? jsonArrayBuilder
                .substring(0, jsonArrayBuilder.length() - 1) : jsonArrayBuilder.toString();
        jsonArrayStr += "]";
        return jsonArrayStr;
    }

    /**
     * @param classroom
     *            the classroom to set
     */
    public void setClassroom(Classroom classroom) {
        this.classroom = classroom;
    }


    /**
     * @param classroomMessage
     *            the classroomMessage to set
     */
    public void setClassroomMessage(ClassroomMessage classroomMessage) {
        this.classroomMessage = classroomMessage;
    }
}
