/*
 * Builds its own bottom bar in code: a play/pause button, a seek bar of 1000 steps, and optional
 * danmaku and expand buttons, all hidden at first. show and hide drive two Runnables posted on
 * this view: hideRunnable for the timeout, and progressRunnable, which moves the seek bar every
 * 500 ms while the controls are shown and not being dragged. The player from setMediaPlayer
 * supplies duration and position and receives start, pause and seek; with no player set these do
 * nothing. User actions reach the callback after the player has been told.
 */
package tv.danmaku.ijk.media.player.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * Play/pause, seek, full-screen and danmaku controls laid over a video view; it tells its
 * {@link MediaControllerCallback} what the user did and when it is shown or hidden.
 */
public class MediaController extends FrameLayout {

    public interface MediaControllerCallback {
        void onShowen();

        void onHidden();

        void onPlay();

        void onPause();

        void onExpandOrCollapse(boolean expand);

        void onShowOrHideDanmaku(boolean isShow);

        void onStartTrackingTouch();

        void onStopTrackingTouch(long position);

        void onProgressChanged(long position);
    }

    /**
     * Resolution of the seek bar: progress runs from 0 to 1000 across the whole duration.
     */
    private static final int PROGRESS_STEPS = 1000;
    private static final int UPDATE_INTERVAL_MS = 500;

    private android.widget.MediaController.MediaPlayerControl player;
    private MediaControllerCallback callback;
    private final ImageButton btnPlay;
    private final SeekBar seekBar;
    private boolean showing;
    private boolean dragging;
    private boolean expand;
    /**
     * Starts true, so the first press of the danmaku button reports false; expand starts false, so
     * its first press reports true.
     */
    private boolean danmakuShown = true;

    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Stops posting itself once the controls are hidden or a drag begins; show() starts
            // the loop again.
            if (showing && !dragging) {
                updateProgress();
                postDelayed(this, UPDATE_INTERVAL_MS);
            }
        }
    };

    public MediaController(Context context, boolean useFastForward, boolean showExpandButton,
                           boolean showDanmakuButton) {
        super(context);
        LinearLayout bar = new LinearLayout(context);
        bar.setBackgroundColor(0x99000000);
        addView(bar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        btnPlay = new ImageButton(context);
        // Shows the pause icon at first; togglePlay switches it on each press.
        btnPlay.setImageResource(android.R.drawable.ic_media_pause);
        btnPlay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlay();
            }
        });
        bar.addView(btnPlay);

        seekBar = new SeekBar(context);
        seekBar.setMax(PROGRESS_STEPS);
        seekBar.setOnSeekBarChangeListener(seekListener);
        bar.addView(seekBar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        if (showDanmakuButton) {
            ImageButton btnDanmaku = new ImageButton(context);
            btnDanmaku.setImageResource(android.R.drawable.ic_menu_edit);
            btnDanmaku.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    danmakuShown = !danmakuShown;
                    if (callback != null) callback.onShowOrHideDanmaku(danmakuShown);
                }
            });
            bar.addView(btnDanmaku);
        }
        if (showExpandButton) {
            ImageButton btnExpand = new ImageButton(context);
            btnExpand.setImageResource(android.R.drawable.ic_menu_zoom);
            btnExpand.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    expand = !expand;
                    if (callback != null) callback.onExpandOrCollapse(expand);
                }
            });
            bar.addView(btnExpand);
        }
        setVisibility(View.GONE);
    }

    public void setCallback(MediaControllerCallback callback) {
        this.callback = callback;
    }

    public void setMediaPlayer(android.widget.MediaController.MediaPlayerControl player) {
        this.player = player;
    }

    /** Lays the controls over the bottom of the given view. */
    public void setAnchorView(ViewGroup anchor) {
        // A view can have only one parent, and addView throws IllegalStateException on a view that
        // still has one.
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        // Fills the anchor; the bar's bottom gravity keeps it at the foot of the video.
        anchor.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public boolean isShowing() {
        return showing;
    }

    /** Shows the controls, and hides them again after timeout ms (0: stays until hide()). */
    public void show(int timeout) {
        if (!showing) {
            showing = true;
            setVisibility(View.VISIBLE);
            // The callback fires only on the change from hidden to shown; a repeated show only
            // resets the timers.
            if (callback != null) callback.onShowen();
        }
        updateProgress();
        // Removed before posting so that repeated show calls never run two progress loops.
        removeCallbacks(progressRunnable);
        post(progressRunnable);
        removeCallbacks(hideRunnable);
        // show(3000) hides the controls after 3 s, and a later show restarts the count because the
        // old hideRunnable was removed.
        if (timeout > 0) {
            postDelayed(hideRunnable, timeout);
        }
    }

    public void hide() {
        // Both runnables are removed, so neither fires on hidden controls.
        removeCallbacks(hideRunnable);
        removeCallbacks(progressRunnable);
        if (showing) {
            showing = false;
            setVisibility(View.GONE);
            if (callback != null) callback.onHidden();
        }
    }

    private void togglePlay() {
        if (player == null) return;
        if (player.isPlaying()) {
            player.pause();
            btnPlay.setImageResource(android.R.drawable.ic_media_play);
            if (callback != null) callback.onPause();
        } else {
            player.start();
            btnPlay.setImageResource(android.R.drawable.ic_media_pause);
            if (callback != null) callback.onPlay();
        }
    }

    private void updateProgress() {
        if (player == null) return;
        int duration = player.getDuration();
        // Skipped while the duration is unknown; IjkVideoView returns -1 before it is prepared.
        if (duration > 0) {
            // Example: 30000 ms of 120000 gives 30000 * 1000 / 120000 = 250. The long cast keeps
            // the product from overflowing int for positions past about 2147483 ms, roughly 36
            // minutes.
            seekBar.setProgress((int) ((long) player.getCurrentPosition() * PROGRESS_STEPS / duration));
        }
    }

    private long positionOf(int progress) {
        // The reverse mapping: progress 250 of a 120000 ms duration gives 30000 ms.
        return player == null ? 0 : (long) player.getDuration() * progress / PROGRESS_STEPS;
    }

    private final SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            // Only the user's drags are reported, not the setProgress calls from updateProgress.
            if (fromUser && callback != null) callback.onProgressChanged(positionOf(progress));
        }

        @Override
        public void onStartTrackingTouch(SeekBar bar) {
            dragging = true;
            // The controls stay up during a drag, and dragging also halts progressRunnable so the
            // thumb is not moved under the finger.
            removeCallbacks(hideRunnable);
            if (callback != null) callback.onStartTrackingTouch();
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            dragging = false;
            long position = positionOf(bar.getProgress());
            // The player seeks once, when the finger lifts, not during the drag.
            if (player != null) player.seekTo((int) position);
            if (callback != null) callback.onStopTrackingTouch(position);
            // Restarts the progress loop and hides the controls 3 s after the finger lifts.
            show(3000);
        }
    };
}
