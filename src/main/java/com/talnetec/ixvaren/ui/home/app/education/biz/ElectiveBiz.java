/*
 * Calls the elective service to list outline entries and available courses, and to add or delete a
 * course, turning each reply into model objects with Gson.
 */
package com.talnetec.ixvaren.ui.home.app.education.biz;

import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.ui.home.app.education.model.ElectiveCourse;
import com.talnetec.ixvaren.ui.home.app.education.model.ElectiveOutLine;

import java.util.List;

public class ElectiveBiz extends EducationBiz {

    private static final String MODULE_NAME = "elective-service/";

    public static List<BaseModel> getOutLine() throws BizFailure, ZYException {
        // A GET with no parameters still carries a sign, computed over only postBody={}.
        JsonElement resp = get(buildGetUrl(MODULE_NAME, "student/cache/classe/outline-list"));
        // Gson builds the elements as ElectiveOutLine, though callers see the list typed as
        // List<BaseModel>.
        return new GsonBuilder().
                create().
                <List<BaseModel>>fromJson(resp, new TypeToken<List<ElectiveOutLine>>() {
                }.getType());
    }

    public static List<BaseModel> getCourseList(String optionCode, String periodId) throws BizFailure, ZYException {
        // The result must be a JSON object, and only its classes member is parsed; if that member
        // is absent, Gson receives null and the method returns null.
        JsonElement resp = post(MODULE_NAME, "student/cache/classe/available-list", "courseCategoryCode", optionCode, "periodId", periodId)
                .getAsJsonObject().get("classes");
        return new GsonBuilder().
                create().
                <List<BaseModel>>fromJson(resp, new TypeToken<List<ElectiveCourse>>() {
                }.getType());
    }

    public static ElectiveCourse add(String courseId) throws BizFailure, ZYException {
        JsonElement resp = get(buildGetUrl(MODULE_NAME, "student/cache/classe/add", "classeId", courseId));
        return new GsonBuilder().create().fromJson(resp, ElectiveCourse.class);
    }

    public static ElectiveCourse delete(String id) throws BizFailure, ZYException {
        // Delete uses an elective-result id under a different path from add, but its reply is
        // still parsed as an ElectiveCourse.
        JsonElement resp = get(buildGetUrl(MODULE_NAME, "adjust/cache/elective-result/delete", "id", id));
        return new GsonBuilder().create().fromJson(resp, ElectiveCourse.class);
    }
}
