/*
 * Holds a share's link and password as filled in by Gson.
 */
package com.talnetec.ixvaren.ui.home.app.cloud_disk.model;

import com.google.gson.annotations.SerializedName;

public class ShareResult {

	/**
	 * Gson fills sharedUrl from the JSON key "symbol"; password maps by its own field name.
	 */
	@SerializedName("symbol")
	private String sharedUrl;
	private String password;

	public String getSharedUrl() {
		return sharedUrl;
	}

	public void setSharedUrl(String sharedUrl) {
		this.sharedUrl = sharedUrl;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

}
