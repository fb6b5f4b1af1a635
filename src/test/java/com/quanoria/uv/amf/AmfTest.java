package com.quanoria.uv.amf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.quanoria.io.ByteArray;
import com.quanoria.io.ByteArrayInputStream;
import com.quanoria.io.ByteArrayOutputStream;
import com.quanoria.uv.ObjectEncoding;
import com.quanoria.uv.amf.support.DefaultObjectReferenceTable;
import com.quanoria.uv.amf.support.ObjectCreator;
import com.quanoria.uv.amf3.Amf3InputStreamDecoder;
import com.quanoria.uv.amf3.Amf3Writer;
import com.quanoria.uv.amf3.ArrayCollection;
import com.quanoria.uv.amf3.ObjectProxy;
import com.quanoria.uv.chunk.NetStatus;
import com.quanoria.uv.chunk.buffer.RtmpCodec;
import com.quanoria.uv.message.InvokeMessage;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Job 2: AMF0 and AMF3 writing and reading of the values the RTMP protocol sends and receives.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AmfTest {

    private final ObjectCreator creator = new ObjectCreator();

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    @Test
    public void commandsRoundTripInAmf0AndAmf3() throws Exception {
        Date when = new Date(1700000000123L);
        Map<String, Object> command = NetStatus.connectCommand("live", false, null, "", "rtmp://127.0.0.1/live", "LNX 11,1,102,55",
                252, 3575, 1, 15, ObjectEncoding.AMF0);
        Object[] arguments = {7, 2.5, "lesson", true, null, when, Arrays.asList("a", 4)};
        InvokeMessage sent = new InvokeMessage(3, "connect", command, arguments);

        for (ObjectEncoding encoding : ObjectEncoding.values()) {
            ByteArray bytes = RtmpCodec.encodeInvoke(new ByteArray(4096), sent, encoding, new DefaultObjectReferenceTable(true), creator);
            ByteArrayInputStream in = new ByteArrayInputStream(bytes);
            InvokeMessage read = encoding == ObjectEncoding.AMF0
                    ? RtmpCodec.readRequest(in, new DefaultObjectReferenceTable(true), creator)
                    : RtmpCodec.readAmf3Request(in, new DefaultObjectReferenceTable(true), creator);
            assertEquals(encoding.name(), 3, read.invokeId);
            assertEquals("connect", read.name);
            Map<?, ?> co = (Map<?, ?>) read.commandObject;
            assertEquals("rtmp://127.0.0.1/live", co.get("tcUrl"));
            assertEquals(false, co.get("fpad"));
            assertNull(co.get("pageUrl"));
            assertEquals(3575, ((Number) co.get("audioCodecs")).intValue());
            Object[] args = (Object[]) read.arguments;
            assertEquals(7, ((Number) args[0]).intValue());
            assertEquals(2.5, args[1]);
            assertEquals("lesson", args[2]);
            assertEquals(true, args[3]);
            assertNull(args[4]);
            assertEquals(when, args[5]);
            List<?> strict = (List<?>) args[6];
            assertEquals("a", strict.get(0));
            assertEquals(4, ((Number) strict.get(1)).intValue());
        }
    }

    @Test
    public void amf0TypedObjectsEcmaArraysUndefinedAndReferences() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream(new byte[4096]);
        Map<String, Object> shared = map("x", 1);
        ClassObject typed = new ClassObject("com.example.Unknown", map("id", 9, "name", "n"));
        ObjectReferenceTable writeTable = new DefaultObjectReferenceTable(false);
        AmfWriter.writeValue(out, new Object[] {shared, shared, typed, Undefined.INSTANCE}, writeTable, creator);
        AmfWriter.writeEcmaArray(out, map("duration", 12.5, "width", 640), writeTable, creator);
        byte[] bytes = Arrays.copyOf(out.getArray().array, out.getWritten());
        assertEquals(7, bytes[1 + 4 + 16]); // after the 16 bytes of the first "shared", the second is an AMF0 reference

        // the same bytes through the InputStream reader and the DataInput reader
        for (int pass = 0; pass < 2; pass++) {
            ByteArrayInputStream in = new ByteArrayInputStream(bytes);
            ObjectReferenceTable table = new DefaultObjectReferenceTable(false);
            List<?> list = (List<?>) (pass == 0 ? Amf0Reader.readValue(in, table, creator) : Amf0DataReader.readValue(in, table, creator));
            assertEquals(map("x", 1), list.get(0));
            assertSame(list.get(0), list.get(1));
            ClassObject readTyped = (ClassObject) list.get(2);
            assertEquals("com.example.Unknown", readTyped.className);
            assertEquals(map("id", 9, "name", "n"), readTyped.propertyValues);
            assertSame(Undefined.INSTANCE, list.get(3));
            Map<?, ?> ecma = (Map<?, ?>) (pass == 0 ? Amf0Reader.readValue(in, table, creator) : Amf0DataReader.readValue(in, table, creator));
            assertEquals(12.5, ecma.get("duration"));
            assertEquals(640, ecma.get("width"));
            assertEquals(0, in.available());
        }
        assertTrue(Amf0Reader.readValue(new ByteArrayInputStream(new byte[] {(byte) 0x55}), new DefaultObjectReferenceTable(false), creator) instanceof UnknownType);
    }

    @Test
    public void amf3ValuesTraitsExternalizablesAndReferences() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream(new byte[4096]);
        Map<String, Object> shared = map("k", "lesson");
        ClassObject typed = new ClassObject("com.example.Point", map("x", 1, "y", -2));
        ClassObject typed2 = new ClassObject("com.example.Point", map("x", 3, "y", 4));
        Object[] values = {shared, shared, "lesson", 1 << 29, -5, 0.25, false, Undefined.INSTANCE, new Date(42),
            new ByteArray(new byte[] {1, 2, 3}), typed, typed2, new ArrayCollection(Arrays.asList((Object) "a", "b")),
            new ObjectProxy(map("p", true))};
        Amf3Writer.writeValue(out, values, new DefaultObjectReferenceTable(true), creator);

        ByteArrayInputStream in = new ByteArrayInputStream(out.getArray().array, 0);
        List<?> read = (List<?>) Amf0Reader.readValue(in, new DefaultObjectReferenceTable(true), creator);
        assertEquals(shared, read.get(0));
        assertSame(read.get(0), read.get(1));
        assertEquals("lesson", read.get(2));
        assertEquals((long) (1 << 29), read.get(3));
        assertEquals(-5, read.get(4));
        assertEquals(0.25, read.get(5));
        assertEquals(false, read.get(6));
        assertSame(Undefined.INSTANCE, read.get(7));
        assertEquals(new Date(42), read.get(8));
        ByteArray bytes = (ByteArray) read.get(9);
        assertArrayEquals(new byte[] {1, 2, 3}, Arrays.copyOfRange(bytes.array, bytes.offset, bytes.offset + bytes.length));
        assertEquals(typed, read.get(10));
        assertEquals(typed2, read.get(11));
        assertEquals(Arrays.asList("a", "b"), ((ArrayCollection) read.get(12)).array);
        assertEquals(map("p", true), ((ObjectProxy) read.get(13)).object);

        // without the AMF0 switch marker the AMF3 decoder reads the value itself
        ByteArrayInputStream direct = new ByteArrayInputStream(out.getArray().array, 1);
        assertEquals(read.size(), ((List<?>) Amf3InputStreamDecoder.readValue(direct, direct.read(), new DefaultObjectReferenceTable(true), creator)).size());
    }

    @Test
    public void amf0StringsOfMoreThan65535EncodedBytesRoundTrip() throws Exception {
        char[] chars = new char[30000];
        Arrays.fill(chars, '\u8bfe'); // three UTF-8 bytes each
        String text = new String(chars), longer = text + text + text;
        ByteArrayOutputStream out = new ByteArrayOutputStream(new byte[400000]);
        AmfWriter.writeValue(out, new Object[] {text, longer, "end"}, null, creator);
        ByteArrayInputStream in = new ByteArrayInputStream(out.getArray().array);
        List<?> read = (List<?>) Amf0Reader.readValue(in, new DefaultObjectReferenceTable(false), creator);
        assertTrue(text.equals(read.get(0)) && longer.equals(read.get(1)));
        assertEquals("end", read.get(2));
    }

    @Test
    public void stringsWithANulCharacterRoundTripInAmf0AndAmf3() throws Exception {
        Object[] values = {"a\u0000b", "end"};
        ByteArrayOutputStream amf0 = new ByteArrayOutputStream(new byte[256]);
        AmfWriter.writeValue(amf0, values, null, creator);
        ByteArrayOutputStream amf3 = new ByteArrayOutputStream(new byte[256]);
        Amf3Writer.writeValue(amf3, values, new DefaultObjectReferenceTable(true), creator);
        for (ByteArrayOutputStream out : Arrays.asList(amf0, amf3)) {
            ByteArrayInputStream in = new ByteArrayInputStream(out.getArray().array);
            List<?> read = (List<?>) Amf0Reader.readValue(in, new DefaultObjectReferenceTable(true), creator);
            assertEquals(Arrays.asList(values), read);
        }
    }

    @Test
    public void amf0DatesTakeNoPlaceInTheReferenceTable() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream(new byte[256]);
        Map<String, Object> shared = map("x", 1);
        AmfWriter.writeValue(out, new Object[] {new Date(42), shared, shared}, new DefaultObjectReferenceTable(false), creator);
        for (int pass = 0; pass < 2; pass++) {
            ByteArrayInputStream in = new ByteArrayInputStream(out.getArray().array);
            ObjectReferenceTable table = new DefaultObjectReferenceTable(false);
            List<?> list = (List<?>) (pass == 0 ? Amf0Reader.readValue(in, table, creator) : Amf0DataReader.readValue(in, table, creator));
            assertSame(list.get(1), list.get(2));
        }
    }
}
