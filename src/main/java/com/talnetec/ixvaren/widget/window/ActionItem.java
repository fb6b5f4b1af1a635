/*
 * Plain data for one entry; the list or window that shows it reads these fields, and nothing here
 * draws or checks them. Each constructor sets exactly one of the two name forms, and the other
 * stays 0 or null, so readers must check which one is present.
 */
package com.talnetec.ixvaren.widget.window;

/**
 * One entry of a popup action list or category window: a name (a string resource or plain text),
 * an optional icon, a selected flag, an unread count and an int value the caller attaches.
 */
public class ActionItem {

	private int nameId;
	private String name;
	private int iconId;
	private boolean isSelected;
	private int newMsgCount;
	/**
	 * Set by the caller and returned unchanged; this class never reads it.
	 */
	private int intValue;

	public ActionItem(int nameId) {
		this.nameId = nameId;
	}

	public ActionItem(String name) {
		this.name = name;
	}

	public int getNameId() {
		return nameId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** 0 means no icon. */
	public int getIconId() {
		return iconId;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
	}

	public int getNewMsgCount() {
		return newMsgCount;
	}

	public void setNewMsgCount(int newMsgCount) {
		this.newMsgCount = newMsgCount;
	}

	public int getIntValue() {
		return intValue;
	}

	public void setIntValue(int intValue) {
		this.intValue = intValue;
	}
}
