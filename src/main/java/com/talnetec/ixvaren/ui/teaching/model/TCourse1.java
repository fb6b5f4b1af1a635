/*
 * Course model read from JSON through Gson, holding the name, join state, last studied item,
 * counts, image, creator, summary and lessons. Several fields map to snake_case JSON keys through
 * SerializedName. getCourseSummary falls back to a string resource when no summary is present, and
 * equality depends on the course id alone.
 */
package com.talnetec.ixvaren.ui.teaching.model;

import cn.ixvaren.java.utils.StringUtil;

import com.google.gson.annotations.SerializedName;
import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;

import java.util.List;

public class TCourse1  extends TMessageGroup {
    private static final long serialVersionUID = 1L;


    private String id;
    private String name;

    /**
     * hasJoined is true only when this is 1; every other value, including the default 0, reads as
     * not joined.
     */
    @SerializedName("is_study")
    private int isStudy;

    @SerializedName("last_study")
    private String lastStudy;

    @SerializedName("last_study_id")
    private String  lastStudyId;
    /**
     * The student and view counts are held as strings, so callers must parse them before doing any
     * arithmetic.
     */
    @SerializedName("student_num")
    private String studentNum;
    @SerializedName("see_num")
    private String seeNum;
    @SerializedName("img_url")
    private String imgUrl;
    @SerializedName("user")
    private TUser1 createUser;
    @SerializedName("course_summary")
    private String courseSummary;
    /**
     * Has no SerializedName, so Gson fills it only from a JSON key named lessonList.
     */
    private List<TLesson1> lessonList;

    public TCourse1() {}

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean hasJoined() {
        return isStudy == 1;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name= name;
    }


    public int getIsStudy() {
        return isStudy;
    }

    public String getLastStudy() {
        return lastStudy;
    }

    public void setLastStudy(String lastStudy) {
        this.lastStudy = lastStudy;
    }

    public String getLastStudyId() {
        return lastStudyId;
    }

    public void setLastStudyId(String lastStudyId) {
        this.lastStudyId = lastStudyId;
    }

    public void setIsStudy(int isStudy) {
        this.isStudy = isStudy;
    }

    private long data;

    public long getData() {
        return data;
    }

    public void setData(long data) {
        this.data = data;
    }

    public String getCourseSummary() {
        // When the summary is null or empty by StringUtil.isEmpty, returns the
        // none_summary_current resource text instead, which needs App's context to be available.
        if (StringUtil.isEmpty(courseSummary)) {
            return App.getAppContext().getString(R.string.none_summary_current);
        } else {
            return courseSummary;
        }
    }

    public void setCourseSummary(String courseSummary) {
        this.courseSummary = courseSummary;
    }

    public String getStudentNum() {
        return studentNum;
    }

    public void setStudentNum(String studentNum) {
        this.studentNum = studentNum;
    }

    public String getSeeNum() {
        return seeNum;
    }

    public void setSeeNum(String seeNum) {
        this.seeNum = seeNum;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public TUser1 getCreateUser() {
        return createUser;
    }

    public void setCreateUser(TUser1 createUser) {
        this.createUser = createUser;
    }

    public List<TLesson1> getLessonList() {
        return lessonList;
    }

    public void setLessonList(List<TLesson1> lessonList) {
        this.lessonList = lessonList;
    }


    /**
     * Two courses are equal when their ids are equal or both null. The instanceof check lets a
     * subclass instance match as well.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }

        if (!(o instanceof TCourse1)) {
            return false;
        }

        String otherId = ((TCourse1)o).id;
        return this.id != null ? this.id.equals(otherId) : otherId == null;
    }

}
