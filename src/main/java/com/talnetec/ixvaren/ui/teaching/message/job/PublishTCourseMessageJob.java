/*
 * Runs in the background to save a pending course message locally, send it to the server through
 * TeachingBiz, then store the outcome and announce it. The course and the message must both be set
 * before the job runs. Whether the send succeeds or fails, the message and the course are written
 * again and an InsertOrUpdateTcourseOrTCourseMsgEvent is posted, so the list can replace its
 * submitting entry.
 */
package com.talnetec.ixvaren.ui.teaching.message.job;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.local.data.TCourseMessageDao;
import com.talnetec.ixvaren.local.data.TCourseMessageGroupDao;
import com.talnetec.ixvaren.ui.teaching.biz.TeachingBiz;
import com.talnetec.ixvaren.ui.teaching.event.InsertOrUpdateTcourseOrTCourseMsgEvent;
import com.talnetec.ixvaren.ui.teaching.model.TCourse;
import com.talnetec.ixvaren.ui.teaching.model.TCourseMessage;

import org.greenrobot.eventbus.EventBus;

public class PublishTCourseMessageJob extends BasePublishMessageJob {

	private TCourse course;
	private TCourseMessage courseMessage;
	
	private TCourseMessageGroupDao tCourseMessageGroupDao = TCourseMessageGroupDao.getInstance();
	private TCourseMessageDao tCourseMessageDao = TCourseMessageDao.getInstance();
	
	public PublishTCourseMessageJob(String groupId) {
		super(groupId);
	}
	
	public PublishTCourseMessageJob() {
		// Every job made with this constructor shares one fixed group id.
		this("publish_tcourse_message_job");
	}
	
	@Override
	public void onRun() throws Throwable {
		super.onRun();
		
		try {
			// Saving before the network call keeps the pending message in the local store even
			// when the send then fails.
			tCourseMessageGroupDao.insertOrUpdateOneCourse(course);
			tCourseMessageDao.insertOrUpdateOneCourseMessage(courseMessage);
			TCourseMessage result = TeachingBiz.publishCourseMessage(course.getId(), courseMessage.getContent());
			// The server result takes over the local cache id and job id, so
			// TCourseMessage.equals, which compares cache ids, still matches the pending entry.
			result.setCacheId(courseMessage.getCacheId());
			result.setJobId(courseMessage.getJobId());
			result.setSendStatus(0); // 提交成功
			this.courseMessage = result;
			course.setLastestMessage(courseMessage);
		} catch (Exception e) {
			App.Logger.e(group, "", e);
			courseMessage.setSendStatus(2); // 提交失败
			// 更新消息列表界面的lastestMessage
			course.setLastestMessage(courseMessage);
		}
		
		tCourseMessageDao.insertOrUpdateOneCourseMessage(courseMessage);
		tCourseMessageGroupDao.insertOrUpdateOneCourse(course);
		EventBus.getDefault().post(new InsertOrUpdateTcourseOrTCourseMsgEvent(course, courseMessage));
	}

	public void setCourse(TCourse course) {
		this.course = course;
	}

	public void setCourseMessage(TCourseMessage courseMessage) {
		this.courseMessage = courseMessage;
	}

}
