/*
 * Thread base that only defines two status codes for reporting poll success or failure.
 */
package com.talnetec.ixvaren.poll;

public class PollThread extends Thread {
	protected static final int POLL_SUCCEED = 0x01;
	protected static final int POLL_FAILED  = 0x02;
}
