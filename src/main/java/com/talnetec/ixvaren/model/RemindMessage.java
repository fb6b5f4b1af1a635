/*
 * Gson-mapped data for a to-do card: title, content, confirm button text, an integer status and a
 * relevancy string. Each field is bound to its JSON key through @SerializedName and has a plain
 * getter and setter, with no checks on the values.
 */
package com.talnetec.ixvaren.model;

import com.google.gson.annotations.SerializedName;

/**
 * 待办卡片类型数据
 */
public class RemindMessage extends BaseTypeDataModel {

	private static final long serialVersionUID = 1L;

	@SerializedName("title")
	private String title;

	@SerializedName("content")
	private String content;

	/**
	 * Read from the snake_case key confirm_button_title; the other keys match the field names.
	 */
	@SerializedName("confirm_button_title")
	private String confirmButtonTitle;

	@SerializedName("status")
	private int status;

	@SerializedName("relevancy")
	private String relevancy;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getConfirmButtonTitle() {
		return confirmButtonTitle;
	}

	public void setConfirmButtonTitle(String confirmButtonTitle) {
		this.confirmButtonTitle = confirmButtonTitle;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getRelevancy() {
		return relevancy;
	}

	public void setRelevancy(String relevancy) {
		this.relevancy = relevancy;
	}
}
