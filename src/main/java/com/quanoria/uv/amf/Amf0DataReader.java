/*
 * Decodes AMF0-encoded values from a DataInput into plain Java objects: numbers, booleans,
 * strings, dates, maps, lists, ClassObject records, XMLDocument and marker objects. readValue
 * reads the one-byte type marker, and readTypedValue dispatches on it. Container cases call
 * readValue again for every nested element, so a whole object tree is consumed depth-first in
 * stream order. Every call that decodes one tree must share the same ObjectReferenceTable: complex
 * values are added to it as they start, and reference markers are resolved against it later. The
 * optional IObjectCreator turns decoded ClassObject records into application objects.
 */
package com.quanoria.uv.amf;

import com.quanoria.io.StreamUtils;
import com.quanoria.uv.amf3.Amf3DataInputDecoder;
import java.io.DataInput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Action Message Format v. 0 data reader.
 */
public final class Amf0DataReader {

   /**
    * Single utility class instance.
    */
   private Amf0DataReader() {
   }

   /**
    * Reads a class object used in recordsets.
    *
    * @param input
    *           input stream
    * @param resultClass
    *           empty result class object
    * @param objectReferenceTable
    *           object reference table
    * @param creator
    *           object creator
    * @return result class object
    * @see ClassObject
    * @throws IOException
    *            if an I/O error occurs
    */
   public static ClassObject readClassObject(final DataInput input,
                                             final ClassObject resultClass,
                                             final ObjectReferenceTable objectReferenceTable,
                                             final IObjectCreator creator) throws IOException {

      // Replaces whatever property map resultClass held with a fresh insertion-ordered map filled
      // from the stream, so properties keep the order they were written in and only the class name
      // given at construction survives.
      resultClass.propertyValues = readObjectBody(input, new LinkedHashMap<String, Object>(), objectReferenceTable, creator);

      return resultClass;

   }

   /**
    * Reads reference. References are indexes of complex objects that have previously
    * occurred in the stream.
    *
    * @param input
    *           input stream
    * @param objectReferenceTable
    *           object reference table
    * @return object reference
    * @throws IOException
    *            if an I/O error occurs
    */
   public static AmfReference readReference(final DataInput input, final ObjectReferenceTable objectReferenceTable)
         throws IOException {

      // The index is a 16-bit unsigned big-endian value, so it ranges from 0 to 65535; it is only
      // paired with the table here and resolved later through getObject.
      return new AmfReference(input.readUnsignedShort(), objectReferenceTable);

   }

   /**
    * Reads a boolean value.
    *
    * @param input
    *           input stream
    * @return boolean
    * @throws IOException
    *            if an I/O error occurs
    */
   public static Boolean readBoolean(final DataInput input) throws IOException {

      // Only a byte of exactly 1 gives TRUE; 0, 2 or any other byte value gives FALSE.
      return (input.readByte() == 1) ? Boolean.TRUE : Boolean.FALSE;

   }

   /**
    * Reads and returns a typed value.
    *
    * @param input
    *           input stream
    * @param objectType
    *           object type
    * @param objectReferenceTable
    *           object reference table
    * @param creator
    *           object creator
    * @return object
    * @throws IOException
    *            if an I/O error occurs
    */
   public static Object readTypedValue(final DataInput input,
                                       final int objectType,
                                       final ObjectReferenceTable objectReferenceTable,
                                       final IObjectCreator creator) throws IOException {
      Object result;
      ClassObject clazz;
      int index;

      // Each case must consume exactly the bytes of its own value after the marker, since nothing
      // else separates values; reading one byte too few or too many shifts every following read.
      switch (objectType) {
         case 0: // number
            result = readNumber(input);
            break;
         case 1: // boolean
            result = readBoolean(input);
            break;
         case 2: // string
         // Markers 2 and 12 share one reader and differ only in the width of the length prefix:
         // two bytes for marker 2, four bytes for marker 12.
         case 12: // long string
            result = readString(input, objectType == 12);
            break;
         case 3: // anonymous object
            // The empty map is added to the reference table before its body is read, so it takes
            // its place in the table ahead of any complex value nested inside it.
            result = new LinkedHashMap<String, Object>(16);
            objectReferenceTable.addReference(0, result);
            result = readObjectBody(input, (Map<String, Object>)result, objectReferenceTable, creator);
            break;
         // Markers 4, 5 and 13 yield null and consume no further bytes.
         case 4:
            result = null;
            break;
         case 5:
            result = null;
            break;
         case 6: // undefined
            result = Undefined.INSTANCE;
            break;
         case 7: // reference
            // Returns the object already held for the stored index instead of decoding anything
            // again, so one instance can appear at several places in the resulting tree.
            result = readReference(input, objectReferenceTable).getObject();
            break;
         case 8: // ECMA array
            // ECMA arrays are decoded into a string-keyed map and registered before their entries,
            // the same way as anonymous objects.
            result = new LinkedHashMap<String, Object>(16);
            objectReferenceTable.addReference(0, result);
            result = readEcmaArray(input, (Map<String, Object>)result, objectReferenceTable, creator);
            break;
         case 10: // strict array
            // Strict arrays become an ArrayList, registered first and then filled in stream order;
            // readStrictArray returns the same list instance it was given.
            result = new ArrayList<Object>(16);
            objectReferenceTable.addReference(0, result);
            result = readStrictArray(input, (List<Object>)result, objectReferenceTable, creator);
            break;
         case 11: // date
            result = readDate(input);
            break;
         case 13:
            result = null;
            break;
         case 14: // record set
            // A placeholder record is registered first and its index kept. Once the body is read
            // and optionally converted by the creator, setReference stores the final result at
            // that same index, so later reference markers resolve to the converted object rather
            // than the raw record.
            clazz = new ClassObject("RecordSet");
            index = objectReferenceTable.addReference(0, clazz);
            result = readClassObject(input, clazz, objectReferenceTable, creator);

            if (creator != null) {
               result = creator.toObject((ClassObject)result);
            }

            objectReferenceTable.setReference(0, index, result);
            break;
         case 15: // XML document
            // Unlike containers, the XML document is registered only after its text has been read,
            // because nothing can be nested inside it.
            result = new XMLDocument(readString(input, true));
            objectReferenceTable.addReference(0, result);
            break;
         case 16: // typed object
            // Follows the same placeholder-then-replace sequence as the record set, except that
            // the class name comes from the stream instead of being fixed.
            clazz = new ClassObject();
            index = objectReferenceTable.addReference(0, clazz);
            result = readTypedObjectBody(input, clazz, objectReferenceTable, creator);

            if (creator != null) {
               result = creator.toObject((ClassObject)result);
            }

            objectReferenceTable.setReference(0, index, result);
            break;
         case 17: // AMF3 value
            // Hands the rest of this value to the AMF3 decoder with the same table and creator, so
            // values decoded in both encodings share one set of references.
            result = Amf3DataInputDecoder.readMarkedValue(input, objectReferenceTable, creator);
            break;
         default:
            // An unrecognised marker produces an UnknownType holding the marker and reads nothing
            // more, so that value's bytes stay in the stream for the next read.
            result = new UnknownType(objectType);
      }

      return result;
   }

   /**
    * Reads a multi-valued type.
    *
    * @param input
    *           input stream
    * @param objectReferenceTable
    *           object reference table
    * @param creator
    *           object creator
    * @return multi-valued type
    * @throws IOException
    *            if an I/O error occurs
    */
   public static Object readValue(final DataInput input, final ObjectReferenceTable objectReferenceTable, final IObjectCreator creator)
         throws IOException {

      // readByte is signed, so a marker byte of 0x80 or above arrives as a negative number and
      // ends in the default UnknownType case.
      final int objectType = input.readByte();

      return readTypedValue(input, objectType, objectReferenceTable, creator);

   }

   /**
    * Reads a string value.
    *
    * @param input
    *           input stream
    * @param longStringType
    *           true if long string type, false otherwise
    * @return string
    * @throws IOException
    *            if an I/O error occurs
    */
   public static String readString(final DataInput input, final boolean longStringType) throws IOException {

      // Long strings take a four-byte length. Short strings build an unsigned 16-bit big-endian
      // length from two bytes: for example, bytes 0x01 0x02 give 256 + 2 = 258.
      final int length = longStringType ? input.readInt() : ((input.readByte() & 0xff) << 8) + ((input.readByte() & 0xff) << 0);

      try {
         // A zero length returns the empty string without touching the stream; any exception
         // thrown while reading the UTF-8 bytes is caught and an empty string is returned in its
         // place.
         return (length == 0) ? "" : StreamUtils.readUtf8FromData(input, length);
      } catch (final Exception nsee) {
         return "";
      }

   }

   /**
    * Reads a strict array value.
    *
    * @param input
    *           input stream
    * @param result
    *           result array
    * @param objectReferenceTable
    *           object reference table
    * @param creator
    *           object creator
    * @return result array
    * @throws IOException
    *            if an I/O error occurs
    */
   public static List<Object> readStrictArray(final DataInput input,
                                              final List<Object> result,
                                              final ObjectReferenceTable objectReferenceTable,
                                              final IObjectCreator creator) throws IOException {

      // The count is signed; a negative value makes the loop below run zero times and leaves the
      // list as it was passed in.
      final int size = input.readInt(); // Array Length: 32-bit Integer

      for (int n = 0; n < size; n++) {
         // Each element is a fully marked value, so it can itself be any type, including another
         // array or a reference.
         result.add(readValue(input, objectReferenceTable, creator));
      }

      return result;

   }

   /**
    * Reads and returns ECMA array value.
    *
    * @param input
    *           input stream
    * @param result
    *           result array
    * @param objectReferenceTable
    *           object reference table
    * @param creator
    *           object creator
    * @return result array
    * @throws IOException
    *            if an I/O error occurs
    */
   public static Map<String, Object> readEcmaArray(final DataInput input,
                                                   final Map<String, Object> result,
                                                   final ObjectReferenceTable objectReferenceTable,
                                                   final IObjectCreator creator) throws IOException {

      // The declared count is read only to move past it. Entries end with the same empty-name
      // terminator as an object, so the count never limits how many entries are read.
      input.readInt(); // Array Length: 32-bit Integer (ignored)

      return readObjectBody(input, result, objectReferenceTable, creator);

   }

   /**
    * Reads and returns the typed object body from the specified input stream.
    *
    * @param input
    *           input stream
    * @param result
    *           resulting object
    * @param objectReferenceTable
    *           object reference table
    * @param creator
    *           object factory
    * @return resulting object
    * @throws IOException
    *            if an I/O error occurs
    */
   public static ClassObject readTypedObjectBody(final DataInput input,
                                                 final ClassObject result,
                                                 final ObjectReferenceTable objectReferenceTable,
                                                 final IObjectCreator creator) throws IOException {

      // The class name is read first as a short string, overwriting any name the record had. The
      // properties that follow are added to the map the record already holds rather than to a new
      // one.
      result.className = readShortString(input);

      readObjectBody(input, result.propertyValues, objectReferenceTable, creator);

      return result;

   }

   /**
    * Reads a 8-byte number.
    *
    * <pre>
    * +---+---+---+---+---+---+---+---+
    * |           double              |
    * +---+---+---+---+---+---+---+---+
    * </pre>
    *
    * @param input
    *           input stream
    * @return number (Double or Long or Integer)
    * @throws IOException
    *            if an I/O error occurs
    */
   public static Number readNumber(final DataInput input) throws IOException {

      // readDouble takes eight bytes as a big-endian IEEE 754 double, as DataInput defines it.
      final double x = input.readDouble();

      // Narrows whole values to the smallest fitting boxed type: 2.5 stays a Double, 3.0 becomes
      // Integer 3, and 3.0E9 becomes Long 3000000000. NaN, the infinities and 1.0E19 all differ
      // from Math.round's result, so they stay Double.
      if (x != Math.round(x)) {
         return x;
      }
      else if (x > Integer.MIN_VALUE && x < Integer.MAX_VALUE) {
         // Both bounds are exclusive, so a whole value equal to Integer.MIN_VALUE or
         // Integer.MAX_VALUE is returned as a Long, not an Integer.
         return (int)x;
      }
      else {
         return (long)x;
      }

   }

   /**
    * Reads object body.
    *
    * @param input
    *           input stream
    * @param result
    *           object result
    * @param objectReferenceTable
    *           object reference table
    * @param creator
    *           object creator
    * @return object result
    * @throws IOException
    *            if an I/O error occurs
    */
   public static Map<String, Object> readObjectBody(final DataInput input,
                                                    final Map<String, Object> result,
                                                    final ObjectReferenceTable objectReferenceTable,
                                                    final IObjectCreator creator) throws IOException {

      // Fields are name/value pairs repeated until a zero-length name appears; a stream that ends
      // before that terminator surfaces as an EOFException from the DataInput reads.
      while (true) {

         final String fieldName = readShortString(input); // Field Name

         // Because an empty name marks the end, a property whose name is empty can never be
         // decoded into the map.
         if (fieldName.length() == 0) { // Zero length field name is how AMF encodes
                                        // end of object ...
            input.readByte(); // ... read end of object marker

            break;

         }

         // For a repeated name, put keeps the key's first position in a LinkedHashMap, as the
         // callers here pass, but stores the last value read.
         result.put(fieldName, readValue(input, objectReferenceTable, creator)); // Field Value

      }

      return result;

   }

   /**
    * Reads object body to array.
    *
    * @param input
    *           input stream
    * @param objectReferenceTable
    *           object reference table
    * @param creator
    *           object creator
    * @return object body array
    * @throws IOException
    *            if an I/O error occurs
    */
   public static Object[] readObjectArray(final DataInput input, final ObjectReferenceTable objectReferenceTable, final IObjectCreator creator)
         throws IOException {

      // Reads a four-byte count followed by that many marked values and returns them as a plain
      // array; the array itself is never added to the reference table.
      final int length = input.readInt();

      if (length < 0) {
         throw new IOException("Invalid array length: " + length);
      }

      // The initial capacity is capped at 16, so a large declared length allocates nothing up
      // front; the list grows only as values are actually read.
      final List<Object> result = new ArrayList<Object>(Math.min(length, 16));

      for (int n = 0; n < length; n++) {
         result.add(readValue(input, objectReferenceTable, creator));
      }

      return result.toArray();

   }

   /**
    * Reads a UTC date.
    *
    * @param input
    *           input stream
    * @return UTC date
    * @throws IOException
    *            if an I/O error occurs
    */
   public static Date readDate(final DataInput input) throws IOException {

      // The value is a double of milliseconds since the Unix epoch; the cast truncates toward
      // zero, so 1.9 becomes 1.
      final long longValue = (long)input.readDouble(); // milliseconds since
                                                       // epoch
      input.readShort();

      // The two-byte field read after the double is discarded, so the Date reflects only the
      // millisecond value.
      return new Date(longValue);

   }

   /**
    * Reads and returns a short string value.
    *
    * @param input
    *           input stream
    * @return short string
    * @throws IOException
    *            if an I/O error occurs
    */
   public static String readShortString(final DataInput input) throws IOException {

      // Short strings always use the two-byte unsigned length prefix.
      return readString(input, false);

   }

}
