/*
 * Maps consecutive integer indexes to objects in a list of equal-sized arrays, so finding a slot
 * by index takes one division and the table grows one chunk at a time without copying earlier
 * entries. add hands out indexes from nextIndex, starting at 0. put places an object at any
 * non-negative index and first creates every chunk up to that index. indexOf scans the slots in
 * index order and works out the index from the chunk number and slot.
 */
package com.quanoria.uv.amf.support;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Reference table storing objects in fixed-size chunks by position and
 * doing no hashing. Lookup compares by identity and stops at the first empty
 * slot; duplicated entries are not removed.</p>
 *
 */
public final class ChunkedReferenceTable implements ReferenceTable {

    /**
     * List of chunks.
     */
    private List<Object[]> chunks = null;
    /**
     * <p>Automatically incremented index.</p>
     *
     * @see ReferenceTable#add(Object)
     */
    private int nextIndex = 0;
    /**
     * Size of a chunk.
     */
    private final int chunkSize;

    /**
     * <p>Creates reference table with default chunk size (16).</p>
     *
     */
    public ChunkedReferenceTable() {
        this(16);
    }

    /**
     * <p>Creates reference table with the given chunk size.</p>
     *
     * @param chunkSize number of entries per chunk
     */
    public ChunkedReferenceTable(final int chunkSize) {
        // chunkSize must be positive, because put and get divide by it.
        this.chunkSize = chunkSize;
        this.chunks = new ArrayList<Object[]>(8);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int put(final int index, final Object o) {
        // A negative index is ignored and returned unchanged, and nothing is stored.
        if (index < 0) return index;

        // Example with chunkSize 16: index 35 gives chunk 2, slot 3. If only one chunk exists, the
        // loop first appends two new ones.
        final int k = index / chunkSize;
        while (k >= chunks.size())
            chunks.add(new Object[chunkSize]);
        chunks.get(k)[index % chunkSize] = o;
        return index;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int indexOf(final Object key) {
        final int chunkCount = chunks.size();
        for (int i = 0; i < chunkCount; ++i) {
            final Object[] chunk = chunks.get(i);
            final int length = chunk.length;

            for (int j = 0; j < length; ++j) {
                if (chunk[j] == null) return -1;
                else if (chunk[j] == key)
                    return (i * chunkSize + j);
            }
        }
        return -1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object get(final int index) {
        final int k = index / chunkSize;

        // An index beyond the last chunk returns null rather than throwing.
        if (k < 0 || k >= chunks.size())
            return null;
        final Object[] chunk = chunks.get(k);

        if (chunk == null) return null;
        return chunk[index % chunkSize];
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clear() {
        // The chunks are dropped, not just emptied, so the next put allocates again from chunk 0.
        nextIndex = 0;
        chunks.clear();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int add(final Object o) {
        return put(nextIndex++, o);
    }
}
