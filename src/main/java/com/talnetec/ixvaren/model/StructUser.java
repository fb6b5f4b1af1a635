/*
 * Member of an organisation-tree node, parsed by Gson.
 */
package com.talnetec.ixvaren.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * 组织结构节点下的一个成员
 */
public class StructUser extends BaseModel {

	private static final long serialVersionUID = 1L;

	@SerializedName("jid")
	private String jid;
	@SerializedName("name")
	private String name;
	@SerializedName("status")
	private int status;
	@Expose
	@SerializedName("user")
	private User user;

	/**
	 * Empty public constructor for instances built by hand; user is then set through setUser.
	 */
	public StructUser() {
	}

	public String getJid() {
		return jid;
	}

	public String getName() {
		return name;
	}

	public int getStatus() {
		return status;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}
}
