/*
 * Note on a lesson, read from JSON with Gson, whose SerializedName keys map snake_case names such
 * as note_text onto the fields. The text, the praise value and the praise flag can be changed in
 * place. Equality compares the string id.
 */
package com.talnetec.ixvaren.ui.teaching.model;

import com.google.gson.annotations.SerializedName;

/**
 * Note written on a lesson (mapping) of a course; equality depends only on id.
 */
public class TNote extends BaseTModel {
    private static final long serialVersionUID = 1L;

    private String id;
    @SerializedName("mapping_id")
    private String mappingId;
    @SerializedName("mapping_name")
    private String mappingName;
    @SerializedName("note_text")
    private String noteText;
    /**
     * The author is a TUser1, the teaching-server user, not a TUser.
     */
    private TUser1 user;
    private long time;
    private String praise;
    /**
     * 1 when the current user has praised the note.
     */
    @SerializedName("is_praise")
    private int isPraise;

    public String getId() {
        return id;
    }

    public String getMappingId() {
        return mappingId;
    }

    public String getMappingName() {
        return mappingName;
    }

    public String getNoteText() {
        return noteText;
    }

    public void setNoteText(String noteText) {
        this.noteText = noteText;
    }

    public TUser1 getUser() {
        return user;
    }

    public long getTime() {
        return time;
    }

    public String getPraise() {
        return praise;
    }

    public void setPraise(String praise) {
        this.praise = praise;
    }

    /**
     * True only for exactly 1; 0 or any other value reads as not praised.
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
        if (!(o instanceof TNote)) {
            return false;
        }
        String otherId = ((TNote) o).id;
        // Two notes whose ids are both null are equal, and a null id never equals a non-null one.
        return id != null ? id.equals(otherId) : otherId == null;
    }
}
