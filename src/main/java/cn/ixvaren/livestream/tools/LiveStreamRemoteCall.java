/*
 * Runs one remote request over an RTMP connection. call starts connecting, and the remote call
 * object is created, configured and bound to the connection only after the listener sees the
 * start. Only then does the subclass issue its request. Connect and request failures go to the
 * shared callback and close the connection. setConfig and a subclass's setCallback must be called
 * before call.
 */
package cn.ixvaren.livestream.tools;

import cn.ixvaren.livestream.remote.RtmpConfig;
import cn.ixvaren.livestream.remote.RtmpConnector;
import cn.ixvaren.livestream.remote.RtmpListener;
import cn.ixvaren.livestream.remote.RtmpRemoteCall;
import cn.ixvaren.livestream.remote.RtmpStatus;

public abstract class LiveStreamRemoteCall {

    protected RtmpConfig mConfig;
    protected RtmpConnector mConnector;
    protected RtmpRemoteCall.RtmpRemoteCallCallback mCallback;

    /**
     * Set only by cancel and never cleared here, so a cancelled instance stays cancelled.
     */
    protected boolean mCancelled;

    private RtmpRemoteCall mRemoteCall;

    public LiveStreamRemoteCall() {
        mConnector = new RtmpConnector();
    }

    public LiveStreamRemoteCall setConfig(RtmpConfig config) {
        mConfig = config;
        mConnector.setConfig(mConfig);
        return this;
    }

    protected void setCallback(RtmpRemoteCall.RtmpRemoteCallCallback callback) {
        mCallback = callback;
    }

    public void call() {
        connect();
    }

    public void cancel() {
        mCancelled = true;
        if (mRemoteCall != null) {
            mRemoteCall.cancel();
        }
    }

    protected abstract RtmpRemoteCall initRemoteCall();

    protected abstract void doRemoteCall();

    protected void connect() {
        mConnector.setListener(new RtmpListener() {

            @Override
            public void onStopped(RtmpStatus status, String tag, String msg) {
                // A normal close after disconnect is not an error; any other stop status is
                // reported as a connect failure.
                if (status != RtmpStatus.Disconnected_Closed) {
                    onConnectFailed(tag, msg);
                }
            }

            @Override
            public void onStarted() {
                onConnectSuccess();
            }

            @Override
            public void onStarting(RtmpStatus status, int attempt) {
                // ignore
            }
        });
        mConnector.connect();
    }

    protected void disconnect() {
        mConnector.disconnect();
    }

    protected void onConnectFailed(String tag, String msg) {
        mCallback.onRemoteCallFailed(tag, msg);
        disconnect();
    }

    protected void onConnectSuccess() {
        // Cancel can arrive while the connection is starting; the link is then closed without
        // creating a remote call.
        if (mCancelled) {
            disconnect();
            return;
        }
        mRemoteCall = initRemoteCall();
        mRemoteCall.setConfig(mConfig);
        mRemoteCall.init(mConnector.getNetConnection());
        doRemoteCall();
    }

    protected void resolveCallFailed(String tag, String msg) {
        mCallback.onRemoteCallFailed(tag, msg);
        disconnect();
    }

}
