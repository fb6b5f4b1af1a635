package com.talnetec.ixvaren.im.job;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.global.BaseJob;
import com.talnetec.ixvaren.im.manager.IMRelatedActivityStatusManager;
import com.talnetec.ixvaren.im.manager.MessageNotificationManager;
import com.talnetec.ixvaren.im.model.IMRelatedActivityStatus;
import com.talnetec.ixvaren.local.data.TCourseMessageDao;
import com.talnetec.ixvaren.local.data.TCourseMessageGroupDao;
import com.talnetec.ixvaren.ui.teaching.biz.TeachingBiz;
import com.talnetec.ixvaren.ui.teaching.event.InsertOrUpdateTcourseOrTCourseMsgEvent;
import com.talnetec.ixvaren.ui.teaching.event.ShowPushedMessageNotificationEvent;
import com.talnetec.ixvaren.ui.teaching.event.UpdateNewTechingMessageCount;
import com.talnetec.ixvaren.ui.teaching.model.TCourse;
import com.talnetec.ixvaren.ui.teaching.model.TCourseMessage;
import com.talnetec.ixvaren.ui.teaching.pref.TeachingPreference;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

/**
 * 处理推送来的课程消息:存储消息,更新课程消息组(最新消息、修改时间、未读数),
 * 发出更新事件及教学新消息数变化,并请求显示通知。
 */
public class ProcessPushedTCourseMsgJob extends BaseJob {

	private static final long serialVersionUID = 1L;

	private TCourseMessage message;
	private String messageType;
	private boolean notificationEnabled;
	private boolean soundEnabled;

	private transient TCourseMessageDao tCourseMessageDao = TCourseMessageDao.getInstance();
	private transient TCourseMessageGroupDao tCourseMessageGroupDao = TCourseMessageGroupDao.getInstance();

	public ProcessPushedTCourseMsgJob(TCourseMessage message, String messageType,
			boolean notificationEnabled, boolean soundEnabled) {
		super("process_pushed_tcourse_msg");
		this.message = message;
		this.messageType = messageType;
		this.notificationEnabled = notificationEnabled;
		this.soundEnabled = soundEnabled;
	}

	@Override
	public void onRun() throws Throwable {
		if (App.getCurrentUser() == null) {
			return;
		}

		long courseId = message.getCourseId();
		TCourse course = tCourseMessageGroupDao.getCourseByCourseId(courseId);
		if (course == null) {
			// 本地没有该课程,从服务端获取已加入的课程
			List<TCourse> courses = TeachingBiz.getJoinedCourseList();
			tCourseMessageGroupDao.insertOrUpdateCourses(courses);
			course = tCourseMessageGroupDao.getCourseByCourseId(courseId);
			if (course == null) {
				return;
			}
		}

		tCourseMessageDao.insertOrUpdateOneCourseMessage(message);

		// 正在查看该课程的消息时不增加未读数
		IMRelatedActivityStatus status = IMRelatedActivityStatusManager.getInstance().getTcourseStatus();
		boolean isViewing = status.isOpen() && ("" + courseId).equals(status.getCurGroupId());
		course.setLastestMessage(message);
		course.setMtime(message.getTimestamp());
		if (!isViewing) {
			course.setUnReadMessageCount(course.getUnReadMessageCount() + 1);
		}
		tCourseMessageGroupDao.insertOrUpdateOneCourse(course);

		EventBus.getDefault().post(new InsertOrUpdateTcourseOrTCourseMsgEvent(course, message));
		if (!isViewing) {
			EventBus.getDefault().post(new UpdateNewTechingMessageCount(1));
		}
		EventBus.getDefault().post(new ShowPushedMessageNotificationEvent(
				MessageNotificationManager.NotificationType.T_COURSE, message,
				notificationEnabled && TeachingPreference.getCourseMessageIfNotify(courseId), soundEnabled));
	}
}
