/*
 * The type argument picks a table: add stores an object, indexOf finds its index and get returns
 * the object at an index.
 */
package com.quanoria.uv.amf;

/**
 * Reference tables of one encoder, one table per kind of reference.
 */
public interface ReferenceTables {

    int add(int type, Object o);

    int indexOf(int type, Object o);

    Object get(int type, int index);
}
