/*
 * Maps Java classes to the numeric type ids used to pick an encoding. The map is filled once in
 * the static block and only read afterwards.
 */
package com.quanoria.uv.amf;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.amf3.Array;
import com.quanoria.uv.amf3.ArrayCollection;
import com.quanoria.uv.amf3.ObjectProxy;

import java.util.HashMap;
import java.util.Map;

/**
 * Type ids of the Java classes the AMF writers handle directly: 1 boolean, 2 to 5 integral numbers,
 * 6 string, 7 floating point numbers, 11 to 17 primitive arrays, 20 undefined, 21 ByteArray,
 * 100 XMLDocument, 101 Array, 200 ArrayCollection, 201 ObjectProxy. Other classes have no id.
 */
public final class AmfTypes {

    /**
     * Keys are exact classes, so a subclass of a listed class has no id of its own.
     */
    private static final Map<Class<?>, Integer> TYPES = new HashMap<Class<?>, Integer>();

    static {
        TYPES.put(Boolean.class, 1);
        TYPES.put(Byte.class, 2);
        TYPES.put(Short.class, 3);
        TYPES.put(Integer.class, 4);
        TYPES.put(Long.class, 5);
        TYPES.put(String.class, 6);
        TYPES.put(Float.class, 7);
        // Float and Double share id 7, so both take the same floating-point path.
        TYPES.put(Double.class, 7);
        TYPES.put(boolean[].class, 11);
        TYPES.put(byte[].class, 12);
        TYPES.put(short[].class, 13);
        TYPES.put(int[].class, 14);
        TYPES.put(long[].class, 15);
        TYPES.put(float[].class, 16);
        TYPES.put(double[].class, 17);
        TYPES.put(Undefined.class, 20);
        TYPES.put(ByteArray.class, 21);
        TYPES.put(XMLDocument.class, 100);
        TYPES.put(Array.class, 101);
        TYPES.put(ArrayCollection.class, 200);
        TYPES.put(ObjectProxy.class, 201);
    }

    private AmfTypes() {
    }

    /**
     * Returns null for an unlisted class; callers must check for null before unboxing the Integer.
     */
    public static Integer typeOf(final Class<?> cls) {
        return TYPES.get(cls);
    }

    /**
     * Same lookup as typeOf.
     */
    public static Integer getTypeId(final Class<?> cls) {
        return TYPES.get(cls);
    }
}
