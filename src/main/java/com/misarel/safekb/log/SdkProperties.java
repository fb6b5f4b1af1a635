/*
 * Loads SDK settings from a bundled properties resource on a background thread started at class
 * load, and serves lookups with defaults.
 */
package com.misarel.safekb.log;

import android.util.Log;

import java.io.InputStream;
import java.util.Properties;

public class SdkProperties {
	private static final Properties properties = new Properties();

	static {
		// Loading runs off the caller's thread, so getProperty can return defaults until it
		// finishes.
		new Thread() {
			public void run() {
				super.run();
				loadProperties();
			}
		}.start();
	}

	private static void loadProperties() {
		try {
			InputStream in = SdkProperties.class.getResourceAsStream("/com/misarel/safekb/base/sdk.properties");
			if (in != null) {
				properties.load(in);
				in.close();
			} else {
				throw new Exception("Cann't open: [/com/misarel/safekb/base/sdk.properties]");
			}
		} catch (Exception e) {
			Log.e("Project", "Project initialize, Error.", e);
			// If the resource is missing or fails to read, the settings are cleared, so every
			// lookup falls back to its default.
			properties.clear();
		}
		Log.i("Project", "Project.initialize(), Properties=" + properties);
		Log.i("Project", "SDK_VERSION=" + getProperty("SDK_VERSION", "SDK-Version-Unknown"));
	}

	public static String getProperty(String key, String defaultValue) {
		return properties.getProperty(key, defaultValue);
	}
}
