/*
 * Course detail response: the course, a membership record, and a favorite flag read from the JSON
 * key userFavorited.
 */
package com.talnetec.ixvaren.ui.teaching.model;

import com.google.gson.annotations.SerializedName;

public class TCourseResult extends BaseTModel {
	 private TCourseMember member;

	private TCourse course;
	
	@SerializedName("userFavorited")
    private boolean isFavorited;
	
	public TCourseMember getMember() {
		return member;
	}

	public void setMember(TCourseMember member) {
		this.member = member;
	}
	
	/**
	 * Counts as joined whenever a member record is present; its contents are not checked.
	 */
	public boolean hasJoined() {
		return member != null;
	}

	public TCourse getCourse() {
		return course;
	}

	public void setCourse(TCourse course) {
		this.course = course;
	}

	public boolean isFavorited() {
		return isFavorited;
	}

	public void setFavorited(boolean isFavorited) {
		this.isFavorited = isFavorited;
	}
}
