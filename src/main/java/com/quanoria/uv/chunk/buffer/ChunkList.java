/*
 * Adds nothing to ArrayList except a distinct type name and a fixed serialVersionUID.
 */
package com.quanoria.uv.chunk.buffer;

import com.quanoria.uv.chunk.Chunk;

import java.util.ArrayList;

/**
 * <p>
 * A reusable list of chunks waiting to be written.
 * </p>
 */
public final class ChunkList extends ArrayList<Chunk> {

    private static final long serialVersionUID = 1L;
}
