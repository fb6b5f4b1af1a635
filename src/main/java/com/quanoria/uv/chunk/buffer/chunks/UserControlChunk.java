package com.quanoria.uv.chunk.buffer.chunks;

import com.quanoria.io.ByteArrayInputStream;
import com.quanoria.uv.chunk.Chunk;
import com.quanoria.uv.chunk.buffer.RtmpCodec;
import com.quanoria.uv.message.UserControlMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * <p>
 * A chunk carrying a user control message.
 * </p>
 */
public final class UserControlChunk extends Chunk {

    private final byte[] data;

    public UserControlChunk(final Chunk.Header header, final UserControlMessage message) throws IOException {
        super(header);
        final ByteArrayOutputStream out = new ByteArrayOutputStream(14);
        RtmpCodec.writeEvent(out, message);
        this.data = out.toByteArray();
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
