/*
 * User of the course platform, equal by long id. The no-argument constructor leaves every field at
 * its default; the three-argument one fills only id, name and medium avatar, so that sender has no
 * type, zero followers and followed 0. followed is the only field that can change after
 * construction.
 */
package com.talnetec.ixvaren.ui.teaching.model;

/**
 * User of the course platform (teachers, course members, message senders); equality depends only
 * on id.
 */
public class TUser extends BaseTModel {
    private static final long serialVersionUID = 1L;

    public static final String TYPE_TEACHER = "teacher";

    private long id;
    private String name;
    /**
     * "administrator" marks the platform's admin account, which lists leave out.
     */
    private String code;
    private String type;
    private String about;
    private String college;
    private String largeAvatar;
    private String mediumAvatar;
    private int follower;
    private int courseNum;
    /**
     * 1 when the current user follows this user, 0 otherwise.
     */
    private int followed;

    public TUser() {
    }

    /** The current user as the sender of a message being published. */
    public TUser(long id, String name, String mediumAvatar) {
        this.id = id;
        this.name = name;
        this.mediumAvatar = mediumAvatar;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public String getAbout() {
        return about;
    }

    public String getCollege() {
        return college;
    }

    public String getLargeAvatar() {
        return largeAvatar;
    }

    public String getMediumAvatar() {
        return mediumAvatar;
    }

    public int getFollower() {
        return follower;
    }

    public int getCourseNum() {
        return courseNum;
    }

    public int getFollowed() {
        return followed;
    }

    public void setFollowed(int followed) {
        this.followed = followed;
    }

    /**
     * Only teachers carry a type icon.
     */
    public boolean needShowUserTypeIcon() {
        // Exact, case-sensitive match; a null type gives false.
        return TYPE_TEACHER.equals(type);
    }

    /**
     * Returns the same star for every user; needShowUserTypeIcon decides whether it should appear.
     */
    public int getUserTypeIcon() {
        return android.R.drawable.star_big_on;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TUser)) {
            return false;
        }
        // Compares the primitive ids with ==, so two users both made with the no-argument
        // constructor, each with id 0, are equal.
        return id == ((TUser) o).id;
    }
}
