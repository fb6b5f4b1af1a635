/*
 * Holds the eight reference tables in an array indexed by kind. add and indexOf check keeps first,
 * so that without AMF3 the write tables for kinds 5 to 7 are skipped. get and the
 * ObjectReferenceTable methods reach every table directly, with no check. With amf3 false, add(6,
 * "x") and indexOf(6, "x") both return -1 and store nothing, while add(4, o) is kept.
 */
package com.quanoria.uv.amf.support;

import com.quanoria.uv.amf.ObjectReferenceTable;

/**
 * <p>The eight reference tables of an AMF session. Objects written are found by identity, AMF3
 * strings by value and AMF3 traits by class name. Without AMF3 the AMF3 write tables (5 to 7) keep
 * nothing, so every AMF3 value is written inline.</p>
 */
public class DefaultObjectReferenceTable implements ObjectReferenceTable {

    /**
     * Array position is the kind number, so the order must match the kinds listed on
     * ObjectReferenceTable.
     */
    private final ReferenceTable[] tables = new ReferenceTable[] {
        new ChunkedReferenceTable(), new ChunkedReferenceTable(), new ChunkedReferenceTable(), new ChunkedReferenceTable(),
        new ChunkedReferenceTable(), new ChunkedReferenceTable(), new com.quanoria.uv.amf.support.ObjectReferenceTable(), new ClassObjectReferenceTable()
    };
    private final boolean amf3;

    public DefaultObjectReferenceTable(final boolean amf3) {
        this.amf3 = amf3;
    }

    private boolean keeps(final int type) {
        // Read-side kinds 0 to 3 and the AMF0 write table 4 are always kept.
        return this.amf3 || type < 5;
    }

    @Override
    public int add(final int type, final Object o) {
        return keeps(type) ? this.tables[type].add(o) : -1;
    }

    @Override
    public int indexOf(final int type, final Object o) {
        return keeps(type) ? this.tables[type].indexOf(o) : -1;
    }

    @Override
    public Object get(final int type, final int index) {
        return this.tables[type].get(index);
    }

    @Override
    public int addReference(final int type, final Object o) {
        // Unlike add, this always stores, even for kinds 5 to 7 without AMF3.
        return this.tables[type].add(o);
    }

    @Override
    public Object getReference(final int type, final int index) {
        return this.tables[type].get(index);
    }

    @Override
    public void setReference(final int type, final int index, final Object o) {
        this.tables[type].put(index, o);
    }

    @Override
    public void reset(final int type) {
        this.tables[type].clear();
    }
}
