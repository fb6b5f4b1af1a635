/*
 * Counts the bytes of one connection. onRead and onWritten are called as bytes move, and the total
 * counters always run. The session counters run only after startCounting. onRead also tells the
 * monitor each time another acknowledgement window of bytes has arrived since the last notice.
 */
package com.quanoria.uv.chunk;

/**
 * <p>
 * Byte counters of a transport connection. The total counters take every byte of the connection,
 * the others only those after the handshake. The monitor hears of the received total each time
 * another acknowledgement window of bytes has come in.
 * </p>
 */
public final class ConnectionStatistics {

    public interface Monitor {
        void onBytesReceived(long bytesReceived);
    }

    private volatile long bytesRead;
    private volatile long bytesWritten;
    private volatile long totalBytesRead;
    private volatile long totalBytesWritten;
    private volatile long lastReadTime;
    private volatile long lastWriteTime;
    private volatile boolean counting;
    /**
     * Total bytes read when the monitor was last told.
     */
    private long acknowledged;
    /**
     * Zero, the default, turns acknowledgement notices off.
     */
    private int acknowledgementWindow;
    private Monitor monitor;

    public void setMonitor(final Monitor monitor) {
        this.monitor = monitor;
    }

    public void setAcknowledgementWindow(final int window) {
        this.acknowledgementWindow = window;
    }

    /** Starts counting the session bytes (after the handshake). */
    public void startCounting() {
        this.counting = true;
    }

    public void onRead(final int bytes) {
        // Zero and negative reads are ignored, and lastReadTime is not updated for them.
        if (bytes <= 0) {
            return;
        }
        this.totalBytesRead += bytes;
        if (this.counting) {
            this.bytesRead += bytes;
        }
        this.lastReadTime = System.currentTimeMillis();
        // The monitor is read once into a local so that the value checked is the value called.
        final Monitor m = this.monitor;
        // With a window of 2500 and reads of 1000 each, the third read brings the total to 3000,
        // the monitor gets 3000, and the next notice comes once the total reaches 5500.
        if (m != null && this.acknowledgementWindow > 0 && this.totalBytesRead - this.acknowledged >= this.acknowledgementWindow) {
            this.acknowledged = this.totalBytesRead;
            m.onBytesReceived(this.totalBytesRead);
        }
    }

    public void onWritten(final int bytes) {
        this.totalBytesWritten += bytes;
        if (this.counting) {
            this.bytesWritten += bytes;
        }
        this.lastWriteTime = System.currentTimeMillis();
    }

    public long getBytesRead() {
        // Stays 0 until startCounting has been called.
        return this.bytesRead;
    }

    public long getBytesWritten() {
        return this.bytesWritten;
    }

    public long getTotalBytesRead() {
        return this.totalBytesRead;
    }

    public long getTotalBytesWritten() {
        return this.totalBytesWritten;
    }

    public long getLastReadTime() {
        return this.lastReadTime;
    }

    public long getLastWriteTime() {
        return this.lastWriteTime;
    }
}
