/*
 * Lazily creates and caches one JobManager per kind of background work, reached through a single
 * shared holder instance. Each getter builds its manager on the first call from the same
 * configuration, which differs only in the logger tag, and returns the cached instance afterwards.
 * Every manager is limited to one consumer, so jobs in one queue run one after another, while
 * separate queues can run their jobs at the same time.
 */
package com.talnetec.ixvaren;

import android.content.Context;

import com.path.android.jobqueue.JobManager;
import com.path.android.jobqueue.config.Configuration;
import com.talnetec.ixvaren.util.ui.JobLogger;

/**
 * 持有多个独立的JobManager实例，每种任务场景各用一个队列
 */
public class JobManagerHolder {
	
	/**
	 * Created by the first getInstance call and then returned for the rest of the process.
	 */
	private static JobManagerHolder instance;
	
	/**
	 * Evaluated when the holder is constructed, so App must already supply its context by the
	 * first getInstance call. Every JobManager here is built from this context.
	 */
	private Context context = App.getAppContext();
	
	/**
	 * Each manager field stays null until its getter first runs. After that the same instance is
	 * returned, so all jobs added through it share one queue and one consumer.
	 */
	private JobManager publishWeiboJobManager;
	private JobManager publishPersonalLetterJobManager;
	private JobManager publishServingMessageJobManager;
	private JobManager publishMettingMessageJobManager;
	private JobManager publishClassroomMessageJobManager;
	private JobManager processPushedPersonalLetterJobManager;
	private JobManager processPushedTCourseMsgJobManager;
	private JobManager processPushedServingMsgJobManager;
	private JobManager processPushedMeetingMsgJobManager;
	private JobManager processPushedClassroomMsgJobManager;
	private JobManager messagePollingJobManager;
	private JobManager configPollingJobManager;
	private JobManager publishOneStepRelationMessageJobManager;
	private JobManager processPushedOneStepRelationMsgJobManager;
	private JobManager processPushedNoticeCenterMessageJobManager;
    private JobManager publishTCourseMessageJobManager;
	
	/**
	 * Private, so the only instance comes from getInstance.
	 */
	private JobManagerHolder() {
	}
	
	public static JobManagerHolder getInstance() {
		if (instance == null) {
			instance = new JobManagerHolder();
		}
		return instance;
	}

    /**
     * Builds a fresh Configuration on each call. Only the JobLogger tag changes between queues,
     * and that tag is what tells their log lines apart. Setting both minConsumerCount and
     * maxConsumerCount to 1 gives each queue a single consumer, so its jobs run one at a time. The
     * Integer.MAX_VALUE loadFactor keeps queue load from ever calling for an extra consumer, which
     * the maximum of 1 would forbid anyway.
     */
    private Configuration genJobManagerConfiguration(String loggerTag) {
        return new Configuration.Builder(context)
                .customLogger(new JobLogger(loggerTag))
                .minConsumerCount(1)//always keep at least one consumer alive
                .maxConsumerCount(1)//up to 1 consumers at a time
                .loadFactor(Integer.MAX_VALUE)
                .consumerKeepAlive(120)//wait 2 minute
                .build();
    }
	
	/**
	 * The first call builds the manager with its own tagged configuration; later calls return the
	 * cached one. Every getter below follows this same check-then-create pattern with its own
	 * field and tag.
	 */
	public JobManager getPublishTCourseMessageJobManager() {
		if (publishTCourseMessageJobManager == null) {
			publishTCourseMessageJobManager = new JobManager(context, 
					genJobManagerConfiguration("PUBLISH_TCOURSE_MESSAGE_JOB_MANAGER"));
		}
		return publishTCourseMessageJobManager;
	}
	
	/**
	 * Posts queued here wait behind each other but not behind personal letter or other message
	 * queues.
	 */
	public JobManager getPublishWeiboJobManager() {
		if (publishWeiboJobManager == null) {
			publishWeiboJobManager = new JobManager(context, 
					genJobManagerConfiguration("PUBLISH_WEIBO_JOB_MANAGER"));
		}
		return publishWeiboJobManager;
	}
	
	public JobManager getPublishPersonalLetterJobManager() {
		if (publishPersonalLetterJobManager == null) {
			publishPersonalLetterJobManager = new JobManager(context, 
					genJobManagerConfiguration("PUBLISH_PERSONAL_LETTER_JOB_MANAGER"));
		}
		return publishPersonalLetterJobManager;
	}
	
	public JobManager getPublishServingMessageJobManager() {
		if (publishServingMessageJobManager == null) {
			publishServingMessageJobManager = new JobManager(context, 
					genJobManagerConfiguration("PUBLISH_SERVING_MESSAGE_JOB_MANAGER"));
		}
		return publishServingMessageJobManager;
	}
	
	public JobManager getPublishMettingMessageJobManager() {
		if (publishMettingMessageJobManager == null) {
			publishMettingMessageJobManager = new JobManager(context, 
					genJobManagerConfiguration("PUBLISH_METTING_MESSAGE_JOB_MANAGER"));
		}
		return publishMettingMessageJobManager;
	}
	
	public JobManager getPublishClassroomMessageJobManager() {
		if (publishClassroomMessageJobManager == null) {
			publishClassroomMessageJobManager = new JobManager(context, 
					genJobManagerConfiguration("PUBLISH_CLASSROOM_MESSAGE_JOB_MANAGER"));
		}
		return publishClassroomMessageJobManager;
	}
	
	/**
	 * Each pushed-message processing queue is separate from its matching publish queue, so a slow
	 * publish job does not delay processing of a pushed message of the same kind.
	 */
	public JobManager getProcessPushedTCourseMsgJobManager() {
		if (processPushedTCourseMsgJobManager == null) {
			processPushedTCourseMsgJobManager = new JobManager(context, 
					genJobManagerConfiguration("PROCESS_PUSHED_TCOURSE_MSG_JOB_MANAGER"));
		}
		return processPushedTCourseMsgJobManager;
	}
	
	public JobManager getProcessPushedPersonalLetterJobManager() {
		if (processPushedPersonalLetterJobManager == null) {
			processPushedPersonalLetterJobManager = new JobManager(context, 
					genJobManagerConfiguration("PROCESS_PUSHED_PERSONAL_LETTER_JOB_MANAGER"));
		}
		return processPushedPersonalLetterJobManager;
	}
	
	public JobManager getProcessPushedServingMsgJobManager() {
		if (processPushedServingMsgJobManager == null) {
			processPushedServingMsgJobManager = new JobManager(context, 
					genJobManagerConfiguration("PROCESS_PUSHED_SERVING_MESSAGE_JOB_MANAGER"));
		}
		return processPushedServingMsgJobManager;
	}
	
	public JobManager getProcessPushedMeetingMsgJobManager() {
		if (processPushedMeetingMsgJobManager == null) {
			processPushedMeetingMsgJobManager = new JobManager(context, 
					genJobManagerConfiguration("PROCESS_PUSHED_MEETING_MESSAGE_JOB_MANAGER"));
		}
		return processPushedMeetingMsgJobManager;
	}
	
	public JobManager getProcessPushedClassroomMsgJobManager() {
		if (processPushedClassroomMsgJobManager == null) {
			processPushedClassroomMsgJobManager = new JobManager(context, 
					genJobManagerConfiguration("PROCESS_PUSHED_CLASSROOM_MESSAGE_JOB_MANAGER"));
		}
		return processPushedClassroomMsgJobManager;
	}
	
	/**
	 * Message polling and config polling have separate queues, so a long-running poll in one does
	 * not hold up the other.
	 */
	public JobManager getMessagePollingJobManager() {
		if (messagePollingJobManager == null) {
			messagePollingJobManager = new JobManager(context, 
					genJobManagerConfiguration("MESSAGE_POLLING_JOB_MANAGER"));
		}
		return messagePollingJobManager;
	}
	
	public JobManager getConfigPollingJobManager() {
		if (configPollingJobManager == null) {
			configPollingJobManager = new JobManager(context, 
					genJobManagerConfiguration("CONFIG_POLLING_JOB_MANAGER"));
		}
		return configPollingJobManager;
	}
	
	public JobManager getPublishOneStepRelationMessageJobManager() {
		if (publishOneStepRelationMessageJobManager == null) {
			publishOneStepRelationMessageJobManager = new JobManager(context, 
					genJobManagerConfiguration("PUBLISH_ONE_STEP_RELATION_MESSAGE_JOB_MANAGER"));
		}
		return publishOneStepRelationMessageJobManager;
	}
	
	public JobManager getProcessPushedOneStepRelationMsgJobManager() {
		if (processPushedOneStepRelationMsgJobManager == null) {
			processPushedOneStepRelationMsgJobManager = new JobManager(context, 
					genJobManagerConfiguration("PROCESS_PUSHED_ONE_STEP_RELATION_MESSAGE_JOB_MANAGER"));
		}
		return processPushedOneStepRelationMsgJobManager;
	}
	
	/**
	 * Built like the others. The tag passed here is the only name that identifies this queue in
	 * the logs.
	 */
	public JobManager getProcessPushedNoticeCenterMessageJobManager() {
		if (processPushedNoticeCenterMessageJobManager == null) {
			processPushedNoticeCenterMessageJobManager = new JobManager(context, 
					genJobManagerConfiguration("PROCESS_PUSHED_NOTICE_CENTER_MESSAGE_JOB_MANAGER"));
		}
		return processPushedNoticeCenterMessageJobManager;
	}
}
