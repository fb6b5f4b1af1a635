/*
 * Calls the "PublicApi" module: webSSO sends a request and discards the result, and uploadVoice
 * posts a file and maps the returned JSON onto a ZYAudio.
 */
package com.talnetec.ixvaren.api.biz;

import cn.ixvaren.android.utils.http.model.FormFile;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.talnetec.ixvaren.util.audio.ZYAudio;

import java.io.File;

public class ApiBiz extends BaseBiz {

	public static final String MODULE_API = "PublicApi";
	
	public static void webSSO() throws BizFailure, ZYException{
		request(MODULE_API, "WebSSO");
	}
	
	public static ZYAudio uploadVoice(File voiceFile) throws BizFailure, ZYException {
		// The file goes out as a multipart part named "video", through upload() rather than
		// request(), so request()'s header defaults are not added.
		JsonElement response = upload(buildRequestUrl(MODULE_API,
						"uploadVoice"), new FormFile(voiceFile, "video"));
		return new GsonBuilder().serializeNulls().create().fromJson(response, ZYAudio.class);
	}

}
