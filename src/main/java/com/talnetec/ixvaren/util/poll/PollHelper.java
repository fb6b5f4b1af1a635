package com.talnetec.ixvaren.util.poll;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.JobManager;
import com.path.android.jobqueue.Params;
import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.JobManagerHolder;
import com.talnetec.ixvaren.api.biz.UserBiz;
import com.talnetec.ixvaren.jobs.event.UpdateNewMessageCountEvent;
import com.talnetec.ixvaren.local.AppLocalCache;
import com.talnetec.ixvaren.local.data.WeiboDao;
import com.talnetec.ixvaren.model.NewMessageCount;

import org.greenrobot.eventbus.EventBus;

/**
 * 轮询新消息数：between startPoll and stopPoll, asks the server for the unread counts (weibo of
 * the default organization since the newest cached one, comments, likes, notifications ...) every
 * AppLocalCache.getPollingInterval() ms on the message-polling job queue, keeps the answer and
 * posts UpdateNewMessageCountEvent so the badges redraw.
 */
public class PollHelper {

	private static PollHelper instance;

	private NewMessageCount newMessageCount = new NewMessageCount();
	/** Bumped by startPoll and stopPoll, so a poll queued by an earlier run does nothing. */
	private volatile int pollGeneration;
	private volatile boolean polling;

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

	public synchronized void startPoll() {
		if (polling) {
			return;
		}
		polling = true;
		pollGeneration++;
		addPollJob(pollGeneration, 0);
	}

	public synchronized void stopPoll() {
		polling = false;
		pollGeneration++;
		getJobManager().clear();
	}

	private JobManager getJobManager() {
		return JobManagerHolder.getInstance().getMessagePollingJobManager();
	}

	private void addPollJob(int generation, long delay) {
		getJobManager().addJobInBackground(new PollJob(generation, delay));
	}

	private void pollOnce() throws Exception {
		int orgId = App.getCurrentUser().getDefaultOrgId();
		NewMessageCount count = UserBiz.countNew(orgId, WeiboDao.getInstance().getMaxWeiboID(orgId));
		if (count != null) {
			newMessageCount = count;
			EventBus.getDefault().post(new UpdateNewMessageCountEvent());
		}
	}

	private class PollJob extends Job {
		private static final long serialVersionUID = 1L;
		private final int generation;

		PollJob(int generation, long delay) {
			super(new Params(1).delayInMs(delay));
			this.generation = generation;
		}

		@Override
		public void onAdded() {
		}

		@Override
		public void onRun() throws Throwable {
			if (generation != pollGeneration) {
				return;
			}
			try {
				pollOnce();
			} catch (Exception e) {
				// A failed poll is skipped; the next one runs after the interval.
				App.Logger.e("PollHelper", "poll failed: " + e);
			}
			if (generation == pollGeneration) {
				addPollJob(generation, AppLocalCache.getPollingInterval());
			}
		}

		@Override
		protected void onCancel() {
		}

		@Override
		protected boolean shouldReRunOnThrowable(Throwable throwable) {
			return false;
		}
	}
}
