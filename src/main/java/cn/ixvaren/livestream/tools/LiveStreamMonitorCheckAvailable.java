/*
 * Asks the remote monitor whether a stream is available and forwards the boolean answer, repeating
 * on the interval set by the base classes. setCallback must run before call, because the base
 * reports failures through the same callback.
 */
package cn.ixvaren.livestream.tools;

import cn.ixvaren.livestream.remote.RtmpStreamMonitor;

public class LiveStreamMonitorCheckAvailable extends
        LiveStreamMonitorIntervalCall {

    private RtmpStreamMonitor.RtmpStreamCheckAvailableCallback mCallback;

    public LiveStreamMonitorCheckAvailable setCallback(
            RtmpStreamMonitor.RtmpStreamCheckAvailableCallback callback) {
        super.setCallback(callback);
        mCallback = callback;
        return this;
    }

    @Override
    protected void doRemoteCall() {
        mRtmpStreamMonitor
                .checkStreamAvailable(new RtmpStreamMonitor.RtmpStreamCheckAvailableCallback() {

                    @Override
                    public void onStreamCheckAvailableResult(boolean available) {
                        if (!mCancelled) {
                            mCallback
                                    .onStreamCheckAvailableResult(available);
                        }
                        // Runs even when cancelled, so the base can disconnect, or sleep and then
                        // start the next check.
                        resolveCallResult();
                    }

                    @Override
                    public void onRemoteCallFailed(String tag, String msg) {
                        resolveCallFailed(tag, msg);
                    }
                });
    }

}
