/*
 * Maps objects to indexes and back with two HashMaps, so lookups rely on equals and hashCode.
 * Distinct objects that are equal share one index.
 */
package com.quanoria.uv.amf.support;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>Reference table keeping object to index references (and back) in two
 * hash maps.</p>
 *
 */
public final class ObjectReferenceTable implements ReferenceTable {

    /**
     * Map of <tt>Object</tt> to <tt>index</tt>.
     */
    private Map<Object,Integer> objectToIndex = null;
    /**
     * Map of <tt>index</tt> to <tt>Object</tt>.
     */
    private Map<Integer,Object> indexToObject = null;
    /**
     * <p>Automatically incremented index.</p>
     *
     * @see ReferenceTable#add(Object)
     */
    private int nextIndex = 0;

    /**
     * <p>Creates reference table with initial capacity 32.</p>
     */
    public ObjectReferenceTable() {
        this.objectToIndex = new HashMap<Object,Integer>(32);
        this.indexToObject = new HashMap<Integer,Object>(32);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int put(final int index, final Object o) {
        // A negative index is ignored and returned unchanged.
        if (index < 0) return index;
        // Putting an object that is already present points objectToIndex at the new index. Its old
        // entry stays in indexToObject, so get finds the object under both indexes.
        objectToIndex.put(o, index);
        indexToObject.put(index, o);
        return index;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int indexOf(final Object key) {
        final Integer index = objectToIndex.get(key);
        // An unknown key yields -1, the same result the other tables give.
        return (index == null ? -1 : index);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object get(final int index) {
        return indexToObject.get(index);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clear() {
        nextIndex = 0;
        objectToIndex.clear();
        indexToObject.clear();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int add(final Object o) {
        return put(nextIndex++, o);
    }
}
