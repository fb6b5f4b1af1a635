package com.quanoria.uv.chunk.buffer;

import com.quanoria.uv.message.InvokeMessage;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * <p>
 * Holds pending entries until the matching invoke message arrives.
 * </p>
 */
public final class ChunkPool {

    private PooledChunk[] slots = null;
    private AtomicInteger counter = null;
    /**
     * The field is volatile so that getLastId sees the latest id without taking the pool lock.
     */
    private volatile int lastId = -1;

    /**
     * @param size
     *            the size of pool.
     */
    public ChunkPool(final int size) {

        this(size, 1);
    }

    /**
     * @param size
     *            the size of pool.
     * @param initialId
     */
    public ChunkPool(final int size, final int initialId) {

        this.slots = new PooledChunk[size];
        this.counter = new AtomicInteger(initialId);
    }

    /**
     * Returns last value returned by {@link #nextId()} or <code>-1</code>.
     * 
     * @return
     */
    public int getLastId() {

        return this.lastId;
    }

    /**
     * @param message
     * @return the removed entry with the message's invoke id, or
     *         <code>null</code>
     */
    public synchronized PooledChunk take(final InvokeMessage message) {

        for (int i = 0; i < this.slots.length; ++i) {
            final PooledChunk chunk = this.slots[i];
            if (chunk == null) {
                continue;
            }
            // The first entry whose invoke id matches is removed and returned. If there are
            // duplicates, the rest stay in the pool.
            if (chunk.message.invokeId == message.invokeId) {
                this.slots[i] = null;
                return chunk;
            }
        }

        return null;
    }

    public synchronized void release(final PooledChunk context) {

        for (int i = 0, l = this.slots.length; i < l; ++i) {
            if (this.slots[i] == null) {
                this.slots[i] = context;
                return;
            }
        }

        // When the pool is full it doubles its size instead of refusing the entry. A pool of size
        // 0 cannot grow this way, because doubling 0 gives 0.
        final PooledChunk[] table = new PooledChunk[this.slots.length * 2];

        System.arraycopy(this.slots, 0, table, 0, this.slots.length);

        table[this.slots.length] = context;

        this.slots = table;
    }

    /**
     * @return
     * @see {@link #getLastId()}
     */
    public int nextId() {

        // The id is assigned atomically. lastId may briefly hold an older value when two threads
        // call this at the same time.
        return this.lastId = this.counter.getAndIncrement();
    }

    public synchronized void clear() {

        // The pool keeps its current size, which may have grown past the size it started with.
        this.slots = new PooledChunk[this.slots.length];
    }
}
