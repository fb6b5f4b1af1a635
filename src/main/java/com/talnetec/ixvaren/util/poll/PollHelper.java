/*
 * Lazily created singleton that keeps the latest NewMessageCount. pollOnce reads the current
 * user's default organization and the newest cached weibo id for it from WeiboDao, and sends both
 * to UserBiz.countNew.
 */
package com.talnetec.ixvaren.util.poll;

import com.path.android.jobqueue.JobManager;
import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.JobManagerHolder;
import com.talnetec.ixvaren.api.biz.UserBiz;
import com.talnetec.ixvaren.jobs.event.UpdateNewMessageCountEvent;
import com.talnetec.ixvaren.local.data.WeiboDao;
import com.talnetec.ixvaren.model.NewMessageCount;

import org.greenrobot.eventbus.EventBus;

/**
 * 轮询新消息数：between startPoll and stopPoll, asks the server for the unread counts (weibo of
 * the default organization since the newest cached one, comments, likes, notifications ...) every
 * AppLocalCache.getPollingInterval() ms on the message-polling job queue, keeps the answer and
 * posts UpdateNewMessageCountEvent so the badges redraw.
 */
public class PollHelper extends BasePollHelper {

	private static PollHelper instance;

	/**
	 * Starts as an empty count and is only ever replaced by a non-null one, so getNewMessageCount
	 * never returns null.
	 */
	private NewMessageCount newMessageCount = new NewMessageCount();

	private PollHelper() {
	}

	public static synchronized PollHelper getInstance() {
		if (instance == null) {
			instance = new PollHelper();
		}
		return instance;
	}

	public NewMessageCount getNewMessageCount() {
		return newMessageCount;
	}

	@Override
	protected JobManager getJobManager() {
		return JobManagerHolder.getInstance().getMessagePollingJobManager();
	}

	@Override
	protected void pollOnce() throws Exception {
		int orgId = App.getCurrentUser().getDefaultOrgId();
		NewMessageCount count = UserBiz.countNew(orgId, WeiboDao.getInstance().getMaxWeiboID(orgId));
		// A null answer keeps the previous counts and posts no event.
		if (count != null) {
			newMessageCount = count;
			EventBus.getDefault().post(new UpdateNewMessageCountEvent());
		}
	}
}
