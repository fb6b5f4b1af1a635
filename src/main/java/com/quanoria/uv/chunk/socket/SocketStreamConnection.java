/*
 * Connects lazily: the first getInputStream or getOutputStream call opens the socket with the
 * configured connect and read timeout, so the handshake reads block for at most that long. start
 * then lowers the read timeout to POLL_MS and starts a daemon thread. That thread blocks on one
 * byte and pushes it back, so the handler can read the whole message, and a timeout becomes a call
 * with 0 bytes. Both streams count bytes into one ConnectionStatistics. close, a read error or the
 * end of the stream marks the connection closed, and disconnected notifies a Listener handler only
 * once.
 */
package com.quanoria.uv.chunk.socket;

import com.quanoria.uv.chunk.ConnectionStatistics;
import com.quanoria.uv.chunk.StreamConnection;

import java.io.BufferedOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * A {@link StreamConnection} over a TCP socket. The socket is opened when its streams are first
 * asked for (by the handshake). Once started, a thread of its own waits for bytes and calls the
 * handler with them, and every {@value #POLL_MS} ms without any, so queued chunks get written; at
 * the end of the stream or on a read error it tells a handler that is a {@link Listener}.
 * </p>
 */
public final class SocketStreamConnection implements StreamConnection {

    private static final int POLL_MS = 10;

    private final String host;
    private final int port;
    private final int timeoutMs;
    /**
     * Synchronized because the protocol layer and other callers may read or write it from
     * different threads.
     */
    private final Map<String, Object> properties = Collections.synchronizedMap(new HashMap<String, Object>());
    private final ConnectionStatistics statistics = new ConnectionStatistics();

    /**
     * Set once by open under the instance lock; input and output are derived from it and never
     * replaced.
     */
    private Socket socket;
    private PushbackInputStream input;
    private OutputStream output;
    /**
     * Volatile because setHandler may run on another thread than the read loop that reads it.
     */
    private volatile Handler handler;
    private volatile boolean closed;

    public SocketStreamConnection(final String host, final int port, final int timeoutMs) {
        this.host = host;
        this.port = port;
        this.timeoutMs = timeoutMs;
    }

    /**
     * Synchronized, so concurrent calls for the input and output streams open a single socket;
     * later calls return at once. It fails once closed, so a closed connection is never reopened.
     */
    private synchronized void open() throws IOException {
        if (this.closed) {
            throw new IOException("Connection is closed");
        }
        if (this.socket != null) {
            return;
        }
        final Socket s = new Socket();
        try {
            // Nagle's algorithm is turned off so small control chunks go out without delay.
            s.setTcpNoDelay(true);
            s.connect(new InetSocketAddress(this.host, this.port), this.timeoutMs);
            s.setSoTimeout(this.timeoutMs);
        } catch (final IOException e) {
            // Closes the unconnected socket before rethrowing, so a failed connect leaves socket
            // null and a later call can try again.
            s.close();
            throw e;
        }
        this.socket = s;
        // The pushback buffer holds exactly the one byte the read loop reads to detect data.
        // Counting sits beneath it, so a byte that is pushed back is counted only once.
        this.input = new PushbackInputStream(new CountingInputStream(s.getInputStream()), 1);
        // Counting sits beneath the buffer, so bytes are counted when the buffer flushes them to
        // the socket, not when a caller writes them.
        this.output = new BufferedOutputStream(new CountingOutputStream(s.getOutputStream()), 8192);
    }

    @Override
    public InputStream getInputStream() throws IOException {
        open();
        return this.input;
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        open();
        return this.output;
    }

    @Override
    public Map<String, Object> getProperties() {
        return this.properties;
    }

    @Override
    public ConnectionStatistics getStatistics() {
        return this.statistics;
    }

    @Override
    public String getName() {
        return "socket://" + this.host + ":" + this.port;
    }

    @Override
    public void setHandler(final Handler handler) {
        this.handler = handler;
    }

    @Override
    public void start() {
        final Socket s;
        synchronized (this) {
            s = this.socket;
        }
        // Does nothing if the streams were never requested or the connection is closed, so it must
        // be called after the handshake has opened the socket.
        if (s == null || this.closed) {
            return;
        }
        try {
            // From here on, every read that waits longer than POLL_MS throws
            // SocketTimeoutException, which the loop turns into an idle call.
            s.setSoTimeout(POLL_MS);
        } catch (final IOException e) {
            disconnected(e.getMessage());
            return;
        }
        this.statistics.startCounting();
        final Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                readLoop();
            }
        }, "rtmp-" + this.host + ":" + this.port);
        // A daemon thread, so an open connection does not keep the JVM running.
        reader.setDaemon(true);
        reader.start();
    }

    private void readLoop() {
        while (!this.closed) {
            final int b;
            try {
                // Blocks for at most POLL_MS while waiting for the first byte.
                b = this.input.read();
            } catch (final SocketTimeoutException e) {
                // No data arrived within the poll interval; the handler is still called, with 0
                // bytes, so it can write queued chunks.
                dispatch(0);
                continue;
            } catch (final IOException e) {
                disconnected(e.getMessage());
                return;
            }
            // -1 means the peer closed its side.
            if (b < 0) {
                disconnected("Connection closed by peer");
                return;
            }
            try {
                // Puts the byte back so the handler sees the message from its start. available()
                // includes the byte pushed back, so the count passed on is at least 1.
                this.input.unread(b);
                dispatch(this.input.available());
            } catch (final IOException e) {
                disconnected(e.getMessage());
                return;
            }
        }
    }

    private void dispatch(final int bytesAvailable) {
        // Reads the handler once, so a concurrent setHandler cannot change it between the null
        // check and the call.
        final Handler h = this.handler;
        if (h != null) {
            h.onDataAvailable(this.input, bytesAvailable);
        }
    }

    private void disconnected(final String reason) {
        // Only the first failure after an open state notifies; a failure that follows a user's
        // close() is reported to nobody.
        if (this.closed) {
            return;
        }
        // Closes before notifying, so the listener sees the connection already closed, and the
        // loop stops on its next check.
        close();
        final Handler h = this.handler;
        if (h instanceof Listener) {
            ((Listener) h).onDisconnected(reason);
        }
    }

    @Override
    public void close() {
        final Socket s;
        synchronized (this) {
            // Set under the same lock as open, so no socket can be opened after it. Closing the
            // socket also unblocks a pending read on the reader thread.
            this.closed = true;
            s = this.socket;
        }
        if (s != null) {
            try {
                s.close();
            } catch (final IOException ignored) {
            }
        }
    }

    /**
     * Counts each byte the socket delivers into the shared statistics; the single-byte read counts
     * only real bytes, not the end of the stream.
     */
    private final class CountingInputStream extends FilterInputStream {
        CountingInputStream(final InputStream in) {
            super(in);
        }

        @Override
        public int read() throws IOException {
            final int b = super.read();
            if (b >= 0) {
                SocketStreamConnection.this.statistics.onRead(1);
            }
            return b;
        }

        @Override
        public int read(final byte[] b, final int off, final int len) throws IOException {
            final int n = super.read(b, off, len);
            SocketStreamConnection.this.statistics.onRead(n);
            return n;
        }
    }

    private final class CountingOutputStream extends FilterOutputStream {
        CountingOutputStream(final OutputStream out) {
            super(out);
        }

        @Override
        public void write(final int b) throws IOException {
            // Counts bytes only after the underlying write returns, so a write that throws is not
            // counted.
            this.out.write(b);
            SocketStreamConnection.this.statistics.onWritten(1);
        }

        @Override
        public void write(final byte[] b, final int off, final int len) throws IOException {
            this.out.write(b, off, len);
            SocketStreamConnection.this.statistics.onWritten(len);
        }
    }
}
