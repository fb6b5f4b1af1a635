/*
 * Wraps the FavoritesApi module: marking and unmarking a weibo as a favourite, and paging through
 * favourites. Lists are scoped to the current user's default organisation and fetched
 * DEFAULT_PAGE_COUNT at a time, with maxId as the paging anchor. List entries are parsed with
 * org.json into Weibo objects one at a time.
 */
package com.talnetec.ixvaren.api.biz;

import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.google.gson.JsonElement;
import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.Weibo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteBiz extends BaseBiz {

    public static final String MODULE_FAVORITE = "FavoritesApi";

    public static boolean favorite(int weiboId) throws BizFailure, ZYException {

        // The whole response is read as one boolean.
        return request(MODULE_FAVORITE, "create",

            "id", weiboId).getAsBoolean();

    }

    public static boolean unFavorite(int weiboId) throws BizFailure, ZYException {
        return request(MODULE_FAVORITE, "destroy",

            "id", weiboId).getAsBoolean();

    }

    public static List<BaseModel> retrieveFavoriteWeibos()
        throws BizFailure, ZYException {

        // 0 stands for no anchor, so the first page is fetched.
        return retrieveFavoriteWeibos(0);

    }

    public static List<BaseModel> retrieveFavoriteWeibos(int maxId)
        throws BizFailure, ZYException {
        int orgId = App.getCurrentUser().getDefaultOrgId();

        JsonElement element;

        // A maxId of 0 or less leaves max_id out and asks for the first page, while a positive one
        // is sent as the anchor.
        if (maxId <= 0) {
            element = request(MODULE_FAVORITE, "index",

                "company_id", orgId,
                "count", DEFAULT_PAGE_COUNT
            );
        } else {
            element = request(MODULE_FAVORITE, "index",

                "max_id", maxId,
                "company_id", orgId,
                "count", DEFAULT_PAGE_COUNT
            );
        }

        // The response is turned back into text because constructWeiboList parses it with
        // org.json.
        return constructWeiboList(element.toString());
    }

    private static List<BaseModel> constructWeiboList(String collectionStr)
        throws ZYException {
        try {

            List<BaseModel> weibos = new ArrayList<BaseModel>();

            JSONArray collectionArr = new JSONArray(collectionStr);

            for (int i = 0; i < collectionArr.length(); i++) {
                // getJSONObject sits outside the inner try, so an entry that is not an object
                // aborts the whole list with ZYException.
                JSONObject collectionObj = collectionArr.getJSONObject(i);
                try {
                    // A Weibo constructor that fails with JSONException drops only that entry, and
                    // an empty array yields an empty list.
                    weibos.add(new Weibo(collectionObj));
                } catch (JSONException e) {
                    continue;
                }
            }

            return weibos;

        } catch (JSONException e) {
            // Reached when the text is not a JSON array or an entry is not an object.
            throw new ZYException();
        }
    }

}
