/*
 * Runs a chain of jobs that reschedule themselves. startPoll queues the first PollJob with no
 * delay, and each PollJob polls once and queues the next one after the current interval. stopPoll
 * ends the chain by bumping pollGeneration and clearing the queue. The public methods are
 * synchronized, while the jobs read the volatile fields from the queue's threads.
 */
package com.talnetec.ixvaren.util.poll;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.JobManager;
import com.path.android.jobqueue.Params;
import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.local.AppLocalCache;

/**
 * 轮询：between startPoll and stopPoll, runs pollOnce every AppLocalCache.getPollingInterval() ms
 * on the subclass's job queue. A failed poll is skipped; the next one runs after the interval.
 */
public abstract class BasePollHelper {

	/** Bumped by startPoll and stopPoll, so a poll queued by an earlier run does nothing. */
	private volatile int pollGeneration;
	private volatile boolean polling;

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
		// clear() empties the whole JobManager of the subclass, not only the poll jobs. The bump
		// also stops a job that is already running: start gives generation 1, stop gives 2 and a
		// restart gives 3, so a generation-1 job that finishes later sees 1 != 3 and neither polls
		// nor queues another job.
		pollGeneration++;
		getJobManager().clear();
	}

	protected abstract JobManager getJobManager();

	protected abstract void pollOnce() throws Exception;

	private void addPollJob(int generation, long delay) {
		getJobManager().addJobInBackground(new PollJob(generation, delay));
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
				App.Logger.e(BasePollHelper.this.getClass().getSimpleName(), "poll failed: " + e);
			}
			// Checked again because stopPoll may have run while pollOnce was working.
			if (generation == pollGeneration) {
				// The interval is read again for every poll, so a changed interval applies from
				// the next one.
				addPollJob(generation, AppLocalCache.getPollingInterval());
			}
		}

		@Override
		protected void onCancel() {
		}

		@Override
		protected boolean shouldReRunOnThrowable(Throwable throwable) {
			// The queue never reruns a job. Exceptions from pollOnce are caught above, so the
			// chain continues through the next scheduled job.
			return false;
		}
	}
}
