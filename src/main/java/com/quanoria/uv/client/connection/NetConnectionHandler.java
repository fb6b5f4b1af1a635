/*
 * A single callback interface for connection, stream and shared-object events;
 * SharedObjectSession, for one, reports property syncs through onData under the name onSync and
 * reports status through onNetStatus.
 */
package com.quanoria.uv.client.connection;

import java.util.Map;

/**
 * Receives the events of a connection, a stream or a shared object.
 */
public interface NetConnectionHandler {

    void onNetStatus(Map<String, Object> info);

    void onIOError(String message);

    void onAcknowledgement(long bytesAcknowledged, long bytesReceived);

    void onPeerBandwidth(int bandwidth);

    void onWindowAcknowledgementSize(int size);

    void onMetaData(Map<String, Object> info);

    void onPlayStatus(Map<String, Object> info);

    void onCuePoint(Map<String, Object> info);

    void onData(String name, Map<String, Object> data);
}
