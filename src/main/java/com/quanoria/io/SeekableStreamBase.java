/*
 * Adds absolute positioning to InputStream: subclasses report their byte offset and jump to any
 * offset.
 */
package com.quanoria.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that knows its position and can be moved to another one.
 */
public abstract class SeekableStreamBase extends InputStream {

    public abstract long getPosition() throws IOException;

    public abstract void seek(long pos) throws IOException;
}
