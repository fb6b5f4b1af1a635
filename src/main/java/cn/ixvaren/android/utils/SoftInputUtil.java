/*
 * Static helpers that show or hide the soft keyboard for a view, measure how much of the window it
 * covers, and set the window's soft input mode.
 */
package cn.ixvaren.android.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

/**
 * Soft keyboard helpers.
 */
public class SoftInputUtil {

    public static void hideSoftKeyboard(View view) {
        // A null view is ignored. Hiding goes through the view's window token, so the view must
        // belong to the window whose keyboard is closed.
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showSoftKeyboard(View view) {
        // Focus comes first because the input method shows for the focused view. SHOW_IMPLICIT
        // lets the system decline the request.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * The height in pixels the soft keyboard covers at the bottom of the window, 0 when it is
     * hidden: the screen height minus the bottom of the visible window frame.
     */
    public static int measureSoftKeyboard(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        Rect visible = new Rect();
        decor.getWindowVisibleDisplayFrame(visible);
        // For example, a root height of 1920 and a visible bottom of 1200 give 720 pixels covered.
        int height = decor.getRootView().getHeight() - visible.bottom;
        // a navigation bar alone is not a keyboard
        return height > DensityUtil.dip2px(activity, 100) ? height : 0;
    }

    public static void setSoftInputAlwaysHidden(Activity activity) {
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    public static void setSoftInputAlwaysVisiable(Activity activity) {
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }
}
