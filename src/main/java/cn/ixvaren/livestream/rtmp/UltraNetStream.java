/*
 * Represents one stream on an UltraNetConnection's engine. The commands that talk to the server,
 * publish and the close request, run in order on a single-thread executor. Camera and microphone
 * frames are sent straight from the sources' callbacks. The engine tracks the stream state through
 * getStreamState and setStreamState, and StreamHandler relays the stream's events to listeners.
 */
package cn.ixvaren.livestream.rtmp;

import com.quanoria.uv.client.INetStream;
import com.quanoria.uv.client.camera.AbstractCamera;
import com.quanoria.uv.client.connection.ClientNetStream;
import com.quanoria.uv.client.connection.DefaultHandler;
import com.quanoria.uv.client.connection.StreamState;
import com.quanoria.uv.client.microphone.AbstractMicrophone;
import com.quanoria.uv.stream.MediaData;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A stream of an {@link UltraNetConnection}. Creating it asks the server for a stream; publish
 * waits for that stream on a thread of its own, so it may be called from a connection event.
 * Media of an attached camera and microphone are sent while the stream publishes.
 */
public class UltraNetStream implements ClientNetStream, AbstractCamera.Listener, AbstractMicrophone.Listener {

    private final UltraNetConnection mConnection;
    private final List<INetStream.Listener> mListeners = new CopyOnWriteArrayList<INetStream.Listener>();
    /**
     * One thread with an unbounded queue, so a close queued after a publish always runs after it.
     */
    private final ThreadPoolExecutor mCommands = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
            new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    return new Thread(r, "rtmp-stream");
                }
            });
    /**
     * Volatile so that a state set on one thread is seen by readers on other threads.
     */
    private volatile StreamState mState;
    private AbstractCamera mCamera;
    private AbstractMicrophone mMicrophone;

    public UltraNetStream(UltraNetConnection connection) {
        // Lets the command thread exit after a second of idleness instead of living as long as the
        // object.
        mCommands.allowCoreThreadTimeOut(true);
        mConnection = connection;
        // The server-side stream is requested as soon as the object is built, before any listener
        // can be added.
        mConnection.impl().createStream(connection, this, new StreamHandler());
    }

    public void addEventListener(INetStream.ListenerAdapter listener) {
        mListeners.add(listener);
    }

    public void removeEventListener(INetStream.ListenerAdapter listener) {
        mListeners.remove(listener);
    }

    /**
     * Publishes the stream under name; type is "live", "record" or "append".
     */
    public void publish(final String name, final String type) {
        // After close() the executor is shut down, so a later publish is rejected by execute with
        // RejectedExecutionException.
        mCommands.execute(new Runnable() {
            @Override
            public void run() {
                mConnection.impl().publish(UltraNetStream.this, name, type);
            }
        });
    }

    public void attachCamera(AbstractCamera camera) {
        // The previous camera is unhooked first so its frames stop reaching this stream; passing
        // null only detaches.
        if (mCamera != null) mCamera.removeListener(this);
        mCamera = camera;
        if (camera != null) camera.addListener(this);
    }

    public void attachAudio(AbstractMicrophone microphone) {
        if (mMicrophone != null) mMicrophone.removeListener(this);
        mMicrophone = microphone;
        if (microphone != null) microphone.addListener(this);
    }

    @Override
    public void onVideoData(MediaData data) {
        // Sent on the thread the camera delivers frames on, not through the command queue.
        mConnection.impl().sendVideo(this, data);
    }

    @Override
    public void onAudioData(MediaData data) {
        mConnection.impl().sendAudio(this, data);
    }

    /**
     * Closes the stream on the server; closing it again does nothing.
     */
    @Override
    public synchronized void close() {
        // The shut-down executor doubles as the closed flag; synchronized keeps two concurrent
        // calls from both queueing closeStream.
        if (mCommands.isShutdown()) return;
        // Sources are detached first so no frames are sent after the close request is queued.
        attachCamera(null);
        attachAudio(null);
        mCommands.execute(new Runnable() {
            @Override
            public void run() {
                mConnection.impl().closeStream(UltraNetStream.this);
            }
        });
        // shutdown still runs the queued publish and closeStream before the thread ends.
        mCommands.shutdown();
    }

    @Override
    public Object client() {
        return this;
    }

    @Override
    public StreamState getStreamState() {
        return mState;
    }

    @Override
    public void setStreamState(StreamState state) {
        mState = state;
    }

    private class StreamHandler extends DefaultHandler {
        @Override
        public void onNetStatus(Map<String, Object> info) {
            for (INetStream.Listener listener : mListeners) {
                listener.onNetStatus(UltraNetStream.this, info);
            }
        }

        @Override
        public void onIOError(String message) {
            for (INetStream.Listener listener : mListeners) {
                listener.onIOError(UltraNetStream.this, message);
            }
        }
    }
}
