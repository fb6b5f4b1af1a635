/*
 * Indexes ClassObject values by class name, so two distinct ClassObject instances with the same
 * className count as one entry. put records the name in both maps. indexOf answers from the
 * name-to-index map. get scans that map for the index and returns the object stored under the
 * matching name. Values that are not ClassObject are accepted by put and add but are never stored.
 */
package com.quanoria.uv.amf.support;

import com.quanoria.uv.amf.ClassObject;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>Reference table for {@link ClassObject} instances. This implementation
 * uses two hash maps keyed by class name: one to the index and one to the
 * class object.</p>
 *
 */
public final class ClassObjectReferenceTable implements ReferenceTable {

    /**
     * Map of <tt>className</tt> to <tt>index</tt>.
     */
    private Map<String,Integer> classNameToIndex = null;
    /**
     * Map of <tt>className</tt> to <tt>ClassObject</tt>.
     */
    private Map<String,ClassObject> classNameToObject = null;
    /**
     * <p>Automatically incremented index.</p>
     *
     * @see ReferenceTable#add(Object)
     */
    private int nextIndex = 0;

    /**
     * <p>Creates reference table of capacity equal to 16.</p>
     */
    public ClassObjectReferenceTable() {
        this(16);
    }

    /**
     * <p>Creates reference table with the given initial capacity.</p>
     *
     * @param capacity of the table
     */
    public ClassObjectReferenceTable(final int capacity) {
        this.classNameToIndex = new HashMap<String,Integer>(capacity);
        this.classNameToObject = new HashMap<String,ClassObject>(capacity);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int put(final int index, final Object o) {
        // A negative index is ignored and returned unchanged.
        if (index < 0) return index;

        if (o instanceof ClassObject) {
            final ClassObject classObject = (ClassObject)o;

            // Putting a name that is already present overwrites both maps, so the earlier index no
            // longer leads to any entry.
            classNameToIndex.put(classObject.className, index);
            classNameToObject.put(classObject.className, classObject);
        }
        return index;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int indexOf(final Object key) {
        if (key instanceof ClassObject) {
            final ClassObject classObject = (ClassObject)key;
            // Only the key's className is used; its property values play no part in the match.
            final Integer index = classNameToIndex.get(classObject.className);

            if (index != null)
                return index;
        }
        return -1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object get(final int index) {
        // There is no index-to-name map, so each get is a linear scan over all entries.
        for (Map.Entry<String,Integer> e :classNameToIndex.entrySet()) {
            if (index == e.getValue())
                return classNameToObject.get(e.getKey());
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clear() {
        nextIndex = 0;
        classNameToIndex.clear();
        classNameToObject.clear();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int add(final Object o) {
        // An object that is not a ClassObject still uses up an index, so the next ClassObject
        // added gets a later number.
        return put(nextIndex++, o);
    }
}
