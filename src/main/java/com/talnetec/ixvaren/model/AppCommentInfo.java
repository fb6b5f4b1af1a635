/*
 * Pairs a list of AppComment entries with a separate total count; nothing here keeps the count
 * equal to the list's size.
 */
package com.talnetec.ixvaren.model;

import java.util.List;

public class AppCommentInfo extends BaseModel {
	private List<AppComment> mComments;
	private int mCommentCount; // 评论的总条数

	public List<AppComment> getComments() {
		return mComments;
	}

	public void setComments(List<AppComment> mComments) {
		this.mComments = mComments;
	}

	public int getCommentCount() {
		return mCommentCount;
	}

	public void setCommentCount(int mCommentCount) {
		this.mCommentCount = mCommentCount;
	}
}
