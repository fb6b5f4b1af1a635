/*
 * Holds one course of the course platform, which is also a message group through TMessageGroup.
 * Only the id and the newest message can be set here; title and small picture are read-only.
 * Equality compares the long id alone, so a course with id 5 equals any other TCourse with id 5,
 * whatever its title.
 */
package com.talnetec.ixvaren.ui.teaching.model;

/**
 * Course of the course platform, also the message group of its course messages; equality depends
 * only on id.
 */
public class TCourse extends TMessageGroup {
    private static final long serialVersionUID = 1L;

    private long id;
    private String title;
    private String smallPicture;
    /**
     * The newest message of the group, kept locally with the group.
     */
    private TCourseMessage lastestMessage;

    public TCourse() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public String getSmallPicture() {
        return smallPicture;
    }

    public TCourseMessage getLastestMessage() {
        return lastestMessage;
    }

    public void setLastestMessage(TCourseMessage lastestMessage) {
        this.lastestMessage = lastestMessage;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof is false for null, so equals(null) returns false without reaching the cast.
        if (!(o instanceof TCourse)) {
            return false;
        }
        return id == ((TCourse) o).id;
    }
}
