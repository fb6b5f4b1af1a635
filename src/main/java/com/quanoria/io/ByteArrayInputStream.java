/*
 * Reads big-endian primitive values and byte runs from a window of a byte array described by a
 * ByteArray, tracking one absolute index into the backing array. The index starts at the window's
 * offset and every read advances it. available, getPosition and getRead turn that index back into
 * a count relative to the window, and seek and skip move it within the window. Multi-byte reads
 * check the remaining count before touching the array and throw EOFException when too few bytes
 * are left, so a failed read leaves the index where it was.
 */
package com.quanoria.io;

import java.io.DataInput;
import java.io.EOFException;
import java.io.IOException;

/**
 * A {@link DataInput} implementation wrapping a {@link ByteArray} (input byte array)
 *
 */
public final class ByteArrayInputStream extends SeekableStreamBase implements DataInput {

    private final ByteArray buffer;

    /**
     * Absolute index into buffer.array of the next byte to read, not relative to the window;
     * subtracting buffer.offset gives the number of bytes consumed.
     */
    private int position;

    public ByteArrayInputStream(final ByteArray buffer) {
        this.buffer = buffer;
        this.position = this.buffer.offset;
    }

    public ByteArrayInputStream(final byte[] buffer) {
        this(new ByteArray(buffer));
    }

    /**
     * Reading starts at array index pos and the window runs to the end of the array, so pos must
     * index an existing byte; an empty array is always rejected.
     */
    public ByteArrayInputStream(final byte[] buffer, final int pos) {
        if ((pos < 0) || (pos >= buffer.length)) {
            throw new IllegalArgumentException("Illegal offset argument");
        }

        this.buffer = new ByteArray(buffer, pos, buffer.length - pos);
        this.position = pos;
    }

    @Override
    public int available() throws IOException {
        // Window length minus bytes consumed; for example offset 4, length 10 and position 7 leave
        // 10 - 3 = 7 bytes.
        return this.buffer.length - (this.position - this.buffer.offset);
    }

    public final ByteArray getArray() {
        return this.buffer;
    }

    @Override
    public long getPosition() throws IOException {
        return this.position - this.buffer.offset;
    }

    public final int getRead() {
        return this.position - this.buffer.offset;
    }

    @Override
    public int read() throws IOException {
        if (available() <= 0) {
            throw new IOException("Data is not available!");
        }

        return this.buffer.array[this.position++] & 0xFF;
    }

    @Override
    public int read(final byte[] buffer, int offset, final int length) throws IOException {
        // Returns -1 only when bytes are requested and none remain; a zero length returns 0, and a
        // window shorter than length copies and returns fewer bytes than asked.
        if ((length > 0) && (available() <= 0)) {
            return -1;
        }
        final int bytesAvailable = Math.min(available(), length);
        System.arraycopy(this.buffer.array, this.position, buffer, offset, bytesAvailable);
        this.position += bytesAvailable;

        return bytesAvailable;
    }

    /**
     * Builds a ByteArray from the backing array, the index before the skip and the count skip
     * actually moved, so near the window's end it describes fewer than length bytes.
     */
    public ByteArray read(final long length) throws IOException {
        final int offset = this.position;
        final long bytesRead = skip(length);
        return new ByteArray(this.buffer.array, offset, (int) bytesRead);
    }

    @Override
    public boolean readBoolean() throws EOFException, IOException {
        if (available() <= 0) {
            throw new EOFException("Data is not available!");
        }

        return this.buffer.array[this.position++] != 0;
    }

    @Override
    public byte readByte() throws EOFException, IOException {
        if (available() <= 0) {
            throw new EOFException("Data is not available!");
        }

        return this.buffer.array[this.position++];
    }

    @Override
    public char readChar() throws EOFException, IOException {
        // Two bytes are needed, so one remaining byte is already too few; the first byte becomes
        // the high half of the char.
        if (available() <= 1) {
            throw new EOFException("Data is not available!");
        }

        final int ch1 = this.buffer.array[this.position++] & 0xFF;
        final int ch2 = this.buffer.array[this.position++] & 0xFF;

        if ((ch1 | ch2) < 0) {
            throw new EOFException("Unknown char");
        }

        return (char)((ch1 << 8) + (ch2 << 0));
    }

    @Override
    public double readDouble() throws EOFException, IOException {
        // Reads eight bytes through readLong and reinterprets the bits, so it fails exactly when
        // readLong does.
        return Double.longBitsToDouble(readLong());
    }

    @Override
    public float readFloat() throws EOFException, IOException {
        return Float.intBitsToFloat(readInt());
    }

    @Override
    public void readFully(final byte[] buffer) throws EOFException, IOException {
        readFully(buffer, 0, buffer.length);
    }

    @Override
    public void readFully(final byte[] buffer, int offset, final int length) throws EOFException, IOException {
        // The whole length is checked up front, so nothing is copied and the index stays put when
        // the window is too short.
        if (available() < length) {
            throw new EOFException("Data is not available!");
        }

        System.arraycopy(this.buffer.array, this.position, buffer, offset, length);
        this.position += length;
    }

    @Override
    public int readInt() throws EOFException, IOException {
        // Four bytes big-endian: 00 00 01 02 gives 258. The int arithmetic wraps, so a first byte
        // of 0x80 or more yields a negative value.
        if (available() <= 3) {
            throw new EOFException("Data is not available!");
        }

        final int ch1 = (this.buffer.array[this.position++] & 0xFF);
        final int ch2 = (this.buffer.array[this.position++] & 0xFF);
        final int ch3 = (this.buffer.array[this.position++] & 0xFF);
        final int ch4 = (this.buffer.array[this.position++] & 0xFF);

        return ((ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0));
    }

    @Override
    public String readLine() throws EOFException, IOException {
        throw new IOException("Method is not supported");
    }

    @Override
    public long readLong() throws EOFException, IOException {
        if (available() <= 7) {
            throw new EOFException("Data is not available!");
        }

        // Each byte is widened to long before shifting; on int operands Java would take shift
        // counts of 32 or more modulo 32.
        final long ch1 = (this.buffer.array[this.position++] & 0xFFL);
        final long ch2 = (this.buffer.array[this.position++] & 0xFFL);
        final long ch3 = (this.buffer.array[this.position++] & 0xFFL);
        final long ch4 = (this.buffer.array[this.position++] & 0xFFL);
        final long ch5 = (this.buffer.array[this.position++] & 0xFFL);
        final long ch6 = (this.buffer.array[this.position++] & 0xFFL);
        final long ch7 = (this.buffer.array[this.position++] & 0xFFL);
        final long ch8 = (this.buffer.array[this.position++] & 0xFFL);

        return ((ch1 << 56) + (ch2 << 48) + (ch3 << 40) + (ch4 << 32) + (ch5 << 24) + (ch6 << 16) + (ch7 << 8) + (ch8 << 0));
    }

    @Override
    public short readShort() throws EOFException, IOException {
        if (available() <= 1) {
            throw new EOFException("Data is not available!");
        }

        // The sum is cast to short, so bytes FF FE give -2 here while readUnsignedShort returns
        // 65534 for the same input.
        final int ch1 = ((this.buffer.array[this.position++] & 0xFF) << 8);
        final int ch2 = ((this.buffer.array[this.position++] & 0xFF) << 0);

        return (short)(ch1 + ch2);
    }

    @Override
    public String readUTF() throws EOFException, IOException {
        // The two-byte prefix counts encoded bytes, not chars, and the index advances by that byte
        // count after decoding.
        final int length = readUnsignedShort();
        if (available() < length) {
            throw new EOFException("Data is not available!");
        }
        final String s = StreamUtils.readUtf8(this.buffer.array, this.position, length);
        this.position += length;
        return s;
    }

    @Override
    public int readUnsignedByte() throws EOFException, IOException {
        if (available() <= 0) {
            throw new EOFException("Data is not available!");
        }

        return this.buffer.array[this.position++] & 0xFF;
    }

    @Override
    public int readUnsignedShort() throws EOFException, IOException {
        if (available() <= 1) {
            throw new EOFException("Data is not available!");
        }

        final int ch1 = (this.buffer.array[this.position++] & 0xFF) << 8;
        final int ch2 = (this.buffer.array[this.position++] & 0xFF) << 0;

        return (ch1 + ch2);
    }

    @Override
    public void seek(final long pos) throws IOException {
        // pos is relative to the window and must be below its length, so the largest accepted
        // value is length - 1.
        if ((pos < 0) || (pos >= this.buffer.length)) {
            throw new IOException("pos value is out of range");
        }

        this.position = this.buffer.offset + (int) pos;
    }

    @Override
    public long skip(final long n) throws IOException {
        if (n < 0) {
            return 0;
        }
        // Bytes left before the window's end; a larger request stops at the end and returns the
        // smaller count, and a negative request moves nothing.
        final long k = Math.min(this.buffer.offset + this.buffer.length - this.position, n);
        this.position += (int)k;
        return k;
    }

    @Override
    public int skipBytes(final int n) throws EOFException, IOException {
        // Delegates to skip, so the result may be less than n and is never negative.
        return (int) skip(n);
    }
}
