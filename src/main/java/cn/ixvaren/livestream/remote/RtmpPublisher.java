/*
 * Publishes a stream on a connection that the caller supplies through init(connection), which must
 * come before startPublish. startPublish closes any earlier stream, creates a new one with
 * StreamListener attached, and sends publish. Server status codes then arrive in StreamListener,
 * which reports start or close to the listener and retries a bad name up to the configured limit.
 * mStopping, set by stopPublish, keeps a pending retry from publishing again after a stop.
 */
package cn.ixvaren.livestream.remote;

import android.util.Log;

import cn.ixvaren.livestream.LiveStreamConfig;
import cn.ixvaren.livestream.rtmp.UltraNetConnection;
import cn.ixvaren.livestream.rtmp.UltraNetStream;

import com.quanoria.uv.client.INetStream;

import java.util.Map;

public class RtmpPublisher  {
	protected String tag = getClass().getSimpleName();
	
	private RtmpConfig mConfig;
	private RtmpListener mListener;
	
	private UltraNetConnection mConnection;
	private UltraNetStream mNetStream;
	private StreamListener mListenerAdapter;
	
	private boolean mStopping;
	private int mBadNameRetryTimes;
	
	public RtmpPublisher() {
		init();
	}
	private void init() {
		mListenerAdapter = new StreamListener();
	}

	//Public operations
	public void init(UltraNetConnection connection) {
		mConnection = connection;
	}
	public void startPublish() {
		// Closing first keeps at most one stream and its listener attached at a time.
		stopPublish();
		mStopping = false;
		mBadNameRetryTimes = 0;
		
		mNetStream = new UltraNetStream(mConnection);
		mNetStream.addEventListener(mListenerAdapter);
		
		doStartPublish();
	}
	public void stopPublish() {
		mStopping = true;
		if (mNetStream == null) return;
		
		mNetStream.removeEventListener(mListenerAdapter);
		mNetStream.close();
		mNetStream = null;
	}

	private void doStartPublish() {
		if (mStopping) return;

		if (LiveStreamConfig.RTMP_REMOTE_DEBUG_ON) 
		    Log.i(tag, "Publishing to server, name = " + mConfig.getPublishName());
		
		// Record with a record name publishes as live, while Record with a null record name
		// publishes as record.
		RtmpConfig.StreamMode mode = mConfig.getStreamMode() == RtmpConfig.StreamMode.Live 
				|| mConfig.getRecordName() == null? mConfig.getStreamMode() : RtmpConfig.StreamMode.Live;//when recording under a record name, publish in live mode
		mNetStream.publish(mConfig.getPublishName(), mode.mode);
		// The retry count is passed as the tries value, so the first publish reports zero.
		mListener.onStarting(RtmpStatus.Publishing, mBadNameRetryTimes);
		
		if (mConfig.isUseVirtualConnection()) {
			mListener.onStarted();//virtual connection, report onStarted directly
			return;//directly return without waiting for the actual status returned from server
		}
	}
	
	class StreamListener extends INetStream.ListenerAdapter {
		@Override
		public void onNetStatus(final INetStream source, final Map<String, Object> info) {
			if (LiveStreamConfig.RTMP_REMOTE_DEBUG_ON) 
			    Log.v(tag, "Publisher#NetStream#onNetStatus: " + info);
			
			final String code = info.get("code").toString();
			final String description = String.valueOf(info.get("description"));
			
			if ("NetStream.Publish.Start".equals(code)) {
				mListener.onStarted();
			} else if ("NetStream.Unpublish.Success".equals(code)) {
				mListener.onStopped(RtmpStatus.PublishClosed, code, description);
			} else if ("NetStream.Publish.BadName".equals(code)) { 
				// The name may still be held on the server, so publishing is retried with the
				// connector's limit and delay before it counts as failed.
				if (mBadNameRetryTimes >= mConfig.getMaxConnectTimes()) {
					// With a maximum of 3, the first publish and three retries run before the
					// fourth BadName reports PublishFailed; with a maximum of 0, the first BadName
					// fails.
					mListener.onStopped(RtmpStatus.PublishFailed, code, description);
				} else {
					mBadNameRetryTimes++;
					if (mConfig.getReconnectDelay() > 0) {//if set timing republish
						mListener.onStarting(RtmpStatus.Publishing_Waiting, 0);
						try {
							// Blocks the thread delivering this status for the whole delay.
							Thread.sleep(mConfig.getReconnectDelay());
						} catch (InterruptedException e) {
							mListener.onStopped(RtmpStatus.PublishFailed, code, description);
							return;
						}
					}
					// Reuses the same stream, and returns without publishing if stopPublish ran
					// during the wait.
					doStartPublish();
				}
			}
		}
		@Override
		public void onIOError(final INetStream source, final String error) {
			super.onIOError(source, error);
			Log.e(tag, "Publisher#NetStream#onIOError: " + error);
		}
		@Override
		public void onAsyncError(final INetStream source, final String error, final Exception e) {
			super.onAsyncError(source, error, e);
			Log.e(tag, "Publisher#NetStream#onAsyncError: " + error, e);
		}
	}

	public void setConfig(RtmpConfig config) {
		mConfig = config;
	}
	public void setListener(RtmpListener listener) {
		mListener = listener;
	}
	public UltraNetStream getNetStream() {
		return mNetStream;
	}
}
