/*
 * Gson model of a course comment: author, time, text, lesson name, a praise count kept as a
 * string, and the current user's praise flag. praise and isPraise have setters, so both can be
 * changed locally without reloading. equals compares ids and handles null.
 */
package com.talnetec.ixvaren.ui.teaching.model;

import com.google.gson.annotations.SerializedName;

/**
 * Comment on a course, written from one of its lessons (mapping); equality depends only on id.
 */
public class TComment extends BaseTModel {
    private static final long serialVersionUID = 1L;

    private String id;
    private TUser1 user;
    @SerializedName("add_time")
    private long addTime;
    private String comment;
    @SerializedName("mapping_name")
    private String mappingName;
    /**
     * Held as a String, so any arithmetic on the count has to parse it first.
     */
    private String praise;
    /**
     * 1 when the current user has praised the comment.
     */
    @SerializedName("is_praise")
    private int isPraise;

    public String getId() {
        return id;
    }

    public TUser1 getUser() {
        return user;
    }

    public long getAddTime() {
        return addTime;
    }

    public String getComment() {
        return comment;
    }

    public String getMappingName() {
        return mappingName;
    }

    public String getPraise() {
        return praise;
    }

    public void setPraise(String praise) {
        this.praise = praise;
    }

    /**
     * Only exactly 1 counts as praised; 0 or any other value gives false.
     */
    public boolean isPraise() {
        return isPraise == 1;
    }

    public int getIsPraise() {
        return isPraise;
    }

    public void setIsPraise(int isPraise) {
        this.isPraise = isPraise;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TComment)) {
            return false;
        }
        String otherId = ((TComment) o).id;
        // Two comments with null ids are equal; a null id never equals a non-null one.
        return id != null ? id.equals(otherId) : otherId == null;
    }
}
