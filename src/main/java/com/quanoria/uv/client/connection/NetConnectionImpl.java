/*
 * Runs the client side of an RTMP connection. connect builds a protocol layer from the
 * configuration map, attaches the transport, runs the handshake and sends a "connect" invoke whose
 * reply ConnectResponder handles. API calls such as play, publish, seek, send, call and shared
 * object updates become invoke, notify, user control or media messages on that layer, and
 * responders wait in a pool keyed by invoke id. Incoming events reach ProtocolEventListener and
 * are routed by stream id to per-stream state, shared object sessions or the status handler, with
 * invocation handling run on the dispatcher executor. setDispatcher and setLogger must be called
 * before connect, and resetConnection tears everything down once.
 */
package com.quanoria.uv.client.connection;

import com.quanoria.logger.ILogger;
import com.quanoria.uv.ObjectEncoding;
import com.quanoria.uv.ProtocolLayerInfo;
import com.quanoria.uv.Responder;
import com.quanoria.uv.amf.IObjectCreator;
import com.quanoria.uv.chunk.ChunkStream;
import com.quanoria.uv.chunk.NetStatus;
import com.quanoria.uv.chunk.ProtocolLayer;
import com.quanoria.uv.chunk.StreamConnection;
import com.quanoria.uv.chunk.buffer.ChunkPool;
import com.quanoria.uv.chunk.buffer.NullProtocolLayer;
import com.quanoria.uv.chunk.buffer.PendingInvocation;
import com.quanoria.uv.chunk.buffer.RtmpProtocol;
import com.quanoria.uv.chunk.buffer.ValueUtils;
import com.quanoria.uv.message.InvokeMessage;
import com.quanoria.uv.message.SharedObjectMessage;
import com.quanoria.uv.message.UserControlMessage;
import com.quanoria.uv.chunk.packet.header.ChunkHeader;
import com.quanoria.uv.client.INetConnection;
import com.quanoria.uv.client.INetStream;
import com.quanoria.uv.client.ISharedObject;
import com.quanoria.uv.client.IVideo;
import com.quanoria.uv.client.video.EmptyVideo;
import com.quanoria.uv.invoker.IMethodInvoker;
import com.quanoria.uv.stream.MediaData;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

public final class NetConnectionImpl extends BaseClient implements ClientApi {
    
    /**
     * Shared placeholder layer that resetConnection installs after closing, so later calls reach
     * an object instead of null; getLayerInfo and resetConnection compare against it by identity
     * to tell a closed connection from a live one.
     */
    private static final ProtocolLayer          emptyProtocol     = new NullProtocolLayer();
    /**
     * Returned by findStream for any unknown stream id, so incoming media and stream commands for
     * a missing stream go to its default handler and empty video instead of failing on null; being
     * static, it is shared by every instance.
     */
    private static final StreamState            emptyStream       = new StreamState(0, 0, new EmptyNetStream(), new DefaultHandler(), new EmptyVideo());
    /**
     * Returned by findSharedObject when the name is null or unknown, so shared object operations
     * on an unregistered object act on this placeholder; static, so every instance shares its data
     * map.
     */
    private static final SharedObjectSession    emptySharedObject = new SharedObjectSession("test", false, new DefaultHandler(), null);
    
    /**
     * Registered on the protocol layer in connect and detached in resetConnection; every incoming
     * protocol event passes through this one object.
     */
    private final ProtocolEventListener         protocolListener = new ProtocolEventListener();                                     

    /**
     * runAsync silently drops tasks while this is null, and resetConnection nulls it, so nothing
     * scheduled after close runs; checkBeans rejects a null value, so it must be set before
     * connect.
     */
    private ExecutorService                     dispatcher;                
    
    private ILogger                             logger;
    
    private ProtocolLayer                       protocol;
    /**
     * Pending invocations keyed by invoke id: sendInvoke draws ids with nextId and stores
     * responder entries with release, and dispatchInvoke takes them back out when _result or
     * _error arrives.
     */
    private ChunkPool                           invocations;
    /**
     * Supplies the first constructor argument of each StreamState built in CreateStreamResponder,
     * counting up from 0 and reset on every connect.
     */
    private AtomicInteger                       nextStreamId;
    /**
     * Copy-on-write lists let listener callbacks on protocol threads iterate while API calls add
     * and remove entries, without ConcurrentModificationException.
     */
    private List<StreamState>                   streams;
    private List<SharedObjectSession>           sharedObjects;                                 
    /**
     * Cached copy of the layer info so getLayerInfo can still answer after resetConnection has
     * swapped in the placeholder layer.
     */
    private ProtocolLayerInfo                   layerInfo;                              

    private INetConnection                      connection;
    private NetConnectionHandler                statusHandler;    
    private IMethodInvoker                      methodInvoker;       
    /**
     * Both defaults are overwritten from the configuration in connect; streamBufferSize sizes the
     * read buffer allocated on first play, and windowAckSize is sent to the server once connect
     * succeeds.
     */
    private int                                 streamBufferSize = 524288;
    private int                                 windowAckSize    = 131072;
    /**
     * Allocated once, on the first play while streamBufferSize is positive, handed to the protocol
     * via setCipher and then reused by later plays.
     */
    private byte[]                              readBuffer;                     

    public NetConnectionImpl() {
        super("none", false);
    }
    
    @Override
    public int getBufferLength(final INetStream stream) {
        // The state stays null until the createStream reply has attached it, so querying a stream
        // that is still being created gives 0.
        final StreamState s = this.getStream(stream);
        if (s == null) {
            return 0;
        }
        
        // The protocol layer tracks queued bytes by the server-assigned stream id, not by the
        // local sequence number.
        return this.protocol.getQueuedBytes(s.streamId);
    }

    @Override
    public Map<String, Object> getSharedObjectData(final ISharedObject sharedObject) {
        // A null or unregistered shared object resolves to the placeholder session, so this
        // returns the placeholder's map rather than null.
        return this.getSharedObjectManager(sharedObject).getData();
    }
    
    @Override
    public void setChunkSize(final int chunkSize) {
        // The chunk size message is sent first; the local read chunk size is still changed
        // afterwards even when sending failed and the error has been reported.
        try {
            this.protocol.sendChunkSize(chunkSize);
        } catch (final IOException e) {
            this.reportIoError(this.statusHandler, "Failed to send ChunkSize", e);
        }
        this.protocol.setReadChunkSize(chunkSize);
    }

    public void setLogger(final ILogger logger) {
        this.logger = logger;
    }

    /**
     * Establishes a connection from the player to a server.
     * @param netConnection
     *          the client-side connection being established.
     * @param connection
     *          the transport connection to the remote application server.
     * @param tcUrl
     *          the target URL of the server application.
     * @param app
     *          the application name.
     * @param handler
     *          a handler to receive NetStatusEvent and other events
     * @param connectArgs
     *          any AMF-serializable object(s)
     */
    @Override
    public void connect(final INetConnection netConnection, final StreamConnection connection, final String tcUrl, final String app, final NetConnectionHandler handler, final Object ... connectArgs) {
        // These casts unbox configuration values; a missing streamBufSize or
        // windowAcknowledgementSize key yields null, and assigning it to the int field throws
        // NullPointerException to the caller before any connection state is set up.
        this.methodInvoker     = (IMethodInvoker) netConnection.configuration().get("methodInvoker");
        this.streamBufferSize  = (Integer)        netConnection.configuration().get("streamBufSize");
        this.windowAckSize     = (Integer)        netConnection.configuration().get("windowAcknowledgementSize");

        // Runs after methodInvoker is read from the configuration, so all three collaborators must
        // exist; IllegalArgumentException reaches the caller before any collections are created.
        this.checkBeans();
        
        // Fresh collections on every connect replace the old ones, so a reconnect starts with no
        // pending invocations, streams or shared object sessions.
        this.invocations    = new ChunkPool(8);
        this.nextStreamId   = new AtomicInteger();
        this.streams        = new CopyOnWriteArrayList<StreamState>();
        this.sharedObjects  = new CopyOnWriteArrayList<SharedObjectSession>();                        

        this.connection     = netConnection;
        this.statusHandler  = handler;
        
        // State advances 0 before the transport is attached, 1 before the handshake and 2 once the
        // connect invoke has gone out; ConnectResponder later sets 3 or 5.
        this.setState(0);
        
        // Built outside the try blocks, so a missing buffer size or other unboxing failure in
        // createProtocolLayer propagates to the caller instead of being reported as a failed
        // connect.
        this.protocol = this.createProtocolLayer(netConnection.configuration(), new AcknowledgementHandler());
        // A transport failure is reported through reportNetStatus, which closes the connection on
        // the dispatcher; the listener has not been attached yet at this point.
        try {
            this.protocol.setTransportLayer(connection);                               
        } catch (final Exception e) {                                                                 
            this.reportNetStatus(this.statusHandler, NetStatus.error("NetConnection.Connect.Failed", e.getMessage()), true);
            return;
        }
        // Attached only after the transport is in place and before the handshake, so every message
        // received from then on reaches ProtocolEventListener.
        this.protocol.setListener(this.protocolListener);                                                        
        try {
            this.setState(1);  
            this.protocol.handshake(true, netConnection.configuration());                                      
            
            // A missing fpad key unboxes null and throws NullPointerException, which the catch
            // below turns into a Connect.Failed report.
            final boolean fpad = (Boolean) netConnection.configuration().get("fpad");
            
            // The connect command always travels on chunk stream 0 and stream 0 in AMF0, while the
            // connection's own object encoding goes inside the command object; a null connectArgs
            // array becomes ValueUtils.EMPTY, and ConnectResponder receives the reply.
            this.sendInvoke(
                      0,
                      0,
                      "connect",
                      NetStatus.connectCommand(
                          app,                                                  
            	          fpad,                                                
            	          (String) netConnection.configuration().get("pageUrl"),    
            	          (String) netConnection.configuration().get("swfUrl"),      
            	          tcUrl,        
                          (String) netConnection.configuration().get("flashVer"),
            	          (Integer) netConnection.configuration().get("videoCodecs"),      
                          (Integer) netConnection.configuration().get("audioCodecs"),       
                          (Integer) netConnection.configuration().get("videoFunction"),
                          (Integer) netConnection.configuration().get("capabilities"), 
                          netConnection.objectEncoding()
                      ),
                      connectArgs == null ? ValueUtils.EMPTY : connectArgs,
                      new ConnectResponder(),
                      ObjectEncoding.AMF0                                
                      );
            
            // sendInvoke catches its own IOException and reports it through reportIoError, so a
            // failed send of connect still reaches this line and sets state 2 while the close is
            // scheduled.
            this.setState(2);
        } catch (final Exception e) {
            this.reportNetStatus(this.statusHandler, NetStatus.error("NetConnection.Connect.Failed", e.getMessage()), true);
        }
    }

    @Override
    public void createStream(final INetConnection netConnection, final INetStream netStream, final NetConnectionHandler handler) {
        // The request is sent as an invoke on stream 0 with a responder; the net stream gets its
        // state only when CreateStreamResponder receives the server's id, which play and publish
        // wait for.
        this.call("createStream", new CreateStreamResponder(netStream, handler));                                 
    }

    @Override
    public void connectSharedObject(final INetConnection netConnection, final ISharedObject sharedObject, final String shid, final NetConnectionHandler handler) {
        // The change listener sends each outgoing shared object message straight to the protocol
        // layer, and a send failure is reported to this shared object's handler rather than the
        // connection handler.
        final SharedObjectSession session = new SharedObjectSession(
                                                  sharedObject,
                                                  handler,
                                                  new SharedObjectSession.ChangeListener() {
                                                      @Override
                                                      public void onMessage(final SharedObjectMessage message) {
                                                          NetConnectionImpl.this.trySendSharedObject(message, handler);
                                                      }
                                                  }
                                              );
        // The session is registered before sendConnect so that replies arriving from the server
        // are found by name in findSharedObject.
        session.setMethodInvoker(this.methodInvoker);
        this.sharedObjects.add(session);      
        session.sendConnect();
    }

    @Override
	public void seek(final INetStream netStream, final double offset) {
        final StreamState s = this.getStream(netStream);
        if (s == null) {
            return;
        }
        // seek, pause, resume, receiveAudio and receiveVideo act only on playing streams; on a
        // publishing stream or one without state they return silently.
        if (s.publishing) {
            return;
        }
        
        // Sent with invoke id 0 and no responder, on the stream's own chunk stream and server
        // stream id.
        this.sendStreamCommand(s, "seek", offset);
	}    

    @Override
    public void play(final INetStream netStream, final IVideo video, final Object ... streamNameAndArgs) {
        // play may be called right after createStream, before the server has answered, so it
        // blocks for up to 30 seconds waiting for the state and gives up silently on timeout.
        final StreamState s = this.awaitStream(netStream);
        if (s == null) {
            return;
        }
        
        // Marking the stream as playing and attaching the video sink makes incoming media for this
        // stream id go to that video.
        s.publishing = false;
        s.video = video;
        
        if (this.readBuffer == null && this.streamBufferSize > 0) {
            this.readBuffer = new byte[this.streamBufferSize];
            this.protocol.setCipher(this.readBuffer);
        }
        
        // toArgs copies the arguments and multiplies the second and third numeric values by 1000:
        // play("name", 5, 10) sends ["name", 5000, 10000], and 2.5 becomes 2500.0.
        this.sendStreamCommand(s, "play", toArgs(streamNameAndArgs));
        
        // The buffer length user control message follows the play command and carries the stream's
        // own buffer length.
        this.sendUserControl(new UserControlMessage(UserControlMessage.SET_BUFFER_LENGTH, s.streamId, s.getBufferLength()));
    }

    @Override
    public void sendAudio(final INetStream netStream, final MediaData audio) {
        final StreamState s = this.getStream(netStream);
        if (s == null) {
            return;
        }
        
        try {
            // Audio goes out on the stream's chunk stream id and server stream id; no publishing
            // check is made here.
            this.protocol.sendAudio(s.chunkStreamId, s.streamId, audio);
        } catch (final IOException e) {
            this.reportIoError(s.handler, "Failed to send AudioData", e);
        }
    }

    @Override
    public void publish(final INetStream netStream, final String name, final String type) {
        // Waits for the createStream reply in the same way as play.
        final StreamState s = this.awaitStream(netStream);
        if (s == null) {
            return;
        }
        
        // Marking the stream as publishing detaches the video sink and makes the playback-only
        // commands ignore this stream.
        s.publishing = true;
        s.video = null;
        
        // A zero buffer length is sent before the publish command itself.
        this.sendUserControl(new UserControlMessage(UserControlMessage.SET_BUFFER_LENGTH, s.streamId, 0));   

        // The stream name and the publish type are sent as the two command arguments.
        this.sendStreamCommand(s, "publish", new Object[] {name, type});
    }

    @Override
    public void send(final INetStream netStream, final String handlerName, final Object ... args) {
        final StreamState s = this.getStream(netStream);
        if (s == null) {
            return;
        }

        // Data messages are sent only on publishing streams; on a playing stream the call is
        // ignored.
        if (!s.publishing) {
            return;
        }
        
        Object commandObject = null;
        final Object arguments;
        
        // The arguments are split by count: send("h") sends no command object and no arguments,
        // send("h", x) sends x alone, send("h", a, b) sends command object a with argument b, and
        // send("h", a, b, c) sends a with [b, c].
        switch (args.length) {
        case 0:
            commandObject   = null;
            arguments       = null;
            break;
        case 1:
            arguments       = args[0];
            break;
        default:
            commandObject   = args[0];
            arguments       = argsWithoutFirst(args);
            break;
        }
        
        // Sent as a notify, without an invoke id, so the server gives no reply to match.
        this.sendNotify(s.chunkStreamId, s.streamId, handlerName, commandObject, arguments);
    }

    @Override
	public void pause(final INetStream netStream) {
        final StreamState s = this.getStream(netStream);
        if (s == null) {
            return;
        }
        if (s.publishing) {
            return;
        }
        
        // Pausing sends true with the video's current time; resume sends the same "pause" command
        // with false.
        this.sendStreamCommand(s, "pause", new Object[] {true, s.video.time()});
	}

    @Override
    public void resume(final INetStream stream) {
        final StreamState s = this.getStream(stream);
        if (s == null) {
            return;
        }
        if (s.publishing) {
            return;
        }
        
        this.sendStreamCommand(s, "pause", new Object[] {false, s.video.time()});
    }

    @Override
    public void closeStream(final INetStream netStream) {
        final StreamState s = this.getStream(netStream);
        if (s == null) {
            return;
        }
        // The net stream keeps its state after removal from the list, so this membership check is
        // what makes a second close a no-op instead of resending closeStream and a second status
        // event.
        if (!this.streams.contains(s)) {
            return;
        }
        
        // The closeStream notify goes out before the state is removed, while its chunk stream and
        // stream ids are still in use.
        this.sendNotify(s.chunkStreamId, s.streamId, "closeStream", null, null);                       
        
        this.streams.remove(s);
        
        if (s.publishing) {
            // Only publishing streams are also deleted on the server, and the deleteStream request
            // is sent as a notify since no responder is given.
            this.call("deleteStream", null, s.streamId);
            
            // dispatchInvoke stores each onStatus the server sends in s.status; when the final
            // code has already arrived from the server, no local event is added, otherwise the
            // handler gets a local one.
            if ("NetStream.Unpublish.Success".equals(s.status.get("code"))) {
                return;
            }
            
            s.handler.onNetStatus(NetStatus.status("NetStream.Unpublish.Success", "Stream is closed."));
        } else {
            if ("NetStream.Play.Stop".equals(s.status.get("code"))) {
                return;
            }
            
            s.handler.onNetStatus(NetStatus.status("NetStream.Play.Stop", "Stream is closed."));
        }
    }

    @Override
    public void receiveAudio(final INetStream netStream, final boolean flag) {
        final StreamState s = this.getStream(netStream);
        if (s == null) {
            return;
        }
        if (s.publishing) {
            return;
        }

        this.sendStreamCommand(s, "receiveAudio", flag);
    }

    @Override                                      
    public void setSharedObjectProperty(final ISharedObject sharedObject, final String propertyName, final Object value) {
        // Writes straight into the session's data map; for an unknown shared object the write
        // lands in the placeholder's map.
        this.getSharedObjectData(sharedObject).put(propertyName, value);                    
    }
    
    @Override
    public void sendSharedObjectEvent(final ISharedObject sharedObject, final String name, final Object ... args) {
        // The session builds the event, and its change listener sends it through
        // trySendSharedObject.
        this.getSharedObjectManager(sharedObject).sendInvoke(name, args);                    
    }
    
    @Override
    public void call(final String name, final Responder responder, final Object ... args) {
        // Without a responder the command goes out as a notify with no invoke id; with one it gets
        // the next pool id and the responder is stored for _result or _error. Both forms use chunk
        // stream 0 and stream 0.
        if (responder == null) {
            this.sendNotify(0, 0, name, null, args);
        } else {
            this.sendInvoke(0, 0, name, null, args, responder);                                    
        }
    }
    
    @Override
    public void close(final Map<String, Object> reason) {
        // Iteration runs over a copy-on-write snapshot, so closeSharedObject removing each session
        // does not disturb the loop.
        for (final SharedObjectSession sharedObject : this.sharedObjects) {
            this.closeSharedObject(sharedObject);
        }
        
        // Each net stream's own close method is called while the list is still populated.
        for (final StreamState s : this.streams) {
            s.stream.close();
        }
        
        // resetConnection clears what is left and passes the reason, or a default Closed status,
        // to the status handler once.
        this.resetConnection(reason);
    }

    public void setDispatcher(final ExecutorService dispatcher) {
        this.dispatcher = dispatcher;
    }
    
    @Override
    public int getVideoBufferLength(final INetStream netStream) {
        final StreamState s = this.getStream(netStream);
        if (s == null) {
            return 0;
        }
        
        // Reports the layer's header byte count for the stream's server id.
        return this.protocol.getHeaderBytes(s.streamId);
    }
    
    @Override
    public int getSharedObjectSize(final ISharedObject sharedObject) {
        return this.getSharedObjectManager(sharedObject).getSize();
    }

    @Override
    public void sendVideo(final INetStream netStream, final MediaData video) {
        final StreamState s = this.getStream(netStream);
        if (s == null) {
            return;
        }
        
        try {
            this.protocol.sendVideo(s.chunkStreamId, s.streamId, video);
        } catch (final IOException e) {
            this.reportIoError(s.handler, "Failed to send VideoData", e);
        }
    }

    @Override
    public void receiveVideo(final INetStream networkStream, final boolean flag) {
        final StreamState s = this.getStream(networkStream);
        if (s == null) {
            return;
        }
        if (s.publishing) {
            return;
        }

        this.sendStreamCommand(s, "receiveVideo", flag);
    }

    @Override
    public int getDataBufferLength(final INetStream netStream) {
        final StreamState s = this.getStream(netStream);
        if (s == null) {
            return 0;
        }
        
        // The stream is only checked for existence; the value is the connection-wide pending byte
        // count.
        return this.protocol.getPendingBytes();
    }

    @Override
    public void sendData(final INetStream netStream, final MediaData data) {
        final StreamState s = this.getStream(netStream);
        if (s == null) {
            return;
        }
        
        try {
            // Sent as an aggregate message on the stream's chunk stream id.
            this.protocol.sendAggregate(s.chunkStreamId, s.streamId, data);
        } catch (final IOException e) {
            this.reportIoError(s.handler, "Failed to send FlvData", e);
        }
    }

    @Override
    public void closeSharedObjectManager(final ISharedObject sharedObject) {
        // An unknown shared object resolves to the placeholder, whose close is then called while
        // the list removal changes nothing.
        this.closeSharedObject(this.getSharedObjectManager(sharedObject));
    }

    @Override
    public ProtocolLayerInfo getLayerInfo() {
        // After close the placeholder layer is in place, and the info saved during resetConnection
        // is returned instead.
        if (this.protocol == emptyProtocol) {                                   
            return this.layerInfo;
        }
 
        // While the layer is live, each call takes a fresh copy and caches it for use after close.
        final ProtocolLayerInfo pli = this.protocol.getInfo();
        this.layerInfo = new ProtocolLayerInfo(pli);
        
        return this.layerInfo;
    }
    
    @Override
    public int getBytesReceived() {
        // The long counter is narrowed to int, so counts above 2147483647 wrap to negative values.
        return (int) this.protocol.getStatistics().getBytesRead();
    }

    /**
     * Returns the stream for the specified network stream or null if there is
     * no such stream.
     * 
     * @param s
     *            a stream emulating concrete network stream.
     * @return the stream for the specified network stream or null.
     */
    private StreamState getStream(final INetStream s) {
        // The state is null until CreateStreamResponder sets it; a stream that is not a
        // ClientNetStream throws ClassCastException.
        return ((ClientNetStream) s).getStreamState();
    }
    
    /**
     * Returns the manager for the specified shared object or empty manager if
     * there is no such manager.
     * 
     * @param sharedObject
     *            a shared object to retrieve manager for.
     * @return the shared object manager.
     */
    private final SharedObjectSession getSharedObjectManager(final ISharedObject sharedObject) {
        // A null shared object maps to a null name, which returns the placeholder without logging.
        return this.findSharedObject(sharedObject == null ? null : sharedObject.getName());
    }
    
    /**
     * Returns the manager for the specified shared object name or empty manager
     * if there is no such manager.
     * 
     * @param name
     *            name of the shared object to retrieve manager for.
     * @return the shared object manager.
     */
    private final SharedObjectSession findSharedObject(final String name) {
        // A null name returns the placeholder without logging.
        if (name == null) {
            return emptySharedObject;
        }
        // Linear search in which the first session with an equal name wins; a miss is logged
        // before the placeholder is returned.
        for (final SharedObjectSession s : this.sharedObjects) {
            if (name.equals(s.getName())) {
                return s;
            }
        }
        this.logger.log(2, "Failed to retrieve SharedObject manager for", null, name);
        
        return emptySharedObject;
    }
    
    /**
     * Returns the stream for the specified stream id or empty stream if there
     * is no such stream.
     * 
     * @param streamId
     *            stream id to return associated stream for.
     * @param shouldUseEmpty
     *            whether a failure to find the stream is logged.
     * @param context
     *            an arbitrary user construct such as the received message.
     * @return the stream for the specified stream id or empty stream.
     */
    private final StreamState findStream(final int streamId, final boolean shouldUseEmpty, final Object context) {
        StreamState s = null;

        // Matches on the server-assigned stream id, and the first match wins.
        for (final StreamState ss : this.streams) {
            if (ss.streamId == streamId) {
                s = ss;
                break;
            }
        }

        // dispatchInvoke passes true, so unknown ids are logged for commands; the media and user
        // control callbacks pass false and fall back to the placeholder quietly.
        if (s == null) {
            if (shouldUseEmpty) {                                           
                this.logger.log(1, "Failed to retrieve stream for", null, streamId, context);
            }
            
            s = emptyStream;                                      
        }

        return s;
    }
    
    /**
     * Returns arguments part of the specified arguments list with the first
     * argument being skipped.
     * 
     * @param allArgs
     *            arguments list with the first argument to be skipped.
     * @return arguments part of the specified arguments list.
     */
    private static Object argsWithoutFirst(final Object[] allArgs) {
        // Two elements yield the second element itself, not wrapped: [a, b] gives b, while [a, b,
        // c] gives a new array [b, c]; send only calls this with at least two elements.
        if (allArgs.length == 2) {
            return allArgs[1];                           
        } else {
            final Object[] args = new Object[allArgs.length - 1];
            for (int i = 0; i < args.length; i++) {                                          
                args[i] = allArgs[i + 1];
            }
            
            return args;
        }
    }
    
    /**
     * Sends formatted bytes using underlying transport layer where made up
     * command contains passed command and arguments needed by command.
     * 
     * @param chunkStreamId
     *            a multiplexing number to allow more efficient delivery of
     *            messages on different logical channels.
     * @param streamId
     *            the ID of the stream on which command occurred.
     * @param name
     *            command to be sent.
     * @param commandObject
     *            object on which command should be called.
     * @param arguments
     *            any AMF-serializable object(s)
     * @param handler
     *            a handler to be notified on response (may be null)
     */
    private void sendInvoke(final int chunkStreamId, final int streamId, final String name, final Object commandObject, final Object arguments, final Responder handler) {
        // Uses the connection's current object encoding.
        this.sendInvoke(chunkStreamId, streamId, name, commandObject, arguments, handler, this.connection.objectEncoding());
    }
    
    /**
     * Sends formatted bytes using underlying transport layer where made up
     * command contains passed command and arguments needed by command.
     * 
     * @param chunkStreamId
     *            a multiplexing number to allow more efficient delivery of
     *            messages on different logical channels.
     * @param streamId
     *            the ID of the stream on which command occurred.
     * @param name
     *            command to be sent.
     * @param commandObject
     *            object on which command should be called.
     * @param arguments
     *            any AMF-serializable object(s)
     * @param handler
     *            a handler to be notified on response (may be null)
     * @param encoding
     *            an AMF encoding to be used
     */
    private void sendInvoke(final int chunkStreamId, final int streamId, final String name, final Object commandObject, final Object arguments, final Responder handler, final ObjectEncoding encoding) {
        // Every call through this overload draws a new id from the pool; call uses it for requests
        // with responders.
        this.sendInvoke(this.invocations.nextId(), chunkStreamId, streamId, name, commandObject, arguments, handler, encoding);
    }

    /**
     * Sends the command with the specified invocation id using the object
     * encoding of the connection.
     * 
     * @param invokeId
     *            a sequential number to match responses with requests
     * @param chunkStreamId
     *            a multiplexing number to allow more efficient delivery of
     *            messages on different logical channels.
     * @param streamId
     *            the ID of the stream on which command occurred.
     * @param name
     *            command to be sent.
     * @param commandObject
     *            object on which command should be called.
     * @param arguments
     *            any AMF-serializable object(s)
     * @param handler
     *            a handler to be notified on response (may be null)
     */
    private void sendInvoke(final int invokeId, final int chunkStreamId, final int streamId, final String name, final Object commandObject, final Object arguments, final Responder handler) {
        // Takes an explicit id, used for stream commands with id 0 and for replies that must carry
        // the server's own invoke id.
        this.sendInvoke(invokeId, chunkStreamId, streamId, name, commandObject, arguments, handler, this.connection.objectEncoding());
    }
     
    /**
     * Sends formatted bytes using underlying transport layer where made up
     * command contains passed command and arguments needed by command.
     * 
     * @param invokeId
     *            a sequential number to match responses with requests
     * @param chunkStreamId
     *            a multiplexing number to allow more efficient delivery of
     *            messages on different logical channels.
     * @param streamId
     *            the ID of the stream on which command occurred.
     * @param name
     *            command to be sent.
     * @param commandObject
     *            object on which command should be called.
     * @param arguments
     *            any AMF-serializable object(s)
     * @param handler
     *            a handler to be notified on response (may be null)
     * @param encoding
     *            an AMF encoding to be used
     */
    private void sendInvoke(final int invokeId, final int chunkStreamId, final int streamId, final String name, final Object commandObject, final Object arguments, final Responder handler, final ObjectEncoding encoding) {
        try {
            // The responder is stored only after the send returns normally, so an IOException
            // leaves no pending entry behind.
            final InvokeMessage invoke = new InvokeMessage(invokeId, name, commandObject, arguments);
            this.protocol.sendInvoke(chunkStreamId, streamId, invoke, encoding);
            if (handler != null) {                                     
                this.invocations.release(new PendingInvocation(invoke, handler));
            }
        } catch (final IOException e) {                                 
            // The report names the command and its arguments, and through reportIoError it also
            // closes the connection.
            this.reportIoError(this.statusHandler, "Failed to invoke '" + name + "' with " + commandObject + "," + arguments + "!", e);
        }
    }

    /**
     * Sends passed command and arguments as a notification that expects no
     * response.
     * 
     * @param chunkStreamId
     *            a multiplexing number to allow more efficient delivery of
     *            messages on different logical channels.
     * @param streamId
     *            the ID of the stream on which command occurred.
     * @param name
     *            command to be sent.
     * @param commandObject
     *            object on which command should be called.
     * @param arguments
     *            any AMF-serializable object(s).
     */
    private void sendNotify(final int chunkStreamId, final int streamId, final String name, final Object commandObject, final Object arguments) {
        try {
            // Built without an invoke id and sent as a data message, so no reply can be matched to
            // it.
            final InvokeMessage invoke = new InvokeMessage(name, commandObject, arguments);
            this.protocol.sendData(chunkStreamId, streamId, invoke, this.connection.objectEncoding());
        } catch (final IOException e) {                                 
            this.reportIoError(this.statusHandler, "Failed to notify '" + name + "' with " + commandObject + "," + arguments + "!", e);
        }
    }
    
    /**
     * Dispatches specified message to internal logic or to pre-defined
     * callbacks.
     * 
     * @param streamId
     *            the stream on which message was received.
     * @param context
     *            method invocation context.
     * @param message
     *            the actual message to be dispatched.
     */
    private void dispatchInvoke(final int streamId, final Object context, final InvokeMessage message) {
        // All handling runs on the dispatcher; once resetConnection has nulled it, incoming
        // commands are dropped.
        this.runAsync("onInvoke", new Runnable() {
            @Override
            public void run() {
                // Stream id 0 carries connection-level commands; any other id is routed to that
                // stream's state.
                if (streamId == 0) {
                    // An empty name would throw StringIndexOutOfBoundsException here, which the
                    // runAsync wrapper catches and logs; names starting with '_' other than
                    // _result and _error fall through to the checks below.
                    if (message.name.charAt(0) == '_') {
                        if ("_result".equals(message.name)) {
                            // take removes the pending entry that matches the message and yields
                            // null when its invoke id is unknown.
                            final PendingInvocation ct = (PendingInvocation) NetConnectionImpl.this.invocations.take(message);
                            
                            if (ct == null) {
                                // Invoke id 0 means no reply was expected, so an unmatched id 0 is
                                // not logged.
                                if (message.invokeId != 0) {
                                    NetConnectionImpl.this.logger.log(2, "Received _result of unknown invocation", null, NetConnectionImpl.this.invocations.getLastId(), message.invokeId, message.commandObject, message.arguments);
                                }
                            } else {                                
                                ct.responder.onResult(message.arguments);                            
                            }
                            
                            return;
                        } else if ("_error".equals(message.name)) {
                            final PendingInvocation ct = (PendingInvocation) NetConnectionImpl.this.invocations.take(message);

                            if (ct == null) {                   
                                if (message.invokeId != 0) {                    
                                    NetConnectionImpl.this.logger.log(2, "Received _error of unknown invocation", null, NetConnectionImpl.this.invocations.getLastId(), message.invokeId, message.commandObject, message.arguments);   
                                }
                            } else {                                                
                                // An error reply reaches the responder's onStatus with its
                                // arguments converted to a map.
                                ct.responder.onStatus(ValueUtils.toMap(message.arguments));
                            }
                            
                            return;
                        }
                    }
                    
                    if ("onStatus".equals(message.name)) {
                        // Connection-level onStatus goes straight to the status handler and not to
                        // the method invoker.
                        NetConnectionImpl.this.statusHandler.onNetStatus(ValueUtils.toResultMap(message));           
                        return;
                    }
                    
                    // Any other name is treated as a server-to-client call on the connection's
                    // client object, and InvokeCallback sends the outcome back under the message's
                    // invoke id.
                    NetConnectionImpl.this.methodInvoker.invoke(context, message.name, new InvokeCallback(message), ValueUtils.toObjectArray(message.arguments));                              
                } else {                    
                    // An unknown stream id is logged and routed to the placeholder stream.
                    final StreamState s = NetConnectionImpl.this.findStream(streamId, true, message);

                    if ("onStatus".equals(message.name)) {
                        // The status is kept on the state so that closeStream can tell whether the
                        // server already sent the final code.
                        s.status = ValueUtils.toResultMap(message);
                        s.handler.onNetStatus(s.status);
                        
                        return;
                    }
                    
                    if ("onMetaData".equals(message.name)) {
                        s.handler.onMetaData(ValueUtils.toResultMap(message));                                      
                        return;
                    }
                    
                    if ("onPlayStatus".equals(message.name)) {
                        s.handler.onPlayStatus(ValueUtils.toResultMap(message));                                       
                        return;
                    }

                    if ("onCuePoint".equals(message.name)) {
                        s.handler.onCuePoint(ValueUtils.toResultMap(message));                                      
                        return;
                    }
                    
                    // For @setDataFrame the command object carries the data name, and the
                    // arguments become the data map.
                    if ("@setDataFrame".equals(message.name)) {                 
                        s.handler.onData((String) message.commandObject, ValueUtils.toMap(message.arguments));                   
                        return;
                    }
                    
                    // A closeStream coming from the server is ignored.
                    if ("closeStream".equals(message.name)) {                   
                        return;
                    }
                    
                    // Any other stream message reaches the handler as data and is also invoked on
                    // the stream's client, with the command object put before the arguments.
                    s.handler.onData(message.name, ValueUtils.toResultMap(message));
                    
                    NetConnectionImpl.this.methodInvoker.invoke(context, message.name, new InvokeCallback(message), ValueUtils.concat(message.commandObject, message.arguments));
                }
            }
        });
    }

    /** 
     * Writes passed user control message to the protocol layer.
     * 
     * @param message
     *            to be written to the layer.
     */
    private void sendUserControl(final UserControlMessage message) {
        // Used by play, publish and the listener's ping and stream replies; failures go to the
        // connection handler and close the connection.
        try {
            this.protocol.sendUserControl(message);
        } catch (final IOException e) {                                       
            this.reportIoError(this.statusHandler, "Failed to send UserControlMessage", e);
        }
    }
    
    /**
     * Dispatches the specified shared object update message to the manager of
     * the shared object.
     * 
     * @param msg
     *            a message to dispatch.
     */
    private void dispatchSharedObjectUpdate(final SharedObjectMessage msg) {
        // The message's name selects the session; an unknown name is logged and the update is
        // applied to the placeholder.
        this.findSharedObject(msg.name).applyMessage(msg);
    }

    /**
     * Closes the specified shared object.
     * 
     * @param sharedObject
     *            a shared object to be closed.
     */
    private void closeSharedObject(final SharedObjectSession sharedObject) {
        // The session is closed before it leaves the list.
        sharedObject.close();                                           
        this.sharedObjects.remove(sharedObject);
    }
    
    /**
     * Runs specified task in appropriate thread.
     * 
     * @param name
     *            task name.
     * @param task
     *            a task to be run in appropriate thread.
     */
    private void runAsync(final String name, final Runnable task) {
        // Without a dispatcher, before setDispatcher or after resetConnection, the task is dropped
        // silently.
        if (this.dispatcher == null) {
            return;
        }
        
        this.dispatcher.execute(new Runnable() {
            @Override
            public void run() {
                // Exceptions are logged with the task name and not rethrown, so one failing
                // callback does not propagate into the executor.
                try {
                    task.run();
                } catch (final Exception e) {
                    NetConnectionImpl.this.logger.log(2, "Exception during task execution", e, name);
                }
            }
        });
    }
    
    /**
     * Multiplies passed argument if it is Integer or Number by the specified
     * factor.
     * 
     * @param args
     *            argument values list.
     * @param argIndex
     *            index of the argument to be multiplied by the specified
     *            factor.
     * @param factor
     *            scale factor to be applied to the specified argument.
     */
    private static void scaleNumericArg(final Object[] args, final int argIndex, final int factor) {
        // An index past the end leaves the array unchanged.
        if (args.length <= argIndex) {
            return;
        }
        
        // Integers stay Integer and are multiplied in int arithmetic, so a value above 2147483
        // times 1000 overflows; other Numbers become Double, e.g. Long 3 becomes 3000.0;
        // non-numbers are untouched.
        if (args[argIndex] instanceof Integer) {
            args[argIndex] = ((Integer) args[argIndex]) * factor;
        } else if (args[argIndex] instanceof Number) {
            args[argIndex] = ((Number) args[argIndex]).doubleValue() * factor;
        }
    }

    private void sendStreamCommand(final StreamState s, final String command, final Object arg) {
   	    // Uses the stream's chunk stream id and server stream id with the connection's object
   	    // encoding.
   	    this.sendInvoke(0, s.chunkStreamId, s.streamId, command, null, arg, null);    // no responder, the response is not tracked
    }

    /**
     * Catches any exception, not only I/O; the boolean result reports success, though the session
     * listener ignores it.
     */
    private boolean trySendSharedObject(final SharedObjectMessage message, final NetConnectionHandler handler) {
        try {
            this.protocol.sendSharedObject(message, this.connection.objectEncoding());
            return true;
        } catch (final Exception e) {
            this.reportIoError(handler, "Failed to send SharedObject message: " + message, e);
            return false;
        }
    }

    private static Object[] toArgs(final Object streamNameAndArgs) {
        // A single non-array value is wrapped as the only argument and is not scaled.
        if (!(streamNameAndArgs instanceof Object[])) {
            return new Object[] {streamNameAndArgs};
        }
        
        final Object[] allArgs = (Object[]) streamNameAndArgs;
        
        // The copy keeps the caller's array unchanged when the scaling below rewrites elements;
        // index 0, the stream name, is never scaled.
        final Object[] args = new Object[allArgs.length];
        for (int i = 0; i < args.length; i++) {
            args[i] = allArgs[i];
        }
    
        scaleNumericArg(args, 1, 1000);
        scaleNumericArg(args, 2, 1000);

        return args;
    }
    
    /**
     * Closes the connection at most once: state 5 with the empty layer marks it closed, so repeated calls from close,
     * I/O errors and lost-connection events return early. The status handler is captured before it
     * is nulled so the closing event can still be delivered after all fields are cleared.
     */
    private synchronized void resetConnection(final Map<String, Object> reason) {
        // synchronized so that a user close and close tasks triggered by errors on the dispatcher
        // cannot interleave their teardown.
        if (this.getState() == 5 && this.protocol == emptyProtocol) {
            return;
        }
        
        final NetConnectionHandler s = this.statusHandler;
        
        this.setState(5);
        
        // The null checks let a reset run even when connect never created these collections.
        if (this.invocations != null) {
            this.invocations.clear();
        }
        if (this.sharedObjects != null) {
            this.sharedObjects.clear();
        }
        if (this.streams != null) {
            this.streams.clear();
        }
        if (this.protocol != emptyProtocol) {                               
            // Info is saved before closing so getLayerInfo can still answer afterwards.
            this.layerInfo = this.protocol.getInfo();                               
            // The listener is detached before close so events raised while closing do not re-enter
            // this object.
            this.protocol.setListener((ProtocolLayer.Listener) null);
            this.protocol.close();
        }
        
        this.dispatcher     = null;
        this.connection     = null;
        this.statusHandler  = null;    
        this.protocol       = emptyProtocol;                              
        
        if (s != null) {
            // A null reason becomes a default Closed status; the handler captured above receives
            // it even though the field is now null.
            s.onNetStatus(reason == null ? NetStatus.status("NetConnection.Connect.Closed", "NetConnection.Connect.Closed") : reason);                                   
        }
    }

    /**
     * Creates and initializes protocol layer.
     * 
     * @param config
     *            parameters intended to configure protocol layer.
     * @param listener
     *            a chunk stream listener.
     * @return a protocol layer.
     */
    private ProtocolLayer createProtocolLayer(final Map<String, Object> config, final ChunkStream.Listener listener) {
        // The receive and send buffer sizes come from configuration; a missing key throws
        // NullPointerException on unboxing.
        final RtmpProtocol layer = new RtmpProtocol(
        		   (Integer) config.get("rcvBufSize"),
		           (Integer) config.get("sndBufSize")
                 );

        // The handshakeTimeout value is the one passed to setPingInterval.
        layer.setPingInterval(  (Integer) config.get("handshakeTimeout"));
        layer.setInactivityTimeout(      (Integer) config.get("inactivityTimeout"));
        layer.setMaxPacketSize( (Integer) config.get("maxRtmpPacketSize"));
        layer.setUseMediaTimestamps(     (Boolean) config.get("enableMediaStreamAbsoluteTimestamp"));
        layer.setUseSequentialTimestamps((Boolean) config.get("setFirstMediaFrameRtimeToZero"));
        layer.setObjectCreator(        (IObjectCreator) config.get("objectCreator"));
        // The acknowledgement handler becomes the chunk stream monitor, so byte counts it reports
        // are answered with acknowledgements.
        layer.setMonitor(listener);

        return layer;
    }

    private void checkBeans() throws IllegalArgumentException {
        // Throws before any connection state is created.
        if (this.dispatcher == null) {
            throw new IllegalArgumentException("Dispatcher bean is null!");
        }
        if (this.logger == null) {
            throw new IllegalArgumentException("Logger bean is null!");
        }
        if (this.methodInvoker == null) {
            throw new IllegalArgumentException("Method Invoker bean is null!");
        }
    }

    private StreamState awaitStream(final INetStream netStream) {
        // Fast path for a stream whose createStream reply has already arrived.
        StreamState s = this.getStream(netStream);
        if (s != null) {
            return s;
        }
        
        // poll until the stream is created or the timeout expires
        final long started = System.currentTimeMillis();
        // Polls about every millisecond for up to 30000 ms, blocking the calling thread;
        // InterruptedException is swallowed, which clears the interrupt flag, and the loop goes
        // on.
        do {
            s = this.getStream(netStream);
            if (s != null) {
                return s;
            }
            try {
                Thread.sleep(1);                     
            } catch (final Exception e) {
            }
        } while (System.currentTimeMillis() - started <= 30000L);
        
        // After the timeout the callers return without sending anything.
        return null;
    }
    
    private void reportIoError(final NetConnectionHandler handler, final String message, final Exception exception) {
        // Logged at once on the calling thread; the handler call and the close happen later on the
        // dispatcher, and without a dispatcher only the log entry remains.
        this.logger.log(0, message, exception);

        this.runAsync("onIOError", new Runnable() {
            @Override
            public void run() {
                // The handler passed in gets the message plus the exception text; the status
                // handler field is read when the task runs, not when it was scheduled.
                handler.onIOError(message + (exception == null ? "" : (" : " + exception.getMessage())));
                
                // Every reported I/O error therefore ends with the connection closed and a Closed
                // status giving the message as cause.
                NetConnectionImpl.this.reportNetStatus(
                        NetConnectionImpl.this.statusHandler,
                        NetStatus.status(
                            "NetConnection.Connect.Closed",
                            "Closed 'cause of I/O error: " + message
                        ),
                        true
                        );
            }
        });
    }

    private void reportNetStatus(final NetConnectionHandler handler, final Map<String, Object> information, final boolean reset) {
        this.runAsync("onNetStatus", new Runnable() {
            @Override
            public void run() {
                // With reset set, close closes shared objects and streams and hands the
                // information to resetConnection as the reason delivered to the status handler.
                if (reset) {
                    NetConnectionImpl.this.close(information);
                }
            }
        });
    }
    
    /**
     * Bridges the method invoker's outcome back to the server as a reply that carries the original
     * invoke id.
     */
    private final class InvokeCallback implements IMethodInvoker.ICallback {

        private final InvokeMessage message;

        public InvokeCallback(final InvokeMessage message) {
            this.message = message;
        }

        @Override
        public void onException(final Exception exception) {
            // Failures are logged with the method name and the combined command object and
            // arguments.
            NetConnectionImpl.this.logger.log(2, "Method invocation failure", exception, this.message.name, Arrays.toString(ValueUtils.concat(this.message.commandObject, this.message.arguments)));
            
            // Id 0 marks a notification, so no reply is sent.
            if (this.message.invokeId == 0) {
                return;
            }
            
            // Every failure is answered with the same NetConnection.Call.Failed status saying "Not
            // found", whatever the exception was.
            NetConnectionImpl.this.sendInvoke(this.message.invokeId, 0, 0, "_error", null, NetStatus.error("NetConnection.Call.Failed", "Not found"), null);
        }

        @Override
        public void onResult(final Object result) {
            if (this.message.invokeId == 0) {
                return;
            }
            
            // The result goes back as _result on chunk stream 0 and stream 0.
            NetConnectionImpl.this.sendInvoke(this.message.invokeId, 0, 0, "_result", null, result, null);
        }

    }

    private final class ConnectResponder implements Responder {

        public ConnectResponder() {
        }

        @Override
        public void onResult(final Object result) {
            // The reply is converted to a map, and only its code decides success.
            final Map<String, Object> info = ValueUtils.toMap(result);
            if ("NetConnection.Connect.Success".equals(info.get("code"))) {
                // On success the configured window acknowledgement size is sent; a failure there
                // is only logged and does not close the connection.
                NetConnectionImpl.this.setState(3);
    
                try {
                    NetConnectionImpl.this.protocol.sendWindowAcknowledgementSize(NetConnectionImpl.this.windowAckSize);
                } catch (final IOException e) {
                    NetConnectionImpl.this.logger.log(2, "Failed to send 'WindowAcknowledgementSize' event", e, NetConnectionImpl.this.windowAckSize);
                }
            } else {
                // Any other code sets state 5 but leaves the layer open; the status handler still
                // gets the info below.
                NetConnectionImpl.this.setState(5);
            }
            // The status handler receives the server's info in both cases.
            NetConnectionImpl.this.statusHandler.onNetStatus(info);
        }

        @Override
        public void onStatus(final Map<String, Object> information) {
            // An _error reply to connect is passed through unchanged.
            NetConnectionImpl.this.statusHandler.onNetStatus(information);
        }

    }

    private final class CreateStreamResponder implements Responder {

        private final INetStream             stream;
        private final NetConnectionHandler          handler;

        public CreateStreamResponder(final INetStream netStream, final NetConnectionHandler handler) {
            this.stream  = netStream;
            this.handler = handler;
        }

        @Override
        public void onResult(final Object result) {
            // Only an Integer result creates a stream; anything else is logged and the net stream
            // stays without state, so a waiting play or publish times out.
            if (result instanceof Integer) {
                final int streamId = (Integer) result;
    
                // Combines the local sequence number with the server's stream id.
                final StreamState s = new StreamState(
                                      NetConnectionImpl.this.nextStreamId.getAndIncrement(),
                                      streamId,
                                      this.stream,
                                      this.handler
                                  );
                ((ClientNetStream) this.stream).setStreamState(s);                                                               
                
                // Adding the state to the list is what lets findStream route incoming messages for
                // this stream id to it.
                NetConnectionImpl.this.streams.add(s);
            } else {
                NetConnectionImpl.this.logger.log(3, "Invalid result for 'createStream' action : " + result, null);
            }
        }

        @Override
        public void onStatus(final Map<String, Object> information) {
            this.handler.onNetStatus(information);
        }

    }

    private final class AcknowledgementHandler extends ChunkStream.ListenerAdapter {
        
        public AcknowledgementHandler() {
        }

        @Override
        public void onBytesReceived(final long byteReceived) {
            try {
                // Each reported byte count is answered with an acknowledgement; a send failure is
                // reported and closes the connection.
                NetConnectionImpl.this.protocol.sendAcknowledgement(byteReceived);
            } catch (final IOException e) {
                NetConnectionImpl.this.reportIoError(NetConnectionImpl.this.statusHandler, "Failed to send 'Acknowledgement' " + byteReceived + " event", e);
            }
        }
        
    }
    
    private final class ProtocolEventListener extends ProtocolLayer.ListenerAdapter {
        
        public ProtocolEventListener() {
        }

        @Override
        public void onIdle() {
            // Flushes every shared object session when the protocol layer reports idle.
            if (NetConnectionImpl.this.sharedObjects.isEmpty()) {                
                return;
            }
            
            for (final SharedObjectSession sessionLogic : NetConnectionImpl.this.sharedObjects) {
                sessionLogic.flush();                         
            }
        }
        
        @Override
        public void onSetChunkSize(final int streamId, final int chunkSize) {
            NetConnectionImpl.this.logger.log(0, "onSetChunkSize", null, chunkSize);
            
            // Sizes outside 128 to 65536 are logged and ignored: 64 is rejected, while 4096
            // becomes the write chunk size.
            if (chunkSize < 128 || chunkSize > 65536) {
                NetConnectionImpl.this.logger.log(2, "Invalid chunk size", null, chunkSize);
                return;
            }
            
            NetConnectionImpl.this.protocol.setWriteChunkSize(chunkSize);
        }
        
        @Override
        public void onInvoke(final int chunkStreamId, final int streamId, final InvokeMessage message) {
            // Connection-level invokes use the connection's client object as the invocation
            // context.
            NetConnectionImpl.this.dispatchInvoke(streamId, NetConnectionImpl.this.connection.client(), message);
        }

        @Override
        public void onAudioData(final int chunkStreamId, final int streamId, final MediaData data) {
            // Routed by stream id; an unknown id falls back to the placeholder's empty video
            // without logging.
            NetConnectionImpl.this.findStream(streamId, false, data).video.onAudioData(data);
        }

        @Override
        public void onError(final int errorCode, final String reason, final Exception cause) {
            // Error codes 3 and above are ignored; lower codes are logged with their cause.
            if (errorCode >= 3) {
                return;
            }
            NetConnectionImpl.this.logger.log(3, reason, cause);
        }

        @Override
        public void onUnknownMessage(final int chunkStreamId, final int streamId, final int type, final byte[] data, final Exception cause) {
            // The raw payload is logged as its byte list.
            NetConnectionImpl.this.logger.log(3, "onUnknownMessage", cause, Arrays.toString(data));
        }

        @Override
        public void onChunkHeader(final ChunkHeader hdr) {
        }

        @Override
        public void onAcknowledgement(final int chunkStreamId, final long byteReceived) {
            NetConnectionImpl.this.logger.log(0, "onAcknowledgement", null, byteReceived);
            
            // The status handler is null after close; the task reads the field again when it runs.
            if (NetConnectionImpl.this.statusHandler != null) {
                NetConnectionImpl.this.runAsync("onAcknowledgement", new Runnable() {
                    @Override
                    public void run() {
                        NetConnectionImpl.this.statusHandler.onAcknowledgement(byteReceived, NetConnectionImpl.this.protocol.getStatistics().getBytesRead());
                    }
                });
            }
        }
        
        @Override
        public void onConnectionClosed(final String reason) {
            // A remote close closes this side too, passing the reason on in a Closed status.
            NetConnectionImpl.this.reportNetStatus(NetConnectionImpl.this.statusHandler, NetStatus.status("NetConnection.Connect.Closed", reason), true);
        }
        
        @Override
        public void onUserControlMessage(final int streamId, final UserControlMessage message) {
            switch (message.type) {
            case UserControlMessage.STREAM_BEGIN: {                                        // stream begin
                final int id = message.param1;
                // Ids of 0 or less are skipped; an unknown positive id resolves to the
                // placeholder, which is treated as playing.
                if (id > 0) {                                // NOT A CONTROL STREAM
                    final StreamState s = NetConnectionImpl.this.findStream(id, false, message);
                    if (!s.publishing) {
                        // A playing stream's video is cleared on stream begin and its buffer
                        // length is sent again.
                        s.video.clear();
                        NetConnectionImpl.this.sendUserControl(new UserControlMessage(UserControlMessage.SET_BUFFER_LENGTH, s.streamId, s.getBufferLength()));
                    }
                }
                break;
            }
            case UserControlMessage.STREAM_EOF: {                                        // stream end
                final int id = message.param1;
                if (id > 0) {                                // NOT A CONTROL STREAM
                    final StreamState s = NetConnectionImpl.this.findStream(id, false, null);
                    if (!s.publishing) {
                    	// Stream EOF clears only the play buffer of a playing stream.
                    	s.video.clearPlayBuffer();   
                    }
                }
                break;
            }
            case UserControlMessage.STREAM_IS_RECORDED: {                                        // stream is recorded
                final int id = message.param1;
                if (id > 0) {                                // NOT A CONTROL STREAM
                    final StreamState s = NetConnectionImpl.this.findStream(id, false, null);
                    if (!s.publishing) {
                        // A recorded-stream notice resets the video of a playing stream.
                        s.video.reset();               
                    }
                }
                break;
            }
            case UserControlMessage.PING_REQUEST:                                          // ping request, answered with a ping response
                // The ping response echoes the request's parameter.
                NetConnectionImpl.this.sendUserControl(new UserControlMessage(UserControlMessage.PING_RESPONSE, message.param1));
                break;
            case UserControlMessage.SWF_VERIFY_REQUEST:                                         // verification request, answered with type 27
                final UserControlMessage response = new UserControlMessage(UserControlMessage.SWF_VERIFY_RESPONSE, -1);
                // The verification data comes from the protocol's encryption info; when there is
                // none, nothing is sent.
                response.data = ((RtmpProtocol) NetConnectionImpl.this.protocol).getEncryptionInfo().verificationData;                            
                if (response.data == null) {
                    return;
                }
                NetConnectionImpl.this.sendUserControl(response);
                break;
            default:
                NetConnectionImpl.this.logger.log(0, "onUserControlMessage", null, message);                
                break;
            }
        }

        @Override
        public void onIOError(final String message, final Exception cause) {
            // Transport I/O errors close the connection through reportIoError.
            NetConnectionImpl.this.reportIoError(NetConnectionImpl.this.statusHandler, message, cause);
        }

        @Override
        public void onSharedObjectMessage(final int chunkStreamId, final SharedObjectMessage sharedObject) {
            // Both shared object message variants take the same path by name.
            NetConnectionImpl.this.dispatchSharedObjectUpdate(sharedObject);
        }

        @Override
        public void onLog(final String message, final Object... args) {
            NetConnectionImpl.this.logger.log(0, message, null, args);
        }

        @Override
        public void onConnectionLost(final String reason) {
            // A lost connection is handled exactly like a remote close.
            NetConnectionImpl.this.reportNetStatus(NetConnectionImpl.this.statusHandler, NetStatus.status("NetConnection.Connect.Closed", reason), true);
        }
        
        @Override
        public void onStreamInvoke(final int chunkStreamId, final int streamId, final InvokeMessage message) {
            // Stream commands use the stream's client object as context; an unknown id resolves to
            // the placeholder stream's client.
            final StreamState s = NetConnectionImpl.this.findStream(streamId, false, null);
            
            NetConnectionImpl.this.dispatchInvoke(streamId, s.stream.client(), message);
        }
        
        @Override
        public void onVideoData(final int chunkStreamId, final int streamId, final MediaData data) {
            NetConnectionImpl.this.findStream(streamId, false, data).video.onVideoData(data);
        }

        @Override
        public void onFlexSharedObjectMessage(final int chunkStreamId, final SharedObjectMessage sharedObject) {
            NetConnectionImpl.this.dispatchSharedObjectUpdate(sharedObject);
        }

        @Override
        public void onSetPeerBandwidth(final int chunkStreamId, final int bandwidth) {
            NetConnectionImpl.this.logger.log(0, "onSetPeerBandwidth", null, bandwidth);
            
            if (NetConnectionImpl.this.statusHandler != null) {
                NetConnectionImpl.this.statusHandler.onPeerBandwidth(bandwidth);
            }
        }
        
        @Override
        public void onFlexInvoke(final int chunkStreamId, final int streamId, final InvokeMessage message) {
            NetConnectionImpl.this.dispatchInvoke(streamId, NetConnectionImpl.this.connection.client(), message);
        }

        @Override
        public void onWindowAcknowledgementSize(final int streamId, final int acknowledgementWindowSize) {
            NetConnectionImpl.this.logger.log(0, "onWindowAcknowledgementSize", null, acknowledgementWindowSize);
            
            // The acknowledgement window is half the server's size but at least 65536: 2500000
            // gives 1250000, while 100000 halves to 50000 and is raised to 65536.
            NetConnectionImpl.this.protocol.getStatistics().setAcknowledgementWindow(Math.max(65536, acknowledgementWindowSize / 2));
            
            if (NetConnectionImpl.this.statusHandler != null) {
                NetConnectionImpl.this.statusHandler.onWindowAcknowledgementSize(acknowledgementWindowSize);
            }
        }
        
        @Override
        public void onFlvData(final int chunkStreamId, final int streamId, final MediaData data) {
            // Aggregate data is routed by stream id, like audio and video.
            NetConnectionImpl.this.findStream(streamId, false, data).video.onFlvData(data);
        }

        @Override
        public void onDataMessage(final int chunkStreamId, final int streamId, final InvokeMessage message) {
            // Data messages on stream 0 use the connection's client as context; others use the
            // stream's client, or the placeholder's when the id is unknown.
            if (streamId == 0) {
                NetConnectionImpl.this.dispatchInvoke(streamId, NetConnectionImpl.this.connection.client(), message);
            } else {
                final StreamState s = NetConnectionImpl.this.findStream(streamId, false, null);
                
                NetConnectionImpl.this.dispatchInvoke(streamId, s.stream.client(), message);
            }
        }
    }

}
