/*
 * Lets callers pause and resume the outgoing stream as a whole, or its video or audio track alone,
 * and ask whether each track is paused.
 */
package cn.ixvaren.livestream;

/**
 * Pauses and resumes sending video, audio or both.
 */
public interface ILiveStreamController {

    void pauseStreaming();

    void resumeStreaming();

    void pauseVideoStreaming();

    void resumeVideoStreaming();

    void pauseAudioStreaming();

    void resumeAudioStreaming();

    boolean isVideoStreamingPause();

    boolean isAudioStreamingPause();
}
