/*
 * Shows a short toast in the given context, with the message given either as a string resource id
 * or as text.
 */
package cn.ixvaren.centerplatform.utils;

import android.content.Context;
import android.widget.Toast;

public class OPAlertUtil {

    public static void t(Context context, int messageRes) {
        Toast.makeText(context, messageRes, Toast.LENGTH_SHORT).show();
    }

    public static void t(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
