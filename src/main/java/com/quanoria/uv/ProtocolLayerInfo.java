/*
 * An immutable snapshot of one layer's traffic counters, stamped with the wall-clock time in
 * milliseconds when it was built. The communication byte counters may differ from the plain ones.
 * The four-argument constructor makes them equal. The copy constructor duplicates a snapshot,
 * timestamp included.
 */
package com.quanoria.uv;

/**
 * Traffic counters of a protocol layer at the time it was taken.
 */
public final class ProtocolLayerInfo {

    public final long timestamp;
    public final long readBytes;
    public final long writtenBytes;
    public final long readPackets;
    public final long writtenPackets;
    public final long communicationReadBytes;
    public final long communicationWrittenBytes;

    /**
     * Communication bytes default to the plain byte counts, so a layer with no separate figure
     * reports the same numbers twice.
     */
    public ProtocolLayerInfo(final long readBytes, final long writtenBytes, final long readPackets, final long writtenPackets) {
        this(readBytes, writtenBytes, readPackets, writtenPackets, readBytes, writtenBytes);
    }

    public ProtocolLayerInfo(final long readBytes, final long writtenBytes, final long readPackets, final long writtenPackets,
            final long communicationReadBytes, final long communicationWrittenBytes) {
        // The timestamp is set here, so each new snapshot records when it was built.
        this.timestamp = System.currentTimeMillis();
        this.readBytes = readBytes;
        this.writtenBytes = writtenBytes;
        this.readPackets = readPackets;
        this.writtenPackets = writtenPackets;
        this.communicationReadBytes = communicationReadBytes;
        this.communicationWrittenBytes = communicationWrittenBytes;
    }

    /**
     * Unlike the other constructors, the copy keeps the source's timestamp rather than taking the
     * current time.
     */
    public ProtocolLayerInfo(final ProtocolLayerInfo info) {
        this.timestamp = info.timestamp;
        this.readBytes = info.readBytes;
        this.writtenBytes = info.writtenBytes;
        this.readPackets = info.readPackets;
        this.writtenPackets = info.writtenPackets;
        this.communicationReadBytes = info.communicationReadBytes;
        this.communicationWrittenBytes = info.communicationWrittenBytes;
    }

    @Override
    public String toString() {
        // Only the four plain counters are printed; the timestamp and communication bytes are left
        // out.
        return "ProtocolLayerInfo [" + this.readBytes + "," + this.writtenBytes + "," + this.readPackets + "," + this.writtenPackets + "]";
    }
}
