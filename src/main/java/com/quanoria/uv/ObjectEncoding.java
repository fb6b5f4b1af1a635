/*
 * Each constant carries its version number in value: 0 for AMF0, 3 for AMF3.
 */
package com.quanoria.uv;

/**
 * Action Message Format version used to encode commands and data.
 */
public enum ObjectEncoding {
    AMF0(0), AMF3(3);

    public final int value;

    ObjectEncoding(final int value) {
        this.value = value;
    }
}
