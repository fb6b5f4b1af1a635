/*
 * Discovery column model whose type string decides which list is in use: "course" for the course
 * list and "teacher" for the teachers. Both lists have setters, so they can be filled after
 * parsing.
 */
package com.talnetec.ixvaren.ui.teaching.model;

import java.util.List;

/**
 * Discovery column: a titled list of courses or of teachers.
 */
public class TColumn extends BaseTModel {
    private static final long serialVersionUID = 1L;

    /**
     * type is a String, so compare these constants with equals against getType().
     */
    public static final String TYPE_COURSE = "course";
    public static final String TYPE_TEACHER = "teacher";

    private int id;
    private String title;
    /**
     * "course" or "teacher".
     */
    private String type;
    private int categoryId;
    private String orderType;
    private int showCount;
    private int seq;
    private List<TCourse> course;
    private List<TUser> teachers;

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public String getOrderType() {
        return orderType;
    }

    public int getShowCount() {
        return showCount;
    }

    public List<TCourse> getCourse() {
        return course;
    }

    public void setCourse(List<TCourse> course) {
        this.course = course;
    }

    public List<TUser> getTeachers() {
        return teachers;
    }

    public void setTeachers(List<TUser> teachers) {
        this.teachers = teachers;
    }
}
