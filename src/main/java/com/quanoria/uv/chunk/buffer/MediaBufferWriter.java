/*
 * Copies media data into one fixed byte array, item after item, and returns views over the copied
 * bytes; an item that would reach the end is written at offset 0 instead, so earlier views then
 * see overwritten bytes.
 */
package com.quanoria.uv.chunk.buffer;

import com.quanoria.io.ByteArray;
import com.quanoria.io.ByteArrayOutputStream;
import com.quanoria.uv.stream.MediaData;
import com.quanoria.uv.stream.support.MediaDataByteArray;

import java.io.IOException;

/**
 * <p>
 * Copies media data into a shared buffer, starting again at its beginning
 * when the data would not fit.
 * </p>
 */
public final class MediaBufferWriter {

    private byte[] buffer;
    private ByteArrayOutputStream stream;

    public MediaBufferWriter(final byte[] buffer) {
        this.buffer = buffer;
        this.stream = buffer != null ? new ByteArrayOutputStream(buffer) : null;
    }

    public MediaData append(final MediaData md) throws IOException {

        final int size = md.size();

        // The >= restarts even when an item would end exactly at the buffer end: 900 written plus
        // 100 in a 1000-byte buffer goes to offset 0.
        if (this.stream.getWritten() + size >= this.buffer.length) {
            this.stream = new ByteArrayOutputStream(this.buffer);
            md.write(this.stream, 0, size);

            return new MediaDataByteArray(md.rtime, md.timestamp,
                    new ByteArray(this.buffer, 0, size));
        }

        final int off = this.stream.getWritten();

        md.write(this.stream, 0, size);

        return new MediaDataByteArray(md.rtime, md.timestamp, new ByteArray(
                this.buffer, off, size));
    }
}
