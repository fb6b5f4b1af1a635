/*
 * Serializes Java values to a DataOutput as a type-marker byte followed by a payload. writeValue
 * picks the marker from the value's runtime class or from the code AmfTypes.typeOf returns, then
 * delegates to the write* helpers. Those helpers call back into writeValue for nested elements. An
 * optional ObjectReferenceTable, shared through the whole call tree, lets a value the table
 * already indexes be written as marker 7 plus a 2-byte index. An optional IObjectCreator turns
 * other objects into ClassObjects. Maps, class objects and ECMA arrays end with two zero bytes
 * followed by byte 9.
 */
package com.quanoria.uv.amf;

import com.quanoria.io.ByteArray;
import com.quanoria.io.StreamUtils;

import java.io.DataOutput;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public final class AmfWriter {

    private AmfWriter() {
    }

    /**
     * The long millisecond value is written as an 8-byte double, followed by the time zone as 2
     * bytes. writeValue always passes 0 for the zone.
     */
    public static void writeTimestamp(final DataOutput output, final long date, final short timezone) throws IOException {
        output.writeDouble(date);
        output.writeShort( timezone);
    }

    /**
     * Writes the class name as a short UTF string, then the properties as key/value pairs ending
     * with the terminator. No property count is written, so readers depend on the terminator.
     */
    public static void writeClassObject(
        final DataOutput output, final ClassObject classObject, final ObjectReferenceTable objectReferenceTable, final IObjectCreator objectCreator)
        throws IOException
    {
        writeString(                 output, classObject.className);
        writeMap(     output, classObject.propertyValues, objectReferenceTable, objectCreator);
    }

    /**
     * XML content always uses the 4-byte-length string form, whatever its size.
     */
    public static void writeXmlDocument(final DataOutput output, final XMLDocument xmlDocument) throws IOException {
        writeLongString(    output, xmlDocument.content);
    }

    /**
     * The index goes out as 2 bytes through writeShort, which keeps only its low 16 bits.
     */
    public static void writeReference(final DataOutput output, final AmfReference reference) throws IOException {
        output.writeShort(reference.index);
    }

    public static void writeBoolean(final DataOutput output, final Boolean data) throws IOException {
        // Writes one byte: 1 for true and 0 for false.
        output.write(data ? 0x01 : 0x00);
    }

    public static void writeNumber( final DataOutput output,   final Number data) throws IOException {
        // Every numeric type becomes one 8-byte double, so an Integer 3 is written as 3.0.
        output.writeDouble( data.doubleValue());
    }

    public static void writeString( final DataOutput output,    final String data) throws IOException {
        // writeUTF writes a 2-byte byte count, then the text in modified UTF-8, and throws
        // UTFDataFormatException above 65535 bytes. writeValue switches to writeLongString before
        // that limit.
        output.writeUTF(       data);
    }

    public static void writeCollection(
        final DataOutput output,  final Collection<Object>          data,
        final ObjectReferenceTable objectReferenceTable,
        final IObjectCreator objectCreator) throws IOException
    {
        // Writes a 4-byte element count, then each element with its own marker, in the
        // collection's iteration order.
        output.writeInt(data.size());
        for (Object element : data) {
            writeValue(output, element, objectReferenceTable, objectCreator);
        }
    }

    public static void writeMap(
        final DataOutput output,       final Map<String, Object>          data,
        final ObjectReferenceTable objectReferenceTable,
        final IObjectCreator objectCreator) throws IOException
    {
        // Each key is a short UTF string and each value carries its own marker. Entries follow the
        // map's iteration order.
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            writeString(                  output, entry.getKey());
            writeValue( output, entry.getValue(), objectReferenceTable, objectCreator);
        }
        // The two zero bytes are what writeUTF emits for an empty key, and byte 9 then closes the
        // map.
        output.write(0);
        output.write(0);
        output.write(9);
    }

    public static void writeArray(
        final DataOutput output,     final Object[] data,
        final ObjectReferenceTable objectReferenceTable,
        final IObjectCreator objectCreator) throws IOException
    {
        // Same layout as writeCollection: a 4-byte count, then each element with its own marker.
        output.writeInt(data.length);
        for (Object element : data) {
            writeValue(output, element, objectReferenceTable, objectCreator);
        }
    }

    /**
     * Writes a value with its type marker; every path returns true, unsupported objects with no
     * creator are written as null, and other unsupported values write nothing.
     */
    public static boolean writeValue(
        final DataOutput output,            final Object    data,
        final ObjectReferenceTable objectReferenceTable,
        final IObjectCreator objectCreator) throws IOException
    {
        // This overload always writes the type marker.
        return writeValue(output, data, true, objectReferenceTable, objectCreator);
    }

    /**
     * dataTypePrefixRequired affects only this value's own marker. Nested elements and the boxed
     * copies of primitive arrays are always written with their markers.
     */
    @SuppressWarnings("unchecked")
    public static boolean writeValue(
        final DataOutput output,            final Object          data,
        final boolean dataTypePrefixRequired,
        final ObjectReferenceTable objectReferenceTable,
        final IObjectCreator objectCreator) throws IOException
    {
        // Null has no payload, only marker 5 when a prefix is wanted.
        if (data == null) {
            if (dataTypePrefixRequired) output.write(5);
            return true;
        }

        final Class<?> clazz = data.getClass();
        // A null code sends the value through the runtime-type checks below, and a non-null code
        // selects a case in the switch.
        final Integer type = AmfTypes.typeOf(clazz);
        // Assigned only on the paths that fall through to writeClassObject at the end, because
        // every other path returns first.
        final ClassObject classObject;

        if (type == null) {
            // Date and AmfReference are checked before the reference table, so they are never
            // looked up in it or added to it.
            if (data instanceof Date) {
                if (dataTypePrefixRequired) output.write(11);
                 writeTimestamp(output, ((Date          )data).getTime(), (short)0);
                return true;
            }
            else if (data instanceof AmfReference) {
                if (dataTypePrefixRequired) output.write(7);
                 writeReference(output, (AmfReference)  data);
                return true;
            }

            // The lookup comes before registration and uses the same key 4 as the add below. The
            // first write of a value registers it, and a later match is written as a reference.
            final int referenceID =
            (objectReferenceTable == null) ? -1 :
            objectReferenceTable.indexOf(4, data);

            if (referenceID >= 0) {
                if (dataTypePrefixRequired) output.write(7);
                 writeReference(output, new AmfReference(referenceID));
                return true;
            }
            else {
                // Registration happens before the contents are written, so elements written during
                // the recursion can already find this container in the table. Values that end up
                // written as null are not registered.
                if (objectReferenceTable != null && isWritableObject(data, objectCreator)) {
                    objectReferenceTable.add(4, data);
                }

                if (data instanceof Object[]) {
                    if (dataTypePrefixRequired) output.write(10);
                    final Object[] array = (Object[])data;
                     writeArray(output, array, objectReferenceTable, objectCreator);
                    return true;
                }
                else if (data instanceof Collection) {
                    if (dataTypePrefixRequired) output.write(10);
                    final Collection<Object> array = (Collection<Object>)data;
                     writeCollection(output, array, objectReferenceTable, objectCreator);
                    return true;
                }
                else if (data instanceof Map) {
                    if (dataTypePrefixRequired) output.write(3);
                    // The cast is unchecked, and keys are cast to String only when writeMap reads
                    // them.
                    final Map<String, Object> map = (Map<String, Object>)data;
                     writeMap(output, map, objectReferenceTable, objectCreator);
                    return true;
                }
                else if (data instanceof ClassObject) {
                    // Only the marker is written here. The payload follows after the if-chain,
                    // from writeClassObject.
                    if (dataTypePrefixRequired) output.write(16);
                    classObject = (ClassObject)data;
                }
                else if (data instanceof Document) {
                    if (dataTypePrefixRequired) output.write(15);
                    final Document xmlDocument = (Document)data;
                     // Stores the document serialized as XML text.
                     writeXmlDocument(output, new XMLDocument(toXmlString(xmlDocument)));
                    return true;
                }
                else if (objectCreator != null) {
                    // Here the creator's conversion runs before the marker is written, unlike in
                    // the ClassObject branch.
                    classObject = objectCreator.toClassObject(data);
                    if (dataTypePrefixRequired) output.write(16);
                }
                else {
                    // Unknown objects with no creator are written as null and are not added to
                    // the reference table.
                    if (dataTypePrefixRequired) output.write(5);
                    return true;
                }
            }
        }
        else {
            // The codes group by the class each one is cast to: 1 is Boolean; 2 to 5 and 7 are
            // Number; 6 is String; 11 to 17 are primitive arrays; 21 is ByteArray; and 100 is
            // XMLDocument.
            switch (type.intValue()) {
                case 1 :
                    if (dataTypePrefixRequired) output.write(1);
                     writeBoolean(output, (Boolean)data);
                    return true;

                case 2 :
                case 3 :
                case 4 :
                case 5 :
                case 7 :
                    if (dataTypePrefixRequired) output.write(0);
                     writeNumber(output, (Number)data);
                    return true;

                case 6 :
                    final String string = (String)data;
                    // Compares the encoded byte count with the writeUTF limit, so a string whose
                    // encoded form exceeds 65535 bytes is written as a long string.
                    if (StreamUtils.utf8Length(string) > 65535) {
                        if (dataTypePrefixRequired) output.write(12);
                         writeLongString(output, string);
                    }
                    else {
                        if (dataTypePrefixRequired) output.write(2);
                         writeString(output, string);
                    }
                    return true;

                // primitive arrays are always written as typed arrays of boxed values
                case 11 :
                    final boolean[] booleans = (boolean[])data;
                     // The boxed copy goes back through writeValue with the prefix forced on, so
                     // its marker appears even when the caller asked for none.
                     writeValue(output, AmfUtil.toBooleanObjects(booleans), true, objectReferenceTable, objectCreator);
                    return true;

                case 12 :
                    final byte[] storage = (byte[])data;
                    // array is declared as Number[] so cases 13 to 17 can reuse it for their boxed
                    // arrays.
                    Number[] array = AmfUtil.toByteObjects(storage);
                     writeValue(output, array, true, objectReferenceTable, objectCreator);
                    return true;

                case 13 :
                    array = AmfUtil.toShortObjects((short[]) data);
                     writeValue(output, array, true, objectReferenceTable, objectCreator);
                    return true;

                case 14 :
                    array = AmfUtil.toIntegerObjects((int[]) data);
                     writeValue(output, array, true, objectReferenceTable, objectCreator);
                    return true;

                case 15 :
                    array = AmfUtil.toLongObjects((long[]) data);
                     writeValue(output, array, true, objectReferenceTable, objectCreator);
                    return true;

                case 16 :
                    array = AmfUtil.toFloatObjects((float[]) data);
                     writeValue(output, array, true, objectReferenceTable, objectCreator);
                    return true;

                case 17 :
                    array = AmfUtil.toDoubleObjects((double[]) data);
                     writeValue(output, array, true, objectReferenceTable, objectCreator);
                    return true;

                case 20 :
                    // Writes only marker byte 6, because this value has no payload.
                    if (dataTypePrefixRequired) output.write(6);
                    return true;

                case 21 :
                    final ByteArray bytearray = (ByteArray)data;
                    // A ByteArray is handled like a byte array: only its window of length bytes
                    // from offset is boxed and written.
                    final Byte[] bytes = AmfUtil.toByteObjects(bytearray);
                     writeValue(output, bytes, true, objectReferenceTable, objectCreator);
                    return true;

                case 100 :
                    if (dataTypePrefixRequired) output.write(15);
                     writeXmlDocument(output, (XMLDocument)data);
                    return true;

                case 101 :
                case 200 :
                case 201 :
                    // With a creator, these codes are converted and reach writeClassObject through
                    // break. Without one, nothing is written, not even a marker.
                    if (objectCreator != null) {
                        classObject = objectCreator.toClassObject(data);
                        if (dataTypePrefixRequired) output.write(16);
                        break;
                    }
                    else {
                        return true;
                    }

                // Unlisted codes write nothing and still return true.
                default :
                    return true;
            }
        }

         // Reached only with classObject set, from the ClassObject branch, the creator branch, or
         // cases 101, 200 and 201.
         writeClassObject(output, classObject, objectReferenceTable, objectCreator);
        return true;
    }

    public static void writeLongString(final DataOutput output, final String string) throws IOException {
        // The 4-byte length is the UTF-8 byte count.
        output.writeInt(StreamUtils.utf8Length(string));
        StreamUtils.writeUtf8(output, string);
    }

    /**
     * Decides which values get a reference-table entry. With a creator present, all of them do;
     * otherwise only the array, collection, map, ClassObject and Document kinds do.
     */
    private static boolean isWritableObject(final Object data, final IObjectCreator objectCreator) {
        return objectCreator != null || data instanceof Object[] || data instanceof Collection
            || data instanceof Map || data instanceof ClassObject || data instanceof Document;
    }

    /**
     * Runs the default identity Transformer over the DOM into a string. TransformerException is
     * wrapped in IOException, so callers handle a single exception type.
     */
    public static String toXmlString(final Document document) throws IOException {
        try {
            final StringWriter writer = new StringWriter();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(writer));
            return writer.toString();
        }
        catch (TransformerException e) {
            throw new IOException(e);
        }
    }

    public static void writeEcmaArray(
        final DataOutput output,            final Map<String, Object>map,
        final ObjectReferenceTable objectReferenceTable,
        final IObjectCreator objectCreator) throws IOException
    {
        // Marker 8 is always written, unlike writeValue where prefixes are optional, followed by
        // the count of entries, the "length" entry included.
        output.write(8);
        // An empty map writes count 0 and no length entry. A map of 3 entries writes count 4, the
        // three entries, then "length" with the value 4.
        output.writeInt(map.size() > 0 ? map.size() + 1 : 0);
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            writeString(                         output, entry.getKey  ());
            writeValue( output, entry.getValue(), objectReferenceTable, objectCreator);
        }
        if (map.size() > 0) {
            writeString(output, "length");
            // The value map.size() + 1 is autoboxed to Integer and written through writeValue with
            // its own marker.
            writeValue( output, map.size() + 1, objectReferenceTable, objectCreator);
        }
        // Same terminator as writeMap: an empty key, then byte 9.
        output.write(0);
        output.write(0);
        output.write(9);
    }
}
