/*
 * Copies plain text to the system clipboard through ClipboardManager.
 */
package cn.ixvaren.android.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * Text helpers.
 */
public class TextUtil {

    /**
     * Puts the text on the system clipboard.
     */
    public static void copy(String text, Context context) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip is labelled "text"; setting the primary clip replaces whatever was copied
        // before.
        cm.setPrimaryClip(ClipData.newPlainText("text", text));
    }
}
