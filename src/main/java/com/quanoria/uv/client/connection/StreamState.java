/*
 * Bundles everything the connection tracks per stream into one object; the ids, stream and handler
 * are final, while the publishing flag, video sink and last status can be swapped.
 */
package com.quanoria.uv.client.connection;

import com.quanoria.uv.client.INetStream;
import com.quanoria.uv.client.IVideo;
import com.quanoria.uv.client.video.EmptyVideo;

import java.util.HashMap;
import java.util.Map;

/**
 * What the connection knows of one stream: its chunk stream and message stream ids, whether it
 * publishes, its video sink, its last status and its handler.
 */
public final class StreamState {

    /** Play buffer length announced to the server, in milliseconds. */
    private static final int BUFFER_LENGTH = 1000;

    public final int chunkStreamId;
    public final int streamId;
    public final INetStream stream;
    public final NetConnectionHandler handler;
    /**
     * These volatile fields may be replaced after construction and read from other threads.
     */
    public volatile boolean publishing;
    public volatile IVideo video;
    public volatile Map<String, Object> status = new HashMap<String, Object>();

    public StreamState(final int chunkStreamId, final int streamId, final INetStream stream, final NetConnectionHandler handler) {
        // Starts with an EmptyVideo sink, so video is never null unless null is passed to the
        // other constructor.
        this(chunkStreamId, streamId, stream, handler, new EmptyVideo());
    }

    public StreamState(final int chunkStreamId, final int streamId, final INetStream stream, final NetConnectionHandler handler, final IVideo video) {
        this.chunkStreamId = chunkStreamId;
        this.streamId = streamId;
        this.stream = stream;
        this.handler = handler;
        this.video = video;
    }

    public int getBufferLength() {
        // Always the fixed 1000 ms, whatever the stream's state.
        return BUFFER_LENGTH;
    }
}
