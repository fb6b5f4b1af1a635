/*
 * Records mono 16-bit PCM on a background thread and hands each chunk it reads to the frame
 * listener as a fresh copy. publishFrame packages encoded frames and emits them through the
 * superclass's fireOnAudioData. setSampleRate and setFrameCaptureListener must run before
 * startCapture, because the recorder is built from the rate and the loop calls the listener
 * unchecked. stopCapture only clears the flag. The thread then stops and releases the recorder
 * once its current read returns.
 */
package cn.ixvaren.livestream.capture.impl;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;

import cn.ixvaren.livestream.capture.FramePackager;
import cn.ixvaren.livestream.capture.IAudioCapturer;
import cn.ixvaren.livestream.capture.IAudioFrameCaptureListener;

import com.quanoria.uv.client.microphone.AbstractMicrophone;
import com.quanoria.uv.stream.support.MediaDataByteArray;

public class AudioCapturer extends AbstractMicrophone implements IAudioCapturer {

    public static int AUDIO_SOURCE = AudioSource.MIC;
    public static int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
    public static int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;

    private AudioRecord mAudioRecord;
    private IAudioFrameCaptureListener mFrameCaptureListener;
    private boolean mIsRecording = false;
    /**
     * A private packager keeps audio timing deltas apart from video and from the shared instance.
     */
    private FramePackager mPackager = new FramePackager();

    private int mMinBufSize;
    private int mSampleRate;

    public AudioCapturer setSampleRate(int sampleRate) {
        mSampleRate = sampleRate;
        return this;
    }

    @Override
    public void setFrameCaptureListener(IAudioFrameCaptureListener listener) {
        mFrameCaptureListener = listener;
    }

    @Override
    public void startCapture() {
        // The minimum buffer size serves both as the recorder's buffer and as the size of each
        // read.
        mMinBufSize = AudioRecord.getMinBufferSize(mSampleRate, CHANNEL_CONFIG, AUDIO_FORMAT);
        mAudioRecord = new AudioRecord(AUDIO_SOURCE, mSampleRate, CHANNEL_CONFIG, AUDIO_FORMAT, mMinBufSize);
        mAudioRecord.startRecording();
        // The flag is set before the thread starts, so a stopCapture that runs before the thread
        // does still ends the loop.
        mIsRecording = true;
        new Thread() {
            @Override
            public void run() {
                super.run();
                // The scratch buffer is reused for every read, so each delivered frame is a copy
                // of exactly len bytes that the listener may keep.
                byte[] tmp = new byte[mMinBufSize];
                while (mIsRecording) {
                    int len = mAudioRecord.read(tmp, 0 ,mMinBufSize);
                    if (len > 0) {
                        byte[] frame = new byte[len];
                        System.arraycopy(tmp, 0, frame, 0, len);
                        mFrameCaptureListener.onFrameCaptured(frame);
                    }
                }
                // The recorder is stopped and released on the capture thread after the loop exits,
                // not by stopCapture.
                mAudioRecord.stop();
                mAudioRecord.release();
            }
        }.start();
    }

    @Override
    public void stopCapture() {
        mIsRecording = false;
    }

    @Override
    public void publishFrame(byte[] frameData, boolean isSpsPpsFrame) {
        MediaDataByteArray mediaFrame = mPackager.packageRtmpFrame(frameData, isSpsPpsFrame);
        fireOnAudioData(mediaFrame);
    }

    /**
     * get the lowest supported audio sample rate
     *
     * @return the sample rate, or 0 if none is supported
     */
    public static int getMinSupportedSampleRates() {
        // Rates are tried in ascending order, and the first with a positive minimum buffer size
        // wins. For example, if 4000 yields an error value and 8000 yields a positive size, the
        // method returns 8000.
        for (int rate : new int[] {4000, 8000, 11025, 16000, 22050, 44100}) {
            int minBufSize = AudioRecord.getMinBufferSize(rate, CHANNEL_CONFIG, AUDIO_FORMAT);
            if (minBufSize <= 0) {
                continue;
            }
            return rate;
        }
        return 0;
    }
}
