/*
 * Discussion thread of a course or a teacher, read-only, whose type string picks the icon shown
 * for it.
 */
package com.talnetec.ixvaren.ui.teaching.model;

import com.talnetec.ixvaren.R;

/**
 * Discussion thread of a course or a teacher; type is "question" or "discussion".
 */
public class TTalk extends BaseTModel {
    private static final long serialVersionUID = 1L;

    public static final String TYPE_QUESTION = "question";
    public static final String TYPE_DISCUSSION = "discussion";

    private long id;
    private long teacherId;
    private String title;
    private String content;
    private String type;

    public long getId() {
        return id;
    }

    public long getTeacherId() {
        return teacherId;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    /**
     * A question shows a help icon, any other thread the discussion icon.
     */
    public int getTalkTypeIcon() {
        // The constant is the receiver, so a null type gives false instead of a
        // NullPointerException and gets the discussion icon. Any type other than exactly
        // "question", such as "Question", also gets the discussion icon.
        if (TYPE_QUESTION.equals(type)) {
            return android.R.drawable.ic_menu_help;
        }
        return R.drawable.teaching_topic_course;
    }
}
