/*
 * Wraps the engine's NetConnectionImpl as an INetConnection. The constructor fills the
 * configuration map the engine reads and sets its logger. connect builds a dispatcher and a socket
 * transport for each connection, and ConnectionHandler fans status and I/O error events out to the
 * registered listeners. call, close and the package-private impl() forward to the same engine
 * object, which UltraNetStream also uses for its streams.
 */
package cn.ixvaren.livestream.rtmp;

import cn.ixvaren.livestream.LiveStreamConfig;

import com.quanoria.logger.support.FilterLevelLogger;
import com.quanoria.logger.support.PrintStreamLogger;
import com.quanoria.uv.ObjectEncoding;
import com.quanoria.uv.Responder;
import com.quanoria.uv.UrlInfo;
import com.quanoria.uv.amf.support.ObjectCreator;
import com.quanoria.uv.chunk.NetStatus;
import com.quanoria.uv.chunk.socket.SocketStreamConnection;
import com.quanoria.uv.client.INetConnection;
import com.quanoria.uv.client.connection.DefaultHandler;
import com.quanoria.uv.client.connection.NetConnectionImpl;
import com.quanoria.uv.invoker.support.MethodInvoker;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The app's RTMP connection: connects to an rtmp:// URL over a socket with the quanoria engine
 * and passes the connection's status events to its listeners. Events come in order on the
 * connection's dispatcher thread; the closing event of a close the app asks for comes on the
 * app's own thread.
 */
public class UltraNetConnection implements INetConnection {

    /**
     * Used as the socket timeout in milliseconds and, divided by 1000, as the 10-second handshake
     * timeout.
     */
    private static final int IO_TIMEOUT_MS = 10000;

    /**
     * configuration() returns this same instance, so changes made to it after construction are
     * seen by whatever reads it.
     */
    private final Map<String, Object> mConfiguration = new HashMap<String, Object>();
    /**
     * Copy-on-write, so a listener may add or remove listeners while an event is being delivered
     * without disturbing the loop.
     */
    private final List<INetConnection.Listener> mListeners = new CopyOnWriteArrayList<INetConnection.Listener>();
    private final NetConnectionImpl mImpl = new NetConnectionImpl();
    private Object mClient;

    public UltraNetConnection() {
        mConfiguration.put("methodInvoker", new MethodInvoker());
        mConfiguration.put("objectCreator", new ObjectCreator());
        mConfiguration.put("streamBufSize", 524288);
        mConfiguration.put("windowAcknowledgementSize", 2500000);
        mConfiguration.put("rcvBufSize", 65536);
        mConfiguration.put("sndBufSize", 65536);
        mConfiguration.put("handshakeTimeout", IO_TIMEOUT_MS / 1000);
        mConfiguration.put("inactivityTimeout", 60);
        mConfiguration.put("maxRtmpPacketSize", 2 * 1024 * 1024);
        mConfiguration.put("enableMediaStreamAbsoluteTimestamp", false);
        mConfiguration.put("setFirstMediaFrameRtimeToZero", true);
        mConfiguration.put("fpad", false);
        mConfiguration.put("flashVer", "LNX 11,1,102,55");
        mConfiguration.put("audioCodecs", 0x0FFF);
        mConfiguration.put("videoCodecs", 0x00FF);
        mConfiguration.put("videoFunction", 1);
        mConfiguration.put("capabilities", 15);
        mImpl.setLogger(new FilterLevelLogger(LiveStreamConfig.RTMP_REMOTE_DEBUG_ON ? 0 : 3, new PrintStreamLogger()));
    }

    @Override
    public Map<String, Object> configuration() {
        return mConfiguration;
    }

    @Override
    public ObjectEncoding objectEncoding() {
        return ObjectEncoding.AMF0;
    }

    @Override
    public Object client() {
        return mClient;
    }

    /**
     * Sets the object whose public methods the server may call.
     */
    public void client(Object client) {
        mClient = client;
    }

    public void addEventListener(INetConnection.ListenerAdapter listener) {
        mListeners.add(listener);
    }

    public void removeEventListener(INetConnection.ListenerAdapter listener) {
        mListeners.remove(listener);
    }

    /**
     * Connects to rtmp://host[:port]/app[/instance]. A URL that cannot be parsed is reported as
     * NetConnection.Connect.Failed.
     */
    public void connect(String url, Object... arguments) {
        // one thread keeps the events in order; it ends by itself a second after the last event
        ThreadPoolExecutor dispatcher = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
                new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        return new Thread(r, "rtmp-dispatcher");
                    }
                });
        // Without this the single core thread would never time out, and each connect would leave
        // one thread alive.
        dispatcher.allowCoreThreadTimeOut(true);
        // A new dispatcher is installed on every connect, before the URL is even parsed.
        mImpl.setDispatcher(dispatcher);
        final UrlInfo info;
        try {
            info = UrlInfo.parseUrl(url);
        } catch (IllegalArgumentException e) {
            // A parse failure is delivered right here on the caller's thread, not on the
            // dispatcher, and the engine connect is never started.
            fireNetStatus(NetStatus.error("NetConnection.Connect.Failed", e.getMessage()));
            return;
        }
        final SocketStreamConnection transport = new SocketStreamConnection(info.host, info.port, IO_TIMEOUT_MS);
        // The "rtmpe" scheme only adds an encryption flag to the transport properties; host, port
        // and timeout are the same as for plain rtmp.
        if ("rtmpe".equals(info.protocol)) {
            transport.getProperties().put("__use_encryption__", true);
        }
        // The full URL is passed along with the parsed application name; events then arrive
        // through a new ConnectionHandler.
        mImpl.connect(this, transport, url, info.getApp(), new ConnectionHandler(), arguments);
    }

    /**
     * Calls "name" on the server; the responder gets the result or the error status.
     */
    public void call(String name, Responder responder, Object... arguments) {
        mImpl.call(name, responder, arguments);
    }

    public void close() {
        mImpl.close(null);
    }

    /**
     * Package-private so UltraNetStream can create, publish, send on and close streams through
     * this connection's engine.
     */
    NetConnectionImpl impl() {
        return mImpl;
    }

    /**
     * Delivers one status map to every listener in registration order, on whatever thread calls
     * it.
     */
    private void fireNetStatus(Map<String, Object> info) {
        for (INetConnection.Listener listener : mListeners) {
            listener.onNetStatus(this, info);
        }
    }

    /**
     * Bridges engine callbacks to this connection's listeners: status goes through fireNetStatus,
     * and I/O errors go straight to each listener's onIOError.
     */
    private class ConnectionHandler extends DefaultHandler {
        @Override
        public void onNetStatus(Map<String, Object> info) {
            fireNetStatus(info);
        }

        @Override
        public void onIOError(String message) {
            for (INetConnection.Listener listener : mListeners) {
                listener.onIOError(UltraNetConnection.this, message);
            }
        }
    }
}
