package cn.ixvaren.livestream.remote;

import android.util.Log;

import cn.ixvaren.livestream.LiveStreamConfig;
import cn.ixvaren.livestream.rtmp.UltraNetConnection;

import com.quanoria.uv.client.INetConnection;

import java.util.Map;

/**
 * Opens the connection on its own thread and keeps that thread parked until disconnect or a reset
 * wakes it. After waking, the thread closes the connection.
 */
public class RtmpConnector {
	protected String tag = getClass().getSimpleName();
	
	private RtmpConfig mConfig;
	private RtmpListener mListener;
	
	private UltraNetConnection mNetConnection;
	private INetConnection.ListenerAdapter mConnectionListener;
	
	private Object mConnectHoldObj = new Object();
	private boolean mConnected;
	private int mTryTimes;
	private int mReleaseCount;//guarded by mConnectHoldObj, bumped on every release of the connect thread
	
	public RtmpConnector() {
		init();
	}

	private void init() {
		mConnectionListener = new INetConnection.ListenerAdapter() {
			 
			@Override
			public void onNetStatus(final INetConnection source, final Map<String, Object> info) {
				if (LiveStreamConfig.RTMP_REMOTE_DEBUG_ON) 
				    Log.v(tag, "Connector#onNetStatus: " + info);
				  
				// Uses String.valueOf so that a missing "code" becomes the text "null" rather than
				// throwing.
				final String code = String.valueOf(info.get("code"));
				final String description = String.valueOf(info.get("description"));
				
				if ("NetConnection.Connect.Success".equals(code)) {
					if (mConfig.isClosing()) return;//the request has been cancelled yet, just return
					mConnected = true;
					mListener.onStarted();
				} else {
					mConnected = false;
					if ("NetConnection.Connect.Failed".equals(code) 
							|| "NetConnection.Connect.InvalidApp".equals(code)) {
						if (mConfig.isClosing()) {
							resetConnect();
							return;//the request has been cancelled yet, just return
						}
						if (mConfig.isUseVirtualConnection()) {
							return;//using virtual connection, just return
						}
						// mTryTimes counts attempts, including the first one. With a maximum of 3,
						// the third failure reports Disconnected_Failed.
						if (mTryTimes >= mConfig.getMaxConnectTimes()) {
							resetConnect();
							mListener.onStopped(RtmpStatus.Disconnected_Failed, code, description);
						} else {
							if (mConfig.getReconnectDelay() > 0) {//if set timing reconnect
								mListener.onStarting(RtmpStatus.Connecting_Waiting, 0);
								try {
									// This sleep blocks the callback thread that delivered the
									// status, not the connect thread.
									Thread.sleep(mConfig.getReconnectDelay());
									establishConnection();
								} catch (InterruptedException e) {
									resetConnect();
									mListener.onStopped(RtmpStatus.Disconnected_Interrupted, 
											code, description + ": Sleeping interrupted for reconnecting");
								}
							} else {//if set reconnect immediately
								establishConnection();
							}
						}
					} else if ("NetConnection.Connect.Closed".equals(code)) {
						// Resetting wakes the parked connect thread so that it can finish.
						resetConnect();
						if (mConfig.isClosing()) {
							//the request has been cancelled yet, just listener the close
							mListener.onStopped(RtmpStatus.Disconnected_Closed, code, description);
						} else {//disconnected or interrupted abnormally
							mListener.onStopped(RtmpStatus.Disconnected_Interrupted, code, description);
						}
					}
				}
			}
			@Override
			public void onIOError(final INetConnection source, final String error) {
				super.onIOError(source, error);
				if (LiveStreamConfig.RTMP_REMOTE_DEBUG_ON) 
				    Log.v(tag, "Connector#onIOError: " + error);
			}
			@Override
			public void onAsyncError(final INetConnection source, final String error, final Exception e) {
				super.onAsyncError(source, error, e);
				if (LiveStreamConfig.RTMP_REMOTE_DEBUG_ON) 
				    Log.v(tag, "Connector#onAsyncError: " + error);
			}
		};
	}

	//Public operations
	public void connect() {
		// Reset the count and any previous connection before starting, so that a new connect never
		// waits on an old thread.
		mTryTimes = 0;
		resetConnect();
		final int releaseCount;
		synchronized (mConnectHoldObj) {
			releaseCount = mReleaseCount;
		}
		new Thread() {
			@Override
			public void run() {
				super.run();
				// The closing flag is cleared on the new thread. A disconnect called before the
				// thread runs can therefore be overridden.
				mConfig.setClosing(false);
				establishConnection();
				synchronized (mConnectHoldObj) {
					try {
						// Stays parked until disconnectInternal notifies the hold object.
						while (mReleaseCount == releaseCount) {
							mConnectHoldObj.wait();
						}
					} catch (InterruptedException e) {
					}
				}
				closeConnection();
			};
		}.start();
	}
	public void disconnect() {
		mConfig.setClosing(true);
		disconnectInternal();
	}
	public void disconnectInternal() {
		synchronized (mConnectHoldObj) {
			mReleaseCount++;
			mConnectHoldObj.notifyAll();
		}
	}
	
	//Internal operations with NetConnection
	private void resetConnect() {
		clearConnection();
		disconnectInternal();
	}
	private void establishConnection() {
		// Closes the previous connection first, but keeps its listener attached.
		closeConnection();
		mNetConnection = new UltraNetConnection();
		mNetConnection.client(this);
		mNetConnection.addEventListener(mConnectionListener);
		
		// Counted before connecting, so the first attempt reports 1 to onStarting.
		mTryTimes++;
		if (LiveStreamConfig.RTMP_REMOTE_DEBUG_ON) 
		    Log.i(tag, "Connecting to server, url = " + mConfig.getRtmpUrl() 
				    + ", times = " + mTryTimes);
		mListener.onStarting(RtmpStatus.Connecting, mTryTimes);
		
		mConnected = true;
		mNetConnection.connect(mConfig.getRtmpUrl());
		if (mConfig.isUseVirtualConnection()) {
			mListener.onStarted();//virtual connection, report onStarted directly
			return;//directly return without waiting for the actual status returned from server
		}
	}
	private void clearConnection() {
		if (mNetConnection == null) return;
		mNetConnection.removeEventListener(mConnectionListener);
		closeConnection();
		mNetConnection = null;
	}
	private void closeConnection() {
		if (mNetConnection == null) return;
		// close is called from the connect call until a status other than Connect.Success arrives,
		// so that an attempt still in progress is closed too. A connection that failed or closed is
		// dropped without calling close.
		if (mConnected) {
			mNetConnection.close();
			mConnected = false;
		}
	}
	
	public void setConfig(RtmpConfig config) {
		mConfig = config;
	}
	public void setListener(RtmpListener listener) {
		mListener = listener;
	}
	public UltraNetConnection getNetConnection() {
		return mNetConnection;
	}
}
