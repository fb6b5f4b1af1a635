/*
 * Called back to produce a payload into the given stream; an IOException goes to the caller.
 */
package com.quanoria.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a piece of content whose length {@link ByteArrayOutputStream#writeContent} puts in front of it.
 */
public interface ContentWriter {
    void write(OutputStream os) throws IOException;
}
