/*
 * Organisation-tree node, either parsed by Gson or built locally through the constructor, plus a
 * UI selection flag.
 */
package com.talnetec.ixvaren.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * 组织结构中的一个节点(组织、部门、班级、课程...),jid为其标识,type为其结构类型
 */
public class Struct extends BaseModel {

	private static final long serialVersionUID = 1L;

	@Expose
	@SerializedName("jid")
	private String jid;
	@Expose
	@SerializedName("name")
	private String name;
	@Expose
	@SerializedName("type")
	private String type;
	@SerializedName("is_org")
	private boolean isOrg;
	@SerializedName("course_type")
	private int courseType;
	@SerializedName("weeks")
	private String weeks;
	/**
	 * Has no initializer, unlike Node's lists. It is null unless the JSON holds "user_list" or
	 * setUserList is called.
	 */
	@SerializedName("user_list")
	private List<StructUser> userList;
	/**
	 * Transient, so neither Gson nor Java serialization keeps it, and a deserialized copy comes
	 * back unselected.
	 */
	private transient boolean selected;

	/**
	 * Leaves type null until setType is called. courseType stays 0, and weeks and userList stay
	 * null.
	 */
	public Struct(String jid, String name, boolean isOrg) {
		this.jid = jid;
		this.name = name;
		this.isOrg = isOrg;
	}

	public String getJid() {
		return jid;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isOrg() {
		return isOrg;
	}

	public int getCourseType() {
		return courseType;
	}

	public String getWeeks() {
		return weeks;
	}

	public List<StructUser> getUserList() {
		return userList;
	}

	public void setUserList(List<StructUser> userList) {
		this.userList = userList;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
