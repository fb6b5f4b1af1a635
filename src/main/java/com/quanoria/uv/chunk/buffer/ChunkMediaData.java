/*
 * Presents a Chunk as MediaData: reading, size and writing go straight to the chunk, and tag is
 * the first content byte, read once and cached.
 */
package com.quanoria.uv.chunk.buffer;

import com.quanoria.uv.chunk.Chunk;
import com.quanoria.uv.stream.MediaData;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * <p>
 * {@link MediaData} backed by a chunk.
 * </p>
 */
public final class ChunkMediaData extends MediaData {

    private static final long serialVersionUID = 1L;

    private final Chunk chunk;
    private int cachedTag = -1;

    public ChunkMediaData(final Chunk chunk) {
        super(chunk.header.timestamp);
        // Only a TYPE_FULL header sets the timestamp field explicitly to the header timestamp.
        if (chunk.header.type == Chunk.Header.TYPE_FULL) {
            this.timestamp = chunk.header.timestamp;
        }
        this.chunk = chunk;
    }

    @Override
    public InputStream read() throws IOException {
        return this.chunk.openStream();
    }

    @Override
    public int size() {
        return this.chunk.getSize();
    }

    @Override
    public int tag() {
        // Negative means not yet known; if opening or reading fails, including a null stream, or
        // the stream is empty, the tag stays -1 and is read again next call.
        if (this.cachedTag < 0) {
            try {
                this.cachedTag = this.chunk.openStream().read();
            } catch (final Exception e) {
                // ignore
            }
        }
        return this.cachedTag;
    }

    @Override
    public int write(final OutputStream os, final int offset, final int length)
            throws IOException {

        return this.chunk.write(os, offset, length);
    }
}
