/*
 * Keeps a listener list that subclasses feed with fireOnAudioData.
 */
package com.quanoria.uv.client.microphone;

import com.quanoria.uv.stream.MediaData;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of audio sources: hands each encoded audio packet to the attached listeners (the streams
 * that publish it).
 */
public abstract class AbstractMicrophone {

    public interface Listener {
        void onAudioData(MediaData data);
    }

    /**
     * Copy-on-write, so adding or removing a listener mid-delivery is allowed; the loop keeps its
     * starting snapshot.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();

    public void addListener(final Listener listener) {
        this.listeners.add(listener);
    }

    public void removeListener(final Listener listener) {
        this.listeners.remove(listener);
    }

    protected void fireOnAudioData(final MediaData data) {
        // All listeners receive the same MediaData in add order; an exception from one skips those
        // after it.
        for (final Listener listener : this.listeners) {
            listener.onAudioData(data);
        }
    }
}
