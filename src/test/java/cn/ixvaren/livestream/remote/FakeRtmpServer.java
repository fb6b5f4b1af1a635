/*
 * Serves RTMP clients on loopback with one thread per connection. The acceptor hands each socket
 * to serve, which does the handshake and then readCommands. readCommands rebuilds chunked messages
 * and passes AMF0 commands to answer, which replies through send. Tests fill results and errors
 * before connecting, and read received, callsOf and disconnected afterwards; client threads write
 * to these shared fields. close ends the acceptor and every client thread by closing their
 * sockets.
 */
package cn.ixvaren.livestream.remote;

import com.quanoria.io.ByteArray;
import com.quanoria.io.ByteArrayInputStream;
import com.quanoria.uv.ObjectEncoding;
import com.quanoria.uv.amf.support.DefaultObjectReferenceTable;
import com.quanoria.uv.chunk.NetStatus;
import com.quanoria.uv.chunk.buffer.RtmpCodec;
import com.quanoria.uv.message.InvokeMessage;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * Test helper: a minimal RTMP server on a free 127.0.0.1 port for what nginx-rtmp does not do.
 * It takes the handshake, accepts "connect" and "createStream", answers the calls named in
 * {@link #results} with _result and those in {@link #errors} with _error, and records every
 * command it receives. It can instead drop a client right after the handshake or after connect.
 */
public final class FakeRtmpServer implements AutoCloseable {

    public enum Mode { SERVE, CLOSE_AFTER_HANDSHAKE, CLOSE_AFTER_CONNECT }

    /**
     * Keyed by command name. The value is the _result argument, or, for errors, the info object
     * sent with _error.
     */
    public final Map<String, Object> results = new HashMap<>();
    public final Map<String, Map<String, Object>> errors = new HashMap<>();
    /**
     * Written by client threads and read by the test.
     */
    public final List<InvokeMessage> received = new CopyOnWriteArrayList<>();
    /** Counted down each time a client connection ends. */
    public volatile CountDownLatch disconnected = new CountDownLatch(1);
    public final int port;
    private final ServerSocket server;
    private final Mode mode;
    private final List<Socket> clients = new CopyOnWriteArrayList<>();

    public FakeRtmpServer(Mode mode) throws IOException {
        this.mode = mode;
        server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        port = server.getLocalPort();
        // accept throws once the server socket is closed, and that ends this loop.
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    Socket client = server.accept();
                    clients.add(client);
                    new Thread(() -> serve(client), "fake-rtmp-client").start();
                }
            } catch (IOException closed) {
                // server closed
            }
        }, "fake-rtmp-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public String url(String app) {
        return "rtmp://127.0.0.1:" + port + "/" + app;
    }

    public int callsOf(String name) {
        int n = 0;
        for (InvokeMessage m : received) if (name.equals(m.name)) n++;
        return n;
    }

    /**
     * C0 and C1 together are 1537 bytes. The reply is S0 (version 3), an S1 of 1536 zero bytes,
     * and an S2 that echoes C1 without its version byte. C2 is then read and ignored. In
     * CLOSE_AFTER_HANDSHAKE mode the socket closes after C0 and C1 with no reply.
     */
    private void serve(Socket client) {
        try (Socket s = client) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            byte[] c1 = new byte[1537];
            in.readFully(c1);
            if (mode == Mode.CLOSE_AFTER_HANDSHAKE) return;
            out.write(3);
            out.write(new byte[1536]);
            out.write(c1, 1, 1536);
            out.flush();
            in.readFully(new byte[1536]);
            readCommands(in, out);
        } catch (IOException ended) {
            // client gone
        } finally {
            // Runs however serve ends, so every ended connection counts down.
            disconnected.countDown();
        }
    }

    private void readCommands(DataInputStream in, OutputStream out) throws IOException {
        // Headers are kept per chunk stream id because later chunks leave fields out. Format 0
        // carries the timestamp, length, type and stream id; 1 drops the stream id; 2 keeps only
        // the timestamp; 3 has none.
        Map<Integer, int[]> headers = new HashMap<>(); // csid -> {length, type, streamId}
        Map<Integer, java.io.ByteArrayOutputStream> bodies = new HashMap<>();
        int chunkSize = 128;
        while (true) {
            int b0 = in.readUnsignedByte();
            int fmt = b0 >> 6;
            int csid = b0 & 0x3f;
            // Ids 0 and 1 mean one or two more bytes, little-endian and offset by 64. For example,
            // 0x01 followed by 0x10, 0x02 gives 64 + 16 + 512 = 592.
            if (csid == 0) csid = 64 + in.readUnsignedByte();
            else if (csid == 1) csid = 64 + in.readUnsignedByte() + 256 * in.readUnsignedByte();
            int[] h = headers.computeIfAbsent(csid, k -> new int[3]);
            int timestamp = 0;
            if (fmt <= 2) timestamp = readMedium(in);
            if (fmt <= 1) {
                h[0] = readMedium(in);
                h[1] = in.readUnsignedByte();
            }
            if (fmt == 0) h[2] = Integer.reverseBytes(in.readInt());
            if (timestamp == 0xffffff) in.readInt();
            java.io.ByteArrayOutputStream body = bodies.computeIfAbsent(csid, k -> new java.io.ByteArrayOutputStream());
            // Each chunk carries at most chunkSize bytes of what remains: a 300-byte message at
            // 128 arrives as 128, 128 and 44.
            byte[] piece = new byte[Math.min(chunkSize, h[0] - body.size())];
            in.readFully(piece);
            body.write(piece);
            if (body.size() < h[0]) continue;
            bodies.remove(csid);
            byte[] message = body.toByteArray();
            // Type 1 sets the chunk size for later reads, and type 20 is an AMF0 command. Audio,
            // video and all other messages are read and dropped.
            if (h[1] == 1) {
                chunkSize = new DataInputStream(new java.io.ByteArrayInputStream(message)).readInt();
            } else if (h[1] == 20) {
                InvokeMessage command = RtmpCodec.readRequest(new ByteArrayInputStream(message), new DefaultObjectReferenceTable(false), null);
                received.add(command);
                answer(command, h[2], out);
            }
        }
    }

    private void answer(InvokeMessage command, int streamId, OutputStream out) throws IOException {
        if ("connect".equals(command.name)) {
            // The exception ends serve, which closes the socket before any reply to connect.
            if (mode == Mode.CLOSE_AFTER_CONNECT) throw new IOException("dropping the client");
            send(out, new InvokeMessage(command.invokeId, "_result", null, NetStatus.status("NetConnection.Connect.Success", "Connection succeeded.")), 0);
        } else if ("createStream".equals(command.name)) {
            send(out, new InvokeMessage(command.invokeId, "_result", null, 1), 0);
        } else if ("publish".equals(command.name)) {
            // publish gets an onStatus with invoke id 0 on the publishing stream. Other names are
            // checked in results first, then errors; a name in neither gets no reply.
            send(out, new InvokeMessage(0, "onStatus", null, NetStatus.status("NetStream.Publish.Start", "Start publishing")), streamId);
        } else if (results.containsKey(command.name)) {
            send(out, new InvokeMessage(command.invokeId, "_result", null, results.get(command.name)), 0);
        } else if (errors.containsKey(command.name)) {
            send(out, new InvokeMessage(command.invokeId, "_error", null, errors.get(command.name)), 0);
        }
    }

    private static void send(OutputStream out, InvokeMessage message, int streamId) throws IOException {
        // Writes the AMF0 body on chunk stream 3 with timestamp 0: one format 0 header, then
        // 128-byte pieces, each after the first preceded by 0xc3 (format 3, id 3). A 300-byte body
        // becomes header, 128, 0xc3, 128, 0xc3, 44. Only the low byte of the stream id is sent.
        ByteArray body = RtmpCodec.encodeInvoke(new ByteArray(8192), message, ObjectEncoding.AMF0, new DefaultObjectReferenceTable(false), null);
        synchronized (out) {
            out.write(3);
            writeMedium(out, 0);
            writeMedium(out, body.length);
            out.write(20);
            out.write(new byte[] {(byte) streamId, 0, 0, 0});
            for (int off = 0; off < body.length; off += 128) {
                if (off > 0) out.write(0xc3);
                out.write(body.array, body.offset + off, Math.min(128, body.length - off));
            }
            out.flush();
        }
    }

    private static int readMedium(InputStream in) throws IOException {
        return (in.read() << 16) | (in.read() << 8) | in.read();
    }

    private static void writeMedium(OutputStream out, int v) throws IOException {
        out.write(v >> 16);
        out.write(v >> 8);
        out.write(v);
    }

    @Override
    public void close() throws IOException {
        // Closing each client makes its blocked read throw, so serve ends and counts down.
        server.close();
        for (Socket s : clients) s.close();
    }
}
