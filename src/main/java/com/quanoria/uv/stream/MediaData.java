/*
 * An abstract packet carrying two times; subclasses provide the bytes through read, size, tag and
 * write.
 */
package com.quanoria.uv.stream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * One audio, video or FLV data packet in FLV tag body form. {@code rtime} is the time relative to
 * the previous packet of its kind; {@code timestamp} is the absolute time, or -1 when unknown.
 */
public abstract class MediaData implements Serializable {

    private static final long serialVersionUID = 1L;

    public long rtime;
    /**
     * Public and mutable, so any holder of the packet may change its times.
     */
    public long timestamp = -1;

    /**
     * Only rtime is set; timestamp stays -1 until a subclass or caller assigns it.
     */
    public MediaData(final long rtime) {
        this.rtime = rtime;
    }

    public boolean hasAbsoluteTimestamp() {
        // Zero counts as known; only negative values mean no absolute time.
        return this.timestamp >= 0;
    }

    /** Returns a stream over the packet bytes. */
    public abstract InputStream read() throws IOException;

    /** Returns the number of packet bytes. */
    public abstract int size();

    /** Returns the first packet byte (the FLV audio or video tag header byte), or -1. */
    public abstract int tag();

    /** Writes up to {@code length} bytes from {@code offset} and returns the number written. */
    public abstract int write(OutputStream os, int offset, int length) throws IOException;
}
