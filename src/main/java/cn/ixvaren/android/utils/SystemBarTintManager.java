/*
 * Keeps an enabled flag and a colour for one activity and reapplies both on every change, so the
 * two setters can be called in any order. On Lollipop and later the colour goes to the window. On
 * older versions a tint view is added once to the decor view and is then shown, hidden or
 * recoloured.
 */
package cn.ixvaren.android.utils;

import android.app.Activity;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * Colours the status bar behind an activity: on Android 5.0+ through the window's status bar
 * colour, on 4.4 with a translucent status bar and a coloured view of its height at the top of
 * the decor view.
 */
public class SystemBarTintManager {

    private final Activity activity;
    private boolean statusBarTintEnabled;
    /**
     * Opaque black until setTintColor is called.
     */
    private int tintColor = 0xFF000000;
    private View statusBarTintView;

    public SystemBarTintManager(Activity activity) {
        this.activity = activity;
    }

    public void setStatusBarTintEnabled(boolean enabled) {
        statusBarTintEnabled = enabled;
        apply();
    }

    public void setTintColor(int color) {
        tintColor = color;
        apply();
    }

    private void apply() {
        // Disabling only hides the tint view if one was made; nothing else is changed.
        if (!statusBarTintEnabled) {
            if (statusBarTintView != null) {
                statusBarTintView.setVisibility(View.GONE);
            }
            return;
        }
        Window window = activity.getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(tintColor);
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            if (statusBarTintView == null) {
                statusBarTintView = new View(activity);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, DeviceUtil.getStatusBarHeight(activity));
                params.gravity = Gravity.TOP;
                ((ViewGroup) window.getDecorView()).addView(statusBarTintView, params);
            }
            statusBarTintView.setVisibility(View.VISIBLE);
            statusBarTintView.setBackgroundColor(tintColor);
        }
    }
}
