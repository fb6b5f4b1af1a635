/*
 * Fetches elective notices from the notice service: the full list through a signed POST and a
 * single notice through a signed GET.
 */
package com.talnetec.ixvaren.ui.home.app.education.biz;

import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.ui.home.app.education.model.ChooseCourseNotice;

import java.util.List;

public class NoticeBiz extends EducationBiz {

    private static final String MODULE_NAME = "notice-service/notice/";

    public static List<BaseModel> getNoticeList() throws BizFailure, ZYException {
        // The numbers go out as strings, and a limit of 10000 on page 1 requests every notice in
        // one call.
        JsonElement resp = post(MODULE_NAME, "list", "page", 1, "start", 0, "limit", 10000, "type", "elective");
        return new GsonBuilder().
                create().
                <List<BaseModel>>fromJson(resp, new TypeToken<List<ChooseCourseNotice>>() {
                }.getType());
    }

    public static ChooseCourseNotice getNoticeDetail(long id) throws BizFailure, ZYException {
        // The long id appears as its decimal text in both the query string and the signed pairs.
        JsonElement resp = get(buildGetUrl(MODULE_NAME, "get", "id", id));
        return new GsonBuilder().create().fromJson(resp, ChooseCourseNotice.class);
    }
}
