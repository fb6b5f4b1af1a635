/*
 * Collects the payloads of a message's chunks into one array sized from the header's length, then
 * acts as a single chunk over the gathered bytes. Callers create it from the message header, call
 * append for each chunk in arrival order, and read the result through openStream or write. Reads
 * see only the bytes gathered so far.
 */
package com.quanoria.uv.chunk.buffer.assembly;

import com.quanoria.io.ByteArray;
import com.quanoria.io.ByteArrayInputStream;
import com.quanoria.io.ByteArrayOutputStream;
import com.quanoria.uv.chunk.Chunk;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * <p>
 * Joins the chunks of one message. The bytes of each chunk are copied, because received chunks
 * point into the read buffer.
 * </p>
 */
public final class ChunkAssembler extends Chunk {

    /**
     * Allocated at the full message length up front; size counts the bytes filled so far, and
     * reaches data.length once every byte has arrived.
     */
    private final byte[] data;
    /**
     * Only used by toString.
     */
    private final int pieces;
    private int size;

    public ChunkAssembler(final Chunk.Header header, final int pieces) {
        super(header);
        this.data = new byte[header.length];
        this.pieces = pieces;
    }

    public void append(final Chunk chunk) {
        // Clamps the copy to the space left, so a chunk longer than the message cannot overflow
        // the array. For example, with length 300 and 256 bytes already in, a 128-byte chunk
        // copies only 44.
        final int length = Math.min(chunk.getSize(), this.data.length - this.size);
        try {
            chunk.write(new ByteArrayOutputStream(this.data, this.size), 0, length);
        } catch (final IOException e) {
            // writing into an array of the right size does not fail
            throw new IllegalStateException(e);
        }
        this.size += length;
    }

    @Override
    public int getSize() {
        return this.size;
    }

    @Override
    public InputStream openStream() throws IOException {
        return new ByteArrayInputStream(new ByteArray(this.data, 0, this.size));
    }

    @Override
    public int write(final OutputStream os, final int offset, final int length) throws IOException {
        // The offset is within the gathered bytes. With size 300, offset 280 and length 64, n is
        // 20; any offset of 300 or more gives 0, and nothing is copied.
        final int n = Math.max(0, Math.min(length, this.size - offset));
        os.write(this.data, offset, n);
        return n;
    }

    @Override
    public String toString() {
        return "ChunkAssembler [" + this.header + ", " + this.size + " bytes, " + this.pieces + " pieces]";
    }
}
