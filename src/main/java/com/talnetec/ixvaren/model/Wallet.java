/*
 * Declares no fields of its own and only hosts WalletApp.
 */
package com.talnetec.ixvaren.model;

import com.google.gson.annotations.SerializedName;

/**
 * 钱包
 */
public class Wallet extends BaseModel {

	private static final long serialVersionUID = 1L;

	/**
	 * 钱包中的应用
	 */
	public static class WalletApp extends BaseModel {

		private static final long serialVersionUID = 1L;

		/**
		 * Each wallet app is a read-only title, link and logo, filled by Gson from keys of the
		 * same names.
		 */
		@SerializedName("title")
		private String title;
		@SerializedName("url")
		private String url;
		@SerializedName("logo")
		private String logo;

		public String getTitle() {
			return title;
		}

		public String getUrl() {
			return url;
		}

		public String getLogo() {
			return logo;
		}
	}
}
