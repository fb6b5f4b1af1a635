/*
 * Receives a played stream's audio, video and FLV packets as MediaData, plus lifecycle calls;
 * StreamState falls back to EmptyVideo when it is given none.
 */
package com.quanoria.uv.client;

import com.quanoria.uv.stream.MediaData;

/**
 * The sink of a played stream's media.
 */
public interface IVideo {

    void onAudioData(MediaData data);

    void onVideoData(MediaData data);

    void onFlvData(MediaData data);

    /** Called when the stream begins. */
    void clear();

    /** Called when the stream ends. */
    void clearPlayBuffer();

    /** Called when the stream is a recorded one. */
    void reset();

    /** Returns the play time in milliseconds. */
    long time();
}
