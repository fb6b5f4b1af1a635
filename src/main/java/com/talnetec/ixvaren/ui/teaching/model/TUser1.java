/*
 * User of the teaching server, read from JSON with Gson: an int id, name, face and people_note,
 * all read-only. The id is an int here, while TUser's id is a long.
 */
package com.talnetec.ixvaren.ui.teaching.model;

import com.google.gson.annotations.SerializedName;

/**
 * User of the teaching server (course creator, author of notes, comments, questions and
 * answers).
 */
public class TUser1 extends BaseTModel {
    private static final long serialVersionUID = 1L;

    private int id;
    private String name;
    private String face;
    @SerializedName("people_note")
    private String peopleNote;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getFace() {
        return face;
    }

    public String getPeopleNote() {
        return peopleNote;
    }
}
