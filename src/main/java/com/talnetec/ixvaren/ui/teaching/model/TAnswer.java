/*
 * Gson model of an answer. Snake_case JSON names map to the author, time and text, and the replies
 * can be replaced after loading. equals and hashCode both depend only on id, so they stay
 * consistent with each other.
 */
package com.talnetec.ixvaren.ui.teaching.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Answer to a question, with its replies; equality depends only on id.
 */
public class TAnswer extends BaseTModel {
    private static final long serialVersionUID = 1L;

    private String id;
    @SerializedName("answer_user")
    private TUser1 answerUser;
    @SerializedName("add_time")
    private long addTime;
    @SerializedName("answer_text")
    private String answerText;
    /**
     * The only field with a setter, so replies can be filled in or swapped after parsing.
     */
    private List<TReply> replies;

    public String getId() {
        return id;
    }

    public TUser1 getAnswerUser() {
        return answerUser;
    }

    public long getAddTime() {
        return addTime;
    }

    public String getAnswerText() {
        return answerText;
    }

    public List<TReply> getReplies() {
        return replies;
    }

    public void setReplies(List<TReply> replies) {
        this.replies = replies;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TAnswer)) {
            return false;
        }
        String otherId = ((TAnswer) o).id;
        // Two answers with null ids are equal; a null id never equals a non-null one.
        return id != null ? id.equals(otherId) : otherId == null;
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0, which matches equals treating two null ids as equal.
        return id != null ? id.hashCode() : 0;
    }
}
