/*
 * Describes a client connection by its settings map, its object encoding and the object that
 * receives server calls. It also defines a listener for three kinds of event: status maps, I/O
 * error text, and asynchronous errors with their exception. ListenerAdapter gives all three empty
 * bodies, so an implementer overrides only the events it wants.
 */
package com.quanoria.uv.client;

import com.quanoria.uv.ObjectEncoding;

import java.util.Map;

/**
 * A client connection to an RTMP application: its configuration, its object encoding and the
 * client object that receives the server's calls.
 */
public interface INetConnection {

    Map<String, Object> configuration();

    ObjectEncoding objectEncoding();

    Object client();

    interface Listener {
        void onNetStatus(INetConnection source, Map<String, Object> info);

        void onIOError(INetConnection source, String error);

        void onAsyncError(INetConnection source, String error, Exception e);
    }

    abstract class ListenerAdapter implements Listener {
        @Override
        public void onNetStatus(final INetConnection source, final Map<String, Object> info) {
        }

        @Override
        public void onIOError(final INetConnection source, final String error) {
        }

        @Override
        public void onAsyncError(final INetConnection source, final String error, final Exception e) {
        }
    }
}
