/*
 * Encodes one int as four bytes, most significant first, into a RawChunk and sets the header
 * length to 4.
 */
package com.quanoria.uv.chunk.buffer.chunks;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.chunk.Chunk;

/**
 * <p>
 * A control chunk carrying one 32-bit value (chunk size, acknowledgement, window size, bandwidth).
 * </p>
 */
public final class ValueChunk extends RawChunk {

    public ValueChunk(final Chunk.Header header, final int value) {
        // Each shift keeps one byte of the value. For example, 4096 becomes the bytes 0, 0, 16, 0.
        super(header, new ByteArray(new byte[] {(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value}));
        header.length = getSize();
    }
}
