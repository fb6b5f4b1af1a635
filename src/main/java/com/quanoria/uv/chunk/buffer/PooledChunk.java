/*
 * Holds one invoke message in a final field; PendingInvocation extends it to add a responder.
 */
package com.quanoria.uv.chunk.buffer;

import com.quanoria.uv.message.InvokeMessage;

/**
 * <p>
 * An entry of a {@link ChunkPool}: a sent invoke message waiting for its answer.
 * </p>
 */
public class PooledChunk {

    public final InvokeMessage message;

    public PooledChunk(final InvokeMessage message) {
        this.message = message;
    }
}
