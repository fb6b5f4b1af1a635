/*
 * Drives one streaming session in two stages. connect opens the connection through the connector,
 * and the connector's start callback begins publishing on that connection. Once publishing starts
 * in a non-live mode with a record name, the recorder is also asked to record. mStatus holds the
 * latest status from both stages and gates connect and disconnect. setConfig must be called before
 * connect, since the listeners read the config.
 */
package cn.ixvaren.livestream.remote;

import cn.ixvaren.livestream.rtmp.UltraNetStream;

public class RtmpHandler {
	protected String tag = getClass().getSimpleName();
	
	private RtmpConfig mConfig;
	private RtmpListener mListener;
	
	private RtmpStatus mStatus = RtmpStatus.Init;
	private RtmpConnector mConnector;
	private RtmpPublisher mPublisher;
	private RtmpRecorder mRecorder;
	
	public RtmpHandler() {
		init();
	}

	private void init() {
		mConnector = new RtmpConnector();
		mPublisher = new RtmpPublisher();
		mRecorder = new RtmpRecorder();
	}
	
	//Configure 
	public RtmpHandler setConfig(RtmpConfig config) {
		mConfig = config;
		
		mConnector.setConfig(mConfig);
		mPublisher.setConfig(mConfig);
		mRecorder.setConfig(mConfig);
		
		return this;
	}
	public void setListener(RtmpListener listener) {
		mListener = listener;
	}
	
	//Public operations
	public void connect() {
		// Only a stopped status (code below 10), such as the initial Init, allows a new
		// connection; a call while connecting or ready is ignored.
		if (!mStatus.isStopped()) return;
		
		mConnector.setListener(new RtmpListenerProxy(mListener){
			@Override
			public void onStarting(RtmpStatus status, int retry) {
				mStatus = status;
				super.onStarting(status, retry);
			}
			@Override
			public void onStarted() {
				// Connection success is not forwarded; the caller's onStarted comes only after
				// publishing starts.
				if (mConfig.isClosing() || mStatus.isStopped()) return;
				startPublish();
			}
			@Override
			public void onStopped(RtmpStatus status, String code, String description) {
				mStatus = status;
				super.onStopped(status, code, description);
			}
		});
		mConnector.connect();
	}
	public void disconnect() {
		if (mConfig == null) return;
		mConfig.setClosing(true);
		doDisconnect();
	}
	private void doDisconnect() {
		// Once a stop status is recorded nothing is closed here, though disconnect has still set
		// the closing flag.
		if (mStatus.isStopped()) return;
		if (mPublisher != null) mPublisher.stopPublish();
		if (mConnector != null) mConnector.disconnectInternal();
	}
	
	private void startPublish() {
		mPublisher.setListener(new RtmpListener() {
			@Override
			public void onStarting(RtmpStatus status, int retry) {
				mStatus = status;
				mListener.onStarting(mStatus, retry);
			}
			@Override
			public void onStarted() {
				mStatus = RtmpStatus.Ready;
				
				if (mConfig.getStreamMode() != RtmpConfig.StreamMode.Live 
						&& mConfig.getRecordName() != null) {
					startRecord();
				}
				
				mListener.onStarted();
			}
			@Override
			public void onStopped(RtmpStatus status, String code, String description) {
				// Other stop statuses, such as PublishClosed, are not forwarded to the caller.
				if (status == RtmpStatus.PublishFailed) {
					//TODO 发布失败(例如名称无效)时目前只是简单的断开连接
					doDisconnect();
				}
			}
		});
		mPublisher.init(mConnector.getNetConnection());
		mPublisher.startPublish();
	}
	private void startRecord() {
		mRecorder.init(mConnector.getNetConnection());
		mRecorder.startRecord();
	}
	
	//Getter and Setter
	public RtmpConfig getConfig() {
		return mConfig;
	}
	public RtmpStatus getStatus() {
		return mStatus;
	}
	public UltraNetStream getNetStream() {
		return mPublisher.getNetStream();
	}
}
