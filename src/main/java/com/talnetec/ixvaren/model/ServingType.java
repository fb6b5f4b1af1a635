/*
 * Read-only id and name for one subscription-account type, filled by Gson from the "id" and "name"
 * keys.
 */
package com.talnetec.ixvaren.model;

import com.google.gson.annotations.SerializedName;

/**
 * 订阅号的类型(ServiceApi/readServiceTypeList)
 */
public class ServingType extends BaseModel {

	private static final long serialVersionUID = 1L;

	@SerializedName("id")
	private int id;

	@SerializedName("name")
	private String name;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
