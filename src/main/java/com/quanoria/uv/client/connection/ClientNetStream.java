/*
 * Lets the connection attach its StreamState to the stream object, so the stream's ids, handler
 * and video sink travel with it.
 */
package com.quanoria.uv.client.connection;

import com.quanoria.uv.client.INetStream;

/**
 * A stream of a {@link NetConnectionImpl}: it carries the connection's state of it, which is set
 * once the server has created the stream.
 */
public interface ClientNetStream extends INetStream {

    StreamState getStreamState();

    void setStreamState(StreamState state);
}
