/*
 * Supplies the live stream's encoders and timing: an H.264 video encoder for the given frame size
 * at 15 fps and 500 kbit/s, an AAC encoder at 32 kbit/s for the caller's sample rate, and the
 * 44100 Hz rate and frame interval the base manager asks for.
 */
package cn.ixvaren.livestream;

import cn.ixvaren.livestream.encode.IAudioFrameEncoder;
import cn.ixvaren.livestream.encode.IVideoFrameEncoder;
import cn.ixvaren.livestream.encode.impl.AudioFrameAacRtmpEncoder;
import cn.ixvaren.livestream.encode.impl.VideoFrameAvcRtmpEncoder;

/**
 * The app's live stream: H.264 video at 15 frames per second and mono AAC audio at 44.1 kHz, both
 * packed for RTMP.
 */
public class LiveStreamManagerCust extends LiveStreamManager {

    private static final int FRAME_RATE = 15;
    private static final int VIDEO_BIT_RATE = 500 * 1000;
    private static final int SAMPLE_RATE = 44100;
    private static final int AUDIO_BIT_RATE = 32 * 1000;

    @Override
    protected IVideoFrameEncoder createVideoEncoder(int width, int height) {
        return new VideoFrameAvcRtmpEncoder().setVideoSize(width, height).setFrameRate(FRAME_RATE).setBitRate(VIDEO_BIT_RATE);
    }

    @Override
    protected IAudioFrameEncoder createAudioEncoder(int sampleRate) {
        return new AudioFrameAacRtmpEncoder().setSampleRate(sampleRate).setBitRate(AUDIO_BIT_RATE);
    }

    @Override
    protected int getCaptureInterval() {
        // Integer division gives 66 ms, so capture runs slightly faster than 15 frames per second,
        // at about 15.15.
        return 1000 / FRAME_RATE;
    }

    @Override
    protected int getSampleRate() {
        return SAMPLE_RATE;
    }
}
