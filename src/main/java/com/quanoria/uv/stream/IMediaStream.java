/*
 * A pull-based source: a caller calls retrieve repeatedly with its IListener until it returns
 * false, and release frees the stream.
 */
package com.quanoria.uv.stream;

/**
 * A source of media packets that hands them out one retrieve call at a time.
 */
public interface IMediaStream {

    /**
     * Passes the next packet(s) to the listener. Returns false at the end of the stream or after an
     * error, which the listener has then been told about.
     */
    boolean retrieve(IListener listener);

    void release();

    /**
     * The end, exception and timeout callbacks each carry a time alongside their cause.
     */
    interface IListener {
        void onAudioData(MediaData data);

        void onVideoData(MediaData data);

        void onNotify(Object notification);

        void onEnd(long time);

        void onException(long time, Exception e);

        void onTimeout(long time, long timeout);
    }

    /**
     * Abstract with empty bodies for every callback, so a listener overrides only the events it
     * needs.
     */
    abstract class ListenerAdapter implements IListener {
        @Override
        public void onAudioData(final MediaData data) {
        }

        @Override
        public void onVideoData(final MediaData data) {
        }

        @Override
        public void onNotify(final Object notification) {
        }

        @Override
        public void onEnd(final long time) {
        }

        @Override
        public void onException(final long time, final Exception e) {
        }

        @Override
        public void onTimeout(final long time, final long timeout) {
        }
    }
}
