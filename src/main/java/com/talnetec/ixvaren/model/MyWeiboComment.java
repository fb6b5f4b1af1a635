/*
 * Wraps one comment built by hand from JSON.
 */
package com.talnetec.ixvaren.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我收到的微博评论(WeiboStatuses/comments_receive_weibo),包装一条评论及其所属微博
 */
public class MyWeiboComment extends BaseModel {

	private static final long serialVersionUID = 1L;

	private Comment comment;

	/**
	 * The whole object goes to Comment, and this class reads no key itself, so any JSONException
	 * comes from Comment's constructor.
	 */
	public MyWeiboComment(JSONObject json) throws JSONException {
		this.comment = new Comment(json);
	}

	public Comment getComment() {
		return comment;
	}
}
