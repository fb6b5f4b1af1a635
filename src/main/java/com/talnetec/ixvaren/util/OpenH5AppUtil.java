/*
 * Builds an Intent for WebAppActivity from a ZyApp's entry, name, type and id, and starts it from
 * the given context.
 */
package com.talnetec.ixvaren.util;

import android.content.Context;
import android.content.Intent;

import com.talnetec.ixvaren.model.ZyApp;
import com.talnetec.ixvaren.util.ui.WebAppActivity;

/**
 * Opens a web (H5) application in WebAppActivity, at its entry url, with its name as the title;
 * WebAppActivity reads the app's type and id from the extras "app_type" and "app_id".
 */
public class OpenH5AppUtil {

	public static void open(Context context, ZyApp app) {
		// The extras "url" and "title" carry the entry and the app name; WebAppActivity must read
		// the same four keys.
		Intent intent = new Intent(context, WebAppActivity.class);
		intent.putExtra("url", app.getAppEntry());
		intent.putExtra("title", app.getAppName());
		intent.putExtra("app_type", app.getType());
		intent.putExtra("app_id", app.getId());
		context.startActivity(intent);
	}
}
