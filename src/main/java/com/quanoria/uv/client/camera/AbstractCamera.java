/*
 * Keeps a listener list that subclasses push packets to with fireOnVideoData.
 */
package com.quanoria.uv.client.camera;

import com.quanoria.uv.stream.MediaData;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of video sources: hands each encoded video packet to the attached listeners (the streams
 * that publish it).
 */
public abstract class AbstractCamera {

    public interface Listener {
        void onVideoData(MediaData data);
    }

    /**
     * Copy-on-write, so listeners can change during delivery; a running loop keeps the snapshot it
     * started with.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();

    public void addListener(final Listener listener) {
        this.listeners.add(listener);
    }

    public void removeListener(final Listener listener) {
        this.listeners.remove(listener);
    }

    protected void fireOnVideoData(final MediaData data) {
        // Each listener gets the same MediaData in add order; one that throws stops delivery to
        // the rest.
        for (final Listener listener : this.listeners) {
            listener.onVideoData(data);
        }
    }
}
