/*
 * Performs the same AMF3 decoding as the DataInput variant, but driven by a raw InputStream:
 * single bytes come from read(), eight-byte values from StreamUtils.readLong and strings from
 * StreamUtils.readUtf8FromStream. readMarkedValue picks a type from the marker byte and readValue
 * dispatches on it, while arrays and objects recurse through readMarkedValue for their children.
 * The ObjectReferenceTable passed in is shared by every call in a message. Its object, string and
 * traits sequences grow in stream order, and containers are added before their contents so that
 * self- and back-references get the writer's indexes.
 */
package com.quanoria.uv.amf3;

import com.quanoria.io.ByteArray;
import com.quanoria.io.StreamUtils;
import com.quanoria.uv.amf.ClassObject;
import com.quanoria.uv.amf.IObjectCreator;
import com.quanoria.uv.amf.ObjectReferenceTable;
import com.quanoria.uv.amf.Undefined;
import com.quanoria.uv.amf.UnknownType;
import com.quanoria.uv.amf.XMLDocument;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * AMF3 InputStream decoder.
 * Reference table kinds: 1 == objects, 2 == strings, 3 == class traits.
 */
public final class Amf3InputStreamDecoder {

	/**
	 * Sentinel name that marks dynamic traits. readObject excludes it from the sealed properties
	 * it reads.
	 */
	private static final String DYNAMIC_KEY = "__dynamic__";

	private Amf3InputStreamDecoder() {
		// noop
	}

	/**
	 * The long from StreamUtils.readLong is reinterpreted as IEEE 754 double bits. Whole values
	 * such as 42.0 come back as Long 42 and others such as 0.1 as Double. NaN and infinities stay
	 * Double, since they never equal the result of Math.round.
	 */
	public static Number readNumber(final InputStream in) throws IOException {
		final double value = Double.longBitsToDouble(StreamUtils.readLong(in));
		if (value == Math.round(value)) {
			return (long) value;
		} else {
			return value;
		}
	}

	/**
	 * Each case consumes only the bytes of its own value. Markers outside the switch, such as 7 or
	 * the -1 that read() returns at end of stream, yield an UnknownType and read nothing.
	 */
	public static Object readValue(final InputStream in, final int type, final ObjectReferenceTable ort, final IObjectCreator oc) throws IOException {
		switch (type) {
			case 0: // undefined
				return Undefined.INSTANCE;
			case 1: // null
				return null;
			case 2: // false
				return false;
			case 3: // true
				return true;
			case 4: // integer
				return readUInt29(in);
			case 5: // double
				return readNumber(in);
			case 6: // string
				return readString(in, ort);
			case 8: // date
				return readDate(in, ort);
			case 9: // array
				return readArray(in, ort, oc);
			case 10: // object
				return readTypedObject(in, ort, oc);
			case 11: // xml
				return readXml(in, ort);
			case 12: // byte array
				return readByteArray(in, ort);
			default:
				return new UnknownType(type);
		}
	}

	/**
	 * Reads the object body described by the traits in co. A bare ClassObject takes the table slot
	 * first so that objects nested inside get higher indexes, as in the writer, and setReference
	 * later swaps in the finished map or typed object. Sealed names come from co in order; dynamic
	 * names come from the stream until the empty name.
	 */
	public static Object readObject(final InputStream in, final ClassObject co, final ObjectReferenceTable ort, final IObjectCreator oc) throws IOException {
		final ClassObject classObject = new ClassObject(co.className);
		int handle = ort.addReference(1, classObject);
		final boolean dynamic = co.propertyValues.containsKey(DYNAMIC_KEY);

		final Map<String, Object> properties = new LinkedHashMap<String, Object>();
		for (final String key : co.propertyValues.keySet()) {
			if (DYNAMIC_KEY.equals(key)) {
				continue;
			}
			properties.put(key, readMarkedValue(in, ort, oc));
		}

		if (dynamic) {
			for (String key; ! "".equals(key = readString(in, ort)); ) {
				properties.put(key, readMarkedValue(in, ort, oc));
			}
		}

		if (classObject.className.length() == 0) {
			// generic ActionScript object
			ort.setReference(1, handle, properties);
			return properties;
		} else {
			classObject.propertyValues = properties;

			// strongly typed ActionScript class
			Object result = classObject;
			// Typed objects stay ClassObject instances when no creator is given.
			if (oc != null) {
				result = oc.toObject(classObject);
			}
			ort.setReference(1, handle, result);
			return result;
		}
	}

	/**
	 * read() returns an unsigned byte or -1. A 17 marker is passed over in favour of the byte
	 * after it.
	 */
	public static Object readMarkedValue(final InputStream in, final ObjectReferenceTable ort, final IObjectCreator creator) throws IOException {
		int amfTypeMarker = in.read();
		if (amfTypeMarker == 17) {
			amfTypeMarker = in.read(); // read new type
		}
		return readValue(in, amfTypeMarker, ort, creator);
	}

	/**
	 * Handle 0x01 returns "" without touching the string table. Even handles index the string
	 * table, so 0x02 is string 1. Odd handles carry a byte length, so 0x0B reads 5 UTF-8 bytes,
	 * and the new string is appended to the table.
	 */
	public static String readString(final InputStream in, final ObjectReferenceTable ort) throws IOException {
		final int handle = readUInt29(in);
		if (handle == 0x01) { // 0x01 == last element in sequence (empty string)
			return "";
		}

		// The flag is set for the reference form, low bit 0.
		final boolean inline = ((handle & 1) == 0); // 0 == reference
		if (inline) {
			final int index = handle >> 1;
			return (String) ort.getReference(2, index);
		} else {
			final int length = handle >> 1;
			final String string = StreamUtils.readUtf8FromStream(in, length);
			ort.addReference(2, string);
			return string;
		}
	}

	/**
	 * Adds dataSize values to locals in stream order and returns locals itself.
	 */
	public static List<Object> readList(final List<Object> locals, final int dataSize, final InputStream in, final ObjectReferenceTable ort, final IObjectCreator oc)
			throws IOException {
		for (int i = 0; i < dataSize; i += 1) {
			locals.add(readMarkedValue(in, ort, oc));
		}

		return locals;
	}

	/**
	 * Expects the caller to have already consumed the first non-empty key. A value is read before
	 * each following name, and the empty name ends the loop without being stored.
	 */
	public static Map<String, Object> readMap(final Map<String, Object> locals, String key, final InputStream in, final ObjectReferenceTable ort, final IObjectCreator oc)
			throws IOException {
		while (true) {
			locals.put(key, readMarkedValue(in, ort, oc));
			key = readString(in, ort);
			if ("".equals(key)) {
				break;
			}
		}

		return locals;
	}

	/**
	 * XML follows readString's header rules but uses the object table (kind 1) for both references
	 * and newly read documents.
	 */
	public static XMLDocument readXml(final InputStream in, final ObjectReferenceTable ort) throws IOException {
		final int handle = readUInt29(in);
		if (handle == 0x01) { // 0x01 == last element in sequence (empty XMLDocument)
			return new XMLDocument("");
		}

		final boolean inline = ((handle & 1) == 0); // 0 == reference
		if (inline) {
			final int index = handle >> 1;
			return (XMLDocument) ort.getReference(1, index);
		} else {
			final int length = handle >> 1;

			final XMLDocument xmlDocument = new XMLDocument(StreamUtils.readUtf8FromStream(in, length));
			ort.addReference(1, xmlDocument);

			return xmlDocument;
		}
	}

	/**
	 * Decodes a variable-length integer of one to four bytes: a set high bit in any of the first
	 * three bytes means another byte follows, and the fourth byte is taken whole. For 0xFF 0xFF
	 * 0xFF 0xFF all 29 bits are set, bit 28 triggers sign extension, and the result is -1.
	 */
	public static Integer readUInt29(final InputStream in) throws IOException {
		int b = in.read() & 0xFF;
		if ((b & 0x80) == 0) { // <= 0x7F (7 bits)
			return b;
		} else {
			int result = b & 0x7F;

			b = in.read() & 0xFF;
			if ((b & 0x80) == 0) { // <= 0x3FFF (14 bits)
				result = (result << 7) | b;
			} else {
				result = (result << 7) | (b & 0x7F);

				b = in.read() & 0xFF;
				if ((b & 0x80) == 0) { // <= 0x1FFFFF (21 bits)
					result = (result << 7) | b;
				} else {
					result = (result << 7) | (b & 0x7F);

					b = in.read() & 0xFF;
					result = (result << 8) | b; // <= 0x1FFFFFFF (29 bits)
					if ((0x10000000 & result) != 0) {
						result |= 0xE0000000; // sign-extend negative values
					}
				}
			}

			return result;
		}
	}

	/**
	 * Odd handles are new arrays, so handle 0x05 means two dense elements. The first associative
	 * name then decides the container: an empty name gives a List, otherwise a Map when there are
	 * no dense elements, or an Array filled map first and list second. Each container is
	 * registered before its elements, so an element may reference its parent.
	 */
	public static Object readArray(final InputStream in, final ObjectReferenceTable ort, final IObjectCreator oc) throws IOException {
		final int handle = readUInt29(in);
		final boolean inline = ((handle & 1) != 0); // 1 == inline

		if (!inline) { // reference
			final int index = handle >> 1;
			return ort.getReference(1, index);
		} else {
			final int dataSize = handle >> 1; // dense portion
			// A negative count can only come from a sign-extended four-byte handle.
			if (dataSize < 0) {
				throw new IOException("Invalid array size: " + dataSize);
			}
			final String key = readString(in, ort); // associative portion
			if ("".equals(key)) { // no more key/value pair
				final List<Object> result = new ArrayList<Object>();
				ort.addReference(1, result);

				return readList(result, dataSize, in, ort, oc);
			} else {
				if (dataSize == 0) { // associative array
					final Map<String, Object> result = new LinkedHashMap<String, Object>();
					ort.addReference(1, result);

					return readMap(result, key, in, ort, oc);
				} else {
					final Array result = new Array(new LinkedHashMap<String, Object>(), new ArrayList<Object>());
					ort.addReference(1, result);

					readMap(result.map, key, in, ort, oc);
					readList(result.list, dataSize, in, ort, oc);
					return result;
				}
			}
		}
	}

	/**
	 * Reads the object header and routes on its flag bits. A reference returns the object-table
	 * entry, and reused traits come from the traits table by index. New sealed traits are built
	 * from a class name and the listed names, while externalizable traits lead to ArrayCollection,
	 * ObjectProxy or a creator-supplied Externalizable reading its own body. For handle 0x13, bits
	 * 10011, the object and traits are inline, not externalizable and not dynamic, with one sealed
	 * name.
	 */
	public static Object readTypedObject(final InputStream in, final ObjectReferenceTable ort, final IObjectCreator creator) throws IOException {
		final int handle = readUInt29(in);
		final boolean inline = ((handle & 1) != 0); // 1 == inline

		if (!inline) { // it's a reference
			final int index = handle >> 1;
			return ort.getReference(1, index);
		} else {
			final int ti = handle >> 1; // traits inline

			final boolean traitsInline = ((ti & 1) != 0); // 1 == inline

			if (!traitsInline) { // it's a reference
				final int index = ti >> 1;
				final ClassObject classObject = (ClassObject) ort.getReference(3, index);

				return readObject(in, classObject, ort, creator);
			} else {
				final int ext = ti >> 1; // is externalized

				final int of = ext >> 1; // object field
				final boolean encodedValueField = ((ext & 1) == 0); // 0 == value field
				if (encodedValueField) {
					final boolean dynamic = (of & 1) != 0; // 0 == is not dynamic
					final int size = of >> 1; // size

					final String className = readString(in, ort);
					final Map<String, Object> names = new LinkedHashMap<String, Object>();
					for (int i = 0; i < size; i += 1) {
						names.put(readString(in, ort), "<>");
					}
					if (dynamic) {
						names.put(DYNAMIC_KEY, "<>");
					}

					final ClassObject classObject = new ClassObject(className, names);
					ort.addReference(3, classObject); // store ClassObject by reference

					return readObject(in, classObject, ort, creator);
				} else { // externalized field
					final String className = readString(in, ort);

					// The traits entry carries only the class name. It is added even when the
					// creator later returns null, which keeps the traits indexes aligned.
					ort.addReference(3, new ClassObject(className)); // store ClassObject by reference

					if ("flex.messaging.io.ArrayCollection".equals(className)) {
						final ArrayCollection array = new ArrayCollection();
						ort.addReference(1, array);

						// The wrapped value must decode to a Collection, and its elements are
						// copied into the ArrayCollection that is already registered.
						array.array.addAll((Collection<?>) readMarkedValue(in, ort, creator));
						return array;
					} else if ("flex.messaging.io.ObjectProxy".equals(className)) {
						final ObjectProxy proxy = new ObjectProxy();
						ort.addReference(1, proxy);

						// The wrapped value must decode to a Map of properties.
						proxy.object.putAll((Map<String, Object>) readMarkedValue(in, ort, creator));
						return proxy;
					} else { // custom externalized class
						// This path requires a non-null creator. An unknown class yields null,
						// with the body still in the stream.
						final Externalizable extInstance = creator.getExternalizable(className);
						if (extInstance != null) {
							ort.addReference(1, extInstance);
							try {
								// Amf3ObjectInput reads from this same stream and table, so the
								// Externalizable's own reads advance the shared position.
								extInstance.readExternal(new Amf3ObjectInput(in, ort, creator));
							} catch (ClassNotFoundException e) {
								throw new IOException(e.getMessage());
							}
							return extInstance;
						}

						return extInstance;
					}
				}
			}
		}
	}

	public static Date readDate(final InputStream in, final ObjectReferenceTable ort) throws IOException {
		final int handle = readUInt29(in);

		// Even handles point into the object table, while odd ones are followed by eight bytes.
		// 0x01 is an ordinary date here, not an empty marker.
		final boolean inline = ((handle & 1) == 0); // 0 == reference
		if (inline) {
			final int index = handle >> 1;
			return (Date) ort.getReference(1, index);
		} else {
			// the date is encoded as a double holding milliseconds
			final Date result = new Date((long) Double.longBitsToDouble(StreamUtils.readLong(in)));
			ort.addReference(1, result);
			return result;
		}
	}

	public static ByteArray readByteArray(final InputStream in, final ObjectReferenceTable ort) throws IOException {
		final int handle = readUInt29(in);

		// Byte arrays use the object table; handle 0x09 is a new array of 4 bytes.
		final boolean inline = ((handle & 1) == 0); // 0 == reference
		if (inline) {
			final int index = handle >> 1;
			return (ByteArray) ort.getReference(1, index);
		} else {
			final int length = handle >> 1;
			final byte[] bytes = readBytes(in, length);

			final ByteArray ba = new ByteArray(bytes);
			ort.addReference(1, ba); // register ByteArray
			return ba;
		}
	}

	private static byte[] readBytes(final InputStream in, final int length) throws IOException {
		if (length < 0) {
			throw new IOException("Invalid byte array length: " + length);
		}
		final byte[] buffer = new byte[8192];
		final ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, buffer.length));
		int remaining = length;
		while (remaining > 0) {
			// read may return fewer bytes than asked, so the loop continues until remaining
			// reaches 0, and -1 means the stream ended early, which becomes an EOFException. The
			// output buffer starts at no more than 8192 bytes and grows with the data, so a large
			// declared length is only allocated as bytes actually arrive.
			final int n = in.read(buffer, 0, Math.min(remaining, buffer.length));
			if (n < 0) {
				throw new EOFException();
			}
			out.write(buffer, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

}
