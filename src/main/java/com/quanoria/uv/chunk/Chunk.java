/*
 * Models a protocol chunk as a header plus content that subclasses size and write out, with
 * openStream as an optional way to read it. Header carries channel, timestamp, length, message
 * type and stream id, plus a type code that each constructor picks from which fields it is given.
 * The overloads taking a previous header copy the omitted fields from it, so a compact header can
 * be filled out from the last one on the channel. Header fields are public and mutable.
 */
package com.quanoria.uv.chunk;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * <p>
 * Chunk.
 * </p>
 */
public abstract class Chunk {

    /**
     * The reference is fixed per chunk, but the header's fields can still be changed through it.
     */
    public final Header header;

    public Chunk(final Header header) {
        this.header = header;
    }

    /**
     * <p>
     * Returns chunk size.
     * </p>
     * 
     * @return chunk size.
     */
    public abstract int getSize();

    /**
     * @return chunk content stream, <code>null</code> by default
     * @throws IOException
     */
    public InputStream openStream() throws IOException {
        // Subclasses that do not override this return null, so callers have to expect a null
        // stream.
        return null;
    }

    /**
     * <p>
     * Writes up to <code>size</code> bytes from chunk at <code>offset</code>
     * to the output stream.
     * </p>
     * 
     * @param os
     * @param offset
     * @param size
     * @return
     * @throws IOException
     */
    public abstract int write(final OutputStream os, final int offset,
            final int size) throws IOException;

    public static final class Header implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * TYPE_FULL carries its own stream id, TYPE_NO_STREAM_ID copies it, TYPE_TIMESTAMP_ONLY
         * also copies length and message type, and TYPE_NONE copies the timestamp too, as the
         * previous-header constructors below show.
         */
        public static final byte TYPE_FULL = 0;
        public static final byte TYPE_NO_STREAM_ID = 1;
        public static final byte TYPE_TIMESTAMP_ONLY = 2;
        public static final byte TYPE_NONE = 3;

        public int type;
        public int channelId;
        public int timestamp;
        public int length;
        public int messageType;
        public int streamId;

        /**
         * Leaves every field 0, which is TYPE_FULL with all values zero.
         */
        public Header() {
        }

        /**
         * Unlike Header(int, Header), the fields other than channel are 0 here, not copied.
         */
        public Header(final int channelId) {
            this(TYPE_NONE, channelId, 0, 0, 0, 0);
        }

        public Header(final int channelId, final int timestamp) {
            this(TYPE_TIMESTAMP_ONLY, channelId, timestamp, 0, 0, 0);
        }

        /**
         * The message type parameter is a byte, so an int argument does not select this
         * constructor; streamId is set to 0.
         */
        public Header(final int channelId, final int timestamp,
                final int length, final byte messageType) {

            this(TYPE_NO_STREAM_ID, channelId, timestamp, length, messageType,
                    0);
        }

        public Header(final int channelId, final int timestamp,
                final int length, final int messageType, final int streamId) {

            this(TYPE_FULL, channelId, timestamp, length, messageType, streamId);
        }

        private Header(final int type, final int channelId,
                final int timestamp, final int length, final int messageType,
                final int streamId) {

            this.type = type;
            this.channelId = channelId;
            this.timestamp = timestamp;
            this.length = length;
            this.messageType = messageType;
            this.streamId = streamId;
        }

        /**
         * <p>
         * Constructs Header with TYPE_NO_STREAM_ID.
         * </p>
         * 
         * @param channelId
         * @param timestamp
         * @param length
         * @param messageType
         * @param previous
         */
        public Header(final int channelId, final int timestamp,
                final int length, final int messageType, final Header previous) {

            // previous must not be null; only its stream id is used, so a previous streamId of 1
            // gives a header with streamId 1 and the other values as passed.
            this(TYPE_NO_STREAM_ID, channelId, timestamp, length, messageType,
                    previous.streamId);
        }

        /**
         * <p>
         * Constructs Header with TYPE_TIMESTAMP_ONLY.
         * </p>
         * 
         * @param channelId
         * @param timestamp
         * @param previous
         */
        public Header(final int channelId, final int timestamp,
                final Header previous) {

            this(TYPE_TIMESTAMP_ONLY, channelId, timestamp, previous.length,
                    previous.messageType, previous.streamId);
        }

        /**
         * <p>
         * Constructs Header with TYPE_NONE.
         * </p>
         * 
         * @param channelId
         * @param previous
         */
        public Header(final int channelId, final Header previous) {

            // Only channelId comes from the arguments; every other value comes from previous.
            this(TYPE_NONE, channelId, previous.timestamp, previous.length,
                    previous.messageType, previous.streamId);
        }

        @Override
        public boolean equals(final Object o) {
            if (o == null) {
                return false;
            }

            if (o == this) {
                return true;
            }

            if (!(o instanceof Header)) {
                return false;
            }

            final Header h = (Header) o;

            // type takes part here, so headers with the same values but different types are not
            // equal.
            if (this.type != h.type) {
                return false;
            }

            if (this.channelId != h.channelId) {
                return false;
            }

            if (this.timestamp != h.timestamp) {
                return false;
            }

            if (this.length != h.length) {
                return false;
            }

            if (this.messageType != h.messageType) {
                return false;
            }

            if (this.streamId != h.streamId) {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode() {
            // Sum of type, message type and length, e.g. 0 + 20 + 100 = 120; all three are
            // compared in equals, so equal headers hash alike, but changing type, as
            // ChunkTable.track does, changes the hash.
            return this.type + this.messageType + this.length;
        }

        @Override
        public String toString() {
            final StringBuffer sb = new StringBuffer();
            sb.append("Header [")
                    .append(this.type)
                    .append(",")
                    .append(this.channelId)
                    .append(",")
                    .append(this.timestamp)
                    .append(",")
                    .append(this.length)
                    .append(",")
                    .append(this.messageType)
                    .append(",")
                    .append(this.streamId)
                    .append("]");

            return sb.toString();
        }
    }
}
