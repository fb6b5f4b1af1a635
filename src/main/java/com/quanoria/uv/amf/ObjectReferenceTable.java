/*
 * Adds index-based access to ReferenceTables: store, fetch or overwrite an entry of one kind, or
 * clear that whole kind.
 */
package com.quanoria.uv.amf;

/**
 * Reference tables shared by the AMF readers and writers. Kinds 0 to 3 are read side (AMF0
 * objects, AMF3 objects, AMF3 strings, AMF3 traits), kinds 4 to 7 write side (AMF0 objects, AMF3
 * objects, AMF3 strings, AMF3 traits).
 */
public interface ObjectReferenceTable extends ReferenceTables {

    int addReference(int type, Object o);

    Object getReference(int type, int index);

    void setReference(int type, int index, Object o);

    void reset(int type);
}
