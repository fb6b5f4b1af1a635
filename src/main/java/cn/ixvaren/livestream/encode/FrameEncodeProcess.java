/*
 * Runs one background thread that encodes raw audio and video frames and forwards the encoded
 * bytes to a callback. Producers call submit, which queues the frame and wakes the thread through
 * mLockObj. run opens the encoders, drains the queue in processQueue, and closes the encoders in
 * reverse order when the loop ends. Frames are accepted only after startProcess has resumed
 * receiving and run has cleared mDestroyed. stopProcess ends the loop by setting mDestroyed and
 * waking the waiting thread. Encoders that implement IFrameEncoderCallbackable get this object as
 * their callback, so their output also passes through onFrameEncoded.
 */
package cn.ixvaren.livestream.encode;

import android.util.Log;

import cn.ixvaren.livestream.LiveStreamConfig;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 帧编码处理器<br>
 */
public class FrameEncodeProcess extends Thread implements FrameEncodeCallback{

    protected String tag = getClass().getSimpleName();

    /**
     * Bound on queued raw frames: submit drops the oldest frame when the size exceeds this, so
     * with one producer the queue peaks at 501 entries.
     */
    private static final int MAX_QUEUE_SIZE = 500;

    private IVideoFrameEncoder mVideoEncoder;

    private IAudioFrameEncoder mAudioEncoder;

    private FrameEncodeCallback mEncodeCallback;

    private Queue<FrameData> mFrameQueue = new ConcurrentLinkedQueue<>();

    /**
     * Monitor the worker waits on while the queue is empty; submit and stopProcess notify it.
     */
    private Object mLockObj = new Object();

    private boolean mStarted;

    /**
     * Starts true, so submit discards frames until run has opened the encoders and entered
     * processQueue.
     */
    private boolean mDestroyed = true;

    private boolean mPauseReceive = true;


    public void submit(byte[] frame, FrameType frameType,int rotation){

        // Frames that arrive while paused or before the worker is running are dropped, not queued.
        if (mDestroyed || mPauseReceive) return;

        // Drops the oldest frame, not the new one, so a slow encoder falls behind by at most the
        // queue bound.
        if (mFrameQueue.size()>MAX_QUEUE_SIZE) mFrameQueue.poll();

        mFrameQueue.offer(new FrameData(frame,frameType,rotation));
        if (LiveStreamConfig.LIVE_STREAM_DEBUG_ON) Log.v(tag,"Queue size: "+mFrameQueue.size());
        // Notifying under the lock wakes a worker blocked in processQueue so it drains the new
        // frame.
        synchronized (mLockObj){
            mLockObj.notifyAll();
        }

    }


    /**
     * Receiving is resumed first so frames are accepted as soon as run clears mDestroyed; the
     * thread is started only once.
     */
    public void startProcess(){
        resumeReceive();
        if (!mStarted){
            start();
            mStarted = true;
        }
    }


    /**
     * The worker leaves its loop and run's finally blocks close the encoders; the notify wakes it
     * if it is waiting on an empty queue.
     */
    public void stopProcess(){
        pauseReceive();
        mDestroyed = true;
        synchronized (mLockObj) {
            mLockObj.notifyAll();
        }
        mStarted = false;
    }


    public void pauseReceive(){
        mPauseReceive = true;
    }


    public void resumeReceive(){
        mPauseReceive = false;
    }


    @Override
    public void run() {
        super.run();

        // Nested try/finally closes the video encoder even if opening or using the audio encoder
        // throws.
        if (mVideoEncoder!=null) mVideoEncoder.open();
        try{
            if (mAudioEncoder!=null) mAudioEncoder.open();
            try {
                mDestroyed = false;
                processQueue();
                mDestroyed = true;
            }finally {
                if (mAudioEncoder!=null) mAudioEncoder.close();
            }
        }finally {
            if (mVideoEncoder!=null) mVideoEncoder.close();
        }
    }


    private void processQueue(){

        for (;;){

            // Checked before each drain so a stop request ends the loop without encoding further
            // frames.
            if (isInterrupted() || mDestroyed) break;

            for (;;){

                // The inner loop drains every queued frame until poll returns null, then falls
                // through to waiting.
                FrameData frameData = mFrameQueue.poll();
                if (frameData == null) break;
                byte[] encodedFrame = null;
                if (frameData.getFrameType() == FrameType.Video){
                    if (LiveStreamConfig.LIVE_STREAM_DEBUG_ON) Log.v(tag,"Encoding video frame, length = "+frameData.getFrame().length);
                    // Video frames carry their rotation to the encoder; audio frames are encoded
                    // from the bytes alone.
                    encodedFrame = mVideoEncoder.encode(frameData.getFrame(),frameData.getRotation());
                }else if (frameData.getFrameType() == FrameType.Audio){
                    if (LiveStreamConfig.LIVE_STREAM_DEBUG_ON) Log.v(tag,"Encoding audio frame, length = "+frameData.getFrame().length);
                    encodedFrame = mAudioEncoder.encode(frameData.getFrame());
                }

                // Results pass through this object's own onFrameEncoded so null results are
                // filtered out; the header flag is false here because headers reach the callback
                // straight from encoders that have one.
                onFrameEncoded(encodedFrame,false,frameData.getFrameType());

                if (LiveStreamConfig.LIVE_STREAM_DEBUG_ON) Log.v(tag,"Queue size: "+mFrameQueue.size());
            }

            if (isInterrupted() || mDestroyed) break;

            synchronized (mLockObj){
                try{
                    // Emptiness and stop state are rechecked while holding the lock, so a frame
                    // offered after the drain keeps the worker from waiting.
                    if (mFrameQueue.isEmpty() && !mDestroyed && !isInterrupted()) mLockObj.wait();
                }catch (InterruptedException ex){

                }
            }
        }

    }


    @Override
    public void onFrameEncoded(byte[] frame, boolean isHeaderFrame, FrameType frameType) {

        // Null means the encoder had no output ready or has already sent it through its own
        // callback; mEncodeCallback must be set before any non-null frame arrives.
        if (frame != null){
            if (LiveStreamConfig.LIVE_STREAM_DEBUG_ON) Log.v(tag,"Encode frame finished, type = "+frameType.name()+", length = "+frame.length);
            mEncodeCallback.onFrameEncoded(frame,isHeaderFrame,frameType);
        }else {
            if (LiveStreamConfig.LIVE_STREAM_DEBUG_ON) Log.v(tag,"Encode frame return null, type = "+frameType.name());
        }

    }


    public void setVideoEncoder(IVideoFrameEncoder videoEncoder) {
        mVideoEncoder = videoEncoder;
        // Registering this object routes frames sent by the encoder itself through onFrameEncoded
        // as well.
        if (mVideoEncoder instanceof IFrameEncoderCallbackable){
            ((IFrameEncoderCallbackable) mVideoEncoder).setEncodeCallback(this);
        }
    }


    public void setAudioEncoder(IAudioFrameEncoder audioEncoder) {
        mAudioEncoder = audioEncoder;
        if (mAudioEncoder instanceof IFrameEncoderCallbackable){
            ((IFrameEncoderCallbackable) mAudioEncoder).setEncodeCallback(this);
        }
    }


    public void setEncodeCallback(FrameEncodeCallback encodeCallback) {
        mEncodeCallback = encodeCallback;
    }


    public IVideoFrameEncoder getVideoEncoder() {
        return mVideoEncoder;
    }

    public IAudioFrameEncoder getAudioEncoder() {
        return mAudioEncoder;
    }

    /**
     * Holds one raw frame with its type and rotation from submit until the worker encodes it.
     */
    private static class FrameData{

        byte[] mFrame;
        FrameType mFrameType;
        private int mRotation;

        FrameData(byte[] frame,FrameType frameType, int rotation){
            mFrame = frame;
            mFrameType = frameType;
            mRotation = rotation;
        }

        byte[] getFrame(){
            return mFrame;
        }

        FrameType getFrameType(){
            return mFrameType;
        }

        public int getRotation() {
            return mRotation;
        }
    }
}
