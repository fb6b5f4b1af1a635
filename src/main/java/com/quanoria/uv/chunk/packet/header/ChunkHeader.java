/*
 * Wraps a received Chunk.Header for listeners. The header is stored by reference, not copied, and
 * toString prints it, or "null" when it is absent.
 */
package com.quanoria.uv.chunk.packet.header;

import com.quanoria.uv.chunk.Chunk;

/**
 * <p>
 * The header of a chunk as it was received, handed to protocol listeners.
 * </p>
 */
public final class ChunkHeader {

    public final Chunk.Header header;

    public ChunkHeader(final Chunk.Header header) {
        this.header = header;
    }

    @Override
    public String toString() {
        return String.valueOf(this.header);
    }
}
