/*
 * Protects the keyboard's window and keeps selection indices in range. openSecurity sets
 * FLAG_SECURE on an Activity's window. The selection helpers first check or clamp start and stop,
 * then pass them to android.text.Selection.
 */
package com.misarel.safekb.keyboard;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.Selection;
import android.view.Window;
import android.view.WindowManager;

/**
 * 窗口安全选项与输入框光标操作
 */
public class WindowHelper {

    /**
     * Marks the window of an Activity context as secure; other contexts have no window to mark.
     */
    public static void openSecurity(Context context) {
        if (context instanceof Activity) {
            openSecurity(((Activity) context).getWindow());
        }
    }

    /**
     * FLAG_SECURE keeps the window out of screenshots, screen recording and the recent-apps thumbnail.
     */
    public static void openSecurity(Window window) {
        if (window == null) return;
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    /**
     * Restores a selection, clamped to the current text length since the text may have been rebuilt.
     */
    public static void setSelection(Editable text, int start, int stop) {
        int length = text.length();
        // Clamping keeps both ends within 0 to length; with length 3, a start of 5 becomes 3 and a
        // stop of -1 becomes 0.
        start = Math.max(0, Math.min(start, length));
        stop = Math.max(0, Math.min(stop, length));
        Selection.setSelection(text, start, stop);
    }

    /**
     * A selection is valid when it is absent (both ends negative) or lies in order inside the text.
     */
    public static boolean isValidSelection(Editable text, int start, int stop) {
        // A single negative end is invalid, so (-1, 2) fails while (-1, -1) passes; (2, 1) fails
        // because the ends are out of order.
        if (start < 0 || stop < 0) return start < 0 && stop < 0;
        return start <= stop && stop <= text.length();
    }

    public static void setCursor(Editable text, int position) {
        // Both ends are placed at the same position, which collapses any selection into a cursor.
        Selection.setSelection(text, position);
    }
}
