/*
 * The array form maps length bytes of in, from inOffset, into out, from outOffset.
 */
package com.quanoria.transform;

/**
 * Transforms bytes one by one, keeping whatever state the transform needs between calls.
 */
public interface ByteTransform {

    int transform(byte b);

    void transform(byte[] in, int inOffset, byte[] out, int outOffset, int length);
}
