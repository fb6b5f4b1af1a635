/*
 * Decodes AMF0 values directly from an InputStream, using StreamUtils for multi-byte fields.
 * readValue takes the marker byte and readTypedValue switches on it; the container readers call
 * readValue again for each element, so the stream is walked depth-first and in order. One
 * ObjectReferenceTable must be carried through all calls for the same payload: objects, arrays and
 * typed records are entered as they are met, and reference markers are looked up in it. When an
 * IObjectCreator is given, typed and record-set records are converted, and the converted result
 * takes the record's slot in the table.
 */
package com.quanoria.uv.amf;

import com.quanoria.io.StreamUtils;
import com.quanoria.uv.amf3.Amf3InputStreamDecoder;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Action Message Format v. 0 reader.
 */
public final class Amf0Reader {

   /**
    * Single utility class instance.
    */
   private Amf0Reader() {
   }

   /**
    * Reads and returns the class object from the specified stream.
    *
    * @param in
    *           input stream
    * @param resultClass
    *           result class object
    * @param objectReferenceTable
    *           object reference table
    * @param creator
    *           object factory
    * @return class object
    * @throws IOException
    *            if an I/O error occurs
    */
   public static ClassObject readClassObject(final InputStream in,
                                             final ClassObject resultClass,
                                             final ObjectReferenceTable objectReferenceTable,
                                             final IObjectCreator creator) throws IOException {

      // A new insertion-ordered map replaces the property map resultClass came with, so any
      // properties placed there beforehand are dropped.
      resultClass.propertyValues = readObjectBody(in, new LinkedHashMap<String, Object>(), objectReferenceTable, creator);
      return resultClass;

   }

   /**
    * Reads and returns the reference object from the specified stream.
    *
    * @param in
    *           input stream
    * @param objectReferenceTable
    *           object reference table
    * @return reference object
    * @throws IOException
    *            if an I/O error occurs
    */
   public static AmfReference readReference(final InputStream in, final ObjectReferenceTable objectReferenceTable)
         throws IOException {

      // The index comes from StreamUtils.readShort and is only wrapped with the table here; the
      // object is looked up when the caller asks for it.
      return new AmfReference(StreamUtils.readShort(in), objectReferenceTable);

   }

   /**
    * Reads and returns the boolean from the specified stream.
    *
    * @param in
    *           input stream
    * @return boolean
    * @throws IOException
    *            if an I/O error occurs
    */
   public static Boolean readBoolean(final InputStream in) throws IOException {

      // InputStream.read returns 0 to 255, or -1 at end of stream. Only 1 maps to TRUE, so end of
      // stream reads as FALSE rather than raising an error.
      return (in.read() == 1) ? Boolean.TRUE : Boolean.FALSE;

   }

   /**
    * Reads and returns typed value from the specified input stream.
    *
    * @param in
    *           input stream
    * @param objectTypeId
    *           object type identifier
    * @param objectReferenceTable
    *           object reference table
    * @param creator
    *           object factory
    * @return opaque value's object tree
    * @throws IOException
    *            if an I/O error occurs
    */
   public static Object readTypedValue(final InputStream in,
                                       final int objectTypeId,
                                       final ObjectReferenceTable objectReferenceTable,
                                       final IObjectCreator creator) throws IOException {

      Object result;
      ClassObject resultClass;
      int index;

      // Each case must consume its value's bytes exactly; the stream has no other framing between
      // one value and the next.
      switch (objectTypeId) {

         case 0: // number
            result = readNumber(in);
            break;
         case 1: // boolean
            result = readBoolean(in);
            break;
         case 2: // string
         // Marker 12 selects a four-byte length prefix and marker 2 selects a two-byte one; the
         // decoding is otherwise the same.
         case 12: // long string
            result = readString(in, objectTypeId == 12);
            break;
         case 3: // anonymous object
            // The map enters the reference table before its fields are read, ahead of any complex
            // value nested inside it.
            result = new LinkedHashMap<String, Object>(16);
            objectReferenceTable.addReference(0, result);
            result = readObjectBody(in, (Map<String, Object>)result, objectReferenceTable, creator);
            break;
         // Markers 4, 5 and 13 produce null and read nothing further.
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
            // Yields the object stored earlier for the decoded index, so the same instance may
            // appear several times in the result.
            result = readReference(in, objectReferenceTable).getObject();
            break;
         case 8: // ECMA array
            // ECMA arrays are read into a string-keyed map that is registered before its entries,
            // like an anonymous object.
            result = new LinkedHashMap<String, Object>(16);
            objectReferenceTable.addReference(0, result);
            result = readEcmaArray(in, (Map<String, Object>)result, objectReferenceTable, creator);
            break;
         case 10: // strict array
            // The list is registered empty and then filled in place, so the registered instance
            // and the returned one are the same.
            result = new ArrayList<Object>(16);
            objectReferenceTable.addReference(0, result);
            result = readStrictArray(in, (List<Object>)result, objectReferenceTable, creator);
            break;
         case 11: // date
            result = readDate(in);
            break;
         case 13:
            result = null;
            break;
         case 14: // record set
            // The placeholder record is registered and its index kept, so that the slot can be
            // overwritten once the body has been read.
            resultClass = new ClassObject("ResultSet");
            result = resultClass;
            index = objectReferenceTable.addReference(0, result);
            readClassObject(in, resultClass, objectReferenceTable, creator);

            if (creator == null) {
               // Without a creator, the slot is set again to the same ClassObject, so the table
               // ends up holding the raw record.
               objectReferenceTable.setReference(0, index, result);
            }
            else {
               // With a creator, the converted object takes the placeholder's slot, so later
               // reference markers resolve to it instead of the raw record.
               result = creator.toObject(resultClass);
               objectReferenceTable.setReference(0, index, result);
            }
            break;
         case 15: // XML document
            // The text is read with a four-byte length and registered afterwards, since an XML
            // value contains no nested values.
            result = new XMLDocument(readString(in, true));
            objectReferenceTable.addReference(0, result);
            break;
         case 16: // typed object
            // Typed objects follow the same placeholder-then-replace steps, but take their class
            // name from the stream.
            resultClass = new ClassObject();
            result = resultClass;
            index = objectReferenceTable.addReference(0, result);
            readTypedObjectBody(in, resultClass, objectReferenceTable, creator);

            if (creator == null) {
               objectReferenceTable.setReference(0, index, result);
            }
            else {
               result = creator.toObject(resultClass);
               objectReferenceTable.setReference(0, index, result);
            }
            break;
         case 17: // AMF3 value
            // Switches to the AMF3 decoder for this one value, passing the same table and creator.
            result = Amf3InputStreamDecoder.readMarkedValue(in, objectReferenceTable, creator);
            break;
         default:
            // Any other marker becomes an UnknownType and consumes no bytes beyond the marker.
            result = new UnknownType(objectTypeId);
      }

      return result;

   }

   /**
    * Reads and returns an opaque value from the specified input stream using specified object
    * reference table.
    *
    * @param input
    *           input stream
    * @param objectReferenceTable
    *           object reference table
    * @param creator
    *           object factory
    * @return opaque value's object tree
    * @throws IOException
    *            if an I/O error occurs
    */
   public static Object readValue(final InputStream input,
                                  final ObjectReferenceTable objectReferenceTable,
                                  final IObjectCreator creator) throws IOException {

      // read() returns -1 at end of stream; that matches no case and yields UnknownType(-1) rather
      // than an exception.
      final int objectTypeId = input.read(); // type marker of the subsequent data
      return readTypedValue(input, objectTypeId, objectReferenceTable, creator);

   }

   /**
    * Reads and returns string from the specified input stream using specified marker.
    *
    * @param input
    *           input stream
    * @param longString
    *           true if AMF long string data, false otherwise
    * @return string
    * @throws IOException
    *            if an I/O error occurs
    */
   public static String readString(final InputStream input, final boolean longString) throws IOException {

      // A short string's length is built big-endian from two single-byte reads, for example 0x00
      // 0x05 gives 5; a long string's length comes from StreamUtils.readInt.
      final int length = longString // Length of String: U32 for Long String,
                                    // U16 for String.
            ? StreamUtils.readInt(input)
            : (input.read() << 8) + (input.read() << 0);

      try {
         // An empty string is returned for length zero without reading, and also whenever reading
         // the UTF-8 bytes throws.
         return (length == 0) ? "" : StreamUtils.readUtf8FromStream(input, length);
      } catch (final Exception nsee) {
         return "";
      }

   }

   /**
    * Reads and returns the strict array from specified input stream.
    *
    * @param input
    *           input stream
    * @param result
    *           resulting array object
    * @param objectReferenceTable
    *           object reference table
    * @param creator
    *           object factory
    * @return opaque value's object tree
    * @throws IOException
    *            if an I/O error occurs
    */
   public static List<Object> readStrictArray(final InputStream input,
                                              final List<Object> result,
                                              final ObjectReferenceTable objectReferenceTable,
                                              final IObjectCreator creator) throws IOException {

      // The length is signed; a negative count leaves the loop unexecuted and returns the list
      // unchanged.
      final int length = // Array Length: 32-bit Integer
      StreamUtils.readInt(input);
      final int size = length;

      for (int n = 0; n < size; n++) {
         result.add(readValue(input, objectReferenceTable, creator));
      }

      return result;

   }

   /**
    * Reads and returns the ECMA array from specified input stream.
    *
    * @param input
    *           input stream
    * @param result
    *           resulting array object
    * @param objectReferenceTable
    *           object reference table
    * @param creator
    *           object factory
    * @return opaque value's object tree
    * @throws IOException
    *            if an I/O error occurs
    */
   public static Map<String, Object> readEcmaArray(final InputStream input,
                                                   final Map<String, Object> result,
                                                   final ObjectReferenceTable objectReferenceTable,
                                                   final IObjectCreator creator) throws IOException {

      // The count is read only to move past it; the entries are ended by an empty name, exactly as
      // object fields are.
      StreamUtils.readInt(input); // Array Length: 32-bit Integer (ignored)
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
   public static ClassObject readTypedObjectBody(final InputStream input,
                                                 final ClassObject result,
                                                 final ObjectReferenceTable objectReferenceTable,
                                                 final IObjectCreator creator) throws IOException {

      // The class name read here overwrites the one set by the constructor; the properties are
      // then added into the record's existing map.
      result.className = readShortString(input);
      readObjectBody(input, result.propertyValues, objectReferenceTable, creator);

      return result;

   }

   /**
    * Reads and returns number from the specified input stream.
    *
    * @param in
    *           input stream
    * @return number
    * @throws IOException
    *            if an I/O error occurs
    */
   public static Number readNumber(final InputStream in) throws IOException {

      // The eight raw bytes from readLong are reinterpreted bit for bit as an IEEE 754 double.
      final double x = Double.longBitsToDouble(StreamUtils.readLong(in));

      // Whole values are narrowed: 7.0 returns Integer 7, 7.25 stays a Double, and 5.0E9 returns
      // Long 5000000000; NaN and the infinities never equal their rounded value, so they stay
      // Double.
      if (x != Math.round(x)) {
         return x;
      }

      // The comparisons are strict, so exactly Integer.MIN_VALUE or Integer.MAX_VALUE falls
      // through to the Long return.
      if ((x > Integer.MIN_VALUE) && (x < Integer.MAX_VALUE)) {
         return (int)x;
      }

      return (long)x;

   }

   /**
    * Reads and returns the object body from the specified stream.
    *
    * @param input
    *           input stream
    * @param result
    *           result object
    * @param objectReferenceTable
    *           object reference table
    * @param objectCreator
    *           object factory
    * @return result object
    * @throws IOException
    *            if an I/O error occurs
    */
   public static Map<String, Object> readObjectBody(final InputStream input,
                                                    final Map<String, Object> result,
                                                    final ObjectReferenceTable objectReferenceTable,
                                                    final IObjectCreator objectCreator) throws IOException {

      // Reads name/value pairs until an empty name is met; the empty name and the byte after it
      // close the object.
      while (true) {

         final String key = readShortString(input);

         // Since the empty name is the terminator, no property with an empty name can be stored.
         if (key.length() == 0) { // Zero length field name is how AMF encodes
                                  // end of object ...
            input.read(); // ... read end of object marker

            break;

         }

         // The value is fully decoded, including anything nested, before put; a repeated key keeps
         // its first position but takes its last value.
         final Object value = readValue(input, objectReferenceTable, objectCreator);
         result.put(key, value);

      }

      return result;

   }

   /**
    * Reads and returns the date object from the specified stream.
    *
    * @param input
    *           input stream
    * @return date
    * @throws IOException
    *            if an I/O error occurs
    */
   public static Date readDate(final InputStream input) throws IOException {

      // The double holds milliseconds since the Unix epoch, and the cast to long drops any
      // fraction toward zero.
      final long longValue = (long)Double.longBitsToDouble(StreamUtils.readLong(input)); // milliseconds
                                                                                     // since
                                                                                     // epoch
      input.skip(2);
      // The two bytes after the double are skipped and not used, so the Date carries only the
      // millisecond value.
      return new Date(longValue);

   }

   /**
    * Reads and returns short string from the specified input stream.
    *
    * @param input
    *           input stream
    * @return string
    * @throws IOException
    *            if an I/O error occurs
    */
   public static String readShortString(final InputStream input) throws IOException {

      // Always reads the two-byte length form.
      return readString(input, false);

   }

}
