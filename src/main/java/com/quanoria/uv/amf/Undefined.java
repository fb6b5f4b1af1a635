/*
 * Singleton: the private constructor leaves INSTANCE as the only value, so an identity check tests
 * for undefined.
 */
package com.quanoria.uv.amf;

/**
 * The ActionScript undefined value.
 */
public final class Undefined {

    public static final Undefined INSTANCE = new Undefined();

    private Undefined() {
    }

    @Override
    public String toString() {
        return "undefined";
    }
}
