/*
 * Tracks play time for sinks: subclasses call updateTime for each packet, and time() reports the
 * last absolute timestamp seen.
 */
package com.quanoria.uv.client.video;

import com.quanoria.uv.client.IVideo;
import com.quanoria.uv.stream.MediaData;

/**
 * Base of video sinks: keeps the play time from the media timestamps and ignores metadata, cue
 * points and data frames unless a subclass handles them.
 */
public abstract class AbstractVideo implements IVideo {

    private volatile long time;

    protected void updateTime(final MediaData data) {
        // Packets with timestamp -1 leave the time unchanged, so time() holds the last known
        // value.
        if (data.hasAbsoluteTimestamp()) {
            this.time = data.timestamp;
        }
    }

    public void onMetaData(final Object metadata) {
    }

    public void onCuePoint(final Object cuepoint) {
    }

    public void onSetDataFrame(final String name, final Object data) {
    }

    @Override
    public void clear() {
    }

    @Override
    public void clearPlayBuffer() {
    }

    @Override
    public void reset() {
        // Back to zero; clear and clearPlayBuffer leave the time alone.
        this.time = 0;
    }

    @Override
    public long time() {
        return this.time;
    }
}
