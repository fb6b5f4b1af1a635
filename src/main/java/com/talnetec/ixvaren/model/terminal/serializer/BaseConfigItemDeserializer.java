/*
 * Chooses the concrete BaseConfigItem subclass from the "tag" string and lets a plain Gson fill
 * its fields. Tags other than the four TAG_ constants map to UnKnownConfigItem. Any exception is
 * logged and null is returned.
 */
package com.talnetec.ixvaren.model.terminal.serializer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.model.terminal.profile.BaseConfigItem;
import com.talnetec.ixvaren.model.terminal.profile.impl.HeaderTeacherConfigItem;
import com.talnetec.ixvaren.model.terminal.profile.impl.HometownConfigItem;
import com.talnetec.ixvaren.model.terminal.profile.impl.InstructorConfigItem;
import com.talnetec.ixvaren.model.terminal.profile.impl.MobileConfigItem;
import com.talnetec.ixvaren.model.terminal.profile.impl.UnKnownConfigItem;

import java.lang.reflect.Type;

import org.json.JSONObject;

public class BaseConfigItemDeserializer implements JsonDeserializer<BaseConfigItem> {

	@Override
	public BaseConfigItem deserialize(JsonElement json, Type arg1,
			JsonDeserializationContext arg2) throws JsonParseException {
		
		// A plain Gson is used because routing through the context would call this deserializer
		// again for BaseConfigItem subtypes.
		Gson gson = new GsonBuilder().create();
		
		try {
			// The element is reparsed with org.json only to read the tag; getString throws when
			// "tag" is missing or null, which ends in the catch.
			JSONObject jo = new JSONObject(json.toString());
			String tag = jo.getString("tag");
			
			if (tag.equals(BaseConfigItem.TAG_HOMETOWN)) {
				
				return gson.fromJson(json, HometownConfigItem.class);
				
			} else if (tag.equals(BaseConfigItem.TAG_INSTRUCTOR)) {
				
				return gson.fromJson(json, InstructorConfigItem.class);
				
			} else if (tag.equals(BaseConfigItem.TAG_HEADER_TEACHER)) {
				
				return gson.fromJson(json, HeaderTeacherConfigItem.class);
				
			} else if (tag.equals(BaseConfigItem.TAG_MOBILE)) {
				
				return gson.fromJson(json, MobileConfigItem.class);
				
			}else {
				// Unknown tags still parse, so the shared fields such as title, hint and the
				// required flag are kept.
				return gson.fromJson(json, UnKnownConfigItem.class);
			}
			
		} catch (Exception e) {
			App.Logger.e("ConfigItemParser", "", e);
		}
		// Reached only after an exception, so callers can get null entries, for example inside a
		// list.
		return null;
	}
}
