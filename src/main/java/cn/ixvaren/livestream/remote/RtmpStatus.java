/*
 * Codes fall into ranges: below 10 is stopped, 10 to 19 is starting, and exactly 20 is started.
 */
package cn.ixvaren.livestream.remote;

public enum RtmpStatus {
	Init(0),
	Connecting(10), 
	Connecting_Waiting(11),
	Publishing(15),
	Publishing_Waiting(16),
	PublishFailed(18),
	PublishClosed(19),
	Ready(20),
	/**
	 * These stopped codes sit below 10 even though they are declared after Ready.
	 */
	Disconnected_Closed(2), 
	Disconnected_Failed(3), 
	Disconnected_Timeout(4),
	Disconnected_Interrupted(5);

	public final int code;
	private RtmpStatus(int code) {
		this.code = code;
	}
	
	public boolean isStarting() {
		return code >= 10 && code < 20;
	}
	public boolean isStopped() {
		return code < 10;
	}
	public boolean isStarted() {
		return code == 20;
	}
}
