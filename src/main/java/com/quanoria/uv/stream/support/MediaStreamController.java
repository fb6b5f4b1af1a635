/*
 * Paces media pulled from an IMediaStream so that audio and video reach this controller's
 * listeners at wall-clock times that follow their timestamps. play starts a 50 ms periodic task
 * that keeps calling stream.retrieve while the next delivery time is within bufferTime of now and
 * neither track has passed maxQueueTime. The DeliveryListener rebases each frame's timestamp,
 * schedules a one-shot task that fires the audio or video event after the configured delay, and
 * records exceptions and timeouts. Switching streams creates a new DeliveryListener linked to the
 * previous one, so the new stream's first frames are spaced after the old stream's last ones.
 */
package com.quanoria.uv.stream.support;

import com.quanoria.uv.stream.IMediaStream;
import com.quanoria.uv.stream.MediaData;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public final class MediaStreamController extends AbstractMediaStreamController {

	/**
	 * Upper bound on track timestamps for pulling; it stays 0 until play sets it, and a negative
	 * argument to play means no bound.
	 */
	private AtomicLong maxQueueTime = new AtomicLong(0);
	
	private AtomicInteger bufferTime = new AtomicInteger(500);

	private AtomicInteger audioDelay = new AtomicInteger(0);

	private AtomicInteger videoDelay = new AtomicInteger(0);

	private AtomicInteger timeout = new AtomicInteger(5000);

	/**
	 * Delta given to the first frame of each track after a stream switch, before the gap between
	 * the previous stream's tracks is added.
	 */
	private AtomicInteger firstMediaFrameRtime = new AtomicInteger(100);
	
	private ScheduledExecutorService scheduler = null;

	private boolean ownsScheduler = false;

	private long startTime = 0L;

	private ScheduledFuture<?> scheduledTask = null;
	
	private IMediaStream currentStream = null;

	private DeliveryListener deliveryListener = null;

	public MediaStreamController() {
		this(500, 1000, 1000);
	}

	public MediaStreamController(final int bufferTime, final int audioDelay, final int videoDelay) {
		this(bufferTime, audioDelay, videoDelay, null);
	}

	public MediaStreamController(final int bufferTime, final int audioDelay, final int videoDelay, final ScheduledExecutorService scheduler) {
		this.bufferTime.set(bufferTime);
		this.setAudioDelay(audioDelay);
		this.setVideoDelay(videoDelay);
		this.setScheduler(scheduler);
	}

	final private long elapsedTime() {
		return this.startTime > 0L ? System.currentTimeMillis()
				- this.startTime : 0L;
	}

	/**
	 * With bufferTime 500, a next delivery time 300 ms ahead allows another retrieve and one 600
	 * ms ahead does not, so about bufferTime of media stays scheduled ahead of the clock.
	 */
	private final boolean canRetrieve(final DeliveryListener listener,
			final long maxQueueTime, final long bufferTime, final long currentTimeMillis) {

		final long currentAudioTimestamp = listener.getAudioTimestamp();

		if (currentAudioTimestamp > maxQueueTime)
			return false;

		final long currentVideoTimestamp = listener.getVideoTimestamp();

		if (currentVideoTimestamp > maxQueueTime)
			return false;

		return listener.getDeliveryTime() - currentTimeMillis < bufferTime;
	}

	private void cancelScheduledTask() {
		if (this.scheduledTask != null) {
			this.scheduledTask.cancel(false);
		}

		this.scheduledTask = null;
	}

	@Override
	public void play(final IMediaStream stream, final long maxQueueTime) {
		if (this.startTime == 0) {
			this.startTime = System.currentTimeMillis();
		}

		this.maxQueueTime.set(maxQueueTime < 0 ? Long.MAX_VALUE : maxQueueTime);

		if (stream == null) {
			return;
		}

		if (this.currentStream == null) {
			this.fireOnStart(this.elapsedTime(), null);
		}

		// A different stream cancels the old pull task and gets a fresh DeliveryListener, so its
		// timestamps restart at 0; the old listener is kept as previous to align the first frames.
		if (this.currentStream != stream) {
			this.cancelScheduledTask();

			this.currentStream = stream;
			this.deliveryListener = new DeliveryListener(this.deliveryListener);
			this.fireOnStart(this.elapsedTime(), stream);
		}
		// Calling play again on the same stream replaces the periodic task already running.
		this.cancelScheduledTask();
		// The task reads the deliveryListener field anew on each run; with the default
		// single-thread scheduler it and every delivery task run one after another on the same
		// thread.
		this.scheduledTask = this.scheduler.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				final long currentTimeMillis = System.currentTimeMillis();

				while (canRetrieve(deliveryListener, MediaStreamController.this.maxQueueTime.get(),
						bufferTime.get(), currentTimeMillis)) {
					if (!stream.retrieve(deliveryListener)) {
						break;
					}
				}

				// wait until the last scheduled delivery is done
				if (!deliveryListener.isTaskDone()) {
					return;
				}

				// check if retrieve() raised exception or timed out
				if (deliveryListener.hasException()
						|| deliveryListener.isLate(timeout.get())) {
					return;
				}

				// nothing left to deliver: stop the stream
				cancelScheduledTask();

				fireOnStop(elapsedTime(), stream);
			}
		}, 0, 50, TimeUnit.MILLISECONDS);
	}

	@Override
	public void release() {
		this.cancelScheduledTask();

		// Only a scheduler this controller created is shut down; one passed in stays with its
		// owner.
		if (this.ownsScheduler && this.scheduler != null) {
			this.scheduler.shutdown();
		}

		this.fireOnStop(this.elapsedTime(), null);
		this.fireOnRelease(this.elapsedTime());

		super.release();
	}

	public void setAudioDelay(final int audioDelay) {
		this.audioDelay.set(audioDelay);
	}
	
	public void setFirstMediaFrameRtime(final int rtime) {
		this.firstMediaFrameRtime.set(rtime);
	}

	public void setScheduler(final ScheduledExecutorService scheduler) {
		// A scheduler this controller created is shut down before it is replaced.
		if (this.ownsScheduler) {
			this.scheduler.shutdown();
		}
		this.scheduler = scheduler == null ? Executors
				.newSingleThreadScheduledExecutor() : scheduler;
		// The controller owns the scheduler only when it created it, that is, when null was
		// passed.
		this.ownsScheduler = scheduler == null;
	}

	public void setTimeout(final int timeout) {
		this.timeout.set(timeout);
	}

	public void setVideoDelay(final int videoDelay) {
		this.videoDelay.set(videoDelay);
	}

	private class DeliveryListener extends IMediaStream.ListenerAdapter
			implements IMediaStream.IListener {

		private long audioStartTime = 0L;

		private long audioTimestamp = 0L;

		private long videoStartTime = 0L;

		private long videoTimestamp = 0L;

		private long nextDeliveryTime = 0L;

		private ScheduledFuture<?> deliveryTask = null;

		private Exception exception = null;

		private long lastTimeoutTime = 0L;

		private final DeliveryListener previous;

		public DeliveryListener(final DeliveryListener previous) {
			this.previous = previous;
		}

		public final long getAudioTimestamp() {
			return this.audioTimestamp;
		}

		public boolean isLate(final long timeout) {
			// lastTimeoutTime is set only by onTimeout, so this is false until a timeout arrives;
			// with next delivery 10000, timeout 5000 and a timeout at 16000 it is late.
			return this.nextDeliveryTime + timeout < this.lastTimeoutTime;
		}

		public final long getVideoTimestamp() {
			return this.videoTimestamp;
		}

		public final long getDeliveryTime() {
			return this.nextDeliveryTime;
		}

		public boolean isTaskDone() {
			return this.deliveryTask == null ? true : this.deliveryTask.isDone();
		}

		public boolean hasException() {
			return exception != null;
		}

		@Override
		public void onAudioData(final MediaData data) {
			final long currentTimeMillis = System.currentTimeMillis();
			final int audioDelay = MediaStreamController.this.audioDelay.get();

			// First audio frame for this listener: the timestamp base restarts at 0 and the
			// wall-clock start is taken from now.
			if (this.audioStartTime == 0L) {
				this.audioStartTime = currentTimeMillis;
				this.audioTimestamp = 0L;

				if (previous != null) {
					data.rtime = MediaStreamController.this.firstMediaFrameRtime.get();
					// After a stream switch the first audio delta is firstMediaFrameRtime plus how
					// far the old video track was ahead: old video 5000, old audio 4800 and the
					// default 100 give 300. This delta does not advance audioTimestamp.
					if (previous.videoTimestamp > previous.audioTimestamp) {
						data.rtime += previous.videoTimestamp - previous.audioTimestamp;
					}
				}
			} else {
				this.audioTimestamp += data.rtime;
			}
			data.timestamp = this.audioTimestamp;

			// Delay until the frame's wall-clock slot: audioDelay 1000, start T, timestamp 2000
			// and now T+500 give 2499 ms; a slot already passed gives 0.
			final long delay = Math.max((audioDelay + this.audioStartTime
					+ this.audioTimestamp - currentTimeMillis) - 1L, 0L);
			this.deliveryTask = MediaStreamController.this.scheduler
					.schedule(new Runnable() {
						@Override
						public void run() {
							MediaStreamController.this.fireOnAudioData(MediaStreamController.this.elapsedTime(), data);
						}
					}, delay, TimeUnit.MILLISECONDS);
			// Stores the slot without the configured delay, T+1999 in that example, which
			// canRetrieve compares with now against bufferTime.
			this.nextDeliveryTime = currentTimeMillis + (int) delay - audioDelay;
		}

		@Override
		public void onEnd(final long time) {
			// ignore
		}

		@Override
		public void onException(final long time, final Exception e) {
			this.exception = e;

			MediaStreamController.this.fireOnException(time, MediaStreamController.this.currentStream, e);
		}

		@Override
		public void onTimeout(final long time, final long timeout) {
			this.lastTimeoutTime = System.currentTimeMillis();

			MediaStreamController.this.fireOnTimeout(time, MediaStreamController.this.currentStream, timeout);
		}

		@Override
		public void onVideoData(final MediaData data) {
			final long currentTimeMillis = System.currentTimeMillis();
			final int videoDelay = MediaStreamController.this.videoDelay.get();

			if (this.videoStartTime == 0L) {
				this.videoStartTime = currentTimeMillis;
				this.videoTimestamp = 0L;

				if (previous != null) {
					data.rtime = MediaStreamController.this.firstMediaFrameRtime.get();
					// Mirror of the audio case: the first video delta grows by how far the old
					// audio track was ahead.
					if (previous.videoTimestamp < previous.audioTimestamp) {
						data.rtime += previous.audioTimestamp - previous.videoTimestamp;
					}
				}
			} else {
				this.videoTimestamp += data.rtime;
			}
			data.timestamp = this.videoTimestamp;

			final long delay = Math.max((videoDelay + this.videoStartTime
					+ this.videoTimestamp - currentTimeMillis) - 1L, 0L);
			this.deliveryTask = MediaStreamController.this.scheduler
					.schedule(new Runnable() {
						@Override
						public void run() {
							MediaStreamController.this.fireOnVideoData(MediaStreamController.this.elapsedTime(), data);
						}
					}, delay, TimeUnit.MILLISECONDS);
			this.nextDeliveryTime = currentTimeMillis + (int) delay - videoDelay;
		}
	}
}
