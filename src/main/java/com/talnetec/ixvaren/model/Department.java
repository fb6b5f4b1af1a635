/*
 * Department node built by hand from a JSONObject.
 */
package com.talnetec.ixvaren.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 组织中的部门,组织结构树中的部门节点
 */
public class Department extends BaseModel {

	private static final long serialVersionUID = 1L;

	private int id;
	private String name;

	/**
	 * Both keys are required: getInt and getString throw JSONException when id or name is missing
	 * or cannot be converted.
	 */
	public Department(JSONObject json) throws JSONException {
		this.id = json.getInt("id");
		this.name = json.getString("name");
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
