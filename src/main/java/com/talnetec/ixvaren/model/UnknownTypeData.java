/*
 * Keeps the raw JSON text of type data that could not be parsed. It is null until setJsonString is
 * called.
 */
package com.talnetec.ixvaren.model;

/**
 * 无法识别(或解析失败)的type_data,保留其原始JSON以免数据丢失
 */
public class UnknownTypeData extends TypeData {

	private static final long serialVersionUID = 1L;

	private String jsonString;

	public String getJsonString() {
		return jsonString;
	}

	public void setJsonString(String jsonString) {
		this.jsonString = jsonString;
	}
}
