/*
 * Wraps a MediaData packet as a chunk; size, stream and writes are all delegated to the media
 * object.
 */
package com.quanoria.uv.chunk.buffer.chunks;

import com.quanoria.uv.chunk.Chunk;
import com.quanoria.uv.stream.MediaData;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * <p>
 * A chunk carrying an audio, video or aggregate packet.
 * </p>
 */
public final class MediaChunk extends Chunk {

    private final MediaData media;

    public MediaChunk(final Chunk.Header header, final MediaData media) {
        super(header);
        this.media = media;
        // Overwrites the length of the header passed in with the media size, so that header must
        // belong to this chunk alone.
        header.length = media.size();
    }

    @Override
    public int getSize() {
        // Reads the size from the media object on every call rather than storing it.
        return this.media.size();
    }

    @Override
    public InputStream openStream() throws IOException {
        return this.media.read();
    }

    @Override
    public int write(final OutputStream os, final int offset, final int size) throws IOException {
        return this.media.write(os, offset, size);
    }
}
