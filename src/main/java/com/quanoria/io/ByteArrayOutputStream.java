/*
 * Writes big-endian primitive values, raw bytes and length-prefixed UTF-8 strings into a byte
 * array window described by a ByteArray, advancing one absolute index from the window's offset. No
 * write checks for room, so running past the end of the backing array throws
 * ArrayIndexOutOfBoundsException from the array access. getWritten reports bytes written relative
 * to the window, and writeContent relies on it to patch a length field once the content is in
 * place.
 */
package com.quanoria.io;

import java.io.DataOutput;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A {@link DataOutput} implementation wrapping a {@link ByteArray} (output byte array)
 *
 */
public final class ByteArrayOutputStream extends OutputStream implements DataOutput {

    private final ByteArray buffer;

    /**
     * Absolute index into buffer.array of the next byte to write; the constructors set it to
     * buffer.offset.
     */
    private int position = 0;

    public ByteArrayOutputStream(final ByteArray buffer) {
        this.buffer = buffer;
        this.position = this.buffer.offset;
    }

    public ByteArrayOutputStream(final byte[] array) {
        this(new ByteArray(array));
    }

    public ByteArrayOutputStream(final byte[] array, final int offset) {
        this.buffer = new ByteArray(array, offset, array.length);
        this.position = this.buffer.offset;
    }

    /**
     * Writes a 4-byte length placeholder, lets the writer fill the content,
     * then stores the content length in the placeholder.
     */
    public static void writeContent(final ByteArrayOutputStream out, final ContentWriter writer) throws IOException {
        // sizePos is window-relative, so the patch below adds array.offset back. Example: sizePos
        // 10 and a writer that adds 20 bytes make getWritten 34, and 34 - 10 - 4 = 20 is stored
        // big-endian over the zero placeholder.
        final int sizePos = out.getWritten();
        out.writeInt(0);
        writer.write(out);
        final ByteArray array = out.getArray();
        StreamUtils.writeInt(array.array, array.offset + sizePos, out.getWritten() - sizePos - 4);
    }

    public final ByteArray getArray() {
        return this.buffer;
    }

    public final int getWritten() {
        return this.position - this.buffer.offset;
    }

    @Override
    public void write(final int b) throws IOException {
        this.buffer.array[this.position++] = (byte)(b & 0xFF);
    }

    @Override
    public void write(final byte[] b, final int off, final int length) throws IOException {
        System.arraycopy(b, off, this.buffer.array, this.position, length);
        this.position += length;
    }

    @Override
    public void writeBoolean(final boolean v) throws IOException {
        this.buffer.array[this.position++] = (byte)(v ? 1 : 0);
    }

    @Override
    public void writeByte(final int v) throws IOException {
        this.buffer.array[this.position++] = (byte)(v & 0xFF);
    }

    @Override
    public void writeBytes(final String s) throws IOException {
        for (int i = 0, len = s.length(); i < len; ++i) {
            // The cast to byte keeps only the low eight bits of each char.
            write((byte) s.charAt(i));
        }
    }

    @Override
    public void writeChar(final int v) throws IOException {
        // High byte first, the order readChar in ByteArrayInputStream expects.
        this.buffer.array[this.position++] = (byte)((v >> 8) & 0xFF);
        this.buffer.array[this.position++] = (byte)((v >> 0) & 0xFF);
    }

    @Override
    public void writeChars(final String s) throws IOException {
        for (int i = 0, len = s.length(); i < len; ++i) {
            final char v = s.charAt(i);
            this.buffer.array[this.position++] = (byte)((v >> 8) & 0xFF);
            this.buffer.array[this.position++] = (byte)((v >> 0) & 0xFF);
        }
    }

    @Override
    public void writeDouble(final double v) throws IOException {
        writeLong(Double.doubleToLongBits(v));
    }

    @Override
    public void writeFloat(final float v) throws IOException {
        writeInt(Float.floatToIntBits(v));
    }

    @Override
    public void writeInt(final int v) throws IOException {
        // Most significant byte first; readInt in ByteArrayInputStream reverses this.
        this.buffer.array[this.position++] = (byte)((v >> 24) & 0xFF);
        this.buffer.array[this.position++] = (byte)((v >> 16) & 0xFF);
        this.buffer.array[this.position++] = (byte)((v >> 8)  & 0xFF);
        this.buffer.array[this.position++] = (byte)((v >> 0)  & 0xFF);
    }

    @Override
    public void writeLong(final long v) throws IOException {
        this.buffer.array[this.position++] = (byte)((v >> 56) & 0xFF);
        this.buffer.array[this.position++] = (byte)((v >> 48) & 0xFF);
        this.buffer.array[this.position++] = (byte)((v >> 40) & 0xFF);
        this.buffer.array[this.position++] = (byte)((v >> 32) & 0xFF);
        this.buffer.array[this.position++] = (byte)((v >> 24) & 0xFF);
        this.buffer.array[this.position++] = (byte)((v >> 16) & 0xFF);
        this.buffer.array[this.position++] = (byte)((v >> 8)  & 0xFF);
        this.buffer.array[this.position++] = (byte)((v >> 0)  & 0xFF);
    }

    @Override
    public void writeShort(final int v) throws IOException {
        this.buffer.array[this.position++] = (byte)((v >> 8) & 0xFF);
        this.buffer.array[this.position++] = (byte)((v >> 0) & 0xFF);
    }

    @Override
    public void writeUTF(final String s) throws IOException {
        // The length is computed before encoding so the two-byte prefix can go first; only its low
        // 16 bits are stored, and the index advances by the computed length once writeUtf8 has
        // filled the array.
        final int length = StreamUtils.utf8Length(s);
        writeShort(length);
        StreamUtils.writeUtf8(this.buffer.array, this.position, s);
        this.position += length;
    }
}
