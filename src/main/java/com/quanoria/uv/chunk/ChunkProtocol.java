/*
 * Declares both directions of the RTMP chunk stream. The send methods write the protocol control
 * messages: Set Chunk Size, Acknowledgement, Window Acknowledgement Size, Set Peer Bandwidth and
 * User Control. The two setters change the chunk sizes in use. Listener has one callback per
 * message type, and every callback receives the message timestamp first.
 */
package com.quanoria.uv.chunk;

import com.quanoria.uv.message.InvokeMessage;
import com.quanoria.uv.message.SharedObjectMessage;
import com.quanoria.uv.message.UserControlMessage;
import com.quanoria.uv.stream.MediaData;

import java.io.IOException;

/**
 * <p>
 * The control messages of the RTMP chunk stream, and the listener of every decoded message. Each
 * listener call gets the message timestamp first.
 * </p>
 */
public interface ChunkProtocol {

    /**
     * Stream-level messages take a stream id; control and shared-object messages have none. Audio,
     * video and aggregate payloads arrive as MediaData, and data and command messages as
     * InvokeMessage, each in a plain and an Amf3 form.
     */
    interface Listener {
        void onChunkSize(int timestamp, int chunkSize);

        void onAbort(int timestamp, int chunkStreamId);

        void onAcknowledgement(int timestamp, long sequenceNumber);

        void onUserControl(int timestamp, UserControlMessage message);

        void onWindowAckSize(int timestamp, int windowSize);

        void onPeerBandwidth(int timestamp, int bandwidth);

        void onAudio(int timestamp, int streamId, MediaData audio);

        void onVideo(int timestamp, int streamId, MediaData video);

        void onAmf3Data(int timestamp, int streamId, InvokeMessage data);

        void onAmf3SharedObject(int timestamp, SharedObjectMessage sharedObject);

        void onAmf3Command(int timestamp, int streamId, InvokeMessage command);

        void onData(int timestamp, int streamId, InvokeMessage data);

        void onSharedObject(int timestamp, SharedObjectMessage sharedObject);

        void onCommand(int timestamp, int streamId, InvokeMessage command);

        void onAggregate(int timestamp, int streamId, MediaData aggregate);
    }

    void sendChunkSize(int chunkSize) throws IOException;

    /**
     * The sequence number is a long, wide enough to hold an unsigned 32-bit byte count.
     */
    void sendAcknowledgement(long sequenceNumber) throws IOException;

    void sendWindowAcknowledgementSize(int size) throws IOException;

    void sendPeerBandwidth(int bandwidth) throws IOException;

    void sendUserControl(UserControlMessage userControl) throws IOException;

    /** Sets the chunk size the peer reads with, that is the size of the chunks written. */
    void setReadChunkSize(int readChunkSize);

    /** Sets the chunk size the peer writes with, that is the size of the chunks read. */
    void setWriteChunkSize(int writeChunkSize);
}
