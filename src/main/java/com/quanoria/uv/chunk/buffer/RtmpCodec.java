/*
 * Frames RTMP messages into chunks, parses chunk headers back, and converts the AMF-encoded bodies
 * of command, data and shared-object messages to and from InvokeMessage and SharedObjectMessage.
 * Outbound, a caller encodes a body into a ByteArray with one of the encode methods. It then cuts
 * that body into chunks with writeChunked, writeChunkedBuffered or writeChunks, each of which
 * emits a header through writeChunkHeader before every slice. Inbound, decodeChunkHeader parses a
 * header from raw bytes, filling omitted fields from the previous header of the same chunk stream
 * held in a ChunkHeaderTable, and readMessage dispatches a complete Chunk on its message type to a
 * ChunkProtocol.Listener. The chunk writers mutate the Chunk's header while they run, and every
 * codec entry point resets fixed slots of the shared ObjectReferenceTable before use.
 */
package com.quanoria.uv.chunk.buffer;

import com.quanoria.io.ByteArray;
import com.quanoria.io.ByteArrayOutputStream;
import com.quanoria.io.ContentWriter;
import com.quanoria.io.LimitedInputStream;
import com.quanoria.io.StreamUtils;
import com.quanoria.uv.ObjectEncoding;
import com.quanoria.uv.amf.Amf0DataReader;
import com.quanoria.uv.amf.Amf0Reader;
import com.quanoria.uv.amf.AmfWriter;
import com.quanoria.uv.amf.IObjectCreator;
import com.quanoria.uv.amf.ObjectReferenceTable;
import com.quanoria.uv.amf3.Amf3Writer;
import com.quanoria.uv.chunk.ChunkProtocol;
import com.quanoria.uv.chunk.Chunk;
import com.quanoria.uv.message.InvokeMessage;
import com.quanoria.uv.message.SharedObjectMessage;
import com.quanoria.uv.message.SharedObjectMessage.SharedObjectEvent;
import com.quanoria.uv.message.UserControlMessage;
import com.quanoria.uv.stream.MediaData;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class RtmpCodec {

    /**
     * Private because the class has only static members and is never instantiated.
     */
    private RtmpCodec() {
        // no-op
    }

    /**
     * Returns the header size for a header type with a one-byte basic header: the message-header
     * bytes (11, 7, 3 or 0) plus one. The 11 bytes of a full header are the 3-byte timestamp,
     * 3-byte length, 1-byte message type and 4-byte stream id that writeChunkHeader emits, and
     * each smaller type drops fields from the end. Any other type value gives 0.
     */
    public static final int getHeaderSize(final int type) {
        switch (type) {
        case Chunk.Header.TYPE_FULL:
            return 11 + 1;
        case Chunk.Header.TYPE_NO_STREAM_ID:
            return 7 + 1;
        case Chunk.Header.TYPE_TIMESTAMP_ONLY:
            return 3 + 1;
        case Chunk.Header.TYPE_NONE:
            return 0 + 1;
        default:
            return 0;
        }
    }

    /**
     * Adds the extra basic-header bytes to getHeaderSize. The channel may be a real chunk stream
     * id or, as in decodeChunkHeader, the six low bits of the first byte, where 0 and 1 are
     * markers for one and two extra id bytes; real ids 64–319 need one extra byte and 320 and
     * above need two. Example for a full header: channel 5 gives 12, channel 300 gives 13, channel
     * 400 gives 14.
     */
    public static final int getChunkHeaderSize(final int type, final int channel) {
        int size = getHeaderSize(type);
        if (channel < 64) {
            switch (channel) {
            case 0:
                size += 1;
                break;
            case 1:
                size += 2;
                break;
            }
            return size;
        }
        if (channel < 320) {
            return size + 1;
        }
        return size + 2;
    }

    /**
     * Full size of the header writeChunkHeader emits for h, counting the four-byte extended
     * timestamp that follows whenever the timestamp is 0xFFFFFF or larger. Example: a full header
     * on channel 3 with timestamp 0x1000000 takes 12 + 4 = 16 bytes.
     */
    public static final int getMessageHeaderSize(final Chunk.Header h) {
        int size = getChunkHeaderSize(h.type, h.channelId);
        if (h.timestamp >= 0xFFFFFF) {
            size += 4;
        }
        return size;
    }

    /**
     * Most bytes one chunk of this message carries: a 300-byte message with 128-byte chunks gives
     * 128, a 50-byte one gives 50.
     */
    public static final int clampToLength(final Chunk.Header h, final int chunkSize) {
        return Math.min(h.length, chunkSize);
    }

    /**
     * Resolves a chunk stream id from b0, the six low bits of the first header byte, so the caller
     * must pass the masked value. Marker 0 reads one byte and adds 64, so 0x10 gives 80. Marker 1
     * adds 64 to a 16-bit value read with the ordering flag false. Any other value is the id
     * itself.
     */
    public static int readChunkStreamId(final InputStream is, final int b0) throws IOException {
        switch (b0) {
        case 0:
            return is.read() + 64;
        case 1:
            return 64 + StreamUtils.readShortOrdered(is, false);
        default:
            return b0;
        }
    }

    /**
     * Emits the basic header and as many message-header fields as the type needs, and returns the
     * bytes written. The type tests below compare against the constants, so they depend on
     * TYPE_FULL, TYPE_NO_STREAM_ID, TYPE_TIMESTAMP_ONLY and TYPE_NONE being in ascending order:
     * each lower type writes what the higher ones write and more.
     */
    public static int writeChunkHeader(final OutputStream os, final Chunk.Header m) throws IOException {
        final int type = m.type;
        final int channel = m.channelId;
        // Timestamps of 0xFFFFFF and above are clamped into the three-byte field; the full value
        // then follows as a four-byte extended timestamp.
        final int timestamp = m.timestamp > 0xFFFFFF ? 0xFFFFFF : m.timestamp;

        // The id shares the first byte with the two type bits. Ids 64–319 use marker 0 and one
        // byte holding id-64. Ids from 320 use marker 1 and id-64 as a 16-bit value, which
        // decodeChunkHeader reads low byte first; id 336 is sent as 272 and read back as 64 + 16 +
        // 256.
        if (channel < 64) {
            final int b0 = (type << 6) + channel;
            os.write(b0);
        } else if (channel >= 320) {
            final int b0 = (type << 6) + 1;
            os.write(b0);
            StreamUtils.writeShortOrdered(os, channel - 64, false);
        } else {
            final int b0 = (type << 6) + 0;
            os.write(b0);
            final int b1 = channel - 64;
            os.write(b1);
        }

        // TYPE_NONE carries no message header, TYPE_TIMESTAMP_ONLY stops after the timestamp,
        // TYPE_NO_STREAM_ID adds length and message type, and only TYPE_FULL adds the stream id.
        if (type < Chunk.Header.TYPE_NONE) {
            StreamUtils.writeMedium(os, timestamp);
        }
        if (type < Chunk.Header.TYPE_TIMESTAMP_ONLY) {
            StreamUtils.writeMedium(os, m.length);
            os.write(m.messageType);
        }
        if (type < Chunk.Header.TYPE_NO_STREAM_ID) {
            // decodeChunkHeader assembles the stream id least significant byte first, so the false
            // ordering flag here must give that layout.
            StreamUtils.writeIntOrdered(os, m.streamId, false);
        }
        // The count is derived from type and channel, not measured on the stream, so it always
        // agrees with getChunkHeaderSize.
        int written = getChunkHeaderSize(type, channel);
        // Tested on the clamped value, so a timestamp of exactly 0xFFFFFF also gets the extended
        // field, matching the >= test in getMessageHeaderSize and the check in decodeChunkHeader.
        if (timestamp == 0xFFFFFF) {
            StreamUtils.writeIntOrdered(os, m.timestamp, true);
            written += 4;
        }
        return written;
    }

    /**
     * Writes at most maxChunks chunks of the message, starting at byte startOffset. It returns the
     * offset to resume from, or -1 once the whole message is out. Example with a 300-byte body,
     * chunkSize 128, startOffset 0 and maxChunks 2: slices 0–127 and 128–255 are sent and 256 is
     * returned. A second call from 256 sends the last 44 bytes, write becomes 384 and -1 is
     * returned. An empty body sends nothing and returns -1.
     */
    public static int writeChunks(final OutputStream os, final Chunk chunk,
            final int startOffset, final int maxChunks, final int chunkSize)
            throws IOException {
        final int msgTotal = chunk.getSize();
        final Chunk.Header m = chunk.header;
        // The length field is overwritten with the body size so it matches the bytes actually
        // sent.
        chunk.header.length = msgTotal;
        int write = startOffset;
        int chunks = 0;
        while (write < msgTotal && chunks < maxChunks) {
            writeChunkHeader(os, m);
            chunk.write(os, write, Math.min(msgTotal - write, chunkSize));
            // Only the first chunk keeps the header's original type. Later chunks, including those
            // of resumed calls, use TYPE_NONE, and the header stays changed afterwards, so a
            // caller reusing it must set the type again.
            if (write == 0) {
                m.type = Chunk.Header.TYPE_NONE;
            }
            // A whole chunkSize is added even after the shorter last slice, so write can pass
            // msgTotal; the return test uses >= for that reason.
            write += chunkSize;
            chunks++;
        }
        os.flush();

        return write >= msgTotal ? -1 : write;
    }

    /**
     * Truncates an AMF number to int, so a Double 2.0 gives 2. Null gives 0, and a value that is
     * not a Number throws ClassCastException.
     */
    private static int toInt(final Object object) {
        if (object == null) {
            return 0;
        }
        return ((Number) object).intValue();
    }

    /**
     * Serialises an invoke into master's backing array and returns a view over master.array from
     * master.offset with the written length. AMF0 writes name, invoke id, command object and
     * arguments all as AMF0. Any other encoding writes a leading zero byte, the first three fields
     * as AMF0 and the arguments as AMF3.
     */
    public static ByteArray encodeInvoke(final ByteArray master,
            final InvokeMessage message, final ObjectEncoding objectEncoding,
            final ObjectReferenceTable orf, final IObjectCreator objectCreator)
            throws IOException {
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream(master);

        if (objectEncoding == ObjectEncoding.AMF0) {
            writeInvoke(buffer, message, prepareAmf0Ext(orf), objectCreator);
        } else {
            writeRequestAmf3Values(buffer, message, prepareAmf3(orf),
                    objectCreator);
        }

        return new ByteArray(master.array, master.offset, buffer.getWritten());
    }

    /**
     * Like the AMF0 path of encodeInvoke but through writeRequest, which leaves out the invoke id.
     */
    public static ByteArray encodeAmf0Invoke(final ByteArray master,
            final InvokeMessage message, final ObjectReferenceTable orf,
            final IObjectCreator objectCreator) throws IOException {
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream(master);

        writeRequest(buffer, message, prepareAmf0Ext(orf), objectCreator);

        return new ByteArray(master.array, master.offset, buffer.getWritten());
    }

    /**
     * Serialises a shared-object message into master's array. AMF0 goes through writeSharedObject;
     * anything else goes through writeSharedObjectAmf3, which adds a leading zero byte and writes
     * event values as AMF3.
     */
    public static ByteArray encodeSharedObject(final ByteArray master,
            final SharedObjectMessage message,
            final ObjectEncoding objectEncoding,
            final ObjectReferenceTable orf, final IObjectCreator objectCreator)
            throws IOException {
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream(master);

        if (objectEncoding == ObjectEncoding.AMF0) {
            writeSharedObject(buffer, message, prepareAmf0Ext(orf),
                    objectCreator);
        } else {
            writeSharedObjectAmf3(buffer, message, prepareAmf3(orf),
                    objectCreator);
        }

        return new ByteArray(master.array, master.offset, buffer.getWritten());
    }

    /**
     * Parses one chunk header starting at buf[offset]. It returns null when available is too
     * small, so the caller can wait for more bytes and retry from the same offset. Fields a header
     * type leaves out are taken from the header the table returns for that channel.
     */
    public static Chunk.Header decodeChunkHeader(final byte[] buf, int offset,
            final int available, final ChunkHeaderTable table) {
        final int b0 = buf[offset] & 0xFF;
        // The top two bits give the header type; the low six give the stream id or its 0/1 marker.
        final int type = b0 >> 6 & 0xFF;
        int channel = b0 & 0x3F;

        // This size check runs before any further byte is read and uses the marker, for which
        // getChunkHeaderSize already adds the one or two id bytes. The extended timestamp is
        // checked separately once the timestamp is known.
        int count = getChunkHeaderSize(type, channel);
        if (available < count) {
            return null;
        }

        switch (channel) {
        case 0:
            // One extra byte: id = 64 + byte, so 0x10 gives 80.
            channel = 64 + (buf[++offset] & 0xFF);
            break;
        // Two extra bytes, low byte first: 0x10 then 0x01 give 64 + 16 + 256 = 336.
        case 1:
            channel = 64 + (buf[++offset] & 0xFF);
            channel += (buf[++offset] & 0xFF) << 8;
            break;
        }

        // For TYPE_NONE the table's own header object is returned with only its type changed, so
        // it stays shared with the table. With no previous header, a bare header holding just the
        // channel is returned.
        final Chunk.Header h0 = table.getLastOutbound(channel);
        if (type == Chunk.Header.TYPE_NONE) {
            if (h0 == null) {
                return new Chunk.Header(channel);
            }
            h0.type = type;
            return h0;
        }

        // Three-byte timestamp, most significant byte first; every type except TYPE_NONE carries
        // it.
        final int timestamp0 = ((buf[++offset] & 0xFF) << 16)
                | ((buf[++offset] & 0xFF) << 8) | ((buf[++offset] & 0xFF) << 0);

        final Chunk.Header h1;
        // TYPE_TIMESTAMP_ONLY takes the remaining fields from h0 when one exists.
        if (type == Chunk.Header.TYPE_TIMESTAMP_ONLY) {
            if (h0 == null) {
                h1 = new Chunk.Header(channel, timestamp0);
            } else {
                h1 = new Chunk.Header(channel, timestamp0, h0);
            }
        } else {
            // Length and message type follow for both larger types; for TYPE_NO_STREAM_ID the
            // stream id then comes from h0 when one exists.
            final int length = ((buf[++offset] & 0xFF) << 16)
                    | ((buf[++offset] & 0xFF) << 8)
                    | ((buf[++offset] & 0xFF) << 0);
            final byte messageType = (byte) (buf[++offset] & 0xFF);

            if (type == Chunk.Header.TYPE_NO_STREAM_ID) {
                if (h0 == null) {
                    h1 = new Chunk.Header(channel, timestamp0, length,
                            messageType);
                } else {
                    h1 = new Chunk.Header(channel, timestamp0, length,
                            messageType, h0);
                }
            } else {
                // The stream id of a full header is read least significant byte first, unlike
                // every other field.
                final int streamId = ((buf[++offset] & 0xFF) << 0)
                        | ((buf[++offset] & 0xFF) << 8)
                        | ((buf[++offset] & 0xFF) << 16)
                        | ((buf[++offset] & 0xFF) << 24);

                h1 = new Chunk.Header(channel, timestamp0, length, messageType,
                        streamId);
            }
        }

        // A timestamp field of 0xFFFFFF means a four-byte extended timestamp follows, read most
        // significant byte first, and it replaces the three-byte value. If the buffer is too short
        // for it, null is returned even though the rest parsed.
        if (h1.timestamp == 0xFFFFFF) {
            count += 4;
            if (available < count) {
                return null;
            }

            h1.timestamp = ((buf[++offset] & 0xFF) << 24)
                    | ((buf[++offset] & 0xFF) << 16)
                    | ((buf[++offset] & 0xFF) << 8)
                    | ((buf[++offset] & 0xFF) << 0);
        }

        return h1;
    }

    /**
     * Reads an AMF0 data message through readInvokeFrom. When is already implements DataInput it
     * is used directly, so in and is always read from the same source.
     */
    public static InvokeMessage readInvoke(final InputStream is,
            final ObjectReferenceTable orf, final IObjectCreator objectCreator)
            throws IOException {
        final DataInput in = is instanceof DataInput ? (DataInput) is
                : new DataInputStream(is);

        return readInvokeFrom(is, in, orf, objectCreator);
    }

    /**
     * is.available() must report only the bytes left in this message, since it is the only
     * end-of-message signal. The name is optional: if the first value is a String it becomes the
     * name and the following value, if any, replaces it as o. Otherwise the name stays empty and
     * the first value is o.
     */
    public static InvokeMessage readInvokeFrom(final InputStream is,
            final DataInput in, final ObjectReferenceTable orf,
            final IObjectCreator objectCreator) throws IOException {
        Object o = Amf0DataReader.readValue(in, orf, objectCreator);
        String name = "";

        if (o instanceof String) {
            name = (String) o;

            // A message holding only a name leaves o null.
            if (is.available() > 0) {
                o = Amf0DataReader.readValue(in, orf, objectCreator);
            } else {
                o = null;
            }
        }

        // Leftover values become the arguments: none gives null, one gives that value itself and
        // several give an Object[].
        if (is.available() == 0) {
            return new InvokeMessage(name, o, null);
        }

        final List<Object> list = new ArrayList<Object>(4);
        while (is.available() > 0) {
            list.add(Amf0DataReader.readValue(in, orf, objectCreator));
        }

        return new InvokeMessage(name, o, list.size() == 1 ? list.get(0) : list.toArray());
    }

    /**
     * Resets slots 0 to 3 of the reference table once per readMessage call, before any value is
     * parsed. A null table passes through unchanged.
     */
    private static ObjectReferenceTable prepareAmf0(
            final ObjectReferenceTable orf) {
        if (orf != null) {
            orf.reset(0);
            orf.reset(1);
            orf.reset(2);
            orf.reset(3);
        }
        return orf;
    }

    /**
     * Wraps the chunk body without parsing it. When a MediaBufferWriter is given, whatever its
     * append returns is handed to the listener instead of the plain wrapper.
     */
    private static MediaData createMediaData(final Chunk chunk,
            final MediaBufferWriter buffer) throws IOException {
        final MediaData m = new ChunkMediaData(chunk);

        return buffer != null ? buffer.append(m) : m;
    }

    /**
     * Decodes one complete message by its message type, reports it to the matching listener
     * callback and returns the decoded value. That value is an Integer or Long for control
     * messages, or a UserControlMessage, MediaData, InvokeMessage or SharedObjectMessage. An
     * unlisted message type returns null without calling the listener.
     */
    public static Object readMessage(final Chunk chunk,
            final ChunkProtocol.Listener h, final ObjectReferenceTable orf0,
            final IObjectCreator objectCreator, final MediaBufferWriter buffer)
            throws IOException {
        prepareAmf0(orf0);

        final Chunk.Header m = chunk.header;
        final int streamId = m.streamId;
        final int msgTotal = chunk.getSize();
        final InputStream is = chunk.openStream();

        switch (m.messageType) {
        case 1: {
            final int chunkSize = StreamUtils.readInt(is);
            h.onChunkSize(m.timestamp, chunkSize);
            return chunkSize;
        }
        case 2: {
            final int sequenceNumber = StreamUtils.readInt(is);
            h.onAbort(m.timestamp, sequenceNumber);
            return sequenceNumber;
        }
        case 3: {
            // The value is unsigned, so it is masked into a long; a raw 0xFFFFFFFF becomes
            // 4294967295 rather than -1.
            final long acknowledgementWindowSize = StreamUtils.readInt(is) & 0xFFFFFFFFL;
            h.onAcknowledgement(m.timestamp, acknowledgementWindowSize);
            return acknowledgementWindowSize;
        }
        case 4: {
            // The message size is passed so readEvent can tell how many parameters follow.
            final UserControlMessage e = readEvent(is, msgTotal);
            h.onUserControl(m.timestamp, e);
            return e;
        }
        case 5: {
            final int windowSize = StreamUtils.readInt(is);
            h.onWindowAckSize(m.timestamp, windowSize);
            return windowSize;
        }
        case 6: {
            final int peerBandwidth = StreamUtils.readInt(is);
            h.onPeerBandwidth(m.timestamp, peerBandwidth);
            return peerBandwidth;
        }
        case 8: {
            final MediaData audio = createMediaData(chunk, buffer);
            h.onAudio(m.timestamp, streamId, audio);
            return audio;
        }
        case 9: {
            final MediaData video = createMediaData(chunk, buffer);
            h.onVideo(m.timestamp, streamId, video);
            return video;
        }
        // The AMF3 readers share orf0 with the AMF0 readers; it was reset once, above, for the
        // whole message.
        case 15: {
            final InvokeMessage invoke = readInvokeAmf3(is, orf0,
                    objectCreator);
            h.onAmf3Data(m.timestamp, streamId, invoke);
            return invoke;
        }
        case 16: {
            final SharedObjectMessage sharedObject = readSharedObjectAmf3(is,
                    orf0, objectCreator);
            h.onAmf3SharedObject(m.timestamp, sharedObject);
            return sharedObject;
        }
        case 17: {
            final InvokeMessage invoke = readAmf3Request(is, orf0, objectCreator);
            h.onAmf3Command(m.timestamp, m.streamId, invoke);
            return invoke;
        }
        case 18: {
            final InvokeMessage invoke = readInvoke(is, orf0, objectCreator);
            h.onData(m.timestamp, streamId, invoke);
            return invoke;
        }
        case 19: {
            final SharedObjectMessage sharedObject = readSharedObject(is, orf0,
                    objectCreator);
            h.onSharedObject(m.timestamp, sharedObject);
            return sharedObject;
        }
        case 20: {
            final InvokeMessage invoke = readRequest(is, orf0, objectCreator);
            h.onCommand(m.timestamp, streamId, invoke);
            return invoke;
        }
        case 22: {
            final MediaData metadata = createMediaData(chunk, buffer);
            h.onAggregate(m.timestamp, streamId, metadata);
            return metadata;
        }
        }

        return null;
    }

    /**
     * Writes the AMF0 shared-object body that readSharedObjectFrom parses. The body starts with
     * name, version, 2 when persistent or else 0, and a zero int, followed by one record per
     * event: a type byte and content, for which the reader expects a four-byte length first. The
     * anonymous writers write straight to array, not to the stream they receive, which works
     * because writeContent is given that same array.
     */
    public static void writeSharedObject(final ByteArrayOutputStream array,
            final SharedObjectMessage message, final ObjectReferenceTable orf,
            final IObjectCreator objectCreator) throws IOException {
        AmfWriter.writeString(array, message.name);
        array.writeInt(message.version);
        array.writeInt(message.persistent ? 2 : 0);
        array.writeInt(0);

        // With no events the body ends after the header, which the reader's available() loop
        // handles.
        if (message.events.isEmpty()) {
            return;
        }

        for (final SharedObjectEvent event : message.events) {
            ContentWriter writer;
            switch (event.type) {
            case 3:
            case 4: {
                // A null name means value must be a Map sent whole. Each entry becomes its own
                // record with the same type byte, so one event can yield several records and an
                // empty map yields none.
                if (event.name == null) {
                    final Map<String, Object> map = (Map<String, Object>) event.value;
                    for (final Map.Entry<String, Object> entry : map.entrySet()) {
                        array.write(event.type);
                        writer = new ContentWriter() {
                            @Override
                            public void write(final OutputStream os) throws IOException {
                                AmfWriter.writeString(array, entry.getKey());
                                AmfWriter.writeValue(array, entry.getValue(), orf, objectCreator);
                            }
                        };
                        ByteArrayOutputStream.writeContent(array, writer);
                    }
                    continue;
                }
                array.write(event.type);
                writer = new ContentWriter() {
                    @Override
                    public void write(final OutputStream os) throws IOException {
                        AmfWriter.writeString(array, event.name);
                        AmfWriter.writeValue(array, event.value, orf, objectCreator);
                    }
                };
                break;
            }
            case 5:
            case 9:
            case 10: {
                array.write(event.type);
                writer = new ContentWriter() {
                    @Override
                    public void write(final OutputStream os) throws IOException {
                        AmfWriter.writeString(array, event.name);
                    }
                };
                break;
            }
            // These types carry no body: a zero length is written directly, which
            // readSharedObjectFrom turns back into an event holding only its type.
            case 1:
            case 2:
            case 8:
            case 11: {
                array.write(event.type);
                array.writeInt(0);
                continue;
            }
            // The name goes out as a typed AMF value rather than a bare string, matching the
            // reader's readValue for this type. The value must be an Object[].
            case 6: {
                array.write(event.type);

                writer = new ContentWriter() {
                    @Override
                    public void write(final OutputStream os) throws IOException {
                        AmfWriter.writeValue(array, event.name, orf, objectCreator);
                        for (final Object object : (Object[]) event.value) {
                            AmfWriter.writeValue(array, object, orf, objectCreator);
                        }
                    }
                };
                break;
            }
            // Name and value are both bare strings, so value must be a String.
            case 7: {
                array.write(event.type);
                writer = new ContentWriter() {
                    @Override
                    public void write(final OutputStream os) throws IOException {
                        AmfWriter.writeString(array, event.name);
                        AmfWriter.writeString(array, (String) event.value);
                    }
                };
                break;
            }
            default: {
                array.write(event.type);
                writer = new ContentWriter() {
                    @Override
                    public void write(final OutputStream os) throws IOException {
                        AmfWriter.writeString(array, event.name);
                        AmfWriter.writeValue(array, event.value, orf, objectCreator);
                    }
                };
            }
            }
            // Only branches that set writer reach here; the others already wrote their records and
            // used continue.
            ByteArrayOutputStream.writeContent(array, writer);
        }
    }

    /**
     * Writes an AMF0 command: name, invoke id and command object, then the arguments. An Object[]
     * is spread into one value per element and anything else is one value. Null arguments or an
     * empty array add nothing after the command object.
     */
    public static void writeInvoke(final DataOutput out,
            final InvokeMessage invoke, final ObjectReferenceTable orf,
            final IObjectCreator objectCreator) throws IOException {
        AmfWriter.writeValue(out, invoke.name, orf, objectCreator);
        AmfWriter.writeValue(out, invoke.invokeId, orf, objectCreator);
        AmfWriter.writeValue(out, invoke.commandObject, orf, objectCreator);

        if (invoke.arguments != null) {
            if (invoke.arguments instanceof Object[]) {
                for (final Object argument : (Object[]) invoke.arguments) {
                    AmfWriter.writeValue(out, argument, orf, objectCreator);
                }
            } else {
                AmfWriter.writeValue(out, invoke.arguments, orf, objectCreator);
            }
        }
    }

    /**
     * Writes the whole message straight to os in chunks of at most chunkSize bytes, with the same
     * header changes as writeChunks: the length is set to the body size and the type becomes
     * TYPE_NONE after the first chunk. Example: a 300-byte body at chunkSize 128 gives slices of
     * 128, 128 and 44 bytes, with the original header before the first and TYPE_NONE headers
     * before the rest.
     */
    public static void writeChunked(final OutputStream os, final Chunk chunk,
            final int chunkSize) throws IOException {
        final int msgTotal = chunk.getSize();
        final Chunk.Header m = chunk.header;
        chunk.header.length = msgTotal;
        for (int write = 0; write < msgTotal; write += chunkSize) {
            writeChunkHeader(os, m);
            chunk.write(os, write, Math.min(msgTotal - write, chunkSize));
            if (write == 0) {
                m.type = Chunk.Header.TYPE_NONE;
            }
        }
        os.flush();
    }

    /**
     * Same chunking as writeChunked, but chunks are gathered in buf and passed to os in larger
     * writes. buf must hold at least the first chunk and its header, because the room check only
     * runs after a chunk is written.
     */
    public static void writeChunkedBuffered(final OutputStream os, final Chunk chunk,
            final int chunkSize, final byte[] buf) throws IOException {
        final int msgTotal = chunk.getSize();
        final Chunk.Header m = chunk.header;
        chunk.header.length = msgTotal;

        ByteArrayOutputStream buffer = new ByteArrayOutputStream(buf);

        int write = 0;
        while (write < msgTotal) {
            writeChunkHeader(buffer, m);
            chunk.write(buffer, write, Math.min(msgTotal - write, chunkSize));
            if (write == 0) {
                m.type = Chunk.Header.TYPE_NONE;
            }
            write += chunkSize;

            // Sends the buffer once less than 2 * chunkSize is free, leaving room for the next
            // slice plus its header of at most 18 bytes, as long as chunkSize is at least that.
            // Example with a 1024-byte buf, chunkSize 128, a 12-byte first header and one-byte
            // headers after it: the sixth chunk brings the total to 785, and 785 + 256 > 1024
            // triggers the write.
            if (buffer.getWritten() + 2 * chunkSize > buf.length) {
                os.write(buf, 0, buffer.getWritten());
                os.flush();

                // A new stream over the same buf writes from its start again, reusing the space
                // just sent to os.
                buffer = new ByteArrayOutputStream(buf);
            }
        }

        // Sends whatever remains after the last chunk; the final flush runs even when nothing
        // remained.
        if (buffer.getWritten() > 0) {
            os.write(buf, 0, buffer.getWritten());
        }
        os.flush();
    }

    /**
     * Writes a user control event: a 16-bit type, then a body that depends on it.
     * SWF_VERIFY_RESPONSE sends the raw byte[] in data, and SWF_VERIFY_REQUEST sends only the low
     * byte of param1. Every other type sends param1, then param2 and param3 as four-byte ints,
     * stopping at the first of those equal to -1.
     */
    public static void writeEvent(final OutputStream os, final UserControlMessage e) throws IOException {
        StreamUtils.writeShort(os, e.type);
        switch (e.type) {
        case UserControlMessage.SWF_VERIFY_RESPONSE:
            if (e.data != null) {
                os.write((byte[]) e.data);
            }
            break;
        case UserControlMessage.SWF_VERIFY_REQUEST:
            os.write(e.param1);
            break;
        default:
            StreamUtils.writeInt(os, e.param1);
            // -1 marks an absent parameter and sets the size readEvent relies on: param2 of -1
            // gives 2 + 4 = 6 bytes, and param3 of -1 gives 10.
            if (e.param2 == -1) {
                break;
            }
            StreamUtils.writeInt(os, e.param2);
            if (e.param3 == -1) {
                break;
            }
            StreamUtils.writeInt(os, e.param3);
        }
    }

    /**
     * Encodes a command into master's array through writeAmf3Request and returns the written
     * range, as encodeInvoke does.
     */
    public static ByteArray encodeAmf3Invoke(final ByteArray master,
            final InvokeMessage message, final ObjectReferenceTable orf,
            final IObjectCreator objectCreator) throws IOException {
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream(master);

        writeAmf3Request(buffer, message, prepareAmf3(orf), objectCreator);

        return new ByteArray(master.array, master.offset, buffer.getWritten());
    }

    /**
     * Reads a user control event; length is the whole message size and decides how many four-byte
     * parameters the default branch reads.
     */
    public static UserControlMessage readEvent(final InputStream is,
            final int length) throws IOException {
        final int type = StreamUtils.readShort(is);
        switch (type) {
        case UserControlMessage.SWF_VERIFY_RESPONSE: {
            // The payload array is sized to what the stream reports as still available.
            final byte[] data = new byte[is.available()];
            is.read(data);

            final UserControlMessage msg = new UserControlMessage(type, -1);
            msg.data = data;
            return msg;
        }
        case UserControlMessage.SWF_VERIFY_REQUEST: {
            // A verify request carries one byte; a stream at its end yields -1 here.
            final int param1 = is.read();
            return new UserControlMessage(type, param1);
        }
        default: {
            final int param1 = StreamUtils.readInt(is);
            // 6 bytes is the type plus one parameter and 10 the type plus two; any other length
            // reads a third parameter.
            if (length == 6) {
                return new UserControlMessage(type, param1);
            }
            final int param2 = StreamUtils.readInt(is);
            if (length == 10) {
                return new UserControlMessage(type, param1, param2);
            }
            final int param3 = StreamUtils.readInt(is);
            return new UserControlMessage(type, param1, param2, param3);
        }
        }
    }

    /**
     * Reads an AMF0 command through readRequestFrom, using is directly when it already implements
     * DataInput.
     */
    public static InvokeMessage readRequest(final InputStream is,
            final ObjectReferenceTable orf, final IObjectCreator objectCreator)
            throws IOException {
        final DataInput in = is instanceof DataInput ? (DataInput) is
                : new DataInputStream(is);

        return readRequestFrom(is, in, orf, objectCreator);
    }

    /**
     * Expects name, invoke id and command object as AMF0 values, then treats everything left as
     * arguments, grouped as in readInvokeFrom. The name is taken with toString, so its value must
     * not be null; a null invoke id becomes 0.
     */
    public static InvokeMessage readRequestFrom(final InputStream is,
            final DataInput in, final ObjectReferenceTable orf,
            final IObjectCreator objectCreator) throws IOException {
        final String s0 = Amf0DataReader.readValue(in, orf, objectCreator).toString();
        final int invokeId = toInt(Amf0DataReader.readValue(in, orf, objectCreator));
        final Object commandObject = Amf0DataReader.readValue(in, orf, objectCreator);
        Object arguments = null;

        if (is.available() == 0) {
            return new InvokeMessage(invokeId, s0, commandObject, arguments);
        }

        final List<Object> arr = new ArrayList<Object>();
        while (is.available() > 0) {
            arr.add(Amf0DataReader.readValue(in, orf, objectCreator));
        }
        arguments = arr.size() == 1 ? arr.get(0) : arr.toArray();

        return new InvokeMessage(invokeId, s0, commandObject, arguments);
    }

    /**
     * Resets slot 4 of the reference table before an AMF0 encode; null passes through.
     */
    private static ObjectReferenceTable prepareAmf0Ext(
            final ObjectReferenceTable orf) {
        if (orf != null) {
            orf.reset(4);
        }
        return orf;
    }

    /**
     * Uses the same record layout as writeSharedObject after a leading zero byte, which
     * readSharedObjectAmf3From skips. Names stay bare AMF0 strings while event values go through
     * Amf3Writer.
     */
    public static void writeSharedObjectAmf3(final ByteArrayOutputStream array,
            final SharedObjectMessage message, final ObjectReferenceTable orf,
            final IObjectCreator objectCreator) throws IOException {
        array.write(0);
        AmfWriter.writeString(array, message.name);
        array.writeInt(message.version);
        array.writeInt(message.persistent ? 2 : 0);
        array.writeInt(0);

        if (message.events.isEmpty()) {
            return;
        }

        for (final SharedObjectEvent event : message.events) {
            ContentWriter writer;
            switch (event.type) {
            case 3:
            case 4: {
                if (event.name == null) {
                    final Map<String, Object> map = (Map<String, Object>) event.value;
                    for (final Map.Entry<String, Object> entry : map.entrySet()) {
                        array.write(event.type);

                        writer = new ContentWriter() {
                            @Override
                            public void write(final OutputStream os) throws IOException {
                                AmfWriter.writeString(array, entry.getKey());
                                Amf3Writer.writeValue(array, entry.getValue(), orf, objectCreator);
                            }
                        };
                        ByteArrayOutputStream.writeContent(array, writer);
                    }
                    continue;
                }
                array.write(event.type);

                writer = new ContentWriter() {
                    @Override
                    public void write(final OutputStream os) throws IOException {
                        AmfWriter.writeString(array, event.name);
                        Amf3Writer.writeValue(array, event.value, orf, objectCreator);
                    }
                };
                break;
            }
            case 5:
            case 9:
            case 10: {
                array.write(event.type);
                writer = new ContentWriter() {
                    @Override
                    public void write(final OutputStream os) throws IOException {
                        AmfWriter.writeString(array, event.name);
                    }
                };
                break;
            }
            case 1:
            case 2:
            case 8:
            case 11: {
                array.write(event.type);
                array.writeInt(0);
                continue;
            }
            case 6: {
                array.write(event.type);

                writer = new ContentWriter() {
                    @Override
                    public void write(final OutputStream os) throws IOException {
                        // The name is still an AMF0 value here; only the elements use AMF3.
                        AmfWriter.writeValue(array, event.name, orf, objectCreator);
                        for (final Object object : (Object[]) event.value) {
                            Amf3Writer.writeValue(array, object, orf, objectCreator);
                        }
                    }
                };
                break;
            }
            case 7: {
                array.write(event.type);

                writer = new ContentWriter() {
                    @Override
                    public void write(final OutputStream os) throws IOException {
                        AmfWriter.writeString(array, event.name);
                        AmfWriter.writeString(array, (String) event.value);
                    }
                };
                break;
            }
            default: {
                array.write(event.type);

                writer = new ContentWriter() {
                    @Override
                    public void write(final OutputStream os) throws IOException {
                        AmfWriter.writeString(array, event.name);
                        Amf3Writer.writeValue(array, event.value, orf, objectCreator);
                    }
                };
            }
            }
            ByteArrayOutputStream.writeContent(array, writer);
        }
    }

    /**
     * Same as writeInvoke without the invoke id: name and command object, then the arguments
     * spread the same way.
     */
    public static void writeRequest(final DataOutput out,
            final InvokeMessage invoke, final ObjectReferenceTable orf,
            final IObjectCreator objectCreator) throws IOException {
        AmfWriter.writeValue(out, invoke.name, orf, objectCreator);
        AmfWriter.writeValue(out, invoke.commandObject, orf, objectCreator);

        if (invoke.arguments != null) {
            if (invoke.arguments instanceof Object[]) {
                for (final Object argument : (Object[]) invoke.arguments) {
                    AmfWriter.writeValue(out, argument, orf, objectCreator);
                }
            } else {
                AmfWriter.writeValue(out, invoke.arguments, orf, objectCreator);
            }
        }
    }

    /**
     * Reads an AMF0 shared-object message through readSharedObjectFrom, using is directly when it
     * already implements DataInput.
     */
    public static SharedObjectMessage readSharedObject(final InputStream is,
            final ObjectReferenceTable orf, final IObjectCreator objectCreator)
            throws IOException {
        final DataInput in = is instanceof DataInput ? (DataInput) is
                : new DataInputStream(is);

        return readSharedObjectFrom(is, in, orf, objectCreator);
    }

    /**
     * Parses the header written by writeSharedObject, then event records until is.available()
     * reports nothing left. Each record is a type byte and a four-byte length. Its content is read
     * through a LimitedInputStream given that length, except for the type read from in directly.
     */
    public static SharedObjectMessage readSharedObjectFrom(final InputStream is,
            final DataInput in, final ObjectReferenceTable orf,
            final IObjectCreator objectCreator) throws IOException {
        final String s0 = Amf0DataReader.readShortString(in);
        final int version = in.readInt();
        // Only a flag of exactly 2 counts as persistent; the four bytes after it are skipped
        // unread.
        final boolean persistent = in.readInt() == 2;
        in.skipBytes(4);
        final SharedObjectMessage message = new SharedObjectMessage(s0, version, persistent);

        while (is.available() > 0) {
            final int eventType = in.readByte() & 0xFF;

            if (eventType < 1 || eventType > 11) {
                // unknown event type: the rest of the input is discarded
                in.skipBytes(is.available());
                break;
            }

            // A zero length ends the record at once, giving an event that holds only its type.
            final int msgTotal = in.readInt();
            if (msgTotal == 0) {
                message.events.add(new SharedObjectEvent(eventType));
                continue;
            }

            final LimitedInputStream limited = new LimitedInputStream(is, msgTotal);

            String name = null;
            Object value;
            switch (eventType) {
            case 3:
            case 4: {
                // A non-empty name means a single name/value pair. A null or empty name means the
                // rest is a set of entries gathered into a map, each preceded by one skipped byte,
                // where a repeated key keeps its last value.
                final String s = Amf0Reader.readShortString(limited);
                if (s != null && s.length() != 0) {
                    value = Amf0Reader.readValue(limited, orf, objectCreator);
                    name = s;
                    break;
                }
                final Map<String, Object> map = new HashMap<String, Object>();
                while (limited.available() > 0) {
                    limited.read(); // one byte skipped before each entry

                    map.put(Amf0Reader.readShortString(limited),
                            Amf0Reader.readValue(limited, orf, objectCreator));
                }
                value = map;
                break;
            }
            case 5:
            case 9:
            case 10: {
                name = Amf0Reader.readShortString(limited);
                value = null;
                break;
            }
            // The name is a typed AMF0 value cast to String; every value after it up to the limit
            // becomes an element of the Object[].
            case 6: {
                name = (String) Amf0Reader.readValue(limited, orf, objectCreator);
                final List<Object> arr = new ArrayList<Object>(8);
                while (limited.available() > 0) {
                    arr.add(Amf0Reader.readValue(limited, orf, objectCreator));
                }
                value = arr.toArray();
                break;
            }
            // Both strings are read through in, not limited.
            case 7: {
                name = Amf0DataReader.readShortString(in);
                value = Amf0DataReader.readShortString(in);
                break;
            }
            // Remaining types with a non-zero length hold a name and, if bytes remain within the
            // limit, a value.
            default: {
                name = Amf0Reader.readShortString(limited);
                if (limited.available() > 0) {
                    value = Amf0Reader.readValue(limited, orf, objectCreator);
                } else {
                    value = null;
                }
            }
            }

            message.events.add(new SharedObjectEvent(eventType, name, value));
        }

        return message;
    }

    /**
     * Resets slots 5, 6 and 7 of the reference table before an AMF3 encode; null passes through.
     */
    private static ObjectReferenceTable prepareAmf3(
            final ObjectReferenceTable orf) {
        if (orf != null) {
            orf.reset(5);
            orf.reset(6);
            orf.reset(7);
        }
        return orf;
    }

    /**
     * Writes a leading zero byte, then name, invoke id and command object as AMF0 values, and the
     * arguments as AMF3 values, spread from an Object[] as in writeInvoke.
     */
    public static void writeRequestAmf3Values(final DataOutput out,
            final InvokeMessage invoke, final ObjectReferenceTable orf,
            final IObjectCreator objectCreator) throws IOException {
        out.write(0x0);

        AmfWriter.writeValue(out, invoke.name, orf, objectCreator);
        AmfWriter.writeValue(out, invoke.invokeId, orf, objectCreator);
        AmfWriter.writeValue(out, invoke.commandObject, orf, objectCreator);

        if (invoke.arguments != null) {
            if (invoke.arguments instanceof Object[]) {
                for (final Object argument : (Object[]) invoke.arguments) {
                    Amf3Writer.writeValue(out, argument, orf, objectCreator);
                }
            } else {
                Amf3Writer.writeValue(out, invoke.arguments, orf, objectCreator);
            }
        }
    }

    /**
     * Reads a command with one leading byte through readAmf3RequestFrom, using is directly when it
     * already implements DataInput.
     */
    public static InvokeMessage readAmf3Request(final InputStream is,
            final ObjectReferenceTable orf, final IObjectCreator objectCreator)
            throws IOException {
        final DataInput in = is instanceof DataInput ? (DataInput) is
                : new DataInputStream(is);

        return readAmf3RequestFrom(is, in, orf, objectCreator);
    }

    /**
     * The first byte is discarded. After it, the layout, the null rules and the argument grouping
     * are those of readRequestFrom, and every value, arguments included, is parsed with the AMF0
     * reader.
     */
    public static InvokeMessage readAmf3RequestFrom(final InputStream is,
            final DataInput in, final ObjectReferenceTable orf,
            final IObjectCreator objectCreator) throws IOException {
        in.readByte();

        final String name = Amf0DataReader.readValue(in, orf, objectCreator).toString();
        final int invokeId = toInt(Amf0DataReader.readValue(in, orf, objectCreator));
        final Object commandObject = Amf0DataReader.readValue(in, orf, objectCreator);
        final Object arguments;
        if (is.available() == 0) {
            arguments = null;
            return new InvokeMessage(invokeId, name, commandObject, arguments);
        }

        final List<Object> list = new ArrayList<Object>(8);
        while (is.available() > 0) {
            list.add(Amf0DataReader.readValue(in, orf, objectCreator));
        }
        arguments = list.size() == 1 ? list.get(0) : list.toArray();

        return new InvokeMessage(invokeId, name, commandObject, arguments);
    }

    /**
     * Writes a leading zero byte, the name as AMF0, the command object as AMF3 only when not null,
     * then the arguments as one AMF3 value. Unlike writeRequestAmf3Values there is no invoke id,
     * an Object[] is not spread, and arguments are written even when null.
     */
    public static void writeAmf3Request(final DataOutput out,
            final InvokeMessage invoke, final ObjectReferenceTable orf,
            final IObjectCreator objectCreator) throws IOException {
        out.write(0x0);

        AmfWriter.writeValue(out, invoke.name, orf, objectCreator);
        if (invoke.commandObject != null) {
            Amf3Writer.writeValue(out, invoke.commandObject, orf, objectCreator);
        }
        Amf3Writer.writeValue(out, invoke.arguments, orf, objectCreator);
    }

    /**
     * Reads a shared-object message with one leading byte through readSharedObjectAmf3From.
     */
    public static SharedObjectMessage readSharedObjectAmf3(final InputStream is,
            final ObjectReferenceTable orf, final IObjectCreator objectCreator)
            throws IOException {
        final DataInput in = is instanceof DataInput ? (DataInput) is
                : new DataInputStream(is);

        return readSharedObjectAmf3From(is, in, orf, objectCreator);
    }

    public static SharedObjectMessage readSharedObjectAmf3From(final InputStream is,
            final DataInput in, final ObjectReferenceTable orf,
            final IObjectCreator objectCreator) throws IOException {
        // The leading byte is dropped through is, so in must read from the same source for the
        // rest to line up.
        is.read();

        return readSharedObjectFrom(is, in, orf, objectCreator);
    }

    /**
     * Reads a data message with one leading byte through readInvokeAmf3From.
     */
    public static InvokeMessage readInvokeAmf3(final InputStream is,
            final ObjectReferenceTable orf, final IObjectCreator objectCreator)
            throws IOException {
        final DataInput in = is instanceof DataInput ? (DataInput) is
                : new DataInputStream(is);

        return readInvokeAmf3From(is, in, orf, objectCreator);
    }

    /**
     * The first byte is discarded. Next come a name, taken with toString and so required to be
     * non-null, a second value, and the remaining arguments, grouped as in readInvokeFrom. Unlike
     * readInvokeFrom, the name here is always expected.
     */
    public static InvokeMessage readInvokeAmf3From(final InputStream is,
            final DataInput in, final ObjectReferenceTable orf,
            final IObjectCreator objectCreator) throws IOException {
        in.readByte();

        final String name = Amf0DataReader.readValue(in, orf, objectCreator).toString();
        final Object commandObject = Amf0DataReader.readValue(in, orf, objectCreator);
        final Object arguments;
        if (is.available() == 0) {
            arguments = null;
            return new InvokeMessage(name, commandObject, arguments);
        }

        final List<Object> list = new ArrayList<Object>(8);
        while (is.available() > 0) {
            list.add(Amf0DataReader.readValue(in, orf, objectCreator));
        }
        arguments = list.size() == 1 ? list.get(0) : list.toArray();

        return new InvokeMessage(name, commandObject, arguments);
    }

}
