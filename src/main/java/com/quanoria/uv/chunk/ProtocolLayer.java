/*
 * Declares the protocol layer that sits on a StreamConnection, runs the handshake, sends invokes,
 * data, media and shared objects on numbered channels and streams, and reports what it reads to a
 * Listener. ListenerAdapter folds the layer's detailed callbacks into a smaller set of connection
 * hooks. It remembers the channel id of the last chunk header, so that the message events after it
 * can carry that id. The adapter therefore relies on onChunk arriving before the message events of
 * the same chunk; otherwise they report the previous chunk's id. DefaultListener overrides no
 * hook, so it drops every event.
 */
package com.quanoria.uv.chunk;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.ObjectEncoding;
import com.quanoria.uv.ProtocolLayerInfo;
import com.quanoria.uv.chunk.packet.header.ChunkHeader;
import com.quanoria.uv.message.InvokeMessage;
import com.quanoria.uv.message.SharedObjectMessage;
import com.quanoria.uv.message.UserControlMessage;
import com.quanoria.uv.stream.MediaData;

import java.io.IOException;
import java.util.Map;

/**
 * <p>
 * The protocol layer over a transport connection: handshake, sending commands, data and media in
 * chunks, and decoding what arrives into listener events.
 * </p>
 */
public interface ProtocolLayer extends ChunkProtocol {

    /**
     * Events of the layer: the decoded messages of {@link ChunkProtocol.Listener} plus the layer's
     * own reading, writing and failure events.
     */
    interface Listener extends ChunkProtocol.Listener {
        void onChunk(Chunk.Header header);

        void onDebug(String message, Object... args);

        void onDecodingError(int timestamp, int messageType, int streamId, byte[] data, Exception cause);

        void onDisconnect(String reason);

        void onTimeout(String reason);

        void onReadBegin();

        void onReadEnd();

        void onWriteBegin();

        void onWriteEnd();

        void onError(int errorCode, String reason, Exception cause);

        void onIOError(String message, Exception cause);
    }

    /**
     * Turns the layer's events into connection events: commands on stream 0 and on other streams,
     * media, data, shared objects, control messages, loss of the connection. Each write pass ends
     * with {@link #onIdle()}. Subclasses override the connection events they handle.
     */
    abstract class ListenerAdapter implements Listener {

        /**
         * Channel id of the most recent header passed to onChunk; the message callbacks read it to
         * label their events. It is volatile so that a callback on another thread sees the latest
         * value. It is 0 until the first onChunk.
         */
        private volatile int chunkStreamId;

        /**
         * Stores the channel id before handing on a ChunkHeader wrapper, so a message decoded from
         * this chunk reports the same id.
         */
        @Override
        public void onChunk(final Chunk.Header header) {
            this.chunkStreamId = header.channelId;
            onChunkHeader(new ChunkHeader(header));
        }

        @Override
        public void onDebug(final String message, final Object... args) {
            onLog(message, args);
        }

        /**
         * An undecodable message becomes an unknown message, carrying the channel id of the last
         * header plus the stream id, type, raw bytes and cause as received. The timestamp is not
         * passed on.
         */
        @Override
        public void onDecodingError(final int timestamp, final int messageType, final int streamId, final byte[] data, final Exception cause) {
            onUnknownMessage(this.chunkStreamId, streamId, messageType, data, cause);
        }

        /**
         * A disconnect becomes onConnectionClosed, while a timeout becomes onConnectionLost, so
         * subclasses can tell the two apart.
         */
        @Override
        public void onDisconnect(final String reason) {
            onConnectionClosed(reason);
        }

        @Override
        public void onTimeout(final String reason) {
            onConnectionLost(reason);
        }

        /**
         * The start and end of reads, and the start of writes, trigger no hook; only the end of a
         * write does, by calling onIdle.
         */
        @Override
        public void onReadBegin() {
        }

        @Override
        public void onReadEnd() {
        }

        @Override
        public void onWriteBegin() {
        }

        @Override
        public void onWriteEnd() {
            onIdle();
        }

        /**
         * Errors and I/O errors reach no connection hook; a subclass that needs them must override
         * these two methods directly.
         */
        @Override
        public void onError(final int errorCode, final String reason, final Exception cause) {
        }

        @Override
        public void onIOError(final String message, final Exception cause) {
        }

        /**
         * Chunk size, user control and window size are reported with 0 as their first argument,
         * not the remembered channel id.
         */
        @Override
        public void onChunkSize(final int timestamp, final int chunkSize) {
            onSetChunkSize(0, chunkSize);
        }

        @Override
        public void onAbort(final int timestamp, final int chunkStreamId) {
            // An abort only produces a log event whose single argument is the aborted chunk stream
            // id.
            onLog("onAbort", chunkStreamId);
        }

        /**
         * Acknowledgements are ignored entirely.
         */
        @Override
        public void onAcknowledgement(final int timestamp, final long sequenceNumber) {
        }

        @Override
        public void onUserControl(final int timestamp, final UserControlMessage message) {
            onUserControlMessage(0, message);
        }

        @Override
        public void onWindowAckSize(final int timestamp, final int windowSize) {
            onWindowAcknowledgementSize(0, windowSize);
        }

        @Override
        public void onPeerBandwidth(final int timestamp, final int bandwidth) {
            // Unlike the other control messages, peer bandwidth is reported with the remembered
            // channel id.
            onSetPeerBandwidth(this.chunkStreamId, bandwidth);
        }

        @Override
        public void onAudio(final int timestamp, final int streamId, final MediaData audio) {
            // Audio, video and aggregate packets go to onAudioData, onVideoData and onFlvData,
            // each labelled with the remembered channel id; the timestamp is not passed on.
            onAudioData(this.chunkStreamId, streamId, audio);
        }

        @Override
        public void onVideo(final int timestamp, final int streamId, final MediaData video) {
            onVideoData(this.chunkStreamId, streamId, video);
        }

        @Override
        public void onAggregate(final int timestamp, final int streamId, final MediaData aggregate) {
            onFlvData(this.chunkStreamId, streamId, aggregate);
        }

        /**
         * Data messages in AMF3 and AMF0 both reach onDataMessage, so the hook cannot tell the
         * encodings apart. Shared objects and commands keep the distinction through separate Flex
         * hooks.
         */
        @Override
        public void onAmf3Data(final int timestamp, final int streamId, final InvokeMessage data) {
            onDataMessage(this.chunkStreamId, streamId, data);
        }

        @Override
        public void onData(final int timestamp, final int streamId, final InvokeMessage data) {
            onDataMessage(this.chunkStreamId, streamId, data);
        }

        @Override
        public void onAmf3SharedObject(final int timestamp, final SharedObjectMessage sharedObject) {
            onFlexSharedObjectMessage(this.chunkStreamId, sharedObject);
        }

        @Override
        public void onSharedObject(final int timestamp, final SharedObjectMessage sharedObject) {
            onSharedObjectMessage(this.chunkStreamId, sharedObject);
        }

        @Override
        public void onAmf3Command(final int timestamp, final int streamId, final InvokeMessage command) {
            onFlexInvoke(this.chunkStreamId, streamId, command);
        }

        @Override
        public void onCommand(final int timestamp, final int streamId, final InvokeMessage command) {
            // Commands on stream 0 go to onInvoke and all others to onStreamInvoke. For example, a
            // command on stream 1 reaches onStreamInvoke with streamId 1. AMF3 commands always go
            // to onFlexInvoke, whatever their stream.
            if (streamId == 0) {
                onInvoke(this.chunkStreamId, streamId, command);
            } else {
                onStreamInvoke(this.chunkStreamId, streamId, command);
            }
        }

        // connection events

        public void onIdle() {
        }

        /**
         * The hooks below do nothing by default; each is reached only from the adapter methods
         * above, so a hook that is not overridden drops its event.
         */
        public void onLog(final String message, final Object... args) {
        }

        public void onChunkHeader(final ChunkHeader header) {
        }

        public void onUnknownMessage(final int chunkStreamId, final int streamId, final int type, final byte[] data, final Exception cause) {
        }

        public void onConnectionClosed(final String reason) {
        }

        public void onConnectionLost(final String reason) {
        }

        public void onSetChunkSize(final int streamId, final int chunkSize) {
        }

        public void onUserControlMessage(final int streamId, final UserControlMessage message) {
        }

        public void onWindowAcknowledgementSize(final int streamId, final int size) {
        }

        public void onSetPeerBandwidth(final int chunkStreamId, final int bandwidth) {
        }

        public void onAudioData(final int chunkStreamId, final int streamId, final MediaData data) {
        }

        public void onVideoData(final int chunkStreamId, final int streamId, final MediaData data) {
        }

        public void onFlvData(final int chunkStreamId, final int streamId, final MediaData data) {
        }

        public void onDataMessage(final int chunkStreamId, final int streamId, final InvokeMessage message) {
        }

        public void onSharedObjectMessage(final int chunkStreamId, final SharedObjectMessage message) {
        }

        public void onFlexSharedObjectMessage(final int chunkStreamId, final SharedObjectMessage message) {
        }

        public void onInvoke(final int chunkStreamId, final int streamId, final InvokeMessage message) {
        }

        public void onStreamInvoke(final int chunkStreamId, final int streamId, final InvokeMessage message) {
        }

        public void onFlexInvoke(final int chunkStreamId, final int streamId, final InvokeMessage message) {
        }
    }

    /** A listener that ignores every event. */
    final class DefaultListener extends ListenerAdapter {
        /**
         * One shared instance; the private constructor stops others from being made.
         */
        public static final DefaultListener INSTANCE = new DefaultListener();

        private DefaultListener() {
        }
    }

    void setTransportLayer(StreamConnection transportLayer) throws IOException;

    void handshake(boolean enable, Map<String, Object> userData) throws IOException;

    void setListener(Listener listener);

    String getTransportName();

    ConnectionStatistics getStatistics();

    ProtocolLayerInfo getInfo();

    void sendInvoke(int channel, int streamId, InvokeMessage invoke, ObjectEncoding objectEncoding) throws IOException;

    void sendAmf3Invoke(int channel, int streamId, InvokeMessage invoke) throws IOException;

    void sendData(int channel, int streamId, InvokeMessage invoke, ObjectEncoding objectEncoding) throws IOException;

    void sendAmf3Data(int channel, int streamId, InvokeMessage invoke) throws IOException;

    void sendRaw(int channel, int streamId, byte dataType, ByteArray data) throws IOException;

    void sendAudio(int channel, int streamId, MediaData media) throws IOException;

    void sendVideo(int channel, int streamId, MediaData media) throws IOException;

    void sendAggregate(int channel, int streamId, MediaData media) throws IOException;

    void sendSharedObject(SharedObjectMessage sharedObject, ObjectEncoding objectEncoding) throws IOException;

    void sendAmf3SharedObject(SharedObjectMessage sharedObject) throws IOException;

    /** Sets the buffer that received media is copied into. */
    void setCipher(byte[] cipher);

    int getQueuedBytes(int streamId);

    int getHeaderBytes(int streamId);

    int getPendingBytes();

    int clearBuffer(int streamId);

    void setBandwidth(int bandwidth);

    void releaseStream(int streamId);

    void close();
}
