/*
 * Holds a copy-on-write listener list and protected fire methods; subclasses implement play and
 * call the matching fire method as a stream starts, delivers audio or video, stops, fails or times
 * out. Every event carries a time that is passed through unchanged, plus the stream where one
 * applies. release only empties the list.
 */
package com.quanoria.uv.stream.support;

import com.quanoria.uv.stream.IMediaStream;
import com.quanoria.uv.stream.MediaData;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays media streams in time and tells its listeners about the packets and the play state.
 */
public abstract class AbstractMediaStreamController {

    public interface Listener {
        void onStart(long time, IMediaStream stream);

        void onStop(long time, IMediaStream stream);

        void onRelease(long time);

        void onAudioData(long time, MediaData data);

        void onVideoData(long time, MediaData data);

        void onException(long time, IMediaStream stream, Exception e);

        void onTimeout(long time, IMediaStream stream, long timeout);
    }

    /**
     * Concrete rather than abstract, so it can be instantiated as a listener that ignores
     * everything, or subclassed for a few events.
     */
    public static class ListenerAdapter implements Listener {
        @Override
        public void onStart(final long time, final IMediaStream stream) {
        }

        @Override
        public void onStop(final long time, final IMediaStream stream) {
        }

        @Override
        public void onRelease(final long time) {
        }

        @Override
        public void onAudioData(final long time, final MediaData data) {
        }

        @Override
        public void onVideoData(final long time, final MediaData data) {
        }

        @Override
        public void onException(final long time, final IMediaStream stream, final Exception e) {
        }

        @Override
        public void onTimeout(final long time, final IMediaStream stream, final long timeout) {
        }
    }

    /**
     * Copy-on-write, so listeners may be added or removed while an event is being fired; each
     * firing loop uses the snapshot it began with.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();

    /**
     * Starts delivering the stream's packets; a negative maxQueueTime means no limit.
     */
    public abstract void play(IMediaStream stream, long maxQueueTime);

    public void addListener(final Listener listener) {
        this.listeners.add(listener);
    }

    public void removeListener(final Listener listener) {
        this.listeners.remove(listener);
    }

    /**
     * Clears the listeners without firing onRelease, so a subclass that reports a release must
     * fire it before calling this; afterwards no listener is left to hear it.
     */
    public void release() {
        this.listeners.clear();
    }

    protected void fireOnStart(final long time, final IMediaStream stream) {
        // Listeners are called in the order added; an exception from one propagates and skips the
        // rest.
        for (final Listener l : this.listeners) l.onStart(time, stream);
    }

    protected void fireOnStop(final long time, final IMediaStream stream) {
        for (final Listener l : this.listeners) l.onStop(time, stream);
    }

    protected void fireOnRelease(final long time) {
        for (final Listener l : this.listeners) l.onRelease(time);
    }

    protected void fireOnAudioData(final long time, final MediaData data) {
        for (final Listener l : this.listeners) l.onAudioData(time, data);
    }

    protected void fireOnVideoData(final long time, final MediaData data) {
        for (final Listener l : this.listeners) l.onVideoData(time, data);
    }

    protected void fireOnException(final long time, final IMediaStream stream, final Exception e) {
        // The exception is only passed along; nothing here stops or releases the stream.
        for (final Listener l : this.listeners) l.onException(time, stream, e);
    }

    protected void fireOnTimeout(final long time, final IMediaStream stream, final long timeout) {
        for (final Listener l : this.listeners) l.onTimeout(time, stream, timeout);
    }
}
