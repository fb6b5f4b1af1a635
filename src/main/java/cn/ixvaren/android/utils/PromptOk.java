/*
 * Shows an AlertDialog with a title, a message and one positive button wired to onOk. The int
 * overloads resolve string resources through the stored context and use the platform's OK label
 * for the button. The protected context field stays reachable from subclasses.
 */
package cn.ixvaren.android.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A message dialog with one OK button; override onOk to act on it.
 */
public class PromptOk {

    protected Context context;
    private final boolean cancelable;

    public PromptOk(Context context) {
        this(context, true);
    }

    /**
     * @param cancelable whether back or a tap outside closes the dialog
     */
    public PromptOk(Context context, boolean cancelable) {
        this.context = context;
        this.cancelable = cancelable;
    }

    protected void onOk() {
    }

    public void show(int title, int msg) {
        show(context.getString(title), context.getString(msg), context.getString(android.R.string.ok));
    }

    public void show(int title, String msg) {
        show(context.getString(title), msg, context.getString(android.R.string.ok));
    }

    public void show(String title, String msg, String okText) {
        // The context must be able to show a dialog window, as an Activity can.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(cancelable)
                .setPositiveButton(okText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Runs only when the button is pressed; closing the dialog with back or an
                        // outside tap, allowed when cancelable, does not call onOk.
                        onOk();
                    }
                })
                .show();
    }
}
