/*
 * Implements every ProtocolLayer and ChunkProtocol method as a no-op or a zero result, so code
 * holding a layer can call it without checking whether a connection exists. Sends are discarded,
 * setters are ignored, counters read 0, and the only state is one statistics object.
 */
package com.quanoria.uv.chunk.buffer;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.ObjectEncoding;
import com.quanoria.uv.ProtocolLayerInfo;
import com.quanoria.uv.chunk.ConnectionStatistics;
import com.quanoria.uv.chunk.ProtocolLayer;
import com.quanoria.uv.chunk.StreamConnection;
import com.quanoria.uv.message.InvokeMessage;
import com.quanoria.uv.message.SharedObjectMessage;
import com.quanoria.uv.message.UserControlMessage;
import com.quanoria.uv.stream.MediaData;

import java.util.Map;

/**
 * The protocol layer of a connection that is not (or no longer) open: it sends nothing and reports
 * empty counters.
 */
public final class NullProtocolLayer implements ProtocolLayer {

    /**
     * Created once per instance and never updated here, so every caller sees the same object with
     * its initial counters.
     */
    private final ConnectionStatistics statistics = new ConnectionStatistics();

    @Override
    public int clearBuffer(final int streamId) {
        return 0;
    }

    /**
     * Returns null, so callers that print or compare the transport name must allow for null.
     */
    @Override
    public String getTransportName() {
        return null;
    }

    /**
     * Every send method returns at once and discards its message without throwing.
     */
    @Override
    public void sendRaw(final int channel, final int streamId, final byte dataType, final ByteArray data) {
    }

    @Override
    public void sendAmf3Data(final int channel, final int streamId, final InvokeMessage invoke) {
    }

    @Override
    public void sendData(final int channel, final int streamId, final InvokeMessage invoke, final ObjectEncoding objectEncoding) {
    }

    @Override
    public void sendAudio(final int channel, final int streamId, final MediaData media) {
    }

    @Override
    public void sendAcknowledgement(final long sequenceNumber) {
    }

    @Override
    public void setTransportLayer(final StreamConnection transportLayer) {
    }

    @Override
    public void setListener(final ProtocolLayer.Listener listener) {
    }

    @Override
    public void sendUserControl(final UserControlMessage userControl) {
    }

    @Override
    public void sendAmf3SharedObject(final SharedObjectMessage sharedObject) {
    }

    @Override
    public void sendSharedObject(final SharedObjectMessage sharedObject, final ObjectEncoding objectEncoding) {
    }

    /**
     * Returns without any I/O, so a caller continues as if the handshake had completed.
     */
    @Override
    public void handshake(final boolean enable, final Map<String, Object> userData) {
    }

    @Override
    public void setCipher(final byte[] cipher) {
    }

    /**
     * The byte counters all report 0, so a caller waiting for queues to drain never waits.
     */
    @Override
    public int getQueuedBytes(final int streamId) {
        return 0;
    }

    @Override
    public ConnectionStatistics getStatistics() {
        return this.statistics;
    }

    @Override
    public void sendAmf3Invoke(final int channel, final int streamId, final InvokeMessage invoke) {
    }

    @Override
    public void sendInvoke(final int channel, final int streamId, final InvokeMessage invoke, final ObjectEncoding objectEncoding) {
    }

    @Override
    public void sendVideo(final int channel, final int streamId, final MediaData media) {
    }

    @Override
    public int getHeaderBytes(final int streamId) {
        return 0;
    }

    /**
     * Builds a new ProtocolLayerInfo with four zero values on each call.
     */
    @Override
    public ProtocolLayerInfo getInfo() {
        return new ProtocolLayerInfo(0, 0, 0, 0);
    }

    @Override
    public void sendAggregate(final int channel, final int streamId, final MediaData media) {
    }

    @Override
    public int getPendingBytes() {
        return 0;
    }

    @Override
    public void sendChunkSize(final int chunkSize) {
    }

    /**
     * Does nothing, so it can be called any number of times.
     */
    @Override
    public void close() {
    }

    @Override
    public void sendWindowAcknowledgementSize(final int size) {
    }

    @Override
    public void sendPeerBandwidth(final int bandwidth) {
    }

    @Override
    public void releaseStream(final int streamId) {
    }

    @Override
    public void setBandwidth(final int bandwidth) {
    }

    @Override
    public void setWriteChunkSize(final int writeChunkSize) {
    }

    @Override
    public void setReadChunkSize(final int readChunkSize) {
    }
}
