/*
 * Result holder with the child nodes and members of one tree level, parsed by Gson.
 */
package com.talnetec.ixvaren.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * 组织结构查询的结果:某一层的子结构及该层的成员
 */
public class Node extends BaseModel {

	private static final long serialVersionUID = 1L;

	/**
	 * Both lists start empty, so a missing key leaves an empty list. An explicit null in the JSON
	 * replaces the list with null.
	 */
	@SerializedName("struct_list")
	private List<Struct> structList = new ArrayList<Struct>();
	@SerializedName("user_list")
	private List<StructUser> userList = new ArrayList<StructUser>();

	public List<Struct> getStructList() {
		return structList;
	}

	public List<StructUser> getUserList() {
		return userList;
	}
}
