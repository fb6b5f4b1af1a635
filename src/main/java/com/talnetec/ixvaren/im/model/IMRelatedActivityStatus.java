/*
 * Holds the open, foreground and current-group state of one kind of IM-related screen, whose kind
 * is one of the nested enum values. The kind is fixed at construction. The other three values
 * change through the setters or are copied together from another status by update.
 */
package com.talnetec.ixvaren.im.model;

public class IMRelatedActivityStatus {

	public enum IMRelatedActivity {
		T_COURSE, PL, SERVING, MEETING, CLASSROOM, ONE_STEP_RELATION, NCM
	}

	protected IMRelatedActivity imRelatedActivity;

	protected boolean isOpen;

	protected boolean isInForeground;
	/**
	 * Kept as text even when set from a number: the long constructor and setter append it to an
	 * empty string, so 42 becomes "42".
	 */
	protected String curGroupId;

	/**
	 * Starts closed, in the background and with an empty group id, not null.
	 */
	public IMRelatedActivityStatus(IMRelatedActivity imRelatedActivity) {
		this.imRelatedActivity = imRelatedActivity;
		isOpen = false;
		isInForeground = false;
		curGroupId = "";
	}

	public IMRelatedActivityStatus(IMRelatedActivity imRelatedActivity,
			boolean isOpen, boolean isForeground, long curGroupId) {
		this.imRelatedActivity = imRelatedActivity;
		this.isOpen = isOpen;
		this.isInForeground = isForeground;
		this.curGroupId = curGroupId + "";
	}

	public IMRelatedActivityStatus(IMRelatedActivity imRelatedActivity,
			boolean isOpen, boolean isForeground, String curGroupId) {
		this.imRelatedActivity = imRelatedActivity;
		this.isOpen = isOpen;
		this.isInForeground = isForeground;
		this.curGroupId = curGroupId;
	}

	public boolean isOpen() {
		return isOpen;
	}

	public void setOpen(boolean isOpen) {
		this.isOpen = isOpen;
	}

	public boolean isInForeground() {
		return isInForeground;
	}

	public void setInForeground(boolean isForeground) {
		this.isInForeground = isForeground;
	}

	public String getCurGroupId() {
		return curGroupId;
	}

	public void setCurGroupId(long curGroupId) {
		this.curGroupId = curGroupId + "";
	}

	public void setCurGroupId(String curGroupId) {
		this.curGroupId = curGroupId;
	}

	public IMRelatedActivity getImRelatedActivity() {
		return imRelatedActivity;
	}

	/**
	 * Copies every field except the activity kind, so the kinds of the two statuses may differ. A
	 * null argument throws NullPointerException.
	 */
	public void update(IMRelatedActivityStatus another) {
		isOpen = another.isOpen;
		isInForeground = another.isInForeground;
		curGroupId = another.curGroupId;
	}
}
