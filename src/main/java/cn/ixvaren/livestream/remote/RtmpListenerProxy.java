/*
 * Forwards each callback to the wrapped listener and drops it when that listener is null;
 * RtmpHandler subclasses it to record status before forwarding.
 */
package cn.ixvaren.livestream.remote;

public class RtmpListenerProxy implements RtmpListener {
	private RtmpListener mListener;
	
	public RtmpListenerProxy(RtmpListener listener) {
		mListener = listener;
	}
	@Override
	public void onStarting(RtmpStatus status, int tries) {
		if (mListener != null) mListener.onStarting(status, tries);
	}
	@Override
	public void onStarted() {
		if (mListener != null) mListener.onStarted();
	}
	@Override
	public void onStopped(RtmpStatus status, String code, String description) {
		if (mListener != null) mListener.onStopped(status, code, description);
	}
	
}
