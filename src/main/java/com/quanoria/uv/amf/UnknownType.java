/*
 * Keeps the unrecognised marker. Equality and hash use only that marker, so two values with the
 * same marker compare equal and work as map keys.
 */
package com.quanoria.uv.amf;

/**
 * Stands for a value whose type marker the reader does not know.
 */
public final class UnknownType {

    public final int type;

    public UnknownType(final int type) {
        this.type = type;
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof UnknownType && ((UnknownType) o).type == this.type;
    }

    @Override
    public int hashCode() {
        return this.type;
    }

    @Override
    public String toString() {
        return "UnknownType [" + this.type + "]";
    }
}
