/*
 * Declares the per-connection table of chunk stream state used on both the read and the write
 * path. Received chunks pass through accept until a whole message exists, and remainingCapacity
 * tells the writer how much payload the next chunk can carry. The last headers are kept per
 * channel id in each direction, and forget clears one channel.
 */
package com.quanoria.uv.chunk.buffer;

import com.quanoria.uv.chunk.Chunk;
import com.quanoria.uv.chunk.Chunk.Header;

/**
 * <p>
 * Per chunk stream state of a connection: the last headers received and sent, the messages being
 * assembled, and the chunk sizes of both sides.
 * </p>
 */
public interface ChunkHeaderTable {

    int getProcessedCount();

    int getSentCount();

    /** Returns how many payload bytes the next chunk with this header carries. */
    int remainingCapacity(Header header);

    /** Takes a received chunk; returns the whole message once its last chunk is in, else null. */
    Chunk accept(Chunk chunk);

    /**
     * The read and write chunk sizes are set separately, so a change on one side leaves the other
     * untouched.
     */
    void setWriteChunkSize(int size);

    int getWriteChunkSize();

    void setReadChunkSize(int size);

    int getReadChunkSize();

    void setLastInbound(Header header);

    Header getLastInbound(int channelId);

    void setLastOutbound(Header header);

    Header getLastOutbound(int channelId);

    Header getLastSent(int channelId);

    /** Records a header about to be sent and compresses its type against the previous one. */
    void track(Header header);

    void forget(int channelId);
}
