/*
 * Receives status callbacks as a connection or publish starts and stops.
 */
package cn.ixvaren.livestream.remote;

public interface RtmpListener {
	public void onStarting(RtmpStatus status, int tries);
	public void onStarted();
	public void onStopped(RtmpStatus status, String code, String description);
}
