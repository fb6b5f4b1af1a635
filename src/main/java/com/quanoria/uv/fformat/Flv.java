/*
 * Reads and writes the FLV container layout: the 9-byte file header, 11-byte tag headers, 4-byte
 * previous-tag-size trailers and AMF0 script data. readHeader leaves the stream at the first tag,
 * after which readTag can be called in a loop, handing each tag body to an ITagProcessor through a
 * stream bounded to the tag's size. The writers produce the same layout: writeHeader once, then
 * for each tag either writeTag or writeTagHeader, the body and writeTagTrailer. Multi-byte fields
 * are big-endian.
 */
package com.quanoria.uv.fformat;

import com.quanoria.io.ByteArray;
import com.quanoria.io.ByteArrayInputStream;
import com.quanoria.io.LimitedInputStream;
import com.quanoria.io.StreamUtils;
import com.quanoria.uv.amf.Amf0Reader;
import com.quanoria.uv.amf.AmfWriter;
import com.quanoria.uv.amf.support.AmfContext;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Flv {
    private Flv() {
    }
    
    /* - Public - */

    public static final class Header {
        public final int  version;
        public final boolean    video;
        public final boolean    audio;
        /**
         * Byte offset of the first tag from the start of the file; 9 when the header has no extra
         * bytes.
         */
        public final long dataOffset;

        public Header( int version, boolean audio, boolean video, long dataOffset ) {
            this.version    = version;
            this.audio      = audio;
            this.video      = video;
            this.dataOffset = dataOffset;
        }

        /**
         * Version 1 with no extra header bytes, so the first tag starts right after the 9-byte
         * header.
         */
        public Header( boolean audio, boolean video ) {
            this( 1, audio, video, 9 );
        }
        
        /* - */
        
        public final int getSize() {
            // A fixed 9 bytes, whatever dataOffset says.
            return 9;
        }
        
        /* - */
        
        @Override public String toString() {
            return "Header [" + version + ", " + audio + ", " + video + ", " + dataOffset + "]";
        }
    }
    
    public static final class Tag {
        public static final byte TYPE_AUDIO     = 8;
        public static final byte TYPE_VIDEO     = 9;
        public static final byte TYPE_DATA      = 18;

        public final byte       type;
        public final int        dataSize;
        public final long       timestamp;
        
        /* - */
        
        public Tag( byte type, int dataSize, long timestamp ) {
            this.type      = type;
            this.dataSize  = dataSize;
            this.timestamp = timestamp;
        }
        
        /* - */
        
        @Override public String toString() {
            return "Tag [" + type + ", " + dataSize + ", " + timestamp + "]";
        }
    }
    
    public static class ScriptData {
        public final String name;
        public final Object value;

        /* - */
        
        public ScriptData( String n, Object v ) {
            this.name  = n;
            this.value = v;
        }
        
        /* - */
        
        @Override public String toString() {
            return "ScriptData [" + name + " : " + value + "]";
        }
    }
    
    /**
     * readTag calls onTag with the tag body first, then onTagSize with the trailer that follows
     * it.
     */
    public static interface ITagProcessor {
        public void onTag( int type, int dataSize, long timestamp, InputStream in ) throws IOException;

        public void onTagSize( int size );
    }
    
    public static class TagProcessorAdapter implements ITagProcessor {
        @Override public void onTag( int type, int dataSize, long timestamp, InputStream is ) throws IOException {
        }

        @Override public void onTagSize( int size ) {
        }
    }
    
    /**
     * Only the three signature bytes are checked; version and flags are accepted as they are.
     */
    public static void checkHeader( byte[] header ) {
        if ( ( header[0] != 'F' ) || ( header[1] != 'L' ) || ( header[2] != 'V' ) ) {
            throw new IllegalArgumentException( "Unknown FLV file header!" );
        }
    }
    
    public static Header readHeader( InputStream in ) throws IOException {
        final byte[] header = new byte[ 9 ];
        
        in.read( header );
        
        checkHeader( header );
        
        //
        // Read version, flags and data offset.
        //
        final int     version    = ( 0xFF &   header[3] );
        // Flag bit 4 marks audio and bit 1 video, so a flags byte of 0x05 sets both.
        final boolean audio      = ( ( header[4] & 4   ) != 0 );
        final boolean video      = ( ( header[4] & 1   ) != 0 );
        // A 32-bit big-endian value; the cast to long keeps a top byte of 0x80 or more from making
        // it negative.
        final long    dataOffset = ( (long)( 0xFF & header[5] ) << 24 ) + 
                                   ( ( 0xFF & header[6] ) << 16 ) + 
                                   ( ( 0xFF & header[7] ) <<  8 ) + 
                                   ( ( 0xFF & header[8] ) <<  0 );
        
        //
        // Skip extra header bytes and the first previous tag size.
        //
        final long skip = ( dataOffset - header.length + 4 );
        
        // With the usual offset 9, skip is 9 - 9 + 4 = 4, which consumes PreviousTagSize0 so the
        // next read is a tag header.
        if ( skip > 0 ) {
            in.skip( skip );
        }
        
        return new Header( version, audio, video, dataOffset );
    }
    
    /**
     * Decodes AMF0 name/value pairs from exactly size bytes of a data tag body.
     */
    public static ScriptData[] readScriptData( InputStream in, int size ) throws IOException {
        final ByteArray         bytes   = new ByteArray( size );
        final List<ScriptData> sdArray = new ArrayList<ScriptData>( 4 );

        // Fills the buffer completely, reading until all size bytes have arrived.
        new DataInputStream( in ).readFully( bytes.array );
        
        // Decoding from the in-memory copy keeps the AMF reader from consuming bytes of the
        // following tag.
        final ByteArrayInputStream bais = new ByteArrayInputStream( bytes );
        
        while ( bais.available() > 0 ) {
            final AmfContext  ctx  = new AmfContext();
            final String      mame = (String)Amf0Reader.readValue( bais, ctx, null );

            // An empty name is the zero-length string writeScriptData puts before its end marker,
            // so decoding stops there.
            if ( mame.length() == 0 ) {
                break;
            }
            
            Object value = Amf0Reader.readValue( bais, ctx, null );
            
            // Decoded maps are copied into a LinkedHashMap, which iterates in insertion order.
            if ( value instanceof Map ) {
                value = new LinkedHashMap( (Map)value );
            }

            sdArray.add( new ScriptData( mame, value ) );
        }

        return sdArray.toArray( new ScriptData[ sdArray.size() ] );
    }

    /**
     * Returns false without reading when available() reports no bytes; otherwise consumes one
     * whole tag plus its trailer.
     */
    public static boolean readTag( InputStream in, ITagProcessor tp ) throws IOException {
        if ( in.available() == 0 ) {
            return false;
        }
        
        //
        // Read tag header.
        //
        final int  type      = in.read();
        final int  dataSize  = StreamUtils.readMedium( in );
        // 24 low bits followed by an extension byte for bits 24 to 31: low 0x000010 with extension
        // 0x01 gives 16 + 16777216 = 16777232.
        final long timestamp = StreamUtils.readMedium( in ) + ( (long)in.read() << 24 );
        
        StreamUtils.readMedium( in ); // skip stream ID
        
        // Bounds the processor to the tag body so it cannot read into the trailer or the next tag.
        final LimitedInputStream lis = new LimitedInputStream( in, dataSize );
        
        //
        // Consume tag.
        //
        tp.onTag( type, dataSize, timestamp, lis );

        // Whatever the processor left unread is skipped, so the trailer read below starts at the
        // right byte.
        lis.skip( lis.available() );

        //
        // Consume tag size.
        //
        tp.onTagSize( StreamUtils.readInt( in ) );

        return true;
    }
    
    /**
     * Writes the 9-byte header followed by a zero PreviousTagSize0, the layout readHeader expects.
     */
    public static void writeHeader( final OutputStream out, Header header ) throws IOException {
        final byte[] bytes = {
            (byte)'F',
            (byte)'L',
            (byte)'V',
            (byte)header.version,
            (byte)( ( header.audio ? 4 : 0 ) + ( ( header.video ) ? 1 : 0 ) ),
            0, 0, 0, // data offset
            (byte)header.dataOffset
        };
        
        // Only the low byte of dataOffset is stored, after three zero bytes; the default 9 gives
        // 00 00 00 09.
        out.write( bytes );
        
        StreamUtils.writeInt( out, 0 ); // PreviousTagSize0 
    }
    
    /**
     * Each pair is an AMF string name and an AMF value, all sharing one context, followed by the
     * terminator.
     */
    public static void writeScriptData( final OutputStream out, ScriptData[] data ) throws IOException {
        final AmfContext        ctx  = new AmfContext();
        final DataOutputStream dos = new DataOutputStream( out );
        
        for ( ScriptData sd : data ) {
            AmfWriter.writeString( dos, sd.name );
            AmfWriter.writeValue(  dos, sd.value, ctx, null );
        }
        
        // Two zero bytes form an empty name and 9 is the AMF0 object-end marker; readScriptData
        // stops at the empty name.
        out.write( 0 );
        out.write( 0 );
        out.write( 9 );
    }
    
    /**
     * One complete tag: the 11-byte header, length bytes of array from offset, then the trailer.
     */
    public static void writeTag( OutputStream out, int type, long timestamp, byte array[], int offset, int length ) throws IOException {
        writeTagHeader( out, type, timestamp, length );
        
        out.write( array, offset, length );
        
        writeTagTrailer( out, length );
    }

    public static void writeTagHeader( final OutputStream out, int type, long timestamp, int dataSize ) throws IOException {
        out.write( type );
        
        StreamUtils.writeMedium( out, dataSize );
        
        // Lower 24 bits of the timestamp; the next byte carries bits 24 to 31, so 0x01000010 goes
        // out as 00 00 10 and then 01.
        StreamUtils.writeMedium( out, (int)( 0xFFFFFFL & timestamp ) );
        
        out.write( (int)( 0xFFL & ( timestamp >> 24 ) ) ); 
        out.write( 0 ); 
        out.write( 0 );
        out.write( 0 ); // ignore stream id
    }
    
    public static void writeTagTrailer( OutputStream out, int dataSize ) throws IOException {
        // The trailer holds the whole tag size, 11 header bytes plus the body: 11 + 100 = 111 for
        // a 100-byte body.
        StreamUtils.writeInt( out, 11 + dataSize );
    }
}
