/*
 * Counterpart of Amf3ObjectInput for writing: primitive writes come from DataOutputStream.
 * writeObject encodes an AMF3 value with the shared table and creator.
 */
package com.quanoria.uv.amf3;

import com.quanoria.uv.amf.IObjectCreator;
import com.quanoria.uv.amf.ReferenceTables;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectOutput;
import java.io.OutputStream;

/**
 * <p>The output an externalizable object writes itself to: plain data, or AMF3 values.</p>
 */
public final class ExternalizableOutput extends DataOutputStream implements ObjectOutput {

    private final ReferenceTables table;
    private final IObjectCreator creator;

    public ExternalizableOutput(final OutputStream out, final ReferenceTables table, final IObjectCreator creator) {
        super(out);
        this.table = table;
        this.creator = creator;
    }

    @Override
    public void writeObject(final Object o) throws IOException {
        // Passing this, not the wrapped stream, sends the value's bytes through this stream's own
        // write path, so size() also counts them.
        Amf3Writer.writeMarkedValue(this, o, false, this.table, this.creator);
    }
}
