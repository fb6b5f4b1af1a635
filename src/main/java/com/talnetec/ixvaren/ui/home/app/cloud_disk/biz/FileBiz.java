/*
 * Wraps the file module: getCloudNodeList requests one page of a folder's children sorted by date
 * descending and maps the result array to CloudNode objects returned as BaseModel, while
 * getDownloadKey fetches the key member used to download a node.
 */
package com.talnetec.ixvaren.ui.home.app.cloud_disk.biz;

import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.ui.home.app.cloud_disk.model.CloudNode;

import java.util.List;

public class FileBiz extends BaseCloudDiskBiz {
    private static final String MODULE_NAME = "file";
    private static final String SORT_KEY = "date";
    private static final String SORT_ORDER = "desc";

    public static List<BaseModel> getCloudNodeList(String token, long parentId,
                                                   String channelType, String search, String listType, int page) throws BizFailure, ZYException {
        // A null channelType or search leaves that pair out of the query rather than sending it
        // empty.
        JsonElement result = get(MODULE_NAME, "list", token, "nodeId", parentId,
                "class", channelType, "key", SORT_KEY, "order", SORT_ORDER, "search", search, "listType", listType, "page", page);

        Gson gson = new GsonBuilder().create();
        return gson.fromJson(result,
                new TypeToken<List<CloudNode>>() {
                }.getType());
    }

    public static String getDownloadKey(String token, String nodeId, int teacherId) throws BizFailure,
            ZYException {
        // teacherId is always sent, 0 included, since an int is never null.
        return get(MODULE_NAME, "download", token, "nodeId", nodeId, "teacherId", teacherId)
                .getAsJsonObject().get("key")
                .getAsString();
    }
}
