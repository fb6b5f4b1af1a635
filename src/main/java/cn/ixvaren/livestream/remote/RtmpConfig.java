/*
 * Holds the settings that RtmpHandler passes to its connector, publisher and recorder as one
 * shared instance, so a change such as setClosing is seen by all three. Some setters return the
 * instance for chaining, while others return void.
 */
package cn.ixvaren.livestream.remote;

public class RtmpConfig {
	private String mRtmpUrl;//rtmp server address
	private String mPublishName;
	private StreamMode mStreamMode = StreamMode.Live;
	/**
	 * Limits connect attempts and also republish attempts after a bad-name status.
	 */
	private int mMaxConnectTimes;
	/**
	 * Passed to Thread.sleep before reconnecting or republishing; zero or less retries at once.
	 */
	private long mReconnectDelay;//time to wait before reconnecting to the server
	private boolean mAutoReconnect;
	private String mRecordName; //used for the recording file name when not in live mode
	private boolean mUseVirtualConnection;// report started without waiting for the server's status
	/**
	 * Set true by disconnect and false when a connect thread starts; callbacks check it to ignore
	 * events from a cancelled request.
	 */
	private boolean mClosing;
	
	public static enum StreamMode {
		/**
		 * The mode string is sent as the publish type.
		 */
		Live("live"), Record("record"), Append("append");
		public final String mode;
		StreamMode(String mode) {
			this.mode = mode;
		}
	}
	
	public RtmpConfig setRtmpUrl(String rtmpUrl) {
		mRtmpUrl = rtmpUrl;
		return this;
	}
	public RtmpConfig setPublishName(String publishName) {
		mPublishName = publishName;
		return this;
	}
	public RtmpConfig setRecordName(String recordName) {
		mRecordName = recordName;
		return this;
	}
	public void setStreamMode(StreamMode mode) {
		mStreamMode = mode;
	}
	public void setMaxConnectTimes(int times) {
		mMaxConnectTimes = times;
	}
	public void setReconnectDelay(long delay) {
		mReconnectDelay = delay;
	}
	public RtmpConfig setAutoReconnect(boolean auto) {
		mAutoReconnect = auto;
		return this;
	}
	public RtmpConfig setUseVirtualConnection(boolean use) {
		mUseVirtualConnection = use;
		return this;
	}
	public void setClosing(boolean closing) {
		mClosing = closing;
	}
	
	public String getRtmpUrl() {
		return mRtmpUrl;
	}
	public String getPublishName() {
		return mPublishName;
	}
	public String getRecordName() {
		return mRecordName;
	}
	public StreamMode getStreamMode() {
		return mStreamMode;
	}
	public int getMaxConnectTimes() {
		return mMaxConnectTimes;
	}
	public long getReconnectDelay() {
		return mReconnectDelay;
	}
	public boolean isAutoReconnect() {
		return mAutoReconnect;
	}
	public boolean isUseVirtualConnection() {
		return mUseVirtualConnection;
	}
	public boolean isClosing() {
		return mClosing;
	}
	
}
