/*
 * Drives one streaming session in a fixed order. init builds both capturers and the controller
 * proxies; start creates a new encode process and an RtmpHandler, then connects. The handler's
 * onStarted attaches the capturers and starts encoding, and onStopped or shutdown stops it.
 * Captured frames reach the process through mEncodeProcess, and frames captured while it is null
 * are dropped. Encoded frames come back through the callback set in newEncodeProcess and are
 * published by the capturer of their type.
 */
package cn.ixvaren.livestream;

import android.view.SurfaceView;

import cn.ixvaren.livestream.capture.IAudioFrameCaptureListener;
import cn.ixvaren.livestream.capture.ICapturerController;
import cn.ixvaren.livestream.capture.IVideoController;
import cn.ixvaren.livestream.capture.IVideoFrameCaptureListener;
import cn.ixvaren.livestream.capture.impl.AudioCapturer;
import cn.ixvaren.livestream.capture.impl.VideoCapturer;
import cn.ixvaren.livestream.encode.FrameEncodeCallback;
import cn.ixvaren.livestream.encode.FrameEncodeProcess;
import cn.ixvaren.livestream.encode.FrameType;
import cn.ixvaren.livestream.encode.IAudioFrameEncoder;
import cn.ixvaren.livestream.encode.IVideoFrameEncoder;
import cn.ixvaren.livestream.remote.RtmpConfig;
import cn.ixvaren.livestream.remote.RtmpHandler;
import cn.ixvaren.livestream.remote.RtmpListener;
import cn.ixvaren.livestream.remote.RtmpStatus;
import cn.ixvaren.livestream.rtmp.UltraNetStream;

/**
 * Wires a live stream together: camera and microphone capture go into a frame encode process,
 * whose encoded frames the capturers publish on the RTMP stream of an {@link RtmpHandler}. The
 * encode process starts once the server has accepted the publish, so the stream begins with the
 * codec headers. Subclasses choose the encoders.
 */
public abstract class LiveStreamManager {

    private VideoCapturer mVideoCapturer;
    private AudioCapturer mAudioCapturer;
    /**
     * Volatile, so a process that start sets or stopEncodeProcess clears is seen by the capture
     * callbacks. Every reader copies it to a local before the null check, so a clear between the
     * check and the call cannot lead to a call on null.
     */
    private volatile FrameEncodeProcess mEncodeProcess;
    private RtmpHandler mRtmpHandler;
    private RtmpConfig mConfig;
    private LiveStreamListener mListener;
    private IVideoController mVideoController;
    private ICapturerController mCapturerController;

    protected abstract IVideoFrameEncoder createVideoEncoder(int width, int height);

    protected abstract IAudioFrameEncoder createAudioEncoder(int sampleRate);

    /** Milliseconds between two captured preview frames. */
    protected abstract int getCaptureInterval();

    /** Sample rate of the captured audio. */
    protected abstract int getSampleRate();

    public void setLiveStreamListener(LiveStreamListener listener) {
        mListener = listener;
    }

    public void setConfig(RtmpConfig config) {
        mConfig = config;
    }

    /**
     * Sets up capture on the surface with the camera and the display rotation. Capture itself is
     * started through {@link #getCapturerController()}.
     */
    public void init(SurfaceView surfaceView, int cameraId, int displayRotation) {
        mVideoCapturer = new VideoCapturer(surfaceView);
        mVideoCapturer.setCameraId(cameraId).setScreenRotation(displayRotation);
        mVideoCapturer.setCaptureInterval(getCaptureInterval());
        // When the capturer picks no preview size, 640 by 480 is used, and the encoders built
        // later take that size.
        if (mVideoCapturer.determinePreviewSize() == null) {
            mVideoCapturer.setPreviewSize(640, 480);
        }
        mVideoCapturer.setFrameCaptureListener(new IVideoFrameCaptureListener() {
            @Override
            public void onFrameCaptured(byte[] frame, int cameraRotation) {
                // Before a session starts and after it stops the process is null, and the captured
                // frame is discarded.
                FrameEncodeProcess process = mEncodeProcess;
                if (process != null) process.submit(frame, FrameType.Video, cameraRotation);
            }
        });

        mAudioCapturer = new AudioCapturer().setSampleRate(getSampleRate());
        mAudioCapturer.setFrameCaptureListener(new IAudioFrameCaptureListener() {
            @Override
            public void onFrameCaptured(byte[] frame) {
                FrameEncodeProcess process = mEncodeProcess;
                if (process != null) process.submit(frame, FrameType.Audio, 0);
            }
        });

        // These are built only here, so getVideoController and getCapturerController return null
        // before init.
        mVideoController = new LiveStreamManagerInnerProxy.VideoControllerProxy(this, mVideoCapturer, mVideoCapturer);
        mCapturerController = new LiveStreamManagerInnerProxy.CapturerControllerProxy(mVideoCapturer, mAudioCapturer);
    }

    /**
     * Connects and publishes as the config says; the listener hears each attempt, the start and
     * the stop.
     */
    public void start() {
        // While the handler is still connecting or streaming, a repeated start does nothing; a
        // handler whose status is stopped gets replaced. init must have run first, because
        // newEncodeProcess reads the video capturer's preview size.
        if (mRtmpHandler != null && !mRtmpHandler.getStatus().isStopped()) return;
        // Each start makes a new process, so encoders never carry over from an earlier session.
        mEncodeProcess = newEncodeProcess();
        mRtmpHandler = new RtmpHandler().setConfig(mConfig);
        mRtmpHandler.setListener(new RtmpListener() {
            @Override
            public void onStarting(RtmpStatus status, int tries) {
                if (mListener != null) mListener.onLiveStreamConnecting(status, tries);
            }

            @Override
            public void onStarted() {
                UltraNetStream stream = mRtmpHandler.getNetStream();
                if (stream != null) {
                    // The capturers are attached before encoding starts, because they publish
                    // every encoded frame and need the stream in place.
                    stream.attachCamera(mVideoCapturer);
                    stream.attachAudio(mAudioCapturer);
                }
                FrameEncodeProcess process = mEncodeProcess;
                if (process != null) process.startProcess();
                if (mListener != null) mListener.onLiveStreamStart();
            }

            @Override
            public void onStopped(RtmpStatus status, String code, String description) {
                // The server's code and description are not passed on; the listener only gets the
                // status.
                stopEncodeProcess();
                if (mListener != null) mListener.onLiveStreamStop(status);
            }
        });
        mRtmpHandler.connect();
    }

    public void pause() {
        // Pauses the encoders of the current session through a proxy that getSteamController
        // builds anew on each call.
        getSteamController().pauseStreaming();
    }

    public void resume() {
        getSteamController().resumeStreaming();
    }

    /**
     * Stops capture and encoding, closes the stream and the connection.
     */
    public void shutdown() {
        // Capture stops first so that no new frames arrive, then the connection closes, then
        // encoding stops. The handler object is kept, and a later start replaces it only once its
        // status reads stopped.
        if (mCapturerController != null) mCapturerController.stopCapture();
        if (mRtmpHandler != null) mRtmpHandler.disconnect();
        stopEncodeProcess();
    }

    public IVideoController getVideoController() {
        return mVideoController;
    }

    public ICapturerController getCapturerController() {
        return mCapturerController;
    }

    public ILiveStreamController getSteamController() {
        // When no session is running, null encoders are passed to the proxy.
        FrameEncodeProcess process = mEncodeProcess;
        return new LiveStreamManagerInnerProxy.LiveStreamControllerProxy(
                process == null ? null : process.getVideoEncoder(),
                process == null ? null : process.getAudioEncoder());
    }

    /**
     * Replaces the video encoder with one for the current preview size; a running encode process
     * goes on with the new encoder.
     */
    public void resetVideoEncoder() {
        FrameEncodeProcess process = mEncodeProcess;
        if (process == null) return;
        IVideoFrameEncoder old = process.getVideoEncoder();
        int[] size = mVideoCapturer.getPreviewSize();
        IVideoFrameEncoder encoder = createVideoEncoder(size[0], size[1]);
        // The new encoder is opened only if the old one was open, and it is swapped in before the
        // old one is closed, so the process never holds a closed encoder in between.
        if (old != null && old.isOpen()) encoder.open();
        process.setVideoEncoder(encoder);
        if (old != null) old.close();
    }

    private FrameEncodeProcess newEncodeProcess() {
        // The encoders are sized from the preview size as it is when start is called.
        int[] size = mVideoCapturer.getPreviewSize();
        FrameEncodeProcess process = new FrameEncodeProcess();
        process.setVideoEncoder(createVideoEncoder(size[0], size[1]));
        process.setAudioEncoder(createAudioEncoder(getSampleRate()));
        process.setEncodeCallback(new FrameEncodeCallback() {
            @Override
            public void onFrameEncoded(byte[] frame, boolean isHeaderFrame, FrameType frameType) {
                // Sends each encoded frame to the capturer of its type, which publishes it on the
                // attached stream with the header flag passed through.
                if (frameType == FrameType.Video) {
                    mVideoCapturer.publishFrame(frame, isHeaderFrame);
                } else {
                    mAudioCapturer.publishFrame(frame, isHeaderFrame);
                }
            }
        });
        return process;
    }

    private void stopEncodeProcess() {
        FrameEncodeProcess process = mEncodeProcess;
        // The field is cleared before stopping, so capture callbacks stop submitting even while
        // stopProcess runs. A second call finds null and does nothing, which lets onStopped and
        // shutdown both call it.
        mEncodeProcess = null;
        if (process != null) process.stopProcess();
    }
}
