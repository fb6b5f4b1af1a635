/*
 * Lets an externalizable object read itself with DataInputStream's primitive reads, plus
 * readObject for AMF3 values. Both read the same stream and use the same reference table and
 * creator. References inside the object therefore stay consistent with the surrounding data.
 */
package com.quanoria.uv.amf3;

import com.quanoria.uv.amf.IObjectCreator;
import com.quanoria.uv.amf.ObjectReferenceTable;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;

/**
 * <p>The input an externalizable object reads itself from: plain data, or AMF3 values.</p>
 */
public final class Amf3ObjectInput extends DataInputStream implements ObjectInput {

    private final ObjectReferenceTable table;
    private final IObjectCreator creator;

    public Amf3ObjectInput(final InputStream in, final ObjectReferenceTable table, final IObjectCreator creator) {
        super(in);
        this.table = table;
        this.creator = creator;
    }

    @Override
    public Object readObject() throws IOException {
        // Reads from the wrapped stream; DataInputStream does not buffer, so both kinds of read
        // stay at the same position.
        return Amf3InputStreamDecoder.readMarkedValue(this.in, this.table, this.creator);
    }
}
