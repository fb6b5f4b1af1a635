/*
 * Starts server-side recording through RtmpStreamMonitor. init passes both the connection and the
 * config to the monitor, so setConfig must come before init, and startRecord only logs the
 * outcome.
 */
package cn.ixvaren.livestream.remote;

import android.util.Log;

import cn.ixvaren.livestream.rtmp.UltraNetConnection;

public class RtmpRecorder {
	protected String tag = getClass().getSimpleName();
	
	private RtmpConfig mConfig;
	private RtmpStreamMonitor mStreamMonitor;
	
	public RtmpRecorder() {
		mStreamMonitor = new RtmpStreamMonitor();
	}
	
	public void init(UltraNetConnection netConnection) {
		mStreamMonitor.init(netConnection);
		mStreamMonitor.setConfig(mConfig);
	}
	public void startRecord() {
		// Failure and success are only logged; no status reaches the handler's listener.
		mStreamMonitor.startRecord(new RtmpStreamMonitor.RtmpStreamStartRecordCallback() {
			@Override
			public void onRemoteCallFailed(String code, String description) {
				Log.e(tag, "startRecord failed, code = " + code 
						+ ", description = " + description);
			}
			@Override
			public void onStreamRecordStart(String record) {
				Log.v(tag, "startRecord result " + record);
			}
		});
	}
	
	public void setConfig(RtmpConfig config) {
		mConfig = config;
	}
}
