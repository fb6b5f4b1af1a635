/*
 * Pairs a sent invoke message with the Responder that receives its answer. It extends PooledChunk,
 * so it can sit among plain entries that have no responder.
 */
package com.quanoria.uv.chunk.buffer;

import com.quanoria.uv.Responder;
import com.quanoria.uv.message.InvokeMessage;

/**
 * <p>
 * A call waiting for its _result or _error, with the responder that gets it.
 * </p>
 */
public final class PendingInvocation extends PooledChunk {

    public final Responder responder;

    public PendingInvocation(final InvokeMessage message, final Responder responder) {
        super(message);
        this.responder = responder;
    }
}
