package com.quanoria.uv.chunk.buffer;

import com.quanoria.uv.message.InvokeMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * {@link Object} utilities.
 * </p>
 */
public final class ValueUtils {

    public static final Object[] EMPTY = new Object[0];

    private ValueUtils() {
    }

    /**
     * An array is judged by its first element only. An empty array or any other type gives null.
     */
    public static final Boolean toBoolean(final Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }

        if (value instanceof Object[]) {
            final Object[] array = (Object[]) value;
            if (array.length > 0) {
                return toBoolean(array[0]);
            }
        }

        return null;
    }

    /**
     * @param im
     * @return command object as a map, or the arguments when there is no
     *         command object
     */
    @SuppressWarnings("unchecked")
    public static final Map<String, Object> toResultMap(final InvokeMessage im) {

        // A map command object is returned as it is. Any other value is wrapped under the key
        // "result".
        return toMap(im.commandObject == null ? im.arguments : im.commandObject);

    }

    /**
     * <p>
     * Concatenates two Objects or array values if one or both of them are
     * <code>Object[]</code>.
     * </p>
     * 
     * @param a1
     * @param a2
     * @return
     */
    public static final Object[] concat(final Object a1, final Object a2) {
        // With a null on one side, the other side is returned as an array without copying. This
        // can be the shared EMPTY array or the caller's own array.
        if (a1 == null) {
            return toObjectArray(a2);
        }

        if (a2 == null) {
            return toObjectArray(a1);
        }

        // Array arguments are flattened one level. concat(1, [2,3]) gives [1,2,3].
        final ArrayList<Object> array = new ArrayList<Object>(16);
        if (a1 instanceof Object[]) {
            for (final Object o : (Object[]) a1) {
                array.add(o);
            }
        } else {
            array.add(a1);
        }

        if (a2 instanceof Object[]) {
            final Object[] oa = (Object[]) a2;
            for (int i = 0, l = oa.length; i < l; ++i) {
                array.add(oa[i]);
            }
        } else {
            array.add(a2);
        }

        return array.toArray();
    }

    public static final Integer toInteger(final Object value) {
        if (value instanceof Integer) {
            return (Integer) value;
        }

        if (value instanceof Object[]) {
            final Object[] array = (Object[]) value;
            if (array.length > 0) {
                return toInteger(array[0]);
            }
        }

        return null;
    }

    public static final String toText(final Object value) {
        if (value instanceof String) {
            return (String) value;
        }

        if (value instanceof Object[]) {
            final Object[] array = (Object[]) value;
            if (array.length > 0) {
                return toText(array[0]);
            }
        }

        return null;
    }

    /**
     * @param value
     * @return always not <code>null</code>.
     */
    @SuppressWarnings("unchecked")
    public static final Map<String, Object> toMap(final Object value) {
        if (value instanceof Map) {
            return (Map<String, Object>) value;
        }

        // This method never returns null. A null value gives a map of {"result": null}.
        final Map<String, Object> map = new HashMap<String, Object>(4);
        map.put("result", value);

        return map;
    }

    /**
     * <p>
     * Wraps a value into an Object[] unless it already is one;
     * <code>null</code> gives an empty array.
     * </p>
     * 
     * @param value
     * @return
     */
    public static final Object[] toObjectArray(final Object value) {
        if (value == null) {
            // The shared EMPTY array is returned, so callers must not write into it.
            return EMPTY;
        }

        if (value instanceof Object[]) {
            return (Object[]) value;
        }

        return new Object[] { value };
    }
}
