/*
 * Gson exclusion strategy that skips any value whose class is android.view.View or a subclass of
 * it, and never excludes a field by its attributes.
 */
package com.talnetec.ixvaren.util.gson.config;

import android.view.View;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

public class GsonExclusion implements ExclusionStrategy {
	public static final GsonExclusion instance = new GsonExclusion();
	@Override
	public boolean shouldSkipClass(Class<?> clazz) {
		if (View.class.isAssignableFrom(clazz))
		    return true;

		return false;
	}
	@Override
	public boolean shouldSkipField(FieldAttributes attributes) {
		return false;
	}
}
