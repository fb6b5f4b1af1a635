/*
 * Wraps a ByteArray slice as a chunk; the payload is shared, not copied, and it is written
 * straight from the slice's backing array. The subclasses for control messages build the slice and
 * then set the header length from it.
 */
package com.quanoria.uv.chunk.buffer.chunks;

import com.quanoria.io.ByteArray;
import com.quanoria.io.ByteArrayInputStream;
import com.quanoria.uv.chunk.Chunk;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * <p>
 * A chunk whose payload is a byte array slice.
 * </p>
 */
public class RawChunk extends Chunk {

    /**
     * Shared with whoever built the slice, so the bytes must not change while the chunk waits to
     * be written.
     */
    private final ByteArray data;

    public RawChunk(final Chunk.Header header, final ByteArray data) {
        super(header);
        this.data = data;
    }

    public RawChunk(final Chunk.Header header, final byte[] array, final int offset, final int length) {
        this(header, new ByteArray(array, offset, length));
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
        // The offset is relative to the slice start. For a slice at offset 10 with length 100,
        // write offset 90 and size 32 write 10 bytes starting at array index 100; an offset of 100
        // or more writes nothing.
        final int n = Math.max(0, Math.min(size, this.data.length - offset));
        os.write(this.data.array, this.data.offset + offset, n);
        return n;
    }
}
