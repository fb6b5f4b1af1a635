/*
 * Holds a Weibo and the Comment on it, parsed from the "weibo" and "comment" keys of one
 * JSONObject.
 */
package com.talnetec.ixvaren.model;

import com.talnetec.ixvaren.util.BuildModelDebugUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微博与评论
 * 
 *
 */
public class CTResult extends BaseModel {
	private Weibo weibo;
	private Comment comment;

	public Weibo getWeibo() {
		return weibo;
	}

	public Comment getComment() {
		return comment;
	}

	public CTResult() {
		super();
	}

	public CTResult(JSONObject json) throws JSONException {
		super();
		try {

			// Both keys must exist, but either may hold the text "null", which leaves that field
			// null.
			String weiboString = json.getString("weibo");
			String commentString = json.getString("comment");

			if (weiboString != null && !weiboString.equals("null")) {
				weibo = new Weibo(new JSONObject(weiboString));
			}

			if (commentString != null && !commentString.equals("null")) {
				comment = new Comment(new JSONObject(commentString));
			}
		} catch (JSONException e) {
			// Logs the failing JSON through BuildModelDebugUtil before rethrowing, so callers
			// still receive the exception.
			BuildModelDebugUtil.Debug(getClass(), json, e);
			throw e;
		}
	}
}
