/*
 * Creates the stream monitor once connected and keeps it so subclasses can send their requests on
 * it.
 */
package cn.ixvaren.livestream.tools;

import cn.ixvaren.livestream.remote.RtmpRemoteCall;
import cn.ixvaren.livestream.remote.RtmpStreamMonitor;

public abstract class LiveStreamMonitorIntervalCall extends
		LiveStreamRemoteIntervalCall {

	protected RtmpStreamMonitor mRtmpStreamMonitor;

	@Override
	protected RtmpRemoteCall initRemoteCall() {
		mRtmpStreamMonitor = new RtmpStreamMonitor();
		return mRtmpStreamMonitor;
	}

}
