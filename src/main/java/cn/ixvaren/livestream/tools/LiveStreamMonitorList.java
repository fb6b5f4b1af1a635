/*
 * Asks the remote monitor for all streams and forwards each list of maps unless cancelled,
 * repeating on the base interval.
 */
package cn.ixvaren.livestream.tools;

import cn.ixvaren.livestream.remote.RtmpStreamMonitor;

import java.util.List;
import java.util.Map;

public class LiveStreamMonitorList extends LiveStreamMonitorIntervalCall {

	private RtmpStreamMonitor.RtmpStreamListCallback mCallback;

	public LiveStreamMonitorList setCallback(RtmpStreamMonitor.RtmpStreamListCallback callback) {
		super.setCallback(callback);
		mCallback = callback;
		return this;
	}

	@Override
	protected void doRemoteCall() {
		mRtmpStreamMonitor.listStreams(new RtmpStreamMonitor.RtmpStreamListCallback() {

			@Override
			public void onStreamListResult(List<Map<String, Object>> streamInfos) {
				if (!mCancelled) {
					mCallback.onStreamListResult(streamInfos);
				}
				resolveCallResult();
			}

			@Override
			public void onRemoteCallFailed(String tag, String msg) {
				resolveCallFailed(tag, msg);
				// The base has already reported the error and disconnected. This then applies the
				// same cancelled, zero-interval or repeat handling used for a result.
				resolveCallResult();
			}
		});
	}

}
