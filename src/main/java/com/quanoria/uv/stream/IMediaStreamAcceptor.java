/*
 * A push-side sink for audio, video and notifications, released by its owner when done.
 */
package com.quanoria.uv.stream;

/**
 * Takes the packets of a media stream, for example to record them.
 */
public interface IMediaStreamAcceptor {

    void onAudioData(MediaData data);

    void onVideoData(MediaData data);

    void onNotify(Object notification);

    void release();
}
