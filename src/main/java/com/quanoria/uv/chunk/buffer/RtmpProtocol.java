/*
 * Implements the chunk-level protocol layer. Each send method builds a chunk header from a message
 * type byte, a chunk stream ID from getChunkStreamId and a timestamp, wraps the payload in a chunk
 * and hands it to TransportHandler, which files it in one of two pending lists. When the transport
 * calls onDataAvailable, TransportHandler feeds input to InputReader, which cuts the bytes into
 * chunk headers and payloads, reassembles messages through the chunk table and decodes them to the
 * listener. It then passes the taken outgoing lists to the write strategy picked in configure.
 * setTransportLayer must run before handshake, which starts the transport; close stops the handler
 * and clears the shared state.
 */
package com.quanoria.uv.chunk.buffer;

import com.quanoria.io.ByteArray;
import com.quanoria.io.ByteArrayOutputStream;
import com.quanoria.uv.ObjectEncoding;
import com.quanoria.uv.ProtocolLayerInfo;
import com.quanoria.uv.amf.IObjectCreator;
import com.quanoria.uv.amf.ObjectReferenceTable;
import com.quanoria.uv.amf.support.DefaultObjectReferenceTable;
import com.quanoria.uv.chunk.ConnectionStatistics;
import com.quanoria.uv.chunk.ProtocolLayer;
import com.quanoria.uv.chunk.StreamConnection;
import com.quanoria.uv.chunk.buffer.chunks.MediaChunk;
import com.quanoria.uv.chunk.buffer.chunks.RawChunk;
import com.quanoria.uv.chunk.buffer.chunks.UserControlChunk;
import com.quanoria.uv.chunk.buffer.chunks.ValueChunk;
import com.quanoria.uv.chunk.buffer.handshake.EncryptionNegotiator;
import com.quanoria.uv.chunk.Chunk;
import com.quanoria.uv.chunk.ChunkPayload;
import com.quanoria.uv.message.InvokeMessage;
import com.quanoria.uv.message.SharedObjectMessage;
import com.quanoria.uv.message.UserControlMessage;
import com.quanoria.uv.stream.MediaData;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public final class RtmpProtocol implements ProtocolLayer {

   
    /**
     * Default size of the read and write buffers, used when a requested size is under 2048 bytes;
     * setMaxPacketSize also uses it as its lower bound.
     */
    private static final int DEFAULT_BUFFER_SIZE = 16384;

    private static final int STATE_IDLE = 0;
    private static final int STATE_ACTIVE = 1;
    private static final int STATE_WAITING = 2;
    private static final int STATE_DONE = 3;

    /**
     * Listener used until setListener installs another one and again after close, so eventListener
     * is never left null by these paths.
     */
    private static final ProtocolLayer.Listener DEFAULT_HANDLER = DefaultListener.INSTANCE;

    /**
     * Placeholders installed before configure and after TransportHandler.stop; they ignore all
     * input and report zero for every count.
     */
    private static final ReadHandler NULL_READ_HANDLER = new NullReadHandler();
    private static final WriteStrategy NULL_WRITE_STRATEGY = new NullWriteStrategy();
    /**
     * Default chunk stream IDs for messages of stream 0. Index 0 carries control messages, index 1
     * shared objects and invokes, index 2 video and index 3 audio, so any replacement array needs
     * at least four entries.
     */
    private static final int[] DEFAULT_CHUNK_STREAMS = new int[]{2, 3, 4, 5};

    private StreamConnection transportLayer = null;
    private TransportHandler transportHandler = null;
    private ChunkHeaderTable chunkTable = null;
    private ProtocolLayer.Listener eventListener = null;
    private ConnectionStatistics.Monitor monitor = null;

    private IObjectCreator objectCreator = null;

    private ObjectReferenceTable amfSerializer = null;
    /**
     * Passed to EncryptionNegotiator.negotiate during handshake; setPingInterval keeps it
     * positive.
     */
    private int pingInterval = 30;
    /**
     * A negative value turns the inactivity check in isInactive off.
     */
    private int inactivityTimeout = 30; // [s]
    /**
     * Upper bound on an incoming message length that InputReader will wait for before reporting
     * error code 3.
     */
    private int maxPacketSize = 2 * 1024 * 1024; // [B]
    /**
     * When true, outgoing audio and video on a chunk stream with a recorded header use
     * MediaData.timestamp instead of rtime, if that timestamp is non-negative.
     */
    private boolean useMediaTimestamps = false;
    /**
     * Only read by computeMediaTimestamp for the first media message on a chunk stream after an
     * encrypted handshake.
     */
    private boolean useSequentialTimestamps = true;

    private boolean encryptionEnabled = false;
    /**
     * Result of the last handshake. Its startTime is the base for non-sequential media timestamps,
     * and its ciphers are published to the transport properties.
     */
    private ChunkPayload encryptionInfo = null;

    /**
     * Last known timestamp.
     */
    private long lastTimestamp = 0;

    /**
     * Reusable byte array to encode outgoing messages.
     */
    private ByteArray encodeBuffer = new ByteArray(DEFAULT_BUFFER_SIZE);

    /**
     * Chunk stream IDs used for messages of stream 0, indexed by channel type.
     */
    private final int[] channelIds;

   
    /**
     * Both sizes are 0, so both buffers fall back to DEFAULT_BUFFER_SIZE.
     */
    public RtmpProtocol() {
        this(0, 0);
    }

   
    /**
     * Uses AMF3 and the default chunk stream IDs; sizes under 2048 are replaced by 16384.
     */
    public RtmpProtocol(int rcvBufSize, int sndBufSize) {
        this(ObjectEncoding.AMF3, DEFAULT_CHUNK_STREAMS, rcvBufSize, sndBufSize);
    }

    /**
     * Constructs the RTMP protocol interface with the specified object
     * encoding, channel IDs and buffer sizes.
     * 
     * @param objectEncoding object encoding to use
     * @param channelIds     chunk stream IDs used for messages of stream 0,
     *                       indexed by channel type
     * @param rcvBufSize     the size of the read buffer in bytes
     * @param sndBufSize     the size of the write buffer in bytes
     */
    public RtmpProtocol(ObjectEncoding objectEncoding, int[] channelIds, int rcvBufSize, int sndBufSize) {
        // Allocates fresh arrays. For example, rcvBufSize 1000 yields a 16384-byte read buffer,
        // while 65536 is kept as given.
        this(
                objectEncoding,
                channelIds,
                new byte[rcvBufSize < 2048 ? DEFAULT_BUFFER_SIZE : rcvBufSize],
                new byte[sndBufSize < 2048 ? DEFAULT_BUFFER_SIZE : sndBufSize]);

    }

    /**
     * Constructs the RTMP protocol interface with the specified object
     * encoding, channel IDs, reusable read and write buffers.
     * 
     * @param objectEncoding object encoding to use
     * @param channelIds     chunk stream IDs used for messages of stream 0,
     *                       indexed by channel type
     * @param readBuffer     reusable read buffer
     * @param writeBuffer    reusable write buffer
     */
    public RtmpProtocol(ObjectEncoding objectEncoding, int[] channelIds, byte[] readBuffer, byte[] writeBuffer) {
        // The array is stored as passed, not copied; getChunkStreamId and the control senders
        // index into it directly.
        this.channelIds = channelIds;

        this.chunkTable = new ChunkTable();
        this.transportHandler = new TransportHandler(readBuffer, writeBuffer);
        this.eventListener = DEFAULT_HANDLER;
        // One reference table is shared by every encode and decode in this instance. It is set up
        // for AMF3 only when that encoding is requested.
        this.amfSerializer = new DefaultObjectReferenceTable(objectEncoding == ObjectEncoding.AMF3);
    }

    /**
     * Constructs the RTMP protocol interface with AMF3 object encoding,
     * the default channel IDs and the specified reusable read and write buffers.
     * 
     * @param readBuffer     reusable read buffer
     * @param writeBuffer    reusable write buffer
     */
    public RtmpProtocol(byte[] readBuffer, byte[] writeBuffer) {
        this(
                ObjectEncoding.AMF3,
                DEFAULT_CHUNK_STREAMS,
                readBuffer,
                writeBuffer);
    }

    /**
     * Maps a channel and a channel type to a chunk stream ID.
     */
    private int getChunkStreamId(int streamId, int channelType) {
        // For a nonzero stream, each stream gets three consecutive IDs starting at 3 * streamId +
        // 6. For stream 1: type 1 gives 9, type 2 gives 10 and type 3 gives 11. Stream 0 uses the
        // configured table instead; with the defaults, type 1 gives 3, type 2 gives 4 and type 3
        // gives 5. Callers pass their channel argument as streamId here.
        return streamId != 0 ? 3 * streamId + 6 + (channelType - 1)
                : this.channelIds[channelType];
    }

    /**
     * Computes the time elapsed since the previous timestamped invoke.
     * 
     * @param streamId outgoing stream ID
     * @param message  message for sending
     * @return timestamp delta for an invoke message, 0 for streams other than 0
     */
    private long computeTimestampDelta(int streamId, InvokeMessage message) {
        long timestampDelta = 0;

        // Only positive stream IDs skip timing; zero and negative IDs fall through to the name
        // check.
        if (streamId > 0) {
            return 0;
        } else if (message.name != "_result" && message.name != "_error") {
            final long ts = System.currentTimeMillis();
            timestampDelta = ts - this.lastTimestamp;
            this.lastTimestamp = ts;
        }

        return timestampDelta;
    }

    /**
     * Calculates the timestamp of an outgoing media message.
     * <p>
     * If media timestamps are used and the chunk stream is already known,
     * the media timestamp is taken.
     */
    private long computeMediaTimestamp(int chunkStreamId, MediaData media) {
        // Default result: the media's rtime, used when no other branch applies.
        long timestamp = media.rtime;

        // The header recorded here comes from the previous sendAudio or sendVideo on this chunk
        // stream via setLastInbound, so null means this is the first media message since the
        // stream was created or released.
        final Chunk.Header lastKnown = this.chunkTable.getLastInbound(chunkStreamId);
        if (lastKnown == null) {
            if (this.encryptionEnabled) {
                // After an encrypted handshake, the first media message on a chunk stream gets
                // either 0 or the milliseconds since the negotiated startTime. Without encryption
                // it keeps rtime.
                timestamp = this.useSequentialTimestamps ? 0 : System.currentTimeMillis() - this.encryptionInfo.startTime;
            }
        } else if (this.useMediaTimestamps && media.timestamp >= 0) {
            // Only for chunk streams already seen, and only when media timestamps are enabled and
            // the value is not negative.
            timestamp = media.timestamp;

            final Chunk.Header lastSent = this.chunkTable.getLastSent(chunkStreamId);
            if (lastSent != null) {
                // Marks the tracked outgoing header with stream ID -1 whenever the media timestamp
                // replaces rtime.
                lastSent.streamId = -1;
            }
        }

        return timestamp;
    }

    /**
     * Writes chunks to the buffer. If the buffer's capacity is not sufficient,
     * a larger buffer is allocated and the written data is copied into it.
     */
    private ByteArrayOutputStream writeChunks(ByteArrayOutputStream out, Iterable<Chunk> chunks, int chunkSize) throws Exception {
        if (chunks == null) {
            return out;
        }

        // Tracks the current backing array so growth can be detected and sized; it changes only
        // when the stream is replaced below.
        byte[] buffer = out.getArray().array;
        for (Chunk chunk : chunks) {
            final int written = out.getWritten();
            final int length = chunk.getSize();
            // Worst-case encoded size: the payload plus 12 bytes for each chunk it splits into,
            // plus one more. For example, 1000 bytes at chunk size 128 give 1000/128 = 7, then 8 ×
            // 12 = 96, so 1096 bytes.
            final int bytesNeeded = length + ((length / chunkSize) + 1) * 12;

            // Every chunk is registered with the chunk table before it is encoded, including when
            // the buffer must grow first.
            this.chunkTable.track(chunk.header);

            final int required = bytesNeeded + written;
            // Growing on equality too keeps at least one spare byte. With 16000 bytes written and
            // 1096 needed, 17096 ≥ 16384, so a 17096 + 16384 = 33480-byte array is allocated.
            if (required >= buffer.length) {
                // The enlarged array lives only in the returned stream. The strategy's own buffer
                // field is not replaced, so the next write starts from the original size again.
                final byte[] larger = new byte[required + buffer.length];
                final ByteArrayOutputStream largerOut = new ByteArrayOutputStream(larger);

                largerOut.write(buffer, 0, written);

                this.eventListener.onDebug(
                        "'sndBufSize' is temporarily increased (from,to)", buffer.length, larger.length);

                // Both locals switch to the larger copy; earlier bytes were copied, so the caller
                // must use the returned stream, not the one it passed in.
                buffer = larger;
                out = largerOut;
            }

            // Encodes the chunk into the current stream, splitting it by chunkSize.
            RtmpCodec.writeChunked(out, chunk, chunkSize);
        }

        // May be a different stream from the one passed in, as the callers DirectWriteStrategy and
        // ThrottledWriteStrategy expect.
        return out;
    }

    /**
     * Header with zero timestamp, zero length and stream ID 0, used for the control and
     * shared-object messages sent on the configured chunk streams.
     */
    private final Chunk.Header newHeader(byte type, int channel) {
        return new Chunk.Header(channel, 0, 0, type, 0);
    }

    private Chunk.Header newHeader(byte type, int channel, int streamId) {
        return new Chunk.Header(channel, 0, 0, type, streamId);
    }

    private Chunk.Header newHeader(byte type, int channel, int streamId, long timestamp) {
        return new Chunk.Header(channel, (int) timestamp, 0, type, streamId);
    }

    /**
     * An utility helper to send raw byte array data.
     */
    private void sendBytes(Chunk.Header header, ByteArray array) throws IOException {
        // The length is taken from the array before queuing, because raw chunks are not encoded
        // lazily like the invoke and shared-object chunks.
        header.length = array.length;

        this.enqueue(new RawChunk(header, array));
    }

    /**
     * Only files the chunk in a pending list; bytes leave when the transport next calls
     * onDataAvailable.
     */
    private void enqueue(Chunk chunk) throws IOException {
        this.transportHandler.add(chunk);
    }

    /**
     * Writes data from {@code buf} to {@code out} and flushes {@code out}.
     * 
     * @param out output stream to write data to
     * @param buf byte array output stream to read data from
     * @throws IOException if an I/O error occurs
     */
    private void flushBuffer(OutputStream out, ByteArrayOutputStream buf) throws IOException {

        // An empty buffer causes neither a write nor a flush on the output stream.
        final int bytesToWrite = buf.getWritten();
        if (bytesToWrite == 0) {
            return;
        }
        out.write(buf.getArray().array, 0, bytesToWrite);
        out.flush();
    }

    /**
     * Writes chunks through the buffer. The buffer is flushed whenever the
     * next chunk does not fit into it; a chunk larger than the whole buffer
     * is written directly to the output stream.
     */
    private void writeChunksBuffered(OutputStream out, Iterable<Chunk> chunks, int chunkSize, byte[] buffer) throws Exception {

        if (chunks == null) {
            return;
        }

        // Wraps the caller's array directly; the array is reused after each flush, so nothing
        // written earlier may still be pending in it.
        ByteArrayOutputStream buf = new ByteArrayOutputStream(buffer);

        for (Chunk chunk : chunks) {
            final int dataLength = buf.getWritten();
            final int length = chunk.getSize();
            // Same worst-case estimate as in writeChunks: payload plus 12 bytes for each chunk
            // plus one.
            final int bytesNeeded = length + ((length / chunkSize) + 1) * 12;

            this.chunkTable.track(chunk.header);

            // Uses ≥ so the buffer never fills to its very last byte.
            if (dataLength + bytesNeeded >= buffer.length) {
                // Buffered bytes go out before anything else, keeping chunks in queue order on the
                // wire.
                if (dataLength > 0) {
                    flushBuffer(out, buf);
                    buf = new ByteArrayOutputStream(buffer);
                }
                // A chunk that could not fit even into an empty buffer is streamed straight to
                // out, using the buffer as scratch space, and is not added to buf.
                if (bytesNeeded >= buffer.length) {
                    RtmpCodec.writeChunkedBuffered(out, chunk, chunkSize, buffer);
                    continue;
                }
            }
            // Reached when the chunk fits into what is left of the buffer, or into the buffer just
            // emptied by the flush.
            RtmpCodec.writeChunked(buf, chunk, chunkSize);
        }
        // Writes whatever is left; this does nothing if the last chunk was written directly and
        // the buffer is empty.
        flushBuffer(out, buf);
    }

    private boolean isInactive() {
        // A negative timeout disables the check; a timeout of 0 reports inactivity as soon as any
        // time passes after the last transfer.
        if (this.inactivityTimeout < 0) {
            return false;
        }

        final ConnectionStatistics metrics = this.getStatistics();
        // The later of the last read and the last write counts as activity.
        final long lastSentOrReceived = Math.max(metrics.getLastReadTime(), metrics.getLastWriteTime());

        // A value of 0 means nothing was read or written yet, which is never treated as inactive.
        // With a timeout of 30, 30001 ms of silence trips the check.
        return lastSentOrReceived > 0 && System.currentTimeMillis() - lastSentOrReceived > this.inactivityTimeout * 1000;
    }

    
    @Override
    public int clearBuffer(int streamId) {
        return this.transportHandler.clearBuffer(streamId);
    }

    @Override
    public String getTransportName() {
        return this.transportLayer == null ? null : this.transportLayer.getName();
    }

    @Override
    public void sendRaw(int channel, int streamId, byte dataType, ByteArray data) throws IOException {
        // Raw data goes on the type-1 chunk stream of the given channel, the same one that invokes
        // use.
        final Chunk.Header header = newHeader(dataType, getChunkStreamId(channel, 1), streamId);

        sendBytes(header, data);
    }

    @Override
    public void sendAmf3Data(int channel, int streamId, InvokeMessage invoke) throws IOException {

        // Sent without a timestamp, unlike sendData, so computeTimestampDelta is not called and
        // lastTimestamp is unchanged.
        final Chunk.Header header = newHeader((byte) 15, getChunkStreamId(channel, 1), streamId);

        this.enqueue(new InvokeEvent(header, invoke, ObjectEncoding.AMF3));
    }

    @Override
    public void sendData(int channel, int streamId, InvokeMessage invoke, ObjectEncoding objectEncoding) throws IOException {
        // Four cases: AMF0 on stream 0 gives 20 and on other streams 18; any other encoding gives
        // 17 on stream 0 and 15 otherwise. InvokeEvent encodes 15 and 18 with the dedicated codecs
        // and 17 and 20 through the general one.
        byte messageType;
        if (objectEncoding == ObjectEncoding.AMF0) {
            if (streamId == 0) {
                messageType = (byte) 20;
            } else {
                messageType = (byte) 18;
            }
        } else {
            if (streamId == 0) {
                messageType = (byte) 17;
            } else {
                messageType = (byte) 15;
            }
        }

        // For a positive streamId the delta is 0; for stream 0 the call also advances
        // lastTimestamp.
        final Chunk.Header header = newHeader(messageType, getChunkStreamId(channel, 1), streamId, this.computeTimestampDelta(streamId, invoke));

        this.enqueue(new InvokeEvent(header, invoke, objectEncoding));
    }

    @Override
    public void sendAudio(int channel, int streamId, MediaData media) throws IOException {
        // Audio uses the type-3 chunk stream; for stream 0 with the default table that is 5.
        final int chunkStreamId = getChunkStreamId(channel, 3);

        final Chunk.Header header;
        // Computing the timestamp and recording the header form one step under this instance's
        // lock, so concurrent audio and video sends see each other's recorded headers
        // consistently.
        synchronized (this) {
            header = newHeader((byte) 8, chunkStreamId, streamId, this.computeMediaTimestamp(chunkStreamId, media));
            // Records this outgoing header; computeMediaTimestamp reads it back for the next media
            // message on this chunk stream.
            this.chunkTable.setLastInbound(header);
        }
        this.enqueue(new MediaChunk(header, media));
    }

    @Override
    public void sendAcknowledgement(long sequenceNumber) throws IOException {
        // Control messages use channelIds[0]. The sequence number is cast to int, so values above
        // Integer.MAX_VALUE wrap.
        final Chunk.Header header = newHeader((byte) 3, this.channelIds[0]);

        this.enqueue(new ValueChunk(header, (int) sequenceNumber));
    }

    public void setMonitor(ConnectionStatistics.Monitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void setTransportLayer(StreamConnection transportLayer) throws IOException {
        if (transportLayer == null) {
            throw new IllegalArgumentException("Parameter 'transportLayer' is null");
        }
        // Each property may be absent, which selects a default in configure. When present, the
        // bandwidth and timeout must be Integer, or the casts in configure throw
        // ClassCastException.
        this.transportHandler.configure(transportLayer.getProperties().get("useTunneling"), transportLayer.getProperties().get("maxUploadBandwidth"), transportLayer.getProperties().get("IOTimeout"));

        // Stored before the handler is installed, because the handler's callbacks read
        // transportLayer to get the output stream and statistics.
        this.transportLayer = transportLayer;
        this.transportLayer.getStatistics().setMonitor(this.monitor);
        // From here the transport drives all reading and writing through onDataAvailable.
        this.transportLayer.setHandler(this.transportHandler);
    }

    @Override
    public void setListener(ProtocolLayer.Listener eventListener) {
        // A null argument restores the default listener, so callbacks never go to a null field.
        this.eventListener = eventListener == null ? DEFAULT_HANDLER : eventListener;
    }

    @Override
    public void sendUserControl(UserControlMessage userControl) throws IOException {
        final Chunk.Header header = newHeader((byte) 4, this.channelIds[0]);

        this.enqueue(new UserControlChunk(header, userControl));
    }

    @Override
    public void sendAmf3SharedObject(SharedObjectMessage sharedObject) throws IOException {
        final Chunk.Header header = newHeader((byte) 16, this.channelIds[1]);

        this.enqueue(new SharedObjectEvent(header, sharedObject, ObjectEncoding.AMF3));
    }

    @Override
    public void sendSharedObject(SharedObjectMessage sharedObject, ObjectEncoding objectEncoding) throws IOException {

        // AMF0 shared objects use type 19 and every other encoding uses 16, always on
        // channelIds[1].
        final Chunk.Header header = newHeader(objectEncoding == ObjectEncoding.AMF0 ? (byte) 19 : (byte) 16, this.channelIds[1]);

        this.enqueue(new SharedObjectEvent(header, sharedObject, objectEncoding));
    }

    public void setObjectCreator(IObjectCreator objectCreator) {
        this.objectCreator = objectCreator;
    }

    public void setUseMediaTimestamps(boolean useMediaTimestamps) {
        this.useMediaTimestamps = useMediaTimestamps;
    }

    @Override
    public void handshake(boolean enable, Map<String, Object> userData) throws IOException {
        // Requires setTransportLayer to have run first, since it reads the transport's properties
        // and streams. The negotiation runs on the raw streams before the transport starts.
        this.encryptionInfo = EncryptionNegotiator.negotiate(enable, this.transportLayer.getProperties().get("__use_encryption__") != null, this.transportLayer.getInputStream(), this.transportLayer.getOutputStream(), this.pingInterval, userData);
        // Records whether encryption was requested; computeMediaTimestamp then bases first-message
        // timestamps on encryptionInfo.startTime.
        this.encryptionEnabled = enable;

        // The cipher properties are published only when at least one direction has a cipher;
        // otherwise the transport's properties are left untouched.
        if (this.encryptionInfo.inputCipher != null || this.encryptionInfo.outputCipher != null) {
            this.transportLayer.getProperties().put("__use_encryption__", true);
            this.transportLayer.getProperties().put("__encryption_in__", this.encryptionInfo.inputCipher);
            this.transportLayer.getProperties().put("__encryption_out__", this.encryptionInfo.outputCipher);
        }
        // The transport starts only after the handshake bytes have been exchanged, so chunk
        // traffic cannot mix with them.
        this.transportLayer.start();
        // Resets the invoke clock, so the first timed invoke reports the time since the handshake.
        this.lastTimestamp = System.currentTimeMillis();
    }

    @Override
    public void setCipher(byte[] cipher) {
        this.transportHandler.setCipher(cipher);
    }

    @Override
    public int getQueuedBytes(int streamId) {
        return this.transportHandler.getQueuedBytes(streamId);
    }

    @Override
    public ConnectionStatistics getStatistics() {
        // Needs a transport layer; before setTransportLayer or after close, this dereferences
        // null.
        return this.transportLayer.getStatistics();
    }

    @Override
    public void sendAmf3Invoke(int channel, int streamId, InvokeMessage invoke) throws IOException {

        final Chunk.Header header = newHeader((byte) 17, getChunkStreamId(channel, 1), streamId, this.computeTimestampDelta(streamId, invoke));

        this.enqueue(new InvokeEvent(header, invoke, ObjectEncoding.AMF3));
    }

    @Override
    public void sendInvoke(int channel, int streamId, InvokeMessage invoke, ObjectEncoding objectEncoding) throws IOException {

        final Chunk.Header header = newHeader(objectEncoding == ObjectEncoding.AMF0 ? (byte) 20 : (byte) 17, getChunkStreamId(channel, 1), streamId, this.computeTimestampDelta(streamId, invoke));

        this.enqueue(new InvokeEvent(header, invoke, objectEncoding));
    }

    @Override
    public void sendVideo(int channel, int streamId, MediaData media) throws IOException {

        final int chunkStreamId = getChunkStreamId(channel, 2);

        final Chunk.Header header;
        synchronized (this) {
            header = newHeader((byte) 9, chunkStreamId, streamId, this.computeMediaTimestamp(chunkStreamId, media));
            this.chunkTable.setLastInbound(header);
        }

        this.enqueue(new MediaChunk(header, media));
    }

    /**
     * Sets whether outgoing media on a chunk stream without a known header
     * gets timestamp 0 (instead of the time elapsed since the handshake)
     * when {@link #handshake(boolean, Map)} was called with {@code true}.
     * 
     * @param b if true, then use sequential timestamps
     */
    public void setUseSequentialTimestamps(boolean b) {
        this.useSequentialTimestamps = b;
    }

    @Override
    public int getHeaderBytes(int streamId) {
        return this.transportHandler.getHeaderBytes(streamId);
    }

    @Override
    public ProtocolLayerInfo getInfo() {
        final ConnectionStatistics metrics = this.getStatistics();
        // A total of zero selects the shorter info built from the current byte counts only;
        // otherwise totals and current counts are both reported.
        if (metrics.getTotalBytesRead() == 0) {
            return new ProtocolLayerInfo(
                    metrics.getBytesRead(),
                    metrics.getBytesWritten(),
                    this.chunkTable.getProcessedCount(),
                    this.chunkTable.getSentCount());
        } else {
            return new ProtocolLayerInfo(
                    metrics.getTotalBytesRead(),
                    metrics.getTotalBytesWritten(),
                    this.chunkTable.getProcessedCount(),
                    this.chunkTable.getSentCount(),
                    metrics.getBytesRead(),
                    metrics.getBytesWritten());
        }
    }

    @Override
    public void sendAggregate(int channel, int streamId, MediaData media) throws IOException {
        // Aggregates share the video chunk stream and use rtime as given, with no lookup of
        // recorded headers.
        final Chunk.Header header = newHeader((byte) 22, getChunkStreamId(channel, 2), streamId, media.rtime);

        this.enqueue(new MediaChunk(header, media));
    }

    @Override
    public int getPendingBytes() {
        return this.transportHandler.getPendingBytes();
    }

    @Override
    public void sendChunkSize(int chunkSize) throws IOException {
        final Chunk.Header header = newHeader((byte) 1, this.channelIds[0]);

        this.enqueue(new ValueChunk(header, chunkSize));
    }

    @Override
    public void close() {
        // Stopping the handler first lets it wait up to 500 ms for queued control chunks to be
        // taken before the transport is closed.
        if (this.transportHandler != null) {
            this.transportHandler.stop();
        }
        if (this.transportLayer != null) {
            // After the transport closes, the thread pauses for 100 ms; an interrupt during the
            // pause is ignored.
            this.transportLayer.close();

            try {
                Thread.sleep(100);
            } catch (Exception ignored) {
            }
        }

        // Clearing these fields ends the instance's usable life: later send or query calls
        // dereference the null handler, table or transport.
        this.transportLayer = null;
        this.transportHandler = null;
        this.chunkTable = null;
        this.eventListener = DEFAULT_HANDLER;
        this.objectCreator = null;
        this.amfSerializer = null;
    }

    @Override
    public void sendWindowAcknowledgementSize(int size) throws IOException {
        final Chunk.Header header = newHeader((byte) 5, this.channelIds[0]);

        this.enqueue(new ValueChunk(header, size));
    }

    public ChunkPayload getEncryptionInfo() {
        return this.encryptionInfo;
    }

    @Override
    public void sendPeerBandwidth(int bandwidth) throws IOException {

        final Chunk.Header header = newHeader((byte) 6, this.channelIds[0]);

        this.enqueue(new ValueChunk(header, bandwidth));
    }

    @Override
    public void releaseStream(int streamId) {
        // Forgets all three chunk streams of the stream in type order 1, 3, 2. The next media
        // message on them is treated as a first message again in computeMediaTimestamp.
        this.chunkTable.forget(this.getChunkStreamId(streamId, 1));
        this.chunkTable.forget(this.getChunkStreamId(streamId, 3));
        this.chunkTable.forget(this.getChunkStreamId(streamId, 2));
    }

    @Override
    public void setBandwidth(int bandwidth) {
        this.transportHandler.setBandwidth(bandwidth);
    }

    @Override
    public void setWriteChunkSize(int writeChunkSize) {
        this.chunkTable.setWriteChunkSize(writeChunkSize);
    }

    @Override
    public void setReadChunkSize(int readChunkSize) {
        this.chunkTable.setReadChunkSize(readChunkSize);
    }

    /**
     * Sets the ping interval that is passed to the handshake.
     * Non-positive values are ignored.
     * 
     * @param interval ping request interval
     */
    public void setPingInterval(int interval) {
        // Zero and negative values keep the current interval. For example, -5 leaves 30, while 10
        // sets 10.
        this.pingInterval = interval <= 0 ? this.pingInterval : interval;
    }

    /**
     * Sets the inactivity timeout for this protocol.
     * 
     * @param timeout inactivity timeout in seconds
     */
    public void setInactivityTimeout(int timeout) {
        // No range check: a negative value disables isInactive and 0 makes any idle time count.
        this.inactivityTimeout = timeout;
    }

    /**
     * Sets the maximum packet size for this protocol.
     * 
     * @param size maximum packet size in bytes
     */
    public void setMaxPacketSize(int size) {
        // Sizes under 16384 reset the limit to 2 MiB. For example, 8000 becomes 2097152, while
        // 20000 is kept.
        this.maxPacketSize = size < DEFAULT_BUFFER_SIZE ? 2 * 1024 * 1024 : size;
    }

    
    /**
     * Shared-object message chunk whose payload is encoded only when getSize is first called. The
     * callers in this class call getSize before write, which relies on the payload already being
     * present.
     */
    private final class SharedObjectEvent extends Chunk {

        private ByteArray payload = null;
        private final SharedObjectMessage message;
        private final ObjectEncoding encoding;

       
        public SharedObjectEvent(Chunk.Header header, SharedObjectMessage sharedObject, ObjectEncoding objectEncoding) {
            super(header);

            this.message = sharedObject;
            this.encoding = objectEncoding;
        }

        private ByteArray encodeMessage() {
            // Encoding starts in the shared encodeBuffer; a larger buffer made here is not stored
            // back, so the next message starts small again.
            ByteArray buf = encodeBuffer;
            ByteArray data = null;
            // Retries until the codec returns data. An IndexOutOfBoundsException is read as too
            // little space and triggers a retry with a buffer four times larger: 16384, then
            // 65536, then 262144.
            for (; data == null;) {
                try {
                    data = RtmpCodec.encodeSharedObject(buf, this.message, this.encoding, amfSerializer, objectCreator);
                } catch (IndexOutOfBoundsException e) {
                    // The new buffer is sized from the failed one, so the growth compounds on each
                    // retry.
                    buf = new ByteArray(buf.length * 4);
                } catch (Exception e) {
                    // Any other failure is reported with code 0 and yields an empty payload, so
                    // the chunk is sent with length 0 and the send call does not throw.
                    eventListener.onError(0, "SharedObject (" + this.message.name + ") message encoding failure", e);
                    return new ByteArray(0);
                }
            }
            return data;
        }

        @Override
        public int getSize() {
            // The header length is fixed together with the payload, so chunk splitting and the
            // queue counters see the encoded size.
            if (this.payload == null) {
                this.payload = this.encodeMessage();
                this.header.length = this.payload.length;
            }
            return this.payload.length;
        }

        @Override
        public int write(OutputStream out, int offset, int length) throws IOException {
            // Bytes left are counted from the whole backing array, and the copy starts at
            // payload.offset + offset; at most length bytes go out per call.
            final int bytesLeft = this.payload.array.length - offset;
            final int size = Math.min(bytesLeft, length);

            out.write(this.payload.array, this.payload.offset + offset, size);

            return size;
        }
    } // class SharedObjectEvent

   
    /**
     * Invoke message chunk that is encoded lazily like SharedObjectEvent, with the codec chosen by
     * the header's message type.
     */
    private final class InvokeEvent extends Chunk {

        private ByteArray payload = null;
        private final int messageType;
        private final InvokeMessage message;
        private final ObjectEncoding encoding;

        public InvokeEvent(Chunk.Header header, InvokeMessage invoke, ObjectEncoding objectEncoding) {
            super(header);

            this.messageType = header.messageType;
            this.message = invoke;
            this.encoding = objectEncoding;
        }

        private ByteArray encodeMessage() {
            ByteArray buf = encodeBuffer;
            ByteArray data = null;
            for (; data == null;) {
                try {
                    // Type 15 uses the AMF3 invoke codec and type 18 the AMF0 one. Other types,
                    // such as the 17 and 20 set by sendInvoke and sendData, use the general codec
                    // with the stored encoding.
                    switch (this.messageType) {
                        case 15:
                            data = RtmpCodec.encodeAmf3Invoke(buf, this.message, amfSerializer, objectCreator);
                            break;
                        case 18:
                            data = RtmpCodec.encodeAmf0Invoke(buf, this.message, amfSerializer, objectCreator);
                            break;
                        default:
                            data = RtmpCodec.encodeInvoke(buf, this.message, this.encoding, amfSerializer, objectCreator);
                            break;
                    }
                } catch (IndexOutOfBoundsException e) {
                    buf = new ByteArray(buf.length * 4);
                } catch (Exception e) {
                    eventListener.onError(0, "Method invocation (" + this.message.name + ") encoding failure", e);
                    return new ByteArray(0);
                }
            }
            return data;
        }

        @Override
        public int getSize() {
            if (this.payload == null) {
                this.payload = this.encodeMessage();
                this.header.length = this.payload.length;
            }
            return this.payload.length;
        }

        @Override
        public int write(OutputStream out, int offset, int length) throws IOException {
            final int bytesLeft = this.payload.array.length - offset;
            final int size = Math.min(bytesLeft, length);

            out.write(this.payload.array, this.payload.offset + offset, size);

            return size;
        }
    } // class InvokeEvent

    // static nested classes
    private interface ReadHandler {

        void readInto(InputStream in, int bytesAvailable);

        void setCipher(byte[] arg);
    }

    /**
     * Read handler that discards all input and cipher changes; TransportHandler uses it before
     * configure and after stop.
     */
    private static class NullReadHandler implements ReadHandler {

        @Override
        public void readInto(InputStream in, int bytesAvailable) {
        }

        @Override
        public void setCipher(byte[] arg) {
        }
    }

    private interface WriteStrategy {

        void write(OutputStream out, Iterable<Chunk> chunks, Iterable<Chunk> dataChunks, int chunkSize) throws Exception;

        int getQueuedBytes(int streamId);

        int getHeaderBytes(int streamId);

        int getPendingBytes();

        int clearBuffer(int streamId);

        void setBandwidth(int bandwidth);
    }

    /**
     * Write strategy that drops all chunks and reports zero. The other strategies extend it and
     * override only what they use.
     */
    private static class NullWriteStrategy implements WriteStrategy {

        @Override
        public void write(OutputStream out, Iterable<Chunk> chunks, Iterable<Chunk> dataChunks, int chunkSize) throws Exception {
        }

        @Override
        public int getQueuedBytes(int streamId) {
            return 0;
        }

        @Override
        public int getHeaderBytes(int streamId) {
            return 0;
        }

        @Override
        public int getPendingBytes() {
            return 0;
        }

        @Override
        public int clearBuffer(int streamId) {
            return 0;
        }

        @Override
        public void setBandwidth(int bandwidth) {
        }
    }

   
    /**
     * Holds data chunks per chunk stream and releases them in rounds, giving each active channel a
     * similar number of chunks per round until the byte budget runs out.
     */
    private class OutputQueue {

        /**
         * Grows by one element each time a new chunk stream ID appears. It never shrinks, so idle
         * channels stay listed.
         */
        private Channel[] channels = new Channel[0];
        /**
         * Sum of the sizes of queued chunks not yet written. writeTo adds and subtracts, and
         * Channel.drainPending subtracts dropped chunks.
         */
        private volatile int pendingBytes = 0;

      
        public OutputQueue() {
        }

       
        /**
         * A channel counts as active if its queue holds any chunk, even one that was partly sent.
         */
        private int countActiveStreams() {
            int count = 0;
            for (int i = 0; i < this.channels.length; i++) {
                if (this.channels[i].hasData()) {
                    count += 1;
                }
            }
            return count;
        }

        /**
         * Linear search by chunk stream ID. On a miss the array is copied into one that is a slot
         * longer, with the new channel appended at the end.
         */
        private Channel getOrCreateStream(int channelId) {
            for (int i = 0; i < this.channels.length; i++) {
                if (channelId == this.channels[i].chunkStreamId) {
                    return this.channels[i];
                }
            }

            Channel[] temp = new Channel[this.channels.length + 1];
            System.arraycopy(this.channels, 0, temp, 0, this.channels.length);
            temp[this.channels.length] = new Channel(channelId);

            this.channels = temp;
            return this.channels[this.channels.length - 1];
        }

        /**
         * Matches getChannelId, which returns the message stream ID of the last chunk added to the
         * channel, not the chunk stream ID used by getOrCreateStream.
         */
        private Channel findStream(int channelId) {
            for (final Channel value : this.channels) {
                if (value.getChannelId() == channelId) {
                    return value;
                }
            }
            return null;
        }

        public int getPendingBytes() {
            return this.pendingBytes;
        }

        /**
         * Runs under the queue's lock, so queuing new chunks and writing do not overlap with
         * clearBuffer.
         */
        public synchronized void writeTo(OutputStream out, Iterable<Chunk> chunks, int bytesToWrite, int chunkSize) throws Exception {
            if (chunks != null) {
                int total = 0;
                for (final Chunk chunk : chunks) {
                    // Chunks are grouped by chunk stream ID. getSize here also triggers lazy
                    // encoding of invoke and shared-object chunks.
                    getOrCreateStream(chunk.header.channelId).add(chunk);
                    total += chunk.getSize();
                }
                // Added once per call, after all sizes are known.
                this.pendingBytes += total;
            }

            int spaceLeft = bytesToWrite;
            // Stops when nothing is pending or no more than one chunk size of budget is left. A
            // zero or negative budget writes nothing but still queues the new chunks.
            for (; this.pendingBytes > 0 && spaceLeft > chunkSize;) {
                // Splits the budget evenly between active channels and adds one so each round
                // moves at least one chunk. With 6400 bytes, chunk size 128 and two active
                // channels: 6400/128 = 50, halved to 25, plus 1 gives 26.
                int amount = spaceLeft / chunkSize / countActiveStreams();
                amount += 1;
                int bytesWritten = 0;

                // Every channel gets a turn each round, in creation order; empty channels write
                // nothing.
                for (final Channel value : this.channels) {
                    bytesWritten += value.writeTo(out, amount, chunkSize);
                }

                // The budget and the pending total both shrink by what the channels report as
                // written.
                spaceLeft -= bytesWritten;
                this.pendingBytes -= bytesWritten;
            }
        }

        /**
         * Drops queued chunks for the channel found by message stream ID. Returns 0 if no channel
         * matches or nothing is queued.
         */
        public synchronized int clearBuffer(int streamId) {
            final Channel stream = findStream(streamId);
            return stream == null ? 0 : stream.drainPending();
        }

        public int getQueuedBytes(int channelId) {
            final Channel stream = findStream(channelId);
            return stream == null ? 0 : stream.getQueuedBytes();
        }

        public int getHeaderBytes(int channelId) {
            final Channel stream = findStream(channelId);
            return stream == null ? 0 : stream.getHeaderBytes();
        }

       
        /**
         * Queue of chunks for one chunk stream. It remembers how far into the head chunk writing
         * has got, so a chunk cut off by the budget resumes on the next call.
         */
        private class Channel {

            /**
             * Offset reached in the head chunk; 0 means the head chunk has not been started.
             */
            private int sentHeaderBytes = 0;
            private LinkedList<Chunk> queue = null;
            /**
             * Set while drainPending runs; writeTo waits in 1 ms steps until it clears.
             */
            private volatile boolean draining = false;
            private int streamId = 0;
            /**
             * Built from header.timestamp values: add adds them, writeTo subtracts one when it
             * starts a chunk, and drainPending resets it.
             */
            private volatile int queuedBytes = 0;
            private volatile int headerBytes = 0;
            public final int chunkStreamId;

         
            public Channel(int channelId) {
                this.chunkStreamId = channelId;
                this.sentHeaderBytes = 0;
                this.queue = new LinkedList<Chunk>();
            }

            /**
             * Returns 0 without changes while another drain runs or when queuedBytes is 0.
             */
            public synchronized int drainPending() {
                if (this.draining) {
                    return 0;
                }
                if (this.queuedBytes == 0) {
                    return 0;
                }

                this.draining = true;
                try {
                    int bytesToDrain = 0;
                    int dropped = 0;
                    // Totals the header.timestamp values, matching how queuedBytes is kept, and
                    // the encoded sizes, which are subtracted from the queue's pendingBytes.
                    for (final Chunk chunk : this.queue) {
                        bytesToDrain += chunk.header.timestamp;
                        dropped += chunk.getSize();
                    }
                    // With nothing partly sent, the whole queue and both counters are cleared.
                    if (this.sentHeaderBytes == 0) {
                        this.queue.clear();
                        this.queuedBytes = 0;
                        this.headerBytes = 0;
                    } else {
                        // keep the partially sent chunk
                        final Chunk chunk = this.queue.getFirst();
                        // A partly sent head chunk stays in a new one-element queue so its
                        // remaining bytes can still be written. Its values are taken back out of
                        // the totals.
                        final LinkedList<Chunk> q = new LinkedList<Chunk>();

                        q.add(chunk);
                        this.queue = q;
                        // Only the kept chunk's timestamp value remains counted.
                        this.queuedBytes = chunk.header.timestamp;

                        // The remaining length of the kept chunk is derived from its header length
                        // and the offset already sent.
                        this.headerBytes = chunk.header.length - this.sentHeaderBytes;
                        bytesToDrain -= this.queuedBytes;
                        dropped -= chunk.getSize();
                    }
                    // Adjusts the enclosing queue's total, so later rounds in OutputQueue.writeTo
                    // no longer wait for the dropped bytes.
                    pendingBytes -= dropped;
                    return bytesToDrain;
                } finally {
                    this.draining = false;
                }
            }

            /**
             * Writes at most amount chunk sizes from the head of the queue. It returns the number
             * of bytes that OutputQueue.writeTo subtracts from its budget and pending total.
             */
            public int writeTo(OutputStream out, int amount, int chunkSize) throws Exception {

                // Waits for a running drainPending to finish before touching the queue.
                for (; this.draining;) {
                    Thread.sleep(1);
                }

                int bytesWritten = 0;
                for (; hasData();) {
                    final Chunk chunk = this.queue.getFirst();
                    chunkTable.track(chunk.header);
                    // The timestamp value leaves queuedBytes only when a chunk is started, not
                    // each time it is resumed.
                    if (this.sentHeaderBytes == 0) {
                        this.queuedBytes -= chunk.header.timestamp;
                    }
                    // Writes from the saved offset. A positive return is taken as the offset
                    // reached in a chunk that did not finish within amount.
                    int lastSentByte = RtmpCodec.writeChunks(out, chunk, this.sentHeaderBytes, amount, chunkSize);
                    // Partial write: the offset is kept for the next call and this channel yields
                    // for the round.
                    if (lastSentByte > 0) {
                        bytesWritten += lastSentByte - this.sentHeaderBytes;

                        this.sentHeaderBytes = lastSentByte;
                        this.headerBytes -= this.sentHeaderBytes - lastSentByte;
                        break;
                    }
                    // Finished chunk: its remaining bytes count as written, and the chunks it used
                    // reduce amount. For example, 300 remaining bytes at chunk size 128 use 2 of
                    // the allowance.
                    bytesWritten += chunk.header.length - this.sentHeaderBytes;
                    amount -= (chunk.header.length - this.sentHeaderBytes) / chunkSize;

                    this.sentHeaderBytes = 0;
                    this.headerBytes -= chunk.header.length - this.sentHeaderBytes;

                    // Only finished chunks leave the queue; the offset was reset just before for
                    // the next head chunk.
                    this.queue.removeFirst();
                }
                return bytesWritten;
            }

            /**
             * Records the chunk's message stream ID for getChannelId and adds to both counters
             * before queuing.
             */
            public synchronized void add(Chunk chunk) {
                this.streamId = chunk.header.streamId;
                this.queuedBytes += chunk.header.timestamp;
                this.headerBytes += chunk.getSize();

                this.queue.add(chunk);
            }

            /**
             * Returns the message stream ID of the most recently added chunk, which findStream
             * uses to match clearBuffer and the per-stream queries.
             */
            public int getChannelId() {
                return this.streamId;
            }

            public int getHeaderBytes() {
                return this.headerBytes;
            }

            public int getQueuedBytes() {
                return this.queuedBytes;
            }

            public boolean hasData() {
                return this.queue.size() > 0;
            }
        } // class Channel
    }

    /**
     * {@link ReadHandler} implementation.
     */
    private final class InputReader implements ReadHandler {

        /**
         * Current array being parsed: unread bytes run from offset for length bytes.
         */
        private byte[] buffer = null;
        /**
         * Array that the next compaction switches to. It is the initial buffer unless a large
         * incoming message caused a bigger one to be allocated.
         */
        private byte[] spare = null;
        private int offset = 0;
        private int length = 0;
        private Chunk.Header pending = null;
        private MediaBufferWriter cipher = null;
        /**
         * Original read buffer; buffer and spare both return to it after an enlarged array has
         * been used.
         */
        private final byte[] initialBuffer;

       
        /**
         * Both references start on the same array, so the first compaction moves bytes within it;
         * System.arraycopy handles the overlap.
         */
        public InputReader(byte[] initialBuffer) {
            this.initialBuffer = initialBuffer;

            this.buffer = this.initialBuffer;
            this.spare = this.initialBuffer;
        }

        @Override
        public void readInto(InputStream in, int bytesAvailable) {
            // Reads until the announced byte count is consumed, parsing after each read so
            // complete chunks are handed on promptly.
            for (; bytesAvailable > 0;) {
                try {
                    // When appending the announced bytes would reach the end of the array, unread
                    // data moves to the start of spare, which becomes the buffer.
                    if (this.offset + this.length + bytesAvailable >= this.buffer.length) {
                        // move the unread bytes to the beginning of the spare buffer
                        System.arraycopy(this.buffer, this.offset, this.spare, 0, this.length);
                        this.offset = 0;

                        this.buffer = this.spare;
                        // spare goes back to the initial array, so an enlarged buffer is used for
                        // one compaction cycle and dropped at the next.
                        this.spare = this.initialBuffer;
                    }

                    int len = bytesAvailable;
                    final int room = this.buffer.length - (this.offset + this.length);

                    len = Math.min(room, len);
                    // Never asks for more than the free space after the unread data.
                    len = in.read(this.buffer, this.offset + this.length, len);

                    this.length += len;
                    bytesAvailable -= len;
                } catch (Exception e) {
                    eventListener.onIOError("Failed to read bytes from the transport input stream", e);
                    return;
                }

                // Parses as many complete chunks as are buffered; a partial header or payload ends
                // the loop and waits for more input.
                for (; this.length > 0;) {
                    if (this.pending == null) {
                        // A header is decoded only when no header is waiting for its payload. A
                        // null result means the header bytes are incomplete.
                        this.pending = RtmpCodec.decodeChunkHeader(this.buffer, this.offset, this.length, chunkTable);
                        if (this.pending == null) {
                            break;
                        }
                        // Header bytes are consumed at once, so pending marks a header whose
                        // payload has not yet been read.
                        final int headerLength = RtmpCodec.getMessageHeaderSize(this.pending);

                        this.offset += headerLength;
                        this.length -= headerLength;
                    }

                    // Payload bytes expected for this chunk, as computed by the chunk table from
                    // the header.
                    final int dataSize = chunkTable.remainingCapacity(this.pending);
                    if (this.length < dataSize) {
                        // A message longer than maxPacketSize is reported with code 3 and parsing
                        // stops for now. The header stays pending with its bytes unconsumed.
                        if (this.pending.length > maxPacketSize) {
                            eventListener.onError(3, "Packet size exceeds 'maxPacketSize'. Please review.", null);
                            break;
                        }
                        // temporarily enlarge the spare buffer for a large message
                        final int size = this.pending.length * 3 / 2;
                        // Allocates a spare array 1.5 times the message length plus the current
                        // buffer size, only when both arrays are too small. For example, a
                        // 40000-byte message with a 16384-byte buffer gives 60000 + 16384 = 76384.
                        if (size > this.buffer.length && size > this.spare.length) {
                            this.spare = new byte[size + this.buffer.length];

                            eventListener.onDebug(
                                    "'rcvBufSize' is temporarily increased (from,to)",
                                    this.buffer.length,
                                    this.spare.length);
                        }
                        // Waits for more input; the larger spare array is used at the next
                        // compaction.
                        break;
                    }

                    // The chunk refers to the region of the current buffer; the pending header is
                    // cleared before the bytes are consumed.
                    final Chunk chunk = new RawChunk(this.pending, this.buffer, this.offset, dataSize);
                    this.pending = null;
                    this.offset += dataSize;
                    this.length -= dataSize;

                    if (eventListener != null) {
                        eventListener.onChunk(chunk.header);
                    }
                    // The chunk table collects chunks into messages; null means the message is not
                    // complete yet.
                    final Chunk ready = chunkTable.accept(chunk);
                    if (ready == null) {
                        continue;
                    }
                    try {
                        // A null result from the codec is handled like a decode failure.
                        if (RtmpCodec.readMessage(ready, eventListener, amfSerializer, objectCreator, this.cipher) == null) {
                            throw new Exception("Unknown event");
                        }
                    } catch (Exception e) {
                        final Chunk.Header header = ready.header;
                        // On failure the listener receives the message type byte followed by the
                        // raw payload; if copying the payload fails, the rest of the array stays
                        // zero.
                        final byte[] buf = new byte[ready.getSize() + 1];

                        buf[0] = (byte) header.messageType;
                        try {
                            ready.write(new ByteArrayOutputStream(buf, 1), 0, buf.length - 1);
                        } catch (Exception ignore) {
                        }

                        eventListener.onDecodingError(header.timestamp, header.messageType, header.streamId, buf, e);
                    }
                }
            }
        } // readInto(InputStream,int)

        @Override
        public void setCipher(byte[] cipher) {
            // A null cipher removes decryption from later messages; otherwise a MediaBufferWriter
            // wraps the key bytes.
            this.cipher = cipher == null ? null : new MediaBufferWriter(cipher);
        }
    } // class InputReader

    
    /**
     * Connects the transport's callbacks to the protocol. Send methods call add to queue chunks,
     * and each onDataAvailable call reads input and then writes the queued chunks through the
     * configured strategy.
     */
    private final class TransportHandler extends StreamConnection.Handler implements StreamConnection.Listener {

        /**
         * Null implementations until configure runs, so callbacks before then read and write
         * nothing.
         */
        private ReadHandler readHandler = NULL_READ_HANDLER;
        private WriteStrategy writeStrategy = NULL_WRITE_STRATEGY;
        private final Object lock = new Object();
        /**
         * Four reusable lists handed out in turn as pending lists; a list is cleared when it is
         * handed out again.
         */
        private ChunkList[] queues = null;
        /**
         * Chunks queued since the last write: pendingChunks holds everything except video (type 9)
         * and aggregate (type 22) chunks, which go to pendingHeaderChunks. Both are replaced only
         * under lock.
         */
        private volatile List<Chunk> pendingChunks = null;
        private volatile List<Chunk> pendingHeaderChunks = null;

        private final byte[] readBuffer;
        private final byte[] writeBuffer;

        /**
         * Increments on each list handed out; the index is taken modulo 4.
         */
        private int counter = 0;

       
		public TransportHandler(byte[] readBuffer, byte[] writeBuffer) {
            super();
            this.readBuffer = readBuffer;
            this.writeBuffer = writeBuffer;

            this.queues = new ChunkList[4];
            for (int i = 0; i < this.queues.length; i++) {
                this.queues[i] = new ChunkList();
            }
        }

		/**
		 * Writes with the chunk table's read chunk size. A failure is reported to the listener
		 * instead of being thrown back to the transport.
		 */
		private void flushQueues(Iterable<Chunk> chunks, Iterable<Chunk> dataChunks) {
            try {
                this.writeStrategy.write(transportLayer.getOutputStream(), chunks, dataChunks, chunkTable.getReadChunkSize());
            } catch (Exception e) {
                eventListener.onIOError("Failed to write bytes to the transport output stream", e);
            }
        }

        /**
         * Keeps reading while the stream reports available bytes; an IOException from available
         * ends the loop.
         */
        private final void drainInput(InputStream in, int bytesAvailable) {
            for (; bytesAvailable > 0;) {
                this.readHandler.readInto(in, bytesAvailable);

                try {
                    bytesAvailable = in.available();
                } catch (IOException e) {
                    bytesAvailable = 0;
                }
            }
        }

        /**
         * Hands over the whole pending list and clears the reference under lock. The next add
         * starts a new list while this one is written.
         */
        private Iterable<Chunk> takeOutgoing() {
            synchronized (this.lock) {
                if (this.pendingChunks == null) {
                    return null;
                }
                final List<Chunk> target = this.pendingChunks;
                this.pendingChunks = null;
                return target;
            }
        }

        private Iterable<Chunk> takeOutgoingData() {
            synchronized (this.lock) {
                if (this.pendingHeaderChunks == null) {
                    return null;
                }
                final List<Chunk> target = this.pendingHeaderChunks;
                this.pendingHeaderChunks = null;
                return target;
            }
        }

        public int getPendingBytes() {
            return this.writeStrategy.getPendingBytes();
        }

        public int clearBuffer(int streamId) {
            return this.writeStrategy.clearBuffer(streamId);
        }

		/**
		 * Runs under the same lock as the two take methods, so a chunk lands either in the list
		 * being taken or in a new one, never in between.
		 */
		public void add(Chunk chunk) {
            synchronized (this.lock) {
                final int messageType = chunk.header.messageType;
                List<Chunk> target;
                // Types 9 and 22, the types sendVideo and sendAggregate set, go to the data list.
                // That list is the one the throttled strategies pass to their OutputQueue.
                if ((messageType == 9) || (messageType == 22)) {
                    if (this.pendingHeaderChunks == null) {
                        // Starts a new pending list from the rotation: 4 lists, so the counter
                        // value 5 picks index 1.
                        this.pendingHeaderChunks = this.queues[(this.counter++) % this.queues.length];
                        this.pendingHeaderChunks.clear();
                    }
                    target = this.pendingHeaderChunks;
                } else {
                    if (this.pendingChunks == null) {
                        this.pendingChunks = this.queues[(this.counter++) % this.queues.length];
                        this.pendingChunks.clear();
                    }
                    target = this.pendingChunks;
                }
                target.add(chunk);
            }
        }

        @Override
        public void onDataAvailable(InputStream in, int bytesAvailable) {
            // A call with no bytes serves as a timer tick: it only checks for inactivity. Queued
            // chunks are still written below.
            if (bytesAvailable == 0) {
                if (isInactive()) {
                    eventListener.onTimeout("Inactivity timeout is expired");
                }
            } else {
                eventListener.onReadBegin();
                drainInput(in, bytesAvailable);
                eventListener.onReadEnd();
            }

            // Every callback ends by writing what was queued; flushQueues is called only here, so
            // chunks leave only when the transport calls this method.
            eventListener.onWriteBegin();
            flushQueues(this.takeOutgoing(), this.takeOutgoingData());
            eventListener.onWriteEnd();
        }

        /**
         * A new InputReader is created on each call over the same read buffer, dropping any partly
         * parsed input.
         */
        public void configure(Object useTunneling, Object maxUploadBandwidth, Object ioTimeout) {
            this.readHandler = new InputReader(this.readBuffer);

            // Without a bandwidth property the limit is -1, which selects the unthrottled
            // strategies. The timeout, default 50, is passed to the throttled strategies as their
            // ratio.
            final int maxUploadBytes = maxUploadBandwidth == null ? -1 : (Integer) maxUploadBandwidth;
            final int timeout = ioTimeout == null ? 50 : (Integer) ioTimeout;
            // Tunneling with a positive limit selects Throttled and without one Direct. Without
            // tunneling, a positive limit selects Timed and otherwise Split.
            if (Boolean.TRUE.equals(useTunneling)) {
                this.writeStrategy = maxUploadBytes > 0 ? new ThrottledWriteStrategy(this.writeBuffer, maxUploadBytes, timeout) : new DirectWriteStrategy(this.writeBuffer);
            } else {
                this.writeStrategy = maxUploadBytes > 0 ? new TimedWriteStrategy(this.writeBuffer, maxUploadBytes, timeout) : new SplitWriteStrategy(this.writeBuffer);
            }
        }

        @Override
        public void onDisconnected(String reason) {
            eventListener.onDisconnect(reason == null ? "Disconnected from the transport layer" : reason);
        }

        public void setCipher(byte[] cipher) {
            this.readHandler.setCipher(cipher);
        }

        public int getQueuedBytes(int streamId) {
            return this.writeStrategy.getQueuedBytes(streamId);
        }

        /**
         * Waits up to 500 ms, in 50 ms steps, for a write to take the pending control chunks. The
         * data list is not waited for.
         */
        public void stop() {
            final long startTime = System.currentTimeMillis();
            // Loops while the control list is still pending and the 500 ms window is open;
            // interrupts during the sleep are ignored.
            for (; this.pendingChunks != null && System.currentTimeMillis() - startTime < 500;) {
                try {
                    Thread.sleep(50);
                } catch (Exception ignore) {
                }
            }

            // After stop the handler reads and writes nothing, and the remaining pending chunks
            // are dropped.
            this.readHandler = NULL_READ_HANDLER;
            this.writeStrategy = NULL_WRITE_STRATEGY;
            this.pendingChunks = null;
        }

        public int getHeaderBytes(int streamId) {
            return this.writeStrategy.getHeaderBytes(streamId);
        }

        public void setBandwidth(int bandwidth) {
            this.writeStrategy.setBandwidth(bandwidth);
        }
    } // class TransportHandler

    /**
     * Writes control and data chunks directly to the output stream,
     * using the send buffer, without a bandwidth limit.
     */
    private final class SplitWriteStrategy extends NullWriteStrategy {

        private final byte[] buffer;

     
        public SplitWriteStrategy(byte[] sndBuf) {
            this.buffer = sndBuf;
        }

        @Override
        public void write(OutputStream out, Iterable<Chunk> chunks, Iterable<Chunk> dataChunks, int chunkSize) throws Exception {
            // Control chunks are written and flushed before data chunks, and the same send buffer
            // serves both passes.
            writeChunksBuffered(out, chunks, chunkSize, this.buffer);
            writeChunksBuffered(out, dataChunks, chunkSize, this.buffer);
        }
    } // class SplitWriteStrategy

    /**
     * Collects control and data chunks in one buffer and writes it at once.
     */
    private final class DirectWriteStrategy extends NullWriteStrategy {

        private final byte[] buffer;

        public DirectWriteStrategy(byte[] sndBuf) {
            this.buffer = sndBuf;
        }

        @Override
        public void write(OutputStream out, Iterable<Chunk> chunks, Iterable<Chunk> dataChunks, int chunkSize) throws Exception {
            // Both lists go into one stream that may grow, so everything is sent with a single
            // write and flush.
            ByteArrayOutputStream buf = new ByteArrayOutputStream(this.buffer);
            buf = writeChunks(buf, chunks, chunkSize);
            buf = writeChunks(buf, dataChunks, chunkSize);
            flushBuffer(out, buf);
        }
    } // class DirectWriteStrategy

    /**
     * Writes control chunks directly and queues data chunks, writing only
     * as many of them as the quota left after the control chunks allows.
     */
    private final class TimedWriteStrategy extends NullWriteStrategy {

        /**
         * Bytes allowed per write call, derived from bandwidth and ratio in setBandwidth.
         */
        private int quota = 0;
        private int bandwidth = 128 * 1024;
        private int ratio = 50;

        private final byte[] buffer;
        private final OutputQueue queue;

     
        public TimedWriteStrategy(byte[] sndBuf, int maxUploadBandwidth, int oobRatio) {
            this.buffer = sndBuf;
            this.queue = new OutputQueue();

            this.ratio = oobRatio;
            this.setBandwidth(maxUploadBandwidth);
        }

        @Override
        public int getPendingBytes() {
            return this.queue.getPendingBytes();
        }

        @Override
        public int clearBuffer(int streamId) {
            return this.queue.clearBuffer(streamId);
        }

        @Override
        public void write(OutputStream out, Iterable<Chunk> chunks, Iterable<Chunk> dataChunks, int chunkSize) throws Exception {
            // Control bytes are measured by the transport's write counter before and after they
            // are written.
            final long begin = transportLayer.getStatistics().getBytesWritten();
            writeChunksBuffered(out, chunks, chunkSize, this.buffer);

            ByteArrayOutputStream buf = new ByteArrayOutputStream(this.buffer);
            // Data gets the quota minus the control bytes just written. With a quota of 6400 and
            // 1000 control bytes, 5400 remain; a negative budget only queues the new data.
            this.queue.writeTo(buf, dataChunks, this.quota - (int) (transportLayer.getStatistics().getBytesWritten() - begin), chunkSize);

            flushBuffer(out, buf);
        }

        @Override
        public int getQueuedBytes(int streamId) {
            return this.queue.getQueuedBytes(streamId);
        }

        @Override
        public int getHeaderBytes(int streamId) {
            return this.queue.getHeaderBytes(streamId);
        }

        @Override
        public void setBandwidth(int kbps) {
            // The quota is bandwidth × ratio / 1000. For example, 128000 with ratio 50 gives 6400.
            this.bandwidth = kbps;
            this.quota = this.bandwidth * this.ratio / 1000;
        }
    } // class TimedWriteStrategy

    /**
     * Collects control chunks in one buffer, adds queued data chunks up to
     * the remaining quota and writes the buffer at once.
     */
    private final class ThrottledWriteStrategy extends NullWriteStrategy {

        private int quota = 0;
        private int bandwidth = 128 * 1024;
        private int ratio = 50;

        private final byte[] buffer;
        private final OutputQueue queue;

       
        public ThrottledWriteStrategy(byte[] sndBuf, int maxUploadBandwidth, int oobRatio) {
            this.buffer = sndBuf;
            this.queue = new OutputQueue();

            this.ratio = oobRatio;
            this.setBandwidth(maxUploadBandwidth);
        }

        @Override
        public int getPendingBytes() {
            return this.queue.getPendingBytes();
        }

        @Override
        public int clearBuffer(int streamId) {
            return this.queue.clearBuffer(streamId);
        }

        @Override
        public void write(OutputStream out, Iterable<Chunk> chunks, Iterable<Chunk> dataChunks, int chunkSize) throws Exception {
            // Control chunks are collected in a growable buffer first, so all of them are included
            // regardless of the quota.
            ByteArrayOutputStream buf = new ByteArrayOutputStream(this.buffer);
            buf = writeChunks(buf, chunks, chunkSize);
            // Data gets the quota minus the control bytes already in the buffer, and everything is
            // sent with one flush.
            this.queue.writeTo(buf, dataChunks, this.quota - buf.getWritten(), chunkSize);

            flushBuffer(out, buf);
        }

        @Override
        public int getQueuedBytes(int streamId) {
            return this.queue.getQueuedBytes(streamId);
        }

        @Override
        public int getHeaderBytes(int streamId) {
            return this.queue.getHeaderBytes(streamId);
        }

        @Override
        public void setBandwidth(int kbps) {
            this.bandwidth = kbps;
            this.quota = this.bandwidth * this.ratio / 1000;
        }
    } // class ThrottledWriteStrategy
} // class RtmpProtocol
