/*
 * Gathers everything a client does over one connection in one interface: connection-level calls,
 * per-stream calls that each name the INetStream they act on, and shared-object calls keyed by the
 * ISharedObject. None of the actions returns a result; connect, createStream and
 * connectSharedObject take a NetConnectionHandler, and call takes a Responder.
 */
package com.quanoria.uv.client.connection;

import com.quanoria.uv.ProtocolLayerInfo;
import com.quanoria.uv.Responder;
import com.quanoria.uv.chunk.StreamConnection;
import com.quanoria.uv.client.INetConnection;
import com.quanoria.uv.client.INetStream;
import com.quanoria.uv.client.ISharedObject;
import com.quanoria.uv.client.IVideo;
import com.quanoria.uv.stream.MediaData;

import java.util.Map;

/**
 * The operations of an RTMP client connection: connecting, calls, streams and shared objects.
 */
public interface ClientApi {

    /**
     * The StreamConnection is passed in, so the transport exists before this call; connectArgs may
     * be empty.
     */
    void connect(INetConnection netConnection, StreamConnection connection, String tcUrl, String app, NetConnectionHandler handler, Object... connectArgs);

    void close(Map<String, Object> reason);

    void call(String name, Responder responder, Object... args);

    void setChunkSize(int chunkSize);

    ProtocolLayerInfo getLayerInfo();

    int getBytesReceived();

    void createStream(INetConnection netConnection, INetStream netStream, NetConnectionHandler handler);

    void publish(INetStream netStream, String name, String type);

    /**
     * The stream name and any further play arguments arrive together in one varargs array.
     */
    void play(INetStream netStream, IVideo video, Object... streamNameAndArgs);

    /**
     * The offset is a double, so fractional positions can be requested.
     */
    void seek(INetStream netStream, double offset);

    void pause(INetStream netStream);

    void resume(INetStream netStream);

    void closeStream(INetStream netStream);

    /**
     * receiveAudio and receiveVideo each switch one kind of media on or off for a stream by flag.
     */
    void receiveAudio(INetStream netStream, boolean flag);

    void receiveVideo(INetStream netStream, boolean flag);

    void send(INetStream netStream, String handlerName, Object... args);

    void sendAudio(INetStream netStream, MediaData audio);

    void sendVideo(INetStream netStream, MediaData video);

    void sendData(INetStream netStream, MediaData data);

    int getBufferLength(INetStream netStream);

    int getVideoBufferLength(INetStream netStream);

    int getDataBufferLength(INetStream netStream);

    void connectSharedObject(INetConnection netConnection, ISharedObject sharedObject, String shid, NetConnectionHandler handler);

    Map<String, Object> getSharedObjectData(ISharedObject sharedObject);

    int getSharedObjectSize(ISharedObject sharedObject);

    void setSharedObjectProperty(ISharedObject sharedObject, String propertyName, Object value);

    void sendSharedObjectEvent(ISharedObject sharedObject, String name, Object... args);

    void closeSharedObjectManager(ISharedObject sharedObject);
}
