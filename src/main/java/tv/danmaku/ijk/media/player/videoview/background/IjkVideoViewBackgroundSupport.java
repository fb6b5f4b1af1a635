/*
 * Reads the view's background-play setting once, at construction, and when it is on starts the
 * media service and hands it and the HUD the view's current player.
 */
package tv.danmaku.ijk.media.player.videoview.background;

import android.content.Context;

import tv.danmaku.ijk.media.player.videoview.IjkVideoView;

public class IjkVideoViewBackgroundSupport {

    private Context mContext;
    private IjkVideoView mVideoView;
    private boolean mEnableBackgroundPlay = false;

    public IjkVideoViewBackgroundSupport(Context context, IjkVideoView videoView) {
        mContext = context;
        mVideoView = videoView;
        initBackground();
    }

    private void initBackground() {
        // Cached here only, so later changes to the settings are not seen.
        mEnableBackgroundPlay = mVideoView.getSettings().getEnableBackgroundPlay();
        if (mEnableBackgroundPlay) {
            MediaPlayerService.intentToStart(mContext);
            MediaPlayerService.setMediaPlayer(mVideoView.getMediaPlayer());
            // The HUD holder can be null, so the player is given to it only when present.
            if (mVideoView.getHudViewHolder() != null) {
                mVideoView.getHudViewHolder().setMediaPlayer(mVideoView.getMediaPlayer());
            }
        }
    }

    public boolean isBackgroundPlayEnabled() {
        return mEnableBackgroundPlay;
    }

    /**
     * Only clears the service's player; the cached flag is left as it was.
     */
    public void stopBackgroundPlay() {
        MediaPlayerService.setMediaPlayer(null);
    }

}
