/*
 * Immutable pair of icon and name resource ids for one panel action, with an onClick hook that
 * does nothing unless a subclass overrides it.
 */
package com.talnetec.ixvaren.util.ui.model;

import android.app.Activity;

/**
 * One action (icon and name) in the action panel of FloatingSoftKeyboardView, e.g. photo or
 * camera.
 */
public class KeyboarkActionItem {

	private final int iconRes;
	private final int nameRes;

	public KeyboarkActionItem(int iconRes, int nameRes) {
		this.iconRes = iconRes;
		this.nameRes = nameRes;
	}

	public int getIconRes() {
		return iconRes;
	}

	public int getNameRes() {
		return nameRes;
	}

	/**
	 * Runs the item's own action, for items the screen does not handle by name; a plain item has
	 * none, an item with an action of its own overrides this.
	 */
	public void onClick(Activity activity) {
	}
}
