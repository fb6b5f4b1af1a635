/*
 * Base for handlers of pushed messages: each subclass names the type strings it accepts while it
 * is being built, then turns a matching JSON payload into work in processPushedMessage. Subclasses
 * share one Gson instance to decode payload fields.
 */
package com.talnetec.ixvaren.im.processor;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.talnetec.ixvaren.model.TypeData;
import com.talnetec.ixvaren.model.gson.TypeDataDeserializer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class MessageProcessor {

	protected Context context;
	/**
	 * The registered deserializer makes every TypeData value decoded through this instance go
	 * through custom parsing instead of Gson's default field mapping.
	 */
	protected Gson gson = new GsonBuilder().registerTypeAdapter(TypeData.class,
			new TypeDataDeserializer()).create();

	protected List<String> needProcessMessageTypeList;

	public List<String> getNeedProcessMessageTypeList() {
		return needProcessMessageTypeList;
	}

	public void setNeedProcessMessageTypeList(
			List<String> needProcessMessageTypeList) {
		this.needProcessMessageTypeList = needProcessMessageTypeList;
	}

	/**
	 * The list is created before the hook runs, so subclasses only add to it. The hook runs inside
	 * this constructor, before any subclass field initializers, so it cannot rely on them.
	 */
	public MessageProcessor(Context context) {
		super();
		this.context = context;
		needProcessMessageTypeList = new ArrayList<String>();
		initNeedProcessMessageTypeList();
	}

	/**
	 * 初始化该处理器需要处理的消息类型的集合
	 */
	protected abstract void initNeedProcessMessageTypeList();

	/**
	 * 处理推送过来的消息
	 */
	public abstract void processPushedMessage(String type, JSONObject jObj,
			boolean shouldPlayVoice, boolean necessary) throws JSONException;

	/**
	 * Both overloads do nothing here; subclasses that keep notifications override them.
	 */
	public void clearNotification(int processId) {

	}

	public void clearNotification() {

	}
}
