/*
 * Wraps a property map that is never null: a null argument is replaced by an empty LinkedHashMap,
 * which keeps property order. The given map is used as it is, not copied. Equality and hash follow
 * the map's.
 */
package com.quanoria.uv.amf3;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * <p>A flex.messaging.io.ObjectProxy: an externalizable wrapper of an anonymous object.</p>
 */
public final class ObjectProxy {

    public final Map<String, Object> object;

    public ObjectProxy() {
        this(new LinkedHashMap<String, Object>());
    }

    public ObjectProxy(final Map<String, Object> object) {
        this.object = object == null ? new LinkedHashMap<String, Object>() : object;
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof ObjectProxy && this.object.equals(((ObjectProxy) o).object);
    }

    @Override
    public int hashCode() {
        return this.object.hashCode();
    }
}
