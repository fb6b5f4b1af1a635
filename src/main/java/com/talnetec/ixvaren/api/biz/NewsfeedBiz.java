/*
 * Holds the URL builder and response shape for the Article module of the newsfeed service.
 */
package com.talnetec.ixvaren.api.biz;

import com.google.gson.annotations.SerializedName;
import com.talnetec.ixvaren.AppConfig;
import com.talnetec.ixvaren.ui.newsfeed.model.Newsfeed;

import java.util.List;

public class NewsfeedBiz extends BaseBiz {
	public static final String MODULE_NAME = "Article";

	/**
	 * The base is concatenated with no separator, so NEWSFEED_MODULE_URL must end with a slash;
	 * methodName list gives a URL ending in index.php/Api/Article/list.
	 */
	private static final String buildUrl(String methodName) {
		String apiPart = String.format("index.php/Api/%s/%s", MODULE_NAME,
				methodName);
		return AppConfig.NEWSFEED_MODULE_URL + apiPart;
	}

	/**
	 * Maps the generals and headlines arrays of a response onto two Newsfeed lists.
	 */
	private static class NewsfeedStruct {
		@SerializedName("generals")
		private List<Newsfeed> generalList;
		@SerializedName("headlines")
		private List<Newsfeed> headerListList;
	}
}
