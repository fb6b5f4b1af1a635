/*
 * Runs a global search on the SearchApi module and maps the whole reply onto one SearchResult.
 */
package com.talnetec.ixvaren.api.biz;

import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.talnetec.ixvaren.ui.message.search.model.SearchResult;

public class SearchBiz extends BaseBiz {
    private static final String MODULE_NAM = "SearchApi";

    public static SearchResult search(String keyword, int target) throws BizFailure, ZYException {
        // target is sent as given next to keyword; Gson fills the SearchResult fields from the
        // matching keys of the reply.
        JsonElement searchResult = request(MODULE_NAM,"globalSearch","keyword", keyword,"target", target);
        SearchResult result = new GsonBuilder().create()
                .fromJson(searchResult, SearchResult.class);
        return result;
    }
}
