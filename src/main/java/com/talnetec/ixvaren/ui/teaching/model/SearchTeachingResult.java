/*
 * Gson target for a course search response: the JSON field course_list fills courseList, which
 * stays null when the field is absent.
 */
package com.talnetec.ixvaren.ui.teaching.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Result of a course search.
 */
public class SearchTeachingResult {
    @SerializedName("course_list")
    private List<TCourse1> courseList;

    public List<TCourse1> getCourseList() {
        return courseList;
    }
}
