/*
 * Plain province or city record filled through its setters rather than by Gson. parentId holds the
 * id of the Area one level up, which links each row to its parent.
 */
package com.talnetec.ixvaren.model;

/**
 * 地区(省、市),由AreaDao从本地area表读取
 */
public class Area extends BaseModel {

	private static final long serialVersionUID = 1L;

	private int id;
	private int parentId;
	private String name;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getParentId() {
		return parentId;
	}

	public void setParentId(int parentId) {
		this.parentId = parentId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
