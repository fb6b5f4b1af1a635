/*
 * Wraps one IjkMediaPlayer behind the MediaPlayerControl interface that MediaController drives.
 * setVideoPath stores the path, and openVideo builds a new player for it whose callbacks update
 * this view's state before reaching the host's listeners. The surface may exist before or after
 * the player, so both the SurfaceHolder callback and openVideo attach the display. prepared guards
 * every call into the player, and startWhenPrepared holds a start() that came too early until
 * onPrepared runs.
 */
package tv.danmaku.ijk.media.player.videoview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.IOException;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * The app's video view: plays a path or URL through an {@link IMediaPlayer} on its surface and drives
 * an {@link AndroidMediaController}.
 */
public class IjkVideoView extends FrameLayout implements android.widget.MediaController.MediaPlayerControl {

    /** The video view's playback settings; background play is off. */
    public static class Settings {
        /**
         * Always false, so callers never keep playing after the view is gone.
         */
        public boolean getEnableBackgroundPlay() {
            return false;
        }
    }

    /** Holder of the on-screen debug display; this view shows none. */
    public static class HudViewHolder {
        /**
         * Does nothing with the player it is given.
         */
        public void setMediaPlayer(IMediaPlayer mediaPlayer) {
        }
    }

    private final Settings settings = new Settings();
    private final SurfaceView surfaceView;
    /**
     * Null while no surface exists, so openVideo only attaches a display that is really there.
     */
    private SurfaceHolder surfaceHolder;
    private IMediaPlayer mediaPlayer;
    private String path;
    private boolean prepared;
    private boolean startWhenPrepared;
    private AndroidMediaController mediaController;

    private IMediaPlayer.OnPreparedListener onPreparedListener;
    private IMediaPlayer.OnCompletionListener onCompletionListener;
    private IMediaPlayer.OnErrorListener onErrorListener;
    private IMediaPlayer.OnInfoListener onInfoListener;

    public IjkVideoView(Context context) {
        this(context, null);
    }

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                surfaceHolder = holder;
                // A player created before the surface existed gets its display at this point.
                if (mediaPlayer != null) mediaPlayer.setDisplay(holder);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                surfaceHolder = null;
                // Detached so the player does not draw into a destroyed surface.
                if (mediaPlayer != null) mediaPlayer.setDisplay(null);
            }
        });
        addView(surfaceView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setVideoPath(String path) {
        this.path = path;
        openVideo();
    }

    private void openVideo() {
        if (path == null) return;
        // Any earlier player is released first, and prepared is reset so the controls do not reach
        // the new player before onPrepared.
        release();
        IjkMediaPlayer player = new IjkMediaPlayer();
        mediaPlayer = player;
        player.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer mp) {
                prepared = true;
                if (onPreparedListener != null) onPreparedListener.onPrepared(mp);
                // Carries out a start() that was called before preparation finished.
                if (startWhenPrepared) start();
            }
        });
        player.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer mp) {
                // Hides the controls when playback reaches the end.
                if (mediaController != null) mediaController.hide();
                if (onCompletionListener != null) onCompletionListener.onCompletion(mp);
            }
        });
        player.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer mp, int what, int extra) {
                // After an error the player counts as unprepared: getDuration returns -1, and
                // seekTo and pause do nothing.
                prepared = false;
                // Returns false when no listener is set or the listener does not handle the error.
                return onErrorListener != null && onErrorListener.onError(mp, what, extra);
            }
        });
        player.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(IMediaPlayer mp, int what, int extra) {
                return onInfoListener != null && onInfoListener.onInfo(mp, what, extra);
            }
        });
        try {
            player.setDataSource(path);
            if (surfaceHolder != null) player.setDisplay(surfaceHolder);
            // Returns at once; the onPrepared listener above sets prepared later.
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            if (onErrorListener != null) {
                // Setup failures reach the host's error listener as an unknown I/O error, the same
                // way player errors do; with no listener they are dropped.
                onErrorListener.onError(player, IMediaPlayer.MEDIA_ERROR_UNKNOWN, IMediaPlayer.MEDIA_ERROR_IO);
            }
        }
    }

    private void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
    }

    public void setMediaController(AndroidMediaController controller) {
        // The old controller is hidden before it is replaced.
        if (mediaController != null) mediaController.hide();
        mediaController = controller;
        // The controller reads position and duration from this view and lays itself over it.
        controller.setMediaPlayer(this);
        controller.setAnchorView(this);
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener l) {
        onPreparedListener = l;
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener l) {
        onCompletionListener = l;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener l) {
        onErrorListener = l;
    }

    public void setOnInfoListener(IMediaPlayer.OnInfoListener l) {
        onInfoListener = l;
    }

    @Override
    public void start() {
        if (prepared) {
            mediaPlayer.start();
            startWhenPrepared = false;
        } else {
            // Remembered here; onPrepared calls start again.
            startWhenPrepared = true;
        }
    }

    @Override
    public void pause() {
        if (prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        // A pause before preparation cancels a pending start.
        startWhenPrepared = false;
    }

    /** Opens the video again, e.g. when the screen comes back. */
    public void resume() {
        // Builds a new player from the stored path and prepares it again; no position carries over
        // to the new player. Does nothing when no path is set.
        openVideo();
    }

    public void stopPlayback() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }
        release();
        // No pending start survives a stop.
        startWhenPrepared = false;
    }

    public IMediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    public Settings getSettings() {
        return settings;
    }

    public HudViewHolder getHudViewHolder() {
        // Always null, so callers must check before using it.
        return null;
    }

    @Override
    public int getDuration() {
        // -1 until prepared; MediaController's updateProgress skips durations that are not
        // positive.
        return prepared ? (int) mediaPlayer.getDuration() : -1;
    }

    @Override
    public int getCurrentPosition() {
        // The player's millisecond position is cast to int.
        return prepared ? (int) mediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public void seekTo(int pos) {
        if (prepared) mediaPlayer.seekTo(pos);
    }

    @Override
    public boolean isPlaying() {
        return prepared && mediaPlayer.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        // Always 0: no buffering progress is reported.
        return 0;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }
}
