/*
 * Subclasses supply onOK. show builds a new dialog with a fresh two-line text field each time, so
 * earlier input is not kept.
 */
package com.talnetec.ixvaren.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Asks for an optional comment to go with a share; onOK receives the text typed (possibly empty)
 * when the user confirms, nothing happens on cancel.
 */
public abstract class ShareCommentDialog {

	public abstract void onOK(String comment);

	public void show(Activity activity, int titleRes) {
		final EditText edtComment = new EditText(activity);
		edtComment.setMinLines(2);
		new AlertDialog.Builder(activity)
				.setTitle(titleRes)
				.setView(edtComment)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The text is trimmed, so "  nice  " arrives as "nice" and a field of only
						// spaces arrives as an empty string.
						onOK(edtComment.getText().toString().trim());
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}
}
