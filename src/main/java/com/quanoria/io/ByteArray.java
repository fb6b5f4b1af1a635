/*
 * Wraps a byte array without copying it, so changes through either reference are seen by both. The
 * single-argument constructors cover a new zeroed array of the given length or the whole given
 * array.
 */
package com.quanoria.io;

/**
 * A slice of a byte array: the bytes from {@code offset} to {@code offset + length} of {@code array}.
 */
public final class ByteArray {

    public final byte[] array;
    public final int offset;
    public final int length;

    public ByteArray(final int length) {
        this(new byte[length]);
    }

    public ByteArray(final byte[] array) {
        this(array, 0, array.length);
    }

    public ByteArray(final byte[] array, final int offset, final int length) {
        this.array = array;
        this.offset = offset;
        this.length = length;
    }
}
