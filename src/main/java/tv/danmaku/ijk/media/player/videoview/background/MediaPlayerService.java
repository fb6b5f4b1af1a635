/*
 * A started Service that cannot be bound and holds one player in a static field: setMediaPlayer
 * stores it, intentToStart starts the service, and onBind returns null. Setting a second player
 * replaces the first.
 */
package tv.danmaku.ijk.media.player.videoview.background;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Keeps a player alive while its video view is gone, for background play.
 */
public class MediaPlayerService extends Service {
    private static IMediaPlayer sMediaPlayer;

    public static void intentToStart(Context context) {
        context.startService(new Intent(context, MediaPlayerService.class));
    }

    public static void setMediaPlayer(IMediaPlayer mp) {
        sMediaPlayer = mp;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
