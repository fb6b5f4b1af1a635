package com.talnetec.ixvaren.util.ui.model;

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
}
