/*
 * Asks the media scanner to index one path through the application context, with no MIME type and
 * no completion callback.
 */
package cn.ixvaren.android.utils;

import android.content.Context;
import android.media.MediaScannerConnection;

/**
 * Tells the media scanner about a saved file so that galleries show it.
 */
public class FileMountBroadcaster {

    public static void broadcastFileMount(Context context, String path) {
        MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{path}, null, null);
    }
}
