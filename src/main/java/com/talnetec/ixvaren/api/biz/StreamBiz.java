/*
 * Fetches the live streams of one room from StreamApi as LiveStream models.
 */
package com.talnetec.ixvaren.api.biz;

import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.talnetec.ixvaren.model.LiveStream;

import java.util.List;

public class StreamBiz extends BaseBiz {
    private static final String MODULE_NAME = "StreamApi";

    public static List<LiveStream> getStreamList(String room) throws BizFailure, ZYException {

        // room is sent as the id parameter. The reply must be a JSON array, which Gson maps to
        // List<LiveStream>.
        JsonElement jsonElement = request(MODULE_NAME, "getStreamList", "id", room);

        return new GsonBuilder().create()
                .fromJson(jsonElement, new TypeToken<List<LiveStream>>() {
                }.getType());
    }

}
