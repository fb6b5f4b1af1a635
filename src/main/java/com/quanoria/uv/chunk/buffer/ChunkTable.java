/*
 * Keeps per-channel state for a chunk connection: the last inbound, outbound and sent headers and
 * any message being assembled from partial chunks, along with the read and write chunk sizes and
 * counters. Channels 0 to 5 live in a fixed array, and higher ids in a map created on first use.
 * accept gathers partial chunks into whole messages, remainingCapacity sizes the next chunk to
 * write, and track picks the most compact header type by comparing with the last header sent on
 * the channel.
 */
package com.quanoria.uv.chunk.buffer;

import com.quanoria.uv.chunk.buffer.assembly.ChunkAssembler;
import com.quanoria.uv.chunk.Chunk;
import com.quanoria.uv.chunk.Chunk.Header;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * Per-channel chunk state: last headers, partly received chunks and chunk
 * sizes.
 * </p>
 */
public final class ChunkTable implements ChunkHeaderTable {

    /**
     * <p>
     * Default chunk size is 128.
     * </p>
     */
    private int writeChunkSize = 128;

    /**
     * <p>
     * Default chunk size is 128.
     * </p>
     */
    private int readChunkSize = 128;

    /**
     * Channels 0 to 5 are filled in the constructor, so slot never returns null for them.
     */
    private Slot[] table = new Slot[6];

    private Map<Integer, Slot> table2 = null;
    private int processed;
    private int sent;

    public ChunkTable() {
        processed = 0;
        sent = 0;
        for (int i = 0, l = table.length; i < l; ++i) {
            table[i] = new Slot(i);
        }
    }

    /**
     * Looking up an unknown channel above 5 creates and stores an empty slot, so even the getters
     * add map entries.
     */
    private Slot slot(final int channelId) {
        if (channelId < table.length) {
            return table[channelId];
        }

        if (table2 == null) {
            table2 = new HashMap<Integer, Slot>(32);
        }
        final Slot slot = table2.get(channelId);
        if (slot != null) {
            return slot;
        }

        final Slot ss = new Slot(channelId);

        table2.put(channelId, ss);

        return ss;
    }

    @Override
    public int getProcessedCount() {
        return processed;
    }

    @Override
    public int remainingCapacity(final Header header) {
        final Slot slot = slot(header.channelId);

        if (slot.pendingChunk == null) {
            return RtmpCodec.clampToLength(header, writeChunkSize);
        }

        // While a message is being assembled, the next chunk is the lesser of what remains and the
        // chunk size: length 300 with 256 bytes gathered and size 128 gives 44.
        return Math.min(header.length - slot.pendingChunk.getSize(), writeChunkSize);
    }

    @Override
    public Chunk accept(final Chunk chunk) {
        ++processed;
        final Slot slot = slot(chunk.header.channelId);
        slot.lastOutbound = chunk.header;
        // A chunk already holding the whole message is returned as is and leaves any assembly in
        // the slot untouched.
        if (chunk.getSize() == chunk.header.length) {
            return chunk;
        }
        Chunk result;
        if (slot.pendingChunk == null) {
            // The assembler is sized for length / chunk size + 1 pieces, e.g. 300 / 128 + 1 = 3.
            slot.pendingChunk = new ChunkAssembler(chunk.header,
                    chunk.header.length / writeChunkSize + 1);
        }
        slot.pendingChunk.append(chunk);
        if (slot.pendingChunk.getSize() == slot.pendingChunk.header.length) {
            result = slot.pendingChunk;
            slot.pendingChunk = null;

            return result;
        }
        // null means the message is still incomplete; the partial data stays in the slot for the
        // next chunk on this channel.
        result = null;

        return result;
    }

    @Override
    public void setWriteChunkSize(final int size) {
        this.writeChunkSize = size;
    }

    @Override
    public int getSentCount() {
        return sent;
    }

    @Override
    public void setReadChunkSize(final int size) {
        this.readChunkSize = size;
    }

    @Override
    public void setLastInbound(final Header header) {
        slot(header.channelId).lastInbound = header;
    }

    @Override
    public int getWriteChunkSize() {
        return this.writeChunkSize;
    }

    @Override
    public void setLastOutbound(final Header header) {
        slot(header.channelId).lastOutbound = header;
    }

    @Override
    public Header getLastInbound(final int channelId) {
        return slot(channelId).lastInbound;
    }

    @Override
    public int getReadChunkSize() {
        return this.readChunkSize;
    }

    @Override
    public void track(final Header header) {
        final Slot slot = slot(header.channelId);

        synchronized (slot) {
            final Header lastSent = slot.lastSent;
            // Only a previous header sent on the same channel and stream counts: same length,
            // message type and timestamp gives TYPE_NONE, a new timestamp gives
            // TYPE_TIMESTAMP_ONLY, a different length or message type gives TYPE_NO_STREAM_ID;
            // otherwise the type stays as the caller set it.
            if (lastSent != null && lastSent.streamId == header.streamId) {
                if (lastSent.length == header.length
                        && lastSent.messageType == header.messageType) {
                    if (lastSent.timestamp == header.timestamp) {
                        header.type = Header.TYPE_NONE;
                    } else {
                        header.type = Header.TYPE_TIMESTAMP_ONLY;
                    }
                } else {
                    header.type = Header.TYPE_NO_STREAM_ID;
                }
            }

            slot.lastSent = header;
            ++sent;
        }
    }

    @Override
    public Header getLastOutbound(final int channelId) {
        return slot(channelId).lastOutbound;
    }

    @Override
    public Header getLastSent(final int channelId) {
        return slot(channelId).lastSent;
    }

    @Override
    public void forget(final int channelId) {
        // Only slots in the map are removed; channels 0 to 5 keep their state.
        if (table2 != null) {
            table2.remove(channelId);
        }
    }

    public static class Slot {
        public ChunkAssembler pendingChunk = null;
        public Header lastInbound = null;
        public Header lastOutbound = null;
        public Header lastSent = null;
        public final int index;

        public Slot(final int index) {
            this.index = index;
        }

        @Override
        public int hashCode() {
            return this.index;
        }
    }
}
