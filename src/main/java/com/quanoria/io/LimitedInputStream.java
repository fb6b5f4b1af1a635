/*
 * Wraps another input stream and stops handing out data after a fixed number of bytes, counting a
 * remaining limit down on every read and skip. Once the limit reaches zero, reads return -1
 * without touching the source, and available never reports more than the limit.
 */
package com.quanoria.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream that limits the number of bytes available for reading
 *
 */
public final class LimitedInputStream extends InputStream {

    private final InputStream source;

    /**
     * Bytes still allowed; reduced by read, read(byte[], int, int) and skip.
     */
    private int available;

    /**
     * Constructor.
     *
     * @param source source input stream
     * @param available number of bytes available for reading
     */
    public LimitedInputStream(final InputStream source, final int available) {
        if (available < 0) {
            throw new IllegalArgumentException("Parameter 'available' is negative");
        }

        this.source = source;
        this.available = available;
    }

    @Override
    public int available() throws IOException {
        return Math.min(this.available, this.source.available());
    }

    @Override
    public int read() throws IOException {
        if (this.available > 0) {
            final int byte_ = this.source.read();
            --this.available;
            return byte_;
        }

        return -1;
    }

    @Override
    public int read(final byte[] b, final int off, final int len) throws IOException {
        if (this.available == 0 && len > 0) {
            return -1;
        }
        // The request is capped at the remaining limit, and only a positive count from the source
        // is subtracted, so -1 from the source leaves the limit unchanged.
        final int bytesRead = this.source.read(b, off, this.available < len ? this.available : len);
        if (bytesRead > 0) {
            this.available -= bytesRead;
        }
        return bytesRead;
    }

    @Override
    public long skip(final long n) throws IOException {
        final long bytesSkipped = Math.min(n, this.available);
        if (bytesSkipped <= 0) {
            return 0;
        }

        this.available -= bytesSkipped;
        return this.source.skip(bytesSkipped);
    }
}
