/*
 * Records one call entry for a course, with its time, type and course id mapped from JSON by Gson.
 * Equality depends on the call time alone.
 */
package com.talnetec.ixvaren.model;

import cn.ixvaren.java.utils.DatetimeUtil;

import com.google.gson.annotations.SerializedName;

public class CtrHistory extends BaseModel
{
    private static final long serialVersionUID = 1L;
    @SerializedName("call_time")
    private long ctrTime;
    @SerializedName("call_type")
    private int ctrType;
    @SerializedName("course_id")
    private String courseId;
    /**
     * Not annotated, so Gson uses the field name courseType as its key.
     */
    private int courseType;

    public String getCourseId()
    {
        return courseId;
    }

    public void setCourseId(String courseId)
    {
        this.courseId = courseId;
    }

    /**
     * @return 从1970-01-01到现在的秒数
     */
    public long getCtrTime()
    {
        return ctrTime;
    }

    public void setCtrTime(long time)
    {
        // Stores the result of DatetimeUtil.processTimeToPhpTime rather than the argument itself.
        this.ctrTime = DatetimeUtil.processTimeToPhpTime(time);
    }

    public int getCtrType()
    {
        return ctrType;
    }

    public void setCtrType(int ctrType)
    {
        this.ctrType = ctrType;
    }

    public int getCourseType()
    {
        return courseType;
    }

    public void setCourseType(int courseType)
    {
        this.courseType = courseType;
    }

    @Override
    public boolean equals(Object o)
    {
        if (o instanceof CtrHistory)
        {
            // Two entries with the same ctrTime are equal even if their type or course differ.
            return ((CtrHistory) o).ctrTime == this.ctrTime;
        }

        return false;
    }
}
