package com.quanoria.uv.chunk.buffer.chunks;

import com.quanoria.io.ByteArrayInputStream;
import com.quanoria.uv.chunk.Chunk;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * <p>
 * A control chunk carrying one 32-bit value (chunk size, acknowledgement, window size, bandwidth).
 * </p>
 */
public final class ValueChunk extends Chunk {

    private final byte[] data;

    public ValueChunk(final Chunk.Header header, final int value) {
        super(header);
        this.data = new byte[] {(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
        header.length = this.data.length;
    }

    @Override
    public int getSize() {
        return this.data.length;
    }

    @Override
    public InputStream openStream() throws IOException {
        return new ByteArrayInputStream(this.data);
    }

    @Override
    public int write(final OutputStream os, final int offset, final int size) throws IOException {
        final int n = Math.max(0, Math.min(size, this.data.length - offset));
        os.write(this.data, offset, n);
        return n;
    }
}
