/*
 * Feeds audio and video packets to updateTime and keeps nothing else; FLV packets are dropped
 * without moving the time.
 */
package com.quanoria.uv.client.video;

import com.quanoria.uv.stream.MediaData;

/**
 * A video sink that drops the media, keeping only the play time.
 */
public final class EmptyVideo extends AbstractVideo {

    @Override
    public void onAudioData(final MediaData data) {
        updateTime(data);
    }

    @Override
    public void onVideoData(final MediaData data) {
        updateTime(data);
    }

    @Override
    public void onFlvData(final MediaData data) {
    }
}
