/*
 * Shows a message dialog made by one builder method and reports the user's choice through two
 * overridable hooks. Every show overload fills in what is missing and ends in the String form,
 * which builds and shows the dialog: no title, the platform's OK and Cancel labels, or strings
 * looked up from resource ids. Subclasses override onOk and onCancel, and may extend builder to
 * add buttons or listeners before the dialog is shown.
 */
package cn.ixvaren.android.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A message dialog with OK and Cancel buttons; override onOk and onCancel to act on them.
 * Closing a cancelable dialog with back counts as Cancel.
 */
public class PromptOkCancel {

    protected Context context;
    /**
     * When false, neither back nor a touch outside closes the dialog, so only its buttons end it.
     */
    private final boolean cancelable;

    public PromptOkCancel(Context context) {
        this(context, true);
    }

    public PromptOkCancel(Context context, boolean cancelable) {
        this.context = context;
        this.cancelable = cancelable;
    }

    /**
     * Empty by default; runs when OK is clicked.
     */
    protected void onOk() {
    }

    protected void onCancel() {
    }

    public void show(int msg) {
        // Passes a null title, so only the message shows.
        show(null, context.getString(msg), android.R.string.ok, android.R.string.cancel);
    }

    public void show(String msg) {
        show(null, msg, android.R.string.ok, android.R.string.cancel);
    }

    public void show(int title, int msg) {
        show(context.getString(title), context.getString(msg), android.R.string.ok, android.R.string.cancel);
    }

    public void show(int title, String msg) {
        show(context.getString(title), msg, android.R.string.ok, android.R.string.cancel);
    }

    public void show(int title, int msg, int okText, int cancelText) {
        show(context.getString(title), context.getString(msg), okText, cancelText);
    }

    public void show(String title, String msg, int okText, int cancelText) {
        builder(title, msg, okText, cancelText).show();
    }

    /**
     * The dialog with its OK and Cancel buttons, not yet shown; a subclass may add buttons.
     */
    protected AlertDialog.Builder builder(String title, String msg, int okText, int cancelText) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(cancelable)
                .setPositiveButton(okText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onOk();
                    }
                })
                .setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A Cancel click dismisses the dialog rather than cancelling it, so
                        // onCancel runs once here and the OnCancelListener below does not fire as
                        // well.
                        onCancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Qualified with PromptOkCancel.this because inside this listener the bare
                        // name onCancel finds the listener's own onCancel(DialogInterface), and a
                        // call with no argument would not compile.
                        PromptOkCancel.this.onCancel();
                    }
                });
    }
}
