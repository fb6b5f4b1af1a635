/*
 * Requests a public share link for one node: posts nodeId with type public and expire_time 0 to
 * the share module, then reads the shared URL from the result mapped to ShareResult.
 */
package com.talnetec.ixvaren.ui.home.app.cloud_disk.biz;

import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.talnetec.ixvaren.ui.home.app.cloud_disk.model.ShareResult;

public class ShareBiz extends BaseCloudDiskBiz {
    private static final String MODULE_NAME = "share";

    public static String getShareUrl(String nodeId, String token) throws ZYException, BizFailure {
        JsonElement result = post(MODULE_NAME, "file", token, "nodeId", nodeId, "expire_time", 0, "type", "public");
        ShareResult shareResult = new GsonBuilder().create().fromJson(result, ShareResult.class);
        return shareResult.getSharedUrl();
    }
}
