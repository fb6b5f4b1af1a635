package com.talnetec.ixvaren.util.poll;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.JobManager;
import com.path.android.jobqueue.Params;
import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.JobManagerHolder;
import com.talnetec.ixvaren.api.biz.TerminalBiz;
import com.talnetec.ixvaren.local.AppLocalCache;
import com.talnetec.ixvaren.util.TerminalConfigUtil;

/**
 * 轮询配置信息：between startPoll and stopPoll, fetches the terminal config of the signed-in user
 * every AppLocalCache.getPollingInterval() ms on the config-polling job queue and saves it, so
 * feature switches made on the server reach a running app.
 */
public class ConfigPollHelper {

	private static ConfigPollHelper instance;

	/** Bumped by startPoll and stopPoll, so a poll queued by an earlier run does nothing. */
	private volatile int pollGeneration;
	private volatile boolean polling;

	private ConfigPollHelper() {
	}

	public static synchronized ConfigPollHelper getInstance() {
		if (instance == null) {
			instance = new ConfigPollHelper();
		}
		return instance;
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
		return JobManagerHolder.getInstance().getConfigPollingJobManager();
	}

	private void addPollJob(int generation, long delay) {
		getJobManager().addJobInBackground(new ConfigPollJob(generation, delay));
	}

	private class ConfigPollJob extends Job {
		private static final long serialVersionUID = 1L;
		private final int generation;

		ConfigPollJob(int generation, long delay) {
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
				TerminalConfigUtil.saveTerminalConfig(TerminalBiz.getTerminalConfig(App.getToken()));
			} catch (Exception e) {
				// A failed poll keeps the saved config; the next one runs after the interval.
				App.Logger.e("ConfigPollHelper", "poll failed: " + e);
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
