/*
 * Mirrors INetConnection for a single stream: close plus a client object, with the same
 * three-event listener that names the stream as its source. ListenerAdapter is abstract yet has no
 * abstract method, so it is used by subclassing and overriding only the needed callbacks.
 */
package com.quanoria.uv.client;

import java.util.Map;

/**
 * A stream over a client connection, published or played.
 */
public interface INetStream {

    void close();

    Object client();

    interface Listener {
        void onNetStatus(INetStream source, Map<String, Object> info);

        void onIOError(INetStream source, String error);

        void onAsyncError(INetStream source, String error, Exception e);
    }

    abstract class ListenerAdapter implements Listener {
        @Override
        public void onNetStatus(final INetStream source, final Map<String, Object> info) {
        }

        @Override
        public void onIOError(final INetStream source, final String error) {
        }

        @Override
        public void onAsyncError(final INetStream source, final String error, final Exception e) {
        }
    }
}
