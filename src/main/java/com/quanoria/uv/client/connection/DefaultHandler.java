/*
 * Gives every NetConnectionHandler callback an empty body, so it can be passed where a handler is
 * required but events are not wanted. It is neither final nor abstract, so it also serves as a
 * base that overrides only the callbacks of interest.
 */
package com.quanoria.uv.client.connection;

import java.util.Map;

/**
 * A handler that ignores every event.
 */
public class DefaultHandler implements NetConnectionHandler {

    @Override
    public void onNetStatus(final Map<String, Object> info) {
    }

    @Override
    public void onIOError(final String message) {
    }

    @Override
    public void onAcknowledgement(final long bytesAcknowledged, final long bytesReceived) {
    }

    @Override
    public void onPeerBandwidth(final int bandwidth) {
    }

    @Override
    public void onWindowAcknowledgementSize(final int size) {
    }

    @Override
    public void onMetaData(final Map<String, Object> info) {
    }

    @Override
    public void onPlayStatus(final Map<String, Object> info) {
    }

    @Override
    public void onCuePoint(final Map<String, Object> info) {
    }

    @Override
    public void onData(final String name, final Map<String, Object> data) {
    }
}
