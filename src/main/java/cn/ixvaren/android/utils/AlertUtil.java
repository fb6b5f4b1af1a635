/*
 * Shows a short toast with the text of a string resource, through the single static method t.
 */
package cn.ixvaren.android.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Short toasts.
 */
public class AlertUtil {

    public static void t(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }
}
