/*
 * Wraps a list that is never null: a null argument is replaced by an empty ArrayList. The given
 * list is used as it is, not copied. Equality and hash follow the list's.
 */
package com.quanoria.uv.amf3;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>A flex.messaging.io.ArrayCollection: an externalizable wrapper of a list.</p>
 */
public final class ArrayCollection {

    public final List<Object> array;

    public ArrayCollection() {
        this(new ArrayList<Object>());
    }

    public ArrayCollection(final List<Object> array) {
        this.array = array == null ? new ArrayList<Object>() : array;
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof ArrayCollection && this.array.equals(((ArrayCollection) o).array);
    }

    @Override
    public int hashCode() {
        return this.array.hashCode();
    }
}
