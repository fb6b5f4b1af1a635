/*
 * Abstracts the byte transport under the protocol layer. The layer takes the streams for its
 * handshake, registers a Handler, then calls start, after which the connection drives reading by
 * calling the handler.
 */
package com.quanoria.uv.chunk;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * <p>
 * A transport connection: its streams, its properties ({@code useTunneling}, {@code maxUploadBandwidth},
 * {@code IOTimeout}, {@code __use_encryption__} ...) and its statistics. Once started, it calls its
 * handler whenever bytes are available and at short intervals when none are, and tells a handler
 * that is also a {@link Listener} when the connection is lost.
 * </p>
 */
public interface StreamConnection {

    abstract class Handler {
        /**
         * Gets the stream to read from and a count that may be 0 when the call is only a timer
         * tick.
         */
        public abstract void onDataAvailable(InputStream in, int bytesAvailable);
    }

    /**
     * Consulted only when the registered Handler also implements it; there is no separate setter
     * for it.
     */
    interface Listener {
        void onDisconnected(String reason);
    }

    InputStream getInputStream() throws IOException;

    OutputStream getOutputStream() throws IOException;

    Map<String, Object> getProperties();

    ConnectionStatistics getStatistics();

    String getName();

    void setHandler(Handler handler);

    void start();

    void close();
}
