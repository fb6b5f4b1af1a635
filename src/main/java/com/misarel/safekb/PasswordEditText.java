/*
 * An EditText that takes password input through its own SecureKeyboardDialog instead of the system
 * soft keyboard. Setup builds the dialog from XML attributes read into ViewAttr, suppresses the
 * soft input and the text action menus, and disables long clicks. Gaining focus, a touch release
 * or showKeyboard opens the dialog; losing focus, Back, detaching or hideKeyboard closes it. The
 * dialog holds the text, so the view asks it for plain or encrypted text, and it reports changes
 * back through dispatchTextChanged.
 */
package com.misarel.safekb;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.EditText;

import com.misarel.safekb.keyboard.SecureKeyboardDialog;
import com.misarel.safekb.keyboard.ViewAttr;
import com.misarel.safekb.keyboard.WindowHelper;
import com.misarel.safekb.log.SafeKBLog;
import com.misarel.safekb.sec.SafeKBCrypter;

import java.lang.reflect.Method;

public class PasswordEditText extends EditText {
	/**
	 * Filled once in initialise from the XML attributes; maxLength, echo and securityType are read
	 * from it.
	 */
	private ViewAttr mViewAttr = new ViewAttr();
	private SecureKeyboardDialog mDialog = null;
	private OnInputListener mOnInputListener;

	public interface OnInputListener {
		void onTextChanged(int start, int count);
	}

	public PasswordEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialise(context, attrs);
	}

	public PasswordEditText(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initialise(context, attrs);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public PasswordEditText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initialise(context, attrs);
	}

	/**
	 * The context the dialog is built with: the hosting activity's parent when there is one,
	 * otherwise the view's own context.
	 */
	private Context parent;

	private void initialise(Context context, AttributeSet attrs) {
		super.setFocusable(true);
		super.setFocusableInTouchMode(true);
		super.setCursorVisible(true);

		SafeKBCrypter.initAsync();

		this.parent = context;

		// An activity embedded in another returns a non-null getParent, so the dialog is built
		// with the outer activity.
		if (this.parent instanceof Activity) {
			this.parent = ((Activity) context).getParent();
		}

		if (this.parent == null) { // getParent() 为 null 时回退到原 context
			this.parent = context;
		}

		SafeKBLog.info("PasswordEditText.Init context[parent=" + this.parent + ",mContext="
				+ context + "]");

		mViewAttr.readAttributes(context, attrs);

		mDialog = new SecureKeyboardDialog(this.parent, this, mViewAttr);

		WindowHelper.openSecurity(this.parent);
		try {
			// Up to API 10 the input type is set to TYPE_NULL to keep the system keyboard away.
			// Later versions call the soft-input-on-focus method by reflection; it is named
			// setShowSoftInputOnFocus from API 16 and setSoftInputShownOnFocus before that. A
			// failing lookup is only printed.
			if (Build.VERSION.SDK_INT <= 10) {
				this.setInputType(InputType.TYPE_NULL);
			} else {
				String method = (Build.VERSION.SDK_INT >= 16) ? "setShowSoftInputOnFocus"
						: "setSoftInputShownOnFocus";
				Method setShowSoftInputOnFocus = EditText.class.getMethod(method, boolean.class);
				setShowSoftInputOnFocus.setAccessible(true);
				setShowSoftInputOnFocus.invoke(this, false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		super.setLongClickable(false);

		if (Build.VERSION.SDK_INT >= 11) {
			// Returning false from onCreateActionMode stops the action mode from starting, so no
			// cut, copy or paste menu appears on a selection or, from API 23, on the insertion
			// handle.
			ActionMode.Callback callback = new ActionMode.Callback() {
				@Override
				public boolean onCreateActionMode(ActionMode mode, Menu menu) {
					return false;
				}

				@Override
				public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
					return false;
				}

				@Override
				public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
					return false;
				}

				@Override
				public void onDestroyActionMode(ActionMode mode) {}
			};

			super.setCustomSelectionActionModeCallback(callback);
			if (Build.VERSION.SDK_INT >= 23) {
				super.setCustomInsertionActionModeCallback(callback);
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		// The dialog is shown or hidden before the superclass handles the focus change.
		if (focused) {
			showKeyboard();
		} else {
			hideKeyboard();
		}
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean ret = super.onTouchEvent(event);
		// Taking focus on any touch lets onFocusChanged open the keyboard on the first touch. The
		// ACTION_UP check reopens it when the view already has focus but the dialog was dismissed.
		super.requestFocus();
		if (event.getAction() == MotionEvent.ACTION_UP) {
			showKeyboard();
		}
		return ret;
	}

	public int getMaxLength() {
		return mViewAttr != null ? mViewAttr.maxLength : 0;
	}

	public boolean isKeyboardShowing() {
		return (mDialog != null) && mDialog.isShowing();
	}

	/**
	 * Returns true only when this call opened the dialog, and false if it was already showing or
	 * there is no dialog.
	 */
	public boolean showKeyboard() {
		if ((mDialog != null) && !mDialog.isShowing()) {
			mDialog.show();
			return true;
		}
		return false;
	}

	/**
	 * Returns true only when this call dismissed the dialog.
	 */
	public boolean hideKeyboard() {
		if ((mDialog != null) && mDialog.isShowing()) {
			mDialog.dismiss();
			return true;
		}
		return false;
	}

	/**
	 * 设置输入框的回显模式
	 */
	public boolean setEcho(int echo) {
		if (mDialog != null) {
			mDialog.setInputMode(echo, false);
			return true;
		}
		return false;
	}

	protected boolean isPassword() {
		// Only echo values 0 and 1 are treated as password modes.
		return (mViewAttr.echo == 0 || mViewAttr.echo == 1);
	}

	public void dispatchReDraw(String enc) {
	}

	public boolean setRawText(CharSequence text) {
		if (mDialog != null) {
			mDialog.setPlainText(text);
			return true;
		}
		return false;
	}

	/**
	 * Forwards a text change to the registered listener, if any, passing the arguments on in the
	 * order received.
	 */
	public void dispatchTextChanged(int lenPlain, int start) {
		if (mOnInputListener != null) {
			mOnInputListener.onTextChanged(lenPlain, start);
		}
	}

	public boolean setOnInputListener(OnInputListener callback) {
		mOnInputListener = callback;
		return true;
	}

	public SafeKBCrypter.SecType getSecurity() {
		return mViewAttr.securityType;
	}

	/**
	 * 获取原文
	 */
	public String getString() {
		// With no dialog, both this getter and getEncString return an empty string rather than
		// null.
		return mDialog == null ? "" : mDialog.getPlainText();
	}

	/**
	 * 获取加密密文
	 */
	public String getEncString() {
		return mDialog == null ? "" : mDialog.getEncryptedText();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the open keyboard and is consumed, so the same press does not reach the
		// activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && isKeyboardShowing()) {
			mDialog.dismiss();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Dismisses the dialog once the view leaves its window, so it does not outlive the view.
		hideKeyboard();
	}
}
