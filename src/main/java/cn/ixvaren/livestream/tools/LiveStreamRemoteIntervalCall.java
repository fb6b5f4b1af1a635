/*
 * Adds repetition. After each result the subclass's request runs again on the same connection once
 * the interval has passed. Cancel or a non-positive interval ends this with a disconnect.
 */
package cn.ixvaren.livestream.tools;

public abstract class LiveStreamRemoteIntervalCall extends
        LiveStreamRemoteCall {

    // milli seconds
    private static final int DEFAULT_INTERVAL_MS = 30000;

    /**
     * Zero by default, so a plain call() runs the request once and then disconnects.
     */
    private int mIntervalMs = 0;

    public LiveStreamRemoteIntervalCall() {
    }

    public void intervalCall() {
        intervalCall(DEFAULT_INTERVAL_MS);
    }

    public void intervalCall(int intervalMs) {
        mIntervalMs = intervalMs;
        call();
    }

    protected void resolveCallResult() {
        if (mCancelled) {
            disconnect();
            return;
        }
        if (mIntervalMs <= 0) {
            disconnect();
            return;
        }
        int startMs = 0;
        // Sleeps in 100 ms steps so a cancel takes effect within about 100 ms; for example, 30000
        // ms is 300 steps.
        while (startMs < mIntervalMs) {
            if (mCancelled) {
                break;
            }
            try {
                int sleep = 100; // check for cancellation every 100 ms
                Thread.sleep(sleep);
                startMs += sleep;
            } catch (InterruptedException e) {
                mCallback.onRemoteCallFailed(e.getClass().getName(),
                        "Sleep interrupted");
                return;
            }
        }
        if (mCancelled) {
            disconnect();
            return;
        }
        doRemoteCall();
    }

}
