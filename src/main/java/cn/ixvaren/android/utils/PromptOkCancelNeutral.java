/*
 * Adds a neutral button and a hook that runs after every close to the OK/Cancel dialog. Only the
 * five-argument show adds them; the inherited overloads still show the plain two-button dialog.
 */
package cn.ixvaren.android.utils;

import android.content.Context;
import android.content.DialogInterface;

/**
 * A message dialog with OK, Cancel and a third (neutral) button; onDismiss follows whichever
 * way the dialog closed. Closing a cancelable dialog with back counts as Cancel.
 */
public class PromptOkCancelNeutral extends PromptOkCancel {

    public PromptOkCancelNeutral(Context context) {
        super(context);
    }

    public PromptOkCancelNeutral(Context context, boolean cancelable) {
        super(context, cancelable);
    }

    protected void onNeutral() {
    }

    protected void onDismiss() {
    }

    public void show(String title, String msg, int okText, int cancelText, int neutralText) {
        builder(title, msg, okText, cancelText)
                .setNeutralButton(neutralText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onNeutral();
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Runs after onOk, onCancel or onNeutral, since any button click or a
                        // cancel ends in a dismiss. Qualified so the call reaches this class's
                        // hook and not the listener's own onDismiss.
                        PromptOkCancelNeutral.this.onDismiss();
                    }
                })
                .show();
    }
}
