/*
 * Uploads a compressed picture to the workflow uploadify endpoint, built from AppConfig, and
 * returns the first id from the JSON string array in the reply.
 */
package com.talnetec.ixvaren.api.biz;

import cn.ixvaren.android.utils.Compress;
import cn.ixvaren.android.utils.http.model.FormFile;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.AppConfig;

import java.io.File;
import java.util.List;

public class WorkflowBiz extends BaseBiz {

	public static final String MODULE_NAME = "WorkFlow";

	public static String uploadPic(File file) throws BizFailure, ZYException {
		byte[] picture = Compress.compressPictureToByteArray(App.getAppContext(), file);
		JsonElement jsonResult = upload(AppConfig.WORKFLOW_ROOT_RUL + "/uploadify",
				new FormFile(picture, file.getName(), "Filedata", "application/octet-stream; charset=UTF-8"));
		List<String> picIds = new GsonBuilder().create().fromJson(jsonResult,
				new TypeToken<List<String>>() {
				}.getType());
		// An empty array means no id came back, which is reported as a ZYException.
		if (picIds.size() > 0) {
			return picIds.get(0);
		} else {
			throw new ZYException("上传失败");
		}
	}

}
