/*
 * Fetches one stream's information as a map and passes it to the caller's callback, polling again
 * after each result when an interval is set. The typed callback is kept here for results and given
 * to the base for failures.
 */
package cn.ixvaren.livestream.tools;

import cn.ixvaren.livestream.remote.RtmpStreamMonitor;

import java.util.Map;

public class LiveStreamMonitorGet extends LiveStreamMonitorIntervalCall {

    private RtmpStreamMonitor.RtmpStreamGetCallback mCallback;

    public LiveStreamMonitorGet setCallback(RtmpStreamMonitor.RtmpStreamGetCallback callback) {
        super.setCallback(callback);
        mCallback = callback;
        return this;
    }

    @Override
    protected void doRemoteCall() {
        mRtmpStreamMonitor.getStream(new RtmpStreamMonitor.RtmpStreamGetCallback() {

            @Override
            public void onStreamGetResult(Map<String, Object> streamInfo) {
                if (!mCancelled) {
                    mCallback.onStreamGetResult(streamInfo);
                }
                // Runs after forwarding, so the base decides between disconnecting and the next
                // poll.
                resolveCallResult();
            }

            @Override
            public void onRemoteCallFailed(String tag, String msg) {
                resolveCallFailed(tag, msg);
            }
        });
    }

}
