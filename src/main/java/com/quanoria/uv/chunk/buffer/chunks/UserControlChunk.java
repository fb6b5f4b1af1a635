/*
 * Encodes a user control message with RtmpCodec into a byte array when it is built, and then
 * behaves as a RawChunk over those bytes.
 */
package com.quanoria.uv.chunk.buffer.chunks;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.chunk.Chunk;
import com.quanoria.uv.chunk.buffer.RtmpCodec;
import com.quanoria.uv.message.UserControlMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * <p>
 * A chunk carrying a user control message.
 * </p>
 */
public final class UserControlChunk extends RawChunk {

    public UserControlChunk(final Chunk.Header header, final UserControlMessage message) throws IOException {
        super(header, new ByteArray(encode(message)));
        // Sets the header length from the encoded bytes, so the header always matches the payload.
        header.length = getSize();
    }

    private static byte[] encode(final UserControlMessage message) throws IOException {
        // The argument is only an initial capacity; the stream grows if the event needs more.
        final ByteArrayOutputStream out = new ByteArrayOutputStream(14);
        RtmpCodec.writeEvent(out, message);
        return out.toByteArray();
    }
}
