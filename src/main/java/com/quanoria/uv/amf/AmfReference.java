/*
 * Holds the index of a repeated AMF0 object. It can resolve the index through the table it was
 * built with. Built without a table, it carries only the index.
 */
package com.quanoria.uv.amf;

/**
 * An AMF0 reference: the index of an object that was read or written before.
 */
public final class AmfReference {

    public final int index;
    private final ObjectReferenceTable table;

    public AmfReference(final int index) {
        this(index, null);
    }

    public AmfReference(final int index, final ObjectReferenceTable table) {
        this.index = index;
        this.table = table;
    }

    /**
     * Returns the referenced AMF0 object, or null when the table does not hold it.
     */
    public Object getObject() {
        // Kind 0 is the AMF0 read-side table, so only objects met while reading can be resolved.
        return this.table == null ? null : this.table.getReference(0, this.index);
    }

    @Override
    public String toString() {
        return "AmfReference [" + this.index + "]";
    }
}
