/*
 * Represents one entry of a course outline (a chapter, a unit or a lesson) and derives display
 * facts from its raw string fields. getItemType turns the stored itemType and type pair into one
 * of the three ITEM_TYPE values, and isNeedShow builds on that result. getLessonTypeIcon and
 * getBrowseMode read only type. Equality and hashing use the lesson id alone, so mediaId, title
 * and the other fields never decide whether two entries match.
 */
package com.talnetec.ixvaren.ui.teaching.model;

import com.talnetec.ixvaren.R;

public class TLesson extends BaseTModel {

    public static final int BROWSE_MODE_VIDEO = 1;
    public static final int BROWSE_MODE_WEB = 2;

    public static final String ITEM_TYPE_CHAPTER = "chapter";
    public static final String ITEM_TYPE_UNIT = "unit";
    public static final String ITEM_TYPE_LESSON = "lesson";

    public static final String LESSON_TYPE_PPT = "ppt";
    public static final String LESSON_TYPE_TEXT = "text";
    public static final String LESSON_TYPE_VIDEO = "video";
    public static final String LESSON_TYPE_WORD = "document";
    public static final String LESSON_TYPE_TESTPAPER = "testpaper";
    public static final String LESSON_TYPE_AUDIO = "audio";
    public static final String LESSON_TYPE_PDF = "pdf";

    private long id;
    private long courseId;
    private long parentId;
    private String itemType;
    private int number;

    private String title;
    private boolean needShow;
    private String type;
    private Object content;
    private String mediaUri;
    private long mediaId; //mediaId与id是有区别的，mediaId是媒体id，id才是课时id

    private String mediaName;


    public long getMediaId() {
        return mediaId;
    }

    public void setMediaId(long mediaId) {
        this.mediaId = mediaId;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getCourseId() {
        return courseId;
    }

    public void setCourseId(long courseId) {
        this.courseId = courseId;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public String getItemType() {
        // itemType must be non-null. A raw "chapter" also needs a non-null type, which decides
        // between chapter and unit: itemType "chapter" with type "chapter" gives chapter, and with
        // type "unit" or anything else gives unit. Values other than "lesson" and "chapter" pass
        // through unchanged.
        if (itemType.equals(ITEM_TYPE_LESSON)) {
            return ITEM_TYPE_LESSON;
        } else if (itemType.equals(ITEM_TYPE_CHAPTER)) {
            if (type.equals(ITEM_TYPE_CHAPTER)) {
                return ITEM_TYPE_CHAPTER;
            } else {
                return ITEM_TYPE_UNIT;
            }
        } else {
            return itemType;
        }
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isNeedShow() {
        // Chapters are shown whatever the stored flag says. Units and lessons use needShow. This
        // goes through getItemType, so it carries the same non-null requirements.
        if (getItemType().equals(ITEM_TYPE_CHAPTER)) {
            return true;
        }
        return needShow;
    }

    public void setNeedShow(boolean needShow) {
        this.needShow = needShow;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Object getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }


    public String getMediaUri() {
        return mediaUri;
    }

    public void setMediaUri(String mediaUri) {
        this.mediaUri = mediaUri;
    }


    /**
     * Takes the text after the last dot and lowercases it: "Intro.Final.MP4" gives "mp4". A null
     * name or a name without a dot gives "". A trailing dot, as in "notes.", also gives "".
     */
    public String getMediaFileSuffixName() {
        if (mediaName == null) {
            return "";
        }
        int start = mediaName.lastIndexOf(".");
        if (start == -1) {
            return "";
        }
        return mediaName.substring(start + 1).toLowerCase();
    }

    public int getLessonTypeIcon() {
        // Matching is exact and case-sensitive, and type must be non-null. "pdf" has a constant
        // but no branch of its own, so it gets the default icon, as does any unknown type.
        if (type.equals(LESSON_TYPE_PPT)) {
            return R.drawable.lesson_icon_ppt;
        } else if (type.equals(LESSON_TYPE_TEXT)) {
            return R.drawable.lesson_icon_text;
        } else if (type.equals(LESSON_TYPE_VIDEO)) {
            return R.drawable.lesson_icon_video;
        } else if (type.equals(LESSON_TYPE_WORD)) {
            return R.drawable.lesson_icon_word;
        } else if (type.equals(LESSON_TYPE_TESTPAPER)) {
            return R.drawable.lesson_icon_test_paper;
        } else if (type.equals(LESSON_TYPE_AUDIO)) {
            return R.drawable.lesson_icon_audio;
        } else {
            return R.drawable.lesson_icon_default;
        }
    }

    public int getBrowseMode() {
        // Audio and video both open in video mode. Every other type, including pdf and ppt, opens
        // in web mode.
        if (type.equals(LESSON_TYPE_AUDIO) || type.equals(LESSON_TYPE_VIDEO)) {
            return BROWSE_MODE_VIDEO;
        } else {
            return BROWSE_MODE_WEB;
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds the high and low 32 bits of the long id into the hash. It matches equals, which
        // also compares only id.
        result = prime * result + (int) (id ^ (id >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        TLesson other = (TLesson) obj;
        // Two entries with the same lesson id are equal even if their media, titles or types
        // differ. The getClass check keeps subclasses from ever equaling a TLesson.
        if (id != other.id)
            return false;
        return true;
    }
}
