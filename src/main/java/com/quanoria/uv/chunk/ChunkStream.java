/*
 * Listener adds nothing to ConnectionStatistics.Monitor. ListenerAdapter gives an empty
 * onBytesReceived so that subclasses override only what they use.
 */
package com.quanoria.uv.chunk;

/**
 * <p>
 * Events of the byte stream under the chunks: a listener hears how many bytes have been received,
 * so that it can acknowledge them.
 * </p>
 */
public interface ChunkStream {

    interface Listener extends ConnectionStatistics.Monitor {
    }

    abstract class ListenerAdapter implements Listener {
        @Override
        public void onBytesReceived(final long bytesReceived) {
        }
    }
}
