/*
 * Holds one like on a feed post, filled from a JSON object by the constructor or through setters.
 * The liked post is parsed into a nested Weibo only when the status field carries a real object.
 * Getters return fields as stored, and isRead turns the integer flag into a boolean.
 */
package com.talnetec.ixvaren.model;

import cn.ixvaren.java.utils.DatetimeUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class LikedWeibo extends BaseModel {

	private int id;
	private int uid;
	private String uname;
	private String uface;
	private long ctime;
	private Weibo weibo;
	private int weiboId;
	private int orgId;
	private String orgName;
	private int isRead;

	public LikedWeibo() {
		super();
	}

	/**
	 * Every key read here with getInt, getLong or getString must be present, or JSONException
	 * propagates and no object is built; only status is optional.
	 */
	public LikedWeibo(JSONObject json) throws JSONException {
		super();
		this.id = json.getInt("id");
		this.uid = json.getInt("uid");
		this.weiboId = json.getInt("weibo_id");
		this.ctime = json.getLong("ctime");
		this.uface = json.getString("userface");
		this.uname = json.getString("uname");
		this.orgId = json.getInt("company_id");
		this.orgName = json.getString("org_name");

		if (json.has("status")) {
			String weiboString = json.getString("status");
			// status is read as a string first so the markers false and null can be told apart
			// from an object; for those markers weibo stays null.
			if (weiboString == null || weiboString.equals("false") || weiboString.equals("null")) {
				// 原动态已经被删除
			} else {
				this.weibo = new Weibo(json.getJSONObject("status"));
			}
		}
	}

	public String getOrgName() {
		return orgName;
	}

	public void setOrgName(String orgName) {
		this.orgName = orgName;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public int getWeiboId() {
		return weiboId;
	}

	public void setWeiboId(int weiboId) {
		this.weiboId = weiboId;
	}

	public String getUname() {
		return uname;
	}

	public void setUname(String uname) {
		this.uname = uname;
	}

	public String getUface() {
		return uface;
	}

	public void setUface(String uface) {
		this.uface = uface;
	}

	public long getCtime() {
		return ctime;
	}

	/**
	 * Unlike the constructor, which stores ctime as received, this setter passes the value through
	 * DatetimeUtil.processTimeToPhpTime.
	 */
	public void setCtime(long ctime) {
		this.ctime = DatetimeUtil.processTimeToPhpTime(ctime);
	}

	public String getUserface() {
		return uface;
	}

	public int getOrgId() {
		return orgId;
	}

	public void setOrgId(int orgId) {
		this.orgId = orgId;
	}

	public Weibo getWeibo() {
		return weibo;
	}

	public void setWeibo(Weibo weibo) {
		this.weibo = weibo;
	}
	
	/**
	 * Any positive value counts as read.
	 */
	public boolean isRead() {
		return isRead > 0;
	}

}
