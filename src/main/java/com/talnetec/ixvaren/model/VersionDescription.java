/*
 * Carries the Android update information that Gson maps from the server keys and exposes it
 * through IVersionDescription. When the browser link is empty, the regular download link is used
 * in its place.
 */
package com.talnetec.ixvaren.model;

import cn.ixvaren.android.utils.version.IVersionDescription;
import cn.ixvaren.java.utils.StringUtil;

import com.google.gson.annotations.SerializedName;

public class VersionDescription implements IVersionDescription {

	private static final long serialVersionUID = 1L;
	@SerializedName("android")
	private String versionName;
	
	@SerializedName("android_version_code")
	private int latestVersion;
	
	@SerializedName("android_update_message")
	private String updateMessage;
	
	@SerializedName("android_support_min_version")
	private int supportMinVersion;
	
	@SerializedName("android_download_link")
	private String downloadUrl;
	
	@SerializedName("android_browser_download_link")
	private String browserDownloadUrl;

	@Override
	public String getVersionName() {
		return versionName;
	}

	@Override
	public String getDownloadUrl() {
		return downloadUrl;
	}

	@Override
	public String getBrowserDownloadUrl() {
		// When StringUtil.isEmpty rejects the browser link, the regular downloadUrl is returned
		// instead, and that value may itself be null.
		if (!StringUtil.isEmpty(browserDownloadUrl)) {
			return browserDownloadUrl;
		} else {
			return downloadUrl;
		}
	}

	@Override
	public int getSupportMinVersion() {
		return supportMinVersion;
	}

	@Override
	public int getLatestVersion() {
		return latestVersion;
	}

	@Override
	public String getUpdateMessage() {
		return updateMessage;
	}
}
