package com.quanoria.io;

import com.quanoria.transform.ByteTransform;

import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream that can apply {@link ByteTransform byte transform} during its operations.
 *
 */
public final class TransformInputStream extends InputStream {

    /** Source input stream */
    private final InputStream source;

    /** Byte transform */
    private ByteTransform transform = null;

    /**
     * Constructor.
     *
     * @param source input stream to wrap
     */
    public TransformInputStream(final InputStream source) {
        this.source = source;
    }

    /**
     * Constructor.
     *
     * @param source input stream to wrap
     * @param transform byte transform
     */
    public TransformInputStream(final InputStream source, final ByteTransform transform) {
        this.source = source;
        this.transform = transform;
    }

    public void setTransform(final ByteTransform bt) {
        this.transform = bt;
    }

    @Override
    public int available() throws IOException {
        return this.source.available();
    }

    @Override
    public void close() throws IOException {
        this.source.close();
    }

    @Override
    public int read() throws IOException {
        final int i = this.source.read();
        if (i < 0) {
            return i;
        }

        return (this.transform != null) ? this.transform.transform((byte) i) : i;
    }

    @Override
    public int read(final byte[] b, final int off, final int len) throws IOException {
        final int bytesRead = this.source.read(b, off, len);
        if (this.transform != null) {
            this.transform.transform(b, off, b, off, bytesRead);
        }

        return bytesRead;
    }

    @Override
    public long skip(final long n) throws IOException {
        final long bytesSkipped = Math.min(n, available());
        if (bytesSkipped <= 0) {
            return 0;
        }

        // keep the transform state in step with the skipped bytes
        if (this.transform != null) {
            for (int i = 0; i < bytesSkipped; ++i) {
                this.transform.transform((byte) 0);
            }
        }

        return this.source.skip(bytesSkipped);
    }
}
