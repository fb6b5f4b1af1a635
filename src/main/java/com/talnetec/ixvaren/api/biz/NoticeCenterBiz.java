/*
 * Fetches one page of the notice center history and builds NoticeCenterMessage objects from it
 * with org.json.
 */
package com.talnetec.ixvaren.api.biz;

import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.NoticeCenterMessage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class NoticeCenterBiz extends BaseBiz {
	private static final String MODULE_NAME = "NoticeCenterApi";
	/**
	 * 查询消息通知列表
	 * 
	 * @param maxId
	 * @return
	 * @throws BizFailure
	 * @throws ZYException
	 */
	public static List<BaseModel> retrieveNoticeCenterMessages(long maxId) throws BizFailure,
			ZYException {
		// The response is turned into JSON text and reparsed as a JSONArray for the
		// NoticeCenterMessage constructor.
		String response = request(MODULE_NAME, "getNoticeCenterHistory",
				"max_id", maxId, "count", DEFAULT_PAGE_COUNT).toString();

		JSONArray json = null;

		try {
			json = new JSONArray(response);

			List<BaseModel> messages = new ArrayList<BaseModel>();

			for (int i = 0; i < json.length(); i++) {
				try {
					// An entry that is not an object, or whose constructor throws JSONException,
					// is dropped here without logging.
					messages.add(new NoticeCenterMessage(json
							.getJSONObject(i)));
				} catch (JSONException e) {
					// 跳过无法解析的消息
				}
			}

			return messages;
		} catch (JSONException e) {
			// Only a response that is not a JSON array reaches this point, and it is wrapped
			// together with its cause.
			throw new ZYException(e);
		}
	}
}
