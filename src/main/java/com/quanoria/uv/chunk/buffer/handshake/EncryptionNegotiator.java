/*
 * Runs the handshake synchronously on the given streams and returns a ChunkPayload holding the
 * blocks sent and received and the start time. It writes the version byte and C1 and flushes. It
 * then blocks until the version byte, S1 and S2 have been read, and finally writes and flushes C2.
 * Any short read or version mismatch ends it with an IOException.
 */
package com.quanoria.uv.chunk.buffer.handshake;

import com.quanoria.uv.chunk.ChunkPayload;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Random;

/**
 * <p>
 * The client side of the RTMP handshake: C0+C1 out, S0+S1+S2 in, C2 (the echo of S1) out. C1 is
 * a plain block (time, four zero bytes, random bytes), which servers answer without digests. An
 * encrypted (RTMPE) session is not offered: asking for one fails.
 * </p>
 */
public final class EncryptionNegotiator {

    /**
     * The only version sent and the only one accepted back.
     */
    private static final int VERSION = 3;
    private static final int BLOCK_SIZE = 1536;

    private EncryptionNegotiator() {
    }

    public static ChunkPayload negotiate(final boolean enable, final boolean encrypted, final InputStream in, final OutputStream out,
            final int pingInterval, final Map<String, Object> userData) throws IOException {
        // Fails before any byte is written, so the streams stay unused.
        if (encrypted) {
            throw new IOException("Encrypted RTMP is not supported");
        }
        final ChunkPayload payload = new ChunkPayload();
        final long start = System.currentTimeMillis();

        // C1 is filled with random bytes, then its first eight bytes are overwritten: four bytes
        // of time, always 0 here, and four zero bytes.
        final byte[] c1 = new byte[BLOCK_SIZE];
        new Random().nextBytes(c1);
        final int time = 0;
        c1[0] = (byte) (time >> 24);
        c1[1] = (byte) (time >> 16);
        c1[2] = (byte) (time >> 8);
        c1[3] = (byte) time;
        c1[4] = c1[5] = c1[6] = c1[7] = 0;
        out.write(VERSION);
        out.write(c1);
        out.flush();
        payload.firstId = VERSION;
        payload.firstData = c1;

        final DataInputStream din = new DataInputStream(in);
        // The server's first byte must equal the version sent; any other value aborts before S1 is
        // read.
        payload.secondId = din.readUnsignedByte();
        if (payload.secondId != VERSION) {
            throw new IOException("Unsupported RTMP version " + payload.secondId);
        }
        payload.secondData = new byte[BLOCK_SIZE];
        // readFully blocks until the whole block is in, and throws EOFException if the stream ends
        // first.
        din.readFully(payload.secondData);
        // S2 has no version byte of its own, so it is stored under S0's id.
        payload.thirdId = payload.secondId;
        payload.thirdData = new byte[BLOCK_SIZE];
        din.readFully(payload.thirdData);

        // C2 echoes S1: its time, the time S1 was read, then its random bytes
        final byte[] c2 = payload.secondData.clone();
        // Milliseconds since C0 was written, stored big-endian in C2 bytes 4 to 7. For example,
        // 250 ms gives 0, 0, 0, 250. A run beyond the int range is truncated by the cast.
        final int readTime = (int) (System.currentTimeMillis() - start);
        c2[4] = (byte) (readTime >> 24);
        c2[5] = (byte) (readTime >> 16);
        c2[6] = (byte) (readTime >> 8);
        c2[7] = (byte) readTime;
        out.write(c2);
        out.flush();

        payload.startTime = start;
        return payload;
    }
}
