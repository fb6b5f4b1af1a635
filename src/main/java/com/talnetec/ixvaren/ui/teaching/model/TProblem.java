/*
 * Question of a course, read from JSON with Gson, carrying its author, add time, text and list of
 * answers. Only the answer count can change after reading, and it is kept as a String. Equality
 * compares the string id.
 */
package com.talnetec.ixvaren.ui.teaching.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Question asked in a course, with its answers; equality depends only on id.
 */
public class TProblem extends BaseTModel {
    private static final long serialVersionUID = 1L;

    private String id;
    @SerializedName("course_id")
    private String courseId;
    private TUser1 user;
    @SerializedName("add_time")
    private long addTime;
    private String title;
    @SerializedName("problem_text")
    private String problemText;
    @SerializedName("answer_count")
    private String answerCount;
    /**
     * Gson leaves this null when the JSON has no answers key, so callers can't assume a list is
     * present.
     */
    private List<TAnswer> answers;

    public String getId() {
        return id;
    }

    public String getCourseId() {
        return courseId;
    }

    public TUser1 getUser() {
        return user;
    }

    public long getAddTime() {
        return addTime;
    }

    public String getTitle() {
        return title;
    }

    public String getProblemText() {
        return problemText;
    }

    public String getAnswerCount() {
        return answerCount;
    }

    public void setAnswerCount(String answerCount) {
        this.answerCount = answerCount;
    }

    public List<TAnswer> getAnswers() {
        return answers;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TProblem)) {
            return false;
        }
        String otherId = ((TProblem) o).id;
        // Uses the same id comparison as TNote: two problems whose ids are both null are equal.
        return id != null ? id.equals(otherId) : otherId == null;
    }
}
