/*
 * An INetStream with nothing to close.
 */
package com.quanoria.uv.client.connection;

import com.quanoria.uv.client.INetStream;

/**
 * Stands for a stream the connection does not know.
 */
public final class EmptyNetStream implements INetStream {

    @Override
    public void close() {
    }

    @Override
    public Object client() {
        // Returns itself, so client() is never null.
        return this;
    }
}
