/*
 * Serializes Java values into AMF3 bytes on a DataOutput. writeTypedValue is the dispatcher: it
 * picks a marker byte from the AmfTypes type id, or failing that from the value's runtime kind,
 * and hands off to a writer for that type. Those writers call back into it for nested elements.
 * All of them share one ReferenceTables: table 6 holds strings, table 7 holds class traits, and
 * table 5 holds everything else that can be referenced (objects, arrays, collections, maps, dates,
 * byte arrays and XML text). A value found in its table is written as a back-reference instead of
 * being written again. Entry points are writeValue, writeMarkedValue and writeAmf3Value, which
 * differ only in where they emit the 0x11 switch marker.
 */
package com.quanoria.uv.amf3;

import com.quanoria.io.ByteArray;
import com.quanoria.io.StreamUtils;
import com.quanoria.uv.amf.AmfTypes;
import com.quanoria.uv.amf.AmfUtil;
import com.quanoria.uv.amf.AmfWriter;
import com.quanoria.uv.amf.ClassObject;
import com.quanoria.uv.amf.IObjectCreator;
import com.quanoria.uv.amf.ReferenceTables;
import com.quanoria.uv.amf.XMLDocument;

import java.io.DataOutput;
import java.io.Externalizable;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import org.w3c.dom.Document;

/**
 * <p>Utilities for encoding into AMF3.</p>
 *
 */
public final
class Amf3Writer
{

    /**
     * Holds only static methods, and the private constructor prevents instantiation.
     */
    private
    Amf3Writer()
    {
    }


    /**
     * <p>Encodes "null" marker.</p>
     *
     * @param outBuffer output buffer
     *
     * @throws IOException if some I/O error occurs
     */
    public static void
    writeNull(final DataOutput outBuffer) throws IOException
    {
        // The byte 0x01 is also the U29 header of a zero-length inline string. That is why
        // writeString and writeXml emit it for empty text, and why the array and map writers use
        // it as the empty key that ends an associative section.
        outBuffer.write(1);
    }
    
    
    /**
     * <p>Encodes U29 integer.
     * Values from 0 to 0x1FFFFF occupy 1, 2 or 3 bytes; negative and larger
     * values occupy 4 bytes.</p>
     *
     * @param outBuffer output buffer
     * @param value     data to store into u29 format
     *
     * @throws IOException if some I/O error occurs
     */
    public static void
    writeU29(final DataOutput outBuffer,
             final int        value) throws IOException
    {
        // Four-byte form: the first three bytes carry 7 bits each with the continuation bit set,
        // and the last byte carries a full 8 bits, 29 bits in all. Example: 0x200000 gives 80 C0
        // 80 00. Negative ints also land here, and only their low 29 bits survive.
        if ((value < 0) || (value > 0x1FFFFF))
        {
            outBuffer.write((byte)((value >> 22 & 0xFF) | 0x80));
            outBuffer.write((byte)((value >> 15 & 0x7F) | 0x80));
            outBuffer.write((byte)((value >>  8 & 0x7F) | 0x80));
            outBuffer.write((byte)( value       & 0xFF));
        } else
        {
            // Shorter forms carry 7 bits per byte, highest group first, with the continuation bit
            // on every byte but the last. Example: 300 >> 7 = 2 gives 0x82 and 300 & 0x7F = 44
            // gives 0x2C, so the bytes are 82 2C. 16384 exceeds 0x3FFF and gives 81 80 00.
            if (value > 0x7F)
            {
                if (value > 0x3FFF) outBuffer.write((byte)((value >> 14 & 0x7F) | 0x80));
                outBuffer.write((byte)((value >>  7 & 0x7F) | 0x80));
            }
            outBuffer.write((byte)(value & 0x7F));
        }
    }


    /**
     * <p>Encodes byte array.</p>
     *
     * @param outBuffer output buffer
     * @param array     byte array to encode
     * @param table     reference tables
     *
     * @throws IOException if some I/O error occurs
     */
    public static void
    writeByteArray(final DataOutput      outBuffer,
                   final ByteArray       array,
                   final ReferenceTables table) throws IOException
    {
        // References and inline headers share one U29. An entry already at index i in table 5 is
        // written as i << 1 with the low bit 0, so index 3 becomes 6. A new entry writes length <<
        // 1 | 1, so 10 bytes becomes 21, followed by the raw bytes.
        final int index = table.indexOf(5, array);

        if (index >= 0)
        {
            writeU29(outBuffer, index << 1);
        } else
        {
            // The array is registered before its bytes are written, so it takes the next position
            // in table 5, in stream order.
            table.add(5, array);
            writeU29(outBuffer,(array.length << 1) | 0x01);
            // Only the slice from offset for length bytes is written, not the whole backing array.
            outBuffer.write((array.array), (array.offset), (array.length));
        }
    }


    /**
     * <p>Encodes XML document into AMF3.</p>
     *
     * @param outBuffer output buffer
     * @param document  XML document to encode
     * @param table     reference tables
     *
     * @throws IOException when input/output error occurs
     */
    public static void
    writeXml(final DataOutput      outBuffer,
             final XMLDocument     document,
             final ReferenceTables table) throws IOException
    {
        final String content = document.content;

        // Empty content is written as the zero-length inline header 0x01 and never enters the
        // table.
        if ("".equals(content))
        {
            writeNull(outBuffer);
            return;
        }

        // The XML text is tracked in object table 5, not string table 6, so an XML value and a
        // plain string with the same text never share an index.
        final int index = table.indexOf(5, content);
        if (index >= 0)
        {
            writeU29(outBuffer, index << 1);
        } else
        {
            table.add(5, content);
            // The header holds the UTF-8 byte count, not the char count, because the body is
            // written as UTF-8 bytes.
            writeU29(outBuffer, (StreamUtils.utf8Length(content) << 1) | 0x01);
            StreamUtils.writeUtf8(outBuffer, content);
        }
    }


    /**
     * <p>Encodes {@code Array}.</p>
     *
     * @param outBuffer output buffer
     * @param array     {@code Array} object to encode
     *
     * @throws IOException when input/output error occurs
     */
    public static void
    writeArray(final DataOutput      outBuffer,
               final Array           array,
               final boolean         amf0,
               final ReferenceTables table,
               final IObjectCreator  objectCreator) throws IOException
    {
        final int index = table.indexOf(5, array);

        if (index >= 0)
        {
            writeU29(outBuffer, index << 1);
        } else
        {
            table.add(5, array);
            // The header counts only the dense list, or 0 when list is null. Next come the
            // associative pairs, then the empty key, then the dense elements. Example: map {a:1}
            // and list [x, y] write 0x05, key a, value 1, 0x01, then x and y.
            writeU29(outBuffer, ((array.list == null) ? 0 : array.list.size()) << 1 | 0x01);

            if (array.map != null)
                for (Map.Entry<String,Object> e : array.map.entrySet())
                {
                   writeString(outBuffer, e.getKey(), table);
                   writeTypedValue(outBuffer, e.getValue(), amf0, true, table, objectCreator);
                }

            // This 0x01 is the empty key that closes the associative section. It is written even
            // when map is null, because the dense elements may only follow it.
            writeNull(outBuffer);

            if (array.list != null)
                for (final Object o : array.list)
                    writeTypedValue(outBuffer, o, amf0, true, table, objectCreator);
        }
    }


    /**
     * <p>Encodes {@code ArrayCollection}.</p>
     *
     * @param outBuffer output buffer
     * @param array     {@code ArrayCollection} object to encode
     *
     * @throws IOException when input/output error occurs
     */
    public static void
    writeArrayCollection(final DataOutput      outBuffer,
                         final ArrayCollection array,
                         final boolean         amf0,
                         final ReferenceTables table,
                         final IObjectCreator  objectCreator) throws IOException
    {
        final int index = table.indexOf(5, array);

        if (index >= 0)
        {
            writeU29(outBuffer, index << 1);
        } else
        {
            table.add(5, array);
            // The body is a class-name string followed by the wrapped source as one nested value.
            // The name goes through string table 6, so later ArrayCollections send it as a
            // reference.
            writeU29(outBuffer, 0xF);  // inline externalizable traits
            writeString(outBuffer, "flex.messaging.io.ArrayCollection", table);
            // When amf0 is true, writeMarkedValue puts a 0x11 prefix before the nested source.
            writeMarkedValue(outBuffer, array.array, amf0, table, objectCreator);
        }
    }


    /**
     * <p>Encodes {@code ObjectProxy}.</p>
     *
     * @param outBuffer  output buffer
     * @param properties {@code ObjectProxy} object to encode
     *
     * @throws IOException when input/output error occurs
     */
    public static void
    writeObjectProxy(final DataOutput      outBuffer,
                     final ObjectProxy     properties,
                     final boolean         amf0,
                     final ReferenceTables table,
                     final IObjectCreator  objectCreator) throws IOException
    {
        final int index = table.indexOf(5, properties);

        if (index >= 0)
        {
            writeU29(outBuffer, index << 1);
        } else
        {
            table.add(5, properties);
            // Same layout as writeArrayCollection, except that the nested value is the proxied
            // object.
            writeU29(outBuffer, 0xF);
            writeString(outBuffer, "flex.messaging.io.ObjectProxy", table);
            writeMarkedValue(outBuffer, properties.object, amf0, table, objectCreator);
        }
    }


    /**
     * <p>Encodes numbers (both integer and float types)
     * as a double variant.</p>
     *
     * @param outBuffer output buffer
     * @param number    number to encode
     *
     * @throws IOException when input/output error occurs
     */
    public static void
    writeNumber(final DataOutput outBuffer,
                final Number     number) throws IOException
    {
        // Always eight bytes, big-endian as DataOutput defines it. Integral values above 2^53 are
        // rounded to the nearest double.
        outBuffer.writeDouble(number.doubleValue());
    }


    /**
     * <p>Encodes and writes a string.</p>
     * @param outBuffer output buffer
     * @param string    string to encode
     * @param table     reference tables
     *
     * @throws IOException when input/output error occurs
     */
    public static void
    writeString(final DataOutput      outBuffer,
                final String          string,
                final ReferenceTables table) throws IOException
    {
        // The empty string bypasses the table: 0x01 is its complete zero-length inline form, so no
        // index is spent on it.
        if ("".equals(string))
        {
            writeNull(outBuffer);
        } else
        {
            // Strings have their own table 6, separate from object table 5, so string indexes
            // count only strings.
            final int index = table.indexOf(6, string);
            if (index >= 0)
            {
                writeU29(outBuffer, index << 1);
            } else
            {
                table.add(6, string);
                // Example: "héllo" has 5 chars but 6 UTF-8 bytes, so the header is 6 << 1 | 1 =
                // 13.
                writeU29(outBuffer, (StreamUtils.utf8Length(string) << 1) | 0x01);
                StreamUtils.writeUtf8(outBuffer, string);
            }
        }
    }


    /**
     * <p>Encodes and writes {@code Collection}.</p>
     *
     * @param outBuffer  output buffer
     * @param collection collection to encode
     *
     * @throws IOException when i/o error occurs
     */
    public static void
    writeCollection(final DataOutput         outBuffer,
                    final Collection<Object> collection,
                    final boolean            amf0,
                    final ReferenceTables    table,
                    final IObjectCreator     objectCreator) throws IOException
    {
        final int index = table.indexOf(5, collection);

        if (index >= 0)
        {
            writeU29(outBuffer, index << 1);
        } else
        {
            table.add(5, collection);
            // Written as an array with only a dense part: the count header, then an immediate
            // empty key for the empty associative section, then each element in iteration order.
            writeU29(outBuffer, (collection.size() << 1) | 0x01);
            writeNull(outBuffer);
            for (final Object object : collection)
                writeTypedValue(outBuffer, object, amf0, true, table, objectCreator);
        }
    }


    /**
     * <p>Encodes AMF3 date type: either a reference or the value header
     * followed by the time in milliseconds as a double.</p>
     *
     * @param outBuffer Output buffer to write.
     * @param date      Date to write.
     * @param table     Reference tables.
     *
     * @throws IOException If some I/O error occurs.
     */
    public static void
    writeDate(final DataOutput      outBuffer,
              final Date            date,
              final ReferenceTables table) throws IOException
    {
        final int index = table.indexOf(5, date);

        if (index >= 0)
        {
            writeU29(outBuffer, index << 1);
        } else
        {
            table.add(5, date);
            // Bit 0 marks the date as inline and the other bits are zero. The milliseconds since
            // the epoch follow as a double.
            writeU29(outBuffer, 0x01);
            outBuffer.writeDouble(date.getTime());
        }
    }


    /**
     * <p>Encodes and writes associative array (hash map).</p>
     *
     * @param outBuffer output buffer
     * @param map       map to write
     *
     * @throws IOException when i/o error occurs
     */
    public static void
    writeMap(final DataOutput         outBuffer,
             final Map<String,Object> map,
             final boolean            amf0,
             final ReferenceTables    table,
             final IObjectCreator     objectCreator) throws IOException
    {
        final int index = table.indexOf(5, map);

        if (index >= 0)
        {
            writeU29(outBuffer, index << 1);
        } else
        {
            table.add(5, map);
            // 0x01 declares an inline array with zero dense elements. The whole map therefore goes
            // out as key/value pairs, in entrySet order, closed by the empty key after the loop.
            writeU29(outBuffer, 0x01);
            for (final Map.Entry<String, Object> e : map.entrySet())
            {
                final String key   = e.getKey();
                final Object value = e.getValue();

                writeString(outBuffer, key, table);
                writeTypedValue(outBuffer, value, amf0, true, table, objectCreator);
            }
            writeNull(outBuffer);
        }
    }


    /**
     * <p>Encodes and writes array of objects.</p>
     *
     * @param outBuffer output buffer
     * @param array     an array to encode
     * @param amf0      whether nested marked values get the AMF3 switch marker
     *
     * @throws IOException when i/o error occurs
     */
    public static void
    writeObjectArray(final DataOutput      outBuffer,
                     final Object[]        array,
                     final boolean         amf0,
                     final ReferenceTables table,
                     final IObjectCreator  objectCreator) throws IOException
    {
        final int index = table.indexOf(5, array);

        if (index >= 0)
        {
            writeU29(outBuffer, index << 1);
        } else
        {
            table.add(5, array);
            // Same shape as writeCollection. Each element is written with writeType true, so every
            // element carries its own marker.
            writeU29(outBuffer, (array.length << 1) | 0x01);
            writeNull(outBuffer);
            for (final Object object : array)
                writeTypedValue(outBuffer, object, amf0, true, table, objectCreator);
        }
    }


    /**
     * <p>Encodes value, prefixed with the AMF3 switch marker.</p>
     *
     * @param outBuffer output buffer
     * @param object    value to write
     *
     * @return always {@code true}
     * @throws IOException when input/output error occurs
     */
     public static boolean
    writeValue(final DataOutput      outBuffer,
               final Object          object,
               final ReferenceTables table,
               final IObjectCreator  objectCreator) throws IOException
    {
        // Passes amf0 true, so this value and every nested value written through writeMarkedValue
        // get a 0x11 prefix.
        return writeMarkedValue(outBuffer, object, true, table, objectCreator);
    }


    /**
     * <p>Encodes any value from a given object.</p>
     * <p>The structure of AMF3 value looks like the following:</p>
     * <pre>
     * [AMF3 marker: one byte] [AMF3 value: bytes]
     * </pre>
     *
     * @param outBuffer output buffer
     * @param object    object to encode
     * @param amf0      {@code true} if the value is preceded by the AMF3
     *                  switch marker (0x11)
     *
     * @return always {@code true}
     */
    public static boolean
    writeMarkedValue(final DataOutput      outBuffer,
                     final Object          object,
                     final boolean         amf0,
                     final ReferenceTables table,
                     final IObjectCreator  objectCreator) throws IOException
    {
        // 0x11 is the switch marker. The call below always passes writeType true, so the value's
        // own marker follows it.
        if (amf0)
        {
            outBuffer.write(17);
        }

        return writeTypedValue(outBuffer, object, amf0, true, table, objectCreator);
    }


    /**
     * <p>Encodes any value from a given object.</p>
     * <p>The structure of AMF3 value looks like the following:</p>
     * <pre>
     * [AMF3 marker 1 byte] [AMF3 value {various size}]
     * </pre>
     *
     * @param outBuffer output buffer
     * @param object    object to encode
     * @param amf0      whether nested marked values get the AMF3 switch marker
     * @param writeType indicates whether we should mark the data type
     *
     * @return always {@code true}
     */
    public static boolean
    writeTypedValue(final DataOutput      outBuffer,
                    final Object          object,
                    final boolean         amf0,
                    final boolean         writeType,
                    final ReferenceTables table,
                    final IObjectCreator  objectCreator) throws IOException
    {
        // Null becomes marker 0x01 with no body. Without writeType, nothing at all is written.
        if (object == null)
        {
            if (writeType) outBuffer.write(1);
            return true;
        }

        // Types with an AmfTypes id take the switch below. All others are classified here by
        // runtime kind, checked in this order, so an object that is both a Collection and a Map is
        // written as a collection. Anything unmatched falls through to the object encoding.
        final Integer typeId = AmfTypes.getTypeId(object.getClass());

        if (typeId == null)
        {
            if (object instanceof Object[])
            {
                // Object arrays, collections and maps all use array marker 9 and differ only in
                // which parts of the array body they fill.
                if (writeType) outBuffer.write(9);
                writeObjectArray(outBuffer, (Object[])object, amf0, table, objectCreator);
            }
            else if (object instanceof Collection)
            {
                if (writeType) outBuffer.write(9);
                writeCollection(outBuffer, (Collection)object, amf0, table, objectCreator);
            }
            else if (object instanceof Map)
            {
                if (writeType) outBuffer.write(9);
                writeMap(outBuffer, (Map)object, amf0, table, objectCreator);
            }
            else if (object instanceof Date)
            {
                if (writeType) outBuffer.write(8);
                writeDate(outBuffer, (Date)object, table);
            }
            else if (object instanceof Document)
            {
                if (writeType) outBuffer.write(11);
                writeXml(outBuffer, new XMLDocument(AmfWriter.toXmlString((Document)object)), table);
            } else
            {
                // Any other object uses object marker 10. writeObjectTraits then writes a
                // reference, an externalizable body, or traits followed by property values.
                if (writeType) outBuffer.write(10);
                writeObjectTraits(outBuffer, object, amf0, table, objectCreator);
            }
        } else
        {
            switch (typeId)
            {
                case 1:     // Boolean: the marker carries the value
                    // Booleans have no body; the marker alone, 0x03 for true or 0x02 for false,
                    // carries the value, and it is written even when writeType is false.
                    outBuffer.write(((Boolean)object).booleanValue() ? 3 : 2);
                    break;

                case 2:     // integral numbers
                case 3:
                case 4:
                case 5:
                {
                    final Number number = (Number)object;

                    // Values within ±0x0FFFFFFF go out as integer marker 4 with a U29 body. Larger
                    // magnitudes use double marker 5. Example: 300 writes 04 82 2C, while
                    // 0x10000000 writes 05 and eight bytes.
                    if (Math.abs(number.longValue()) > 0x0FFFFFFF) // out of U29 range: encode as double
                    {
                        if (writeType) outBuffer.write(5);
                        writeNumber(outBuffer, number);
                    } else
                    {
                        if (writeType) outBuffer.write(4);
                        writeU29(outBuffer, number.intValue());
                    }
                    break;
                }

                case 6:     // String
                    if (writeType) outBuffer.write(6);
                    writeString(outBuffer, (String)object, table);
                    break;

                case 7:     // encoded as double
                    if (writeType) outBuffer.write(5);
                    writeNumber(outBuffer, (Number)object);
                    break;

                case 11:    // boolean[] encoded as an array of Boolean objects
                    // Primitive arrays are boxed and dispatched again with writeType forced true,
                    // so the boxed array writes its own marker even when this call had writeType
                    // false.
                    writeTypedValue(outBuffer, AmfUtil.toBooleanObjects((boolean[])object), amf0, true, table, objectCreator);
                    break;

                case 12:    // byte[]
                    // byte[] and ByteArray both use marker 12 and the same body; a raw byte[] is
                    // first wrapped in a new ByteArray.
                    if (writeType) outBuffer.write(12);
                    writeByteArray(outBuffer, new ByteArray((byte[])object), table);
                    break;

                case 13:    // primitive number arrays encoded as arrays of Number objects
                    writeTypedValue(outBuffer, AmfUtil.toShortObjects((short[])object), amf0, true, table, objectCreator);
                    break;

                case 14:
                    writeTypedValue(outBuffer, AmfUtil.toIntegerObjects((int[])object), amf0, true, table, objectCreator);
                    break;

                case 15:
                    writeTypedValue(outBuffer, AmfUtil.toLongObjects((long[])object), amf0, true, table, objectCreator);
                    break;

                case 16:
                    writeTypedValue(outBuffer, AmfUtil.toFloatObjects((float[])object), amf0, true, table, objectCreator);
                    break;

                case 17:
                    writeTypedValue(outBuffer, AmfUtil.toDoubleObjects((double[])object), amf0, true, table, objectCreator);
                    break;

                case 20:    // written as the undefined marker
                    // Only the marker 0x00 is written. There is no body, so with writeType false
                    // this value leaves no bytes.
                    if (writeType) outBuffer.write(0);
                    break;

                case 21:    // ByteArray
                    if (writeType) outBuffer.write(12);
                    writeByteArray(outBuffer, (ByteArray)object, table);
                    break;

                case 100:   // XMLDocument
                    if (writeType) outBuffer.write(11);
                    writeXml(outBuffer, (XMLDocument)object, table);
                    break;

                case 101:   // Array
                    if (writeType) outBuffer.write(9);
                    writeArray(outBuffer, (Array)object, amf0, table, objectCreator);
                    break;

                case 200:   // ArrayCollection
                    // ArrayCollection and ObjectProxy are written with object marker 10 and an
                    // externalizable header, not as arrays.
                    if (writeType) outBuffer.write(10);
                    writeArrayCollection(outBuffer, (ArrayCollection)object, amf0, table, objectCreator);
                    break;

                case 201:   // ObjectProxy
                    if (writeType) outBuffer.write(10);
                    writeObjectProxy(outBuffer, (ObjectProxy)object, amf0, table, objectCreator);
                    break;

                // An unhandled type id writes nothing, not even a marker.
                default:
                    break;
            }
        }

        return true;
    }

    /**
     * <p>Encodes an object: either as a reference, as an externalizable
     * object, or with its traits (inline or by reference) followed by the
     * property values.</p>
     *
     * @param outBuffer Output buffer.
     * @param o         Object to encode.
     *
     * @throws IOException If some I/O error occurs.
     */
    public static void
    writeObjectTraits(final DataOutput      outBuffer,
                      final Object          o,
                      final boolean         amf0,
                      final ReferenceTables table,
                      final IObjectCreator  objectCreator) throws IOException
    {
        // A hit in table 5 writes only index << 1, the same reference form the other writers use.
        final int index = table.indexOf(5, o);

        if (index >= 0)
        {
            writeU29(outBuffer, index << 1);
        } else
        {
            // The object is registered before its body is written. A property that points back to
            // this object is therefore found in table 5 and written as a reference, instead of
            // recursing without end.
            table.add(5, o);

            if (o instanceof Externalizable)
            {
                // 0x07 sets the inline-object, inline-traits and externalizable bits. The class
                // name is also added to traits table 7, so later traits references count it as a
                // declared trait.
                writeU29(outBuffer, 0x07);
                final Externalizable externalizable = (Externalizable)o;
                final String className = objectCreator.getClassName(externalizable);

                table.add(7, new ClassObject(className));
                writeString(outBuffer, className, table);
                // ExternalizableOutput receives outBuffer cast to OutputStream. This path
                // therefore needs a DataOutput that is also an OutputStream; otherwise the cast
                // throws ClassCastException.
                externalizable.writeExternal(new ExternalizableOutput((OutputStream)outBuffer, table, objectCreator));
            } else
            {
                final ClassObject referredClassObject;  // class object whose traits are written
                final ClassObject classObjectInstance;  // property values to be encoded

                if (o instanceof ClassObject)
                    classObjectInstance = (ClassObject)o;
                else
                    classObjectInstance = objectCreator.toClassObject(o);

                // A match in traits table 7, by whatever test that table applies, lets the class
                // go out as a traits reference instead of inline traits.
                final int savedClassObjectTraitsIndex = table.indexOf(7, classObjectInstance);

                // Example of the header: two properties give 0x03 | (2 << 4) = 0x23. The class
                // name follows, then the property names in keySet order.
                if (savedClassObjectTraitsIndex < 0)
                {
                    // inline traits with the property count in the upper bits
                    writeU29(outBuffer, (0x03 | (classObjectInstance.propertyValues.size() << 4)));
                    // The traits are added before the names are written, so their index equals
                    // their position in table 7.
                    table.add(7, classObjectInstance);
                    writeString(outBuffer, classObjectInstance.className, table);

                    for (final String key : classObjectInstance.propertyValues.keySet())
                        writeString(outBuffer, key, table);

                    referredClassObject = classObjectInstance;
                } else
                {
                    // A traits reference is index << 2 | 1, so index 2 gives 0x09. The stored
                    // class object supplies the property names.
                    referredClassObject = (ClassObject)table.get(7, savedClassObjectTraitsIndex);
                    writeU29(outBuffer, (savedClassObjectTraitsIndex << 2) | 0x01);
                }

                // Values follow the key order of the traits actually used and are fetched from
                // this instance by name, so a name the instance lacks writes null. Each value gets
                // a 0x11 prefix when amf0 is true.
                for (final String key : referredClassObject.propertyValues.keySet())
                    writeMarkedValue(outBuffer, classObjectInstance.propertyValues.get(key), amf0, table, objectCreator);
            }
        }
    }


    /**
     * Writes exactly one 0x11 switch marker and then passes amf0 false, so nested values carry no
     * further prefix. writeValue, by contrast, prefixes every marked value.
     */
    public static boolean
    writeAmf3Value(final DataOutput      outBuffer,
                   final Object          object,
                   final ReferenceTables table,
                   final IObjectCreator  objectCreator) throws IOException
    {
        outBuffer.write(17);
        return writeMarkedValue(outBuffer, object, false, table, objectCreator);
    }
}
