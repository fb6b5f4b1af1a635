package cn.ixvaren.android.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A message dialog with OK, Cancel and a third (neutral) button; onDismiss follows whichever
 * way the dialog closed. Closing a cancelable dialog with back counts as Cancel.
 */
public class PromptOkCancelNeutral {

    protected Context context;
    private final boolean cancelable;

    public PromptOkCancelNeutral(Context context) {
        this(context, true);
    }

    public PromptOkCancelNeutral(Context context, boolean cancelable) {
        this.context = context;
        this.cancelable = cancelable;
    }

    protected void onOk() {
    }

    protected void onCancel() {
    }

    protected void onNeutral() {
    }

    protected void onDismiss() {
    }

    public void show(String title, String msg, int okText, int cancelText, int neutralText) {
        new AlertDialog.Builder(context)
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
                        onCancel();
                    }
                })
                .setNeutralButton(neutralText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onNeutral();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        PromptOkCancelNeutral.this.onCancel();
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        PromptOkCancelNeutral.this.onDismiss();
                    }
                })
                .show();
    }
}
