/*
 * Keeps the source file for subclasses, which implement retrieve.
 */
package com.quanoria.uv.stream.support;

import com.quanoria.uv.stream.IMediaStream;

import java.io.File;

/**
 * A media stream read from a file.
 */
public abstract class FileMediaStream implements IMediaStream {

    protected final File file;

    public FileMediaStream(final File file) {
        this.file = file;
    }

    /**
     * There is nothing to free at this level.
     */
    @Override
    public void release() {
    }
}
