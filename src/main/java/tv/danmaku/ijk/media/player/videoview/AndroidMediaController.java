/*
 * A MediaController under this package's name, the type IjkVideoView.setMediaController takes; the
 * constructor passes its button flags straight to the parent.
 */
package tv.danmaku.ijk.media.player.videoview;

import android.content.Context;

import tv.danmaku.ijk.media.player.widget.MediaController;

/**
 * The controls that the app's video screens lay over an {@link IjkVideoView}.
 */
public class AndroidMediaController extends MediaController {

    public AndroidMediaController(Context context, boolean useFastForward, boolean showExpandButton,
                                  boolean showDanmakuButton) {
        super(context, useFastForward, showExpandButton, showDanmakuButton);
    }
}
