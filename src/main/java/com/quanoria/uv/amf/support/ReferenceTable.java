/*
 * A two-way map between indexes and objects: add and put fill it, get and indexOf read it, and
 * clear empties it.
 */
package com.quanoria.uv.amf.support;

/**
 * <p>One table of references: objects by index and indexes by object.</p>
 */
public interface ReferenceTable {

    /** Stores the object at the index and returns the index. */
    int put(int index, Object o);

    /** Returns the index of the object, or -1. */
    int indexOf(Object key);

    /** Returns the object at the index, or null. */
    Object get(int index);

    void clear();

    /** Stores the object at the next free index and returns that index. */
    int add(Object o);
}
