/*
 * Serves a packet from a ByteArray slice, using its array, offset and length.
 */
package com.quanoria.uv.stream.support;

import com.quanoria.io.ByteArray;
import com.quanoria.io.ByteArrayInputStream;
import com.quanoria.uv.stream.MediaData;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * {@link MediaData} held in a byte array slice.
 */
public final class MediaDataByteArray extends MediaData {

    private static final long serialVersionUID = 1L;

    public final ByteArray payload;

    public MediaDataByteArray(final long rtime, final ByteArray payload) {
        super(rtime);
        this.payload = payload;
    }

    public MediaDataByteArray(final long rtime, final long timestamp, final ByteArray payload) {
        this(rtime, payload);
        // Sets the absolute time after the base constructor has left it at -1.
        this.timestamp = timestamp;
    }

    @Override
    public InputStream read() throws IOException {
        return new ByteArrayInputStream(this.payload);
    }

    @Override
    public int size() {
        return this.payload.length;
    }

    @Override
    public int tag() {
        // Masked with 0xFF so the byte comes back as 0 to 255; e.g. a stored -1 byte returns 255.
        return this.payload.length > 0 ? this.payload.array[this.payload.offset] & 0xFF : -1;
    }

    @Override
    public int write(final OutputStream os, final int offset, final int length) throws IOException {
        // Clamped to what is left past offset: with 10 bytes, offset 8 and length 5, it writes 2;
        // an offset at or past the end writes 0.
        final int size = Math.max(0, Math.min(length, this.payload.length - offset));
        os.write(this.payload.array, this.payload.offset + offset, size);
        return size;
    }
}
