package com.quanoria.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * {@link InputStream} and {@link OutputStream} utility methods
 *
 */
public final class StreamUtils {

    public static final int LF = 10;

    public static final int CR = 13;

    /** Carriage return and line feed characters */
    public static final byte[] CRLF = { CR, LF };

    private StreamUtils() {
    }

    public static final int readShort(final InputStream in) throws IOException {
        return (in.read() << 8) + (in.read() << 0);
    }

    public static final int readShortOrdered(final InputStream in,
                                             final boolean bigEndian) throws IOException {
        if (bigEndian) {
            return (in.read() << 8) + (in.read() << 0);
        } else {
            return (in.read() << 0) + (in.read() << 8);
        }
    }

    /**
     * Reads bytes into the buffer up to a CR and skips the byte that follows the CR.
     *
     * @param in  input stream
     * @param buf buffer for the line bytes
     * @return number of bytes put into the buffer
     */
    public static int readLine(final InputStream in, final byte[] buf) throws IOException {
        int b, i = 0;
        while ((b = in.read()) != -1) {
            if (b == CR) {
                in.read();
                break;
            }
            buf[i++] = (byte) b;
        }

        return i;
    }

    /**
     * Computes length of a String in UTF-8 encoding.
     *
     * @param str original String
     * @return     String length in UTF-8
     */
    public static int utf8Length(final String str) {
        int count = 0;
        for (int i = 0, len = str.length(); i < len; ++i) {
            final char ch = str.charAt(i);
            if (ch <= 0x007F) {
                count += 1;
            } else if (ch > 0x07FF) {
                count += 3;
            } else {
                count += 2;
            }
        }
        return count;
    }

    /**
     * Reads a UTF-8 string of the given encoded length from the data input.
     *
     * @param in        data input
     * @param utfLength number of encoded bytes
     * @return decoded string
     */
    public static String readUtf8FromData(final DataInput in, final int utfLength) throws IOException {
        int byte1, byte2, byte3;
        int count = 0;
        final char[] str2 = new char[utfLength];
        int str2count = 0;
        while (count < utfLength) {
            byte1 = in.readByte() & 0xFF;
            if ((byte1 >= 0x00) && (byte1 <= 0x7F)) {
                count += 1;
                str2[str2count++] = (char) byte1;
            } else if ((byte1 >= 0xC0) && (byte1 <= 0xDF)) {
                count += 2;
                byte2 = in.readByte() & 0xFF;
                str2[str2count++] = (char) (((byte1 & 0x1F) << 6) | (byte2 & 0x3F));
            } else if ((byte1 >= 0xE0) && (byte1 <= 0xEF)) {
                count += 3;
                byte2 = in.readByte() & 0xFF;
                byte3 = in.readByte() & 0xFF;
                str2[str2count++] = (char) (((byte1 & 0x0F) << 12) | ((byte2 & 0x3F) << 6) | ((byte3 & 0x3F) << 0));
            }
        }
        return new String(str2, 0, str2count);
    }

    public static String readUtf8FromStream(final InputStream in, final int utfLength) throws IOException {
        int byte1, byte2, byte3;
        int count = 0;
        final char[] str2 = new char[utfLength];
        int str2count = 0;
        while (count < utfLength) {
            byte1 = in.read();
            if (byte1 < 0) {
                throw new EOFException();
            }
            if ((byte1 >= 0x00) && (byte1 <= 0x7F)) {
                count += 1;
                str2[str2count++] = (char) byte1;
            } else if ((byte1 >= 0xC0) && (byte1 <= 0xDF)) {
                count += 2;
                byte2 = in.read();
                str2[str2count++] = (char) (((byte1 & 0x1F) << 6) | (byte2 & 0x3F));
            } else if ((byte1 >= 0xE0) && (byte1 <= 0xEF)) {
                count += 3;
                byte2 = in.read();
                byte3 = in.read();
                str2[str2count++] = (char) (((byte1 & 0x0F) << 12) | ((byte2 & 0x3F) << 6) | ((byte3 & 0x3F) << 0));
            }
        }
        return new String(str2, 0, str2count);
    }

    public static void writeUtf8(final DataOutput out, final String s) throws IOException {
        for (int i = 0, len = s.length(); i < len; ++i) {
            final int ch = s.charAt(i);
            if ((ch < 0) || (ch > 0x7F)) {
                if (ch > 0x07FF) {
                    out.writeByte((byte) (0xE0 | ((ch >> 12) & 0x0F)));
                    out.writeByte((byte) (0x80 | ((ch >>  6) & 0x3F)));
                } else {
                    out.writeByte((byte) (0xC0 | ((ch >>  6) & 0x1F)));
                }
                out.writeByte((byte) (0x80 | ((ch >>  0) & 0x3F)));
            } else {
                out.writeByte((byte) ch);
            }
        }
    }

    public static void copyStream(final InputStream in,
                                  final OutputStream out,
                                  int totalSize,
                                  final byte[] buf) throws IOException {
        do {
            final int size = in.read(buf, 0, Math.min(buf.length, totalSize));
            if (size < 0) {
                throw new EOFException();
            }
            out.write(buf, 0, size);
            totalSize -= size;
        } while (totalSize > 0);
    }

    public static final void writeShort(final OutputStream out, final int v) throws IOException {
        out.write((v >> 8) & 0xFF);
        out.write((v >> 0) & 0xFF);
    }

    public static final void writeShortOrdered(final OutputStream out,
                                               final int v,
                                               final boolean bigEndian) throws IOException {
        if (bigEndian) {
            out.write((v >> 8) & 0xFF);
            out.write((v >> 0) & 0xFF);
        } else {
            out.write((v >> 0) & 0xFF);
            out.write((v >> 8) & 0xFF);
        }
    }

    /**
     * Writes UTF-8 representation of the given string to the output stream.
     *
     * @param out   output stream
     * @param str   string to write
     */
    public static void writeUtf8(final OutputStream out, final String str) throws IOException {
        for (int i = 0, length = str.length(); i < length; ++i) {
            final int ch = str.charAt(i);
            if ((ch < 0) || (ch > 0x7F)) {
                if (ch > 0x07FF) {
                    out.write((byte) (0xE0 | ((ch >> 12) & 0x0F)));
                    out.write((byte) (0x80 | ((ch >>  6) & 0x3F)));
                } else {
                    out.write((byte) (0xC0 | ((ch >>  6) & 0x1F)));
                }
                out.write((byte) (0x80 | ((ch >>  0) & 0x3F)));
            } else {
                out.write((byte) ch);
            }
        }
    }

    public static final void writeInt(final byte[] array, final int offset, final int i) {
        array[offset + 0] = (byte)(i >> 24);
        array[offset + 1] = (byte)(i >> 16);
        array[offset + 2] = (byte)(i >>  8);
        array[offset + 3] = (byte)(i >>  0);
    }

    public static void writeUtf8(final byte[] buf, final int offset, final String s) {
        int pos = offset;
        for (int i = 0, len = s.length(); i < len; ++i) {
            final int ch = s.charAt(i);
            if ((ch >= 0x00) && (ch <= 0x7F)) {
                buf[pos++] = (byte) ch;
            } else if (ch > 0x07FF) {
                buf[pos++] = (byte) (0xE0 | ((ch >> 12) & 0x0F) );
                buf[pos++] = (byte) (0x80 | ((ch >>  6) & 0x3F) );
                buf[pos++] = (byte) (0x80 | ((ch >>  0) & 0x3F) );
            } else {
                buf[pos++] = (byte) (0xC0 | ((ch >>  6) & 0x1F) );
                buf[pos++] = (byte) (0x80 | ((ch >>  0) & 0x3F) );
            }
        }
    }

    /**
     * Reads given number of bytes from the input stream.
     *
     * @param in                input stream
     * @param len               number of bytes to read
     * @param timeoutInSeconds  operation timeout in seconds
     * @return requested bytes
     *
     * @throws IOException  if input stream encounters i/o error or timeout has expired
     */
    public static byte[] readBytes(
            final InputStream in,
            final int len,
            final int timeoutInSeconds) throws IOException {

        return readFullyWithTimeout(in, new byte[len], 0, len, timeoutInSeconds);
    }

    /**
     * Puts given number of bytes read from the given input stream into the specified {@code byte} array.
     * If the given number of bytes are not available, operation blocks until all of them are available or
     * specified amount of time has passed.
     *
     * @param in                input stream
     * @param buf               {@code byte} array
     * @param off               specifies where in the array to start writing
     * @param len               number of bytes to read
     * @param timeoutInSeconds  operation timeout in seconds
     * @return              {@code byte} array given as argument
     *
     * @throws IOException  if input stream encounters i/o error or timeout has expired
     */
    public static byte[] readFullyWithTimeout(
            final InputStream in,
            final byte[] buf,
            int off,
            int len,
            final int timeoutInSeconds) throws IOException {

        final long startTime = System.currentTimeMillis();
        while (len > 0) {
            final int available = Math.min(len, in.available());
            if (available > 0) {
                final int bytesRead = in.read(buf, off, available);
                off += bytesRead;
                len -= bytesRead;
            } else { // wait for data
                try {
                    Thread.sleep(10);
                } catch (Exception e) {
                }
            }

            if ((System.currentTimeMillis() - startTime) >= (timeoutInSeconds * 1000)) {
                throw new IOException("Timeout expired!");
            }
        }

        return buf;
    }

    public static final int readMedium(final InputStream in) throws IOException {
        return (in.read() << 16) + (in.read() << 8) + (in.read() << 0);
    }

    public static final int readIntOrdered(final InputStream in,
                                           final boolean bigEndian) throws IOException {
        if (bigEndian) {
            return (in.read() << 24) + (in.read() << 16) + (in.read() << 8) + (in.read() << 0);
        } else {
            return (in.read() << 0) + (in.read() << 8) + (in.read() << 16) + (in.read() << 24);
        }
    }

    /**
     * Reads given number of bytes from the byte array and returns corresponding {@link String} object.
     *
     * @param buf   {@code byte} array to read from
     * @param off   offset to start reading from
     * @param len   number of bytes to read
     * @return {@link String}
     */
    public static String readUtf8(final byte[] buf, final int off, final int len) {
        int i = 0;
        final char[] str2 = new char[len];

        int str2count = 0, byte1, byte2, byte3;
        while (i < len) {
            byte1 = buf[i++ + off] & 0xFF;
            if ((byte1 >= 0x00) && (byte1 <= 0x7F)) {
                str2[str2count++] = (char) byte1;
            } else if ((byte1 >= 0xC0) && (byte1 <= 0xDF)) {
                byte2 = buf[i++ + off] & 0xFF;
                str2[str2count++] = (char) (((byte1 & 0x1F) << 6) | (byte2 & 0x3F));
            } else if ((byte1 >= 0xE0) && (byte1 <= 0xEF)) {
                byte2 = buf[i++ + off] & 0xFF;
                byte3 = buf[i++ + off] & 0xFF;
                str2[str2count++] = (char) (((byte1 & 0x0F) << 12) | ((byte2 & 0x3F) << 6) | ((byte3 & 0x3F) << 0));
            }
        }

        return new String(str2, 0, str2count);
    }

    public static final void writeMedium(final OutputStream out, final int v) throws IOException {
        out.write((v >> 16) & 0xFF);
        out.write((v >> 8) & 0xFF);
        out.write((v >> 0) & 0xFF);
    }

    public static final void writeIntOrdered(final OutputStream out,
                                             final int v,
                                             final boolean bigEndian) throws IOException {
        if (bigEndian) {
            out.write((v >> 24) & 0xFF);
            out.write((v >> 16) & 0xFF);
            out.write((v >> 8)  & 0xFF);
            out.write((v >> 0)  & 0xFF);
        } else {
            out.write((v >> 0)  & 0xFF);
            out.write((v >> 8)  & 0xFF);
            out.write((v >> 16) & 0xFF);
            out.write((v >> 24) & 0xFF);
        }
    }

    public static final int readInt(final InputStream in) throws IOException {
        return (in.read() << 24) + (in.read() << 16) + (in.read() << 8) + (in.read() << 0);
    }

    public static final long readLongOrdered(final InputStream in,
                                             final boolean bigEndian) throws IOException {
        if (bigEndian) {
            return   ((long) in.read() << 56) +
                     ((long) in.read() << 48) +
                     ((long) in.read() << 40) +
                     ((long) in.read() << 32) +
                     ((long) in.read() << 24) +
                     ((long) in.read() << 16) +
                     ((long) in.read() << 8)  +
                     ((long) in.read() << 0);
        } else {
            return  ((long) in.read() << 0)  +
                    ((long) in.read() << 8)  +
                    ((long) in.read() << 16) +
                    ((long) in.read() << 24) +
                    ((long) in.read() << 32) +
                    ((long) in.read() << 40) +
                    ((long) in.read() << 48) +
                    ((long) in.read() << 56);
        }
    }

    public static final void writeInt(final OutputStream out, final int v) throws IOException {
        out.write((v >> 24) & 0xFF);
        out.write((v >> 16) & 0xFF);
        out.write((v >> 8)  & 0xFF);
        out.write((v >> 0)  & 0xFF);
    }

    public static final long readLong(final InputStream in) throws IOException {
        return   ((long) in.read() << 56) +
                 ((long) in.read() << 48) +
                 ((long) in.read() << 40) +
                 ((long) in.read() << 32) +
                 ((long) in.read() << 24) +
                 ((long) in.read() << 16) +
                 ((long) in.read() << 8)  +
                 ((long) in.read() << 0);
    }
}
