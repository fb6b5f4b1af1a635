/*
 * Describes one timetable course. Gson maps its day, lesson range, week range and week frequency
 * from JSON, and further fields hold its kind, lesson slot, description text and week list. The
 * description methods join the day, courseDesc and weeks into plain text or HTML. getCompareVal
 * puts ordinary courses before custom ones (type 1), ranks ordinary courses by day with today
 * first, and then orders them by lesson. getDayOfWeek turns a time into the same day strings that
 * dayOfWeek is compared with.
 */
package com.talnetec.ixvaren.model;

import android.text.Html;
import android.text.Spanned;

import cn.ixvaren.java.utils.StringUtil;

import com.google.gson.annotations.SerializedName;

import java.util.Calendar;
import java.util.Date;

public class Course extends BaseModel
{
    private static final long serialVersionUID = 1L;
    //每周
    public static final int FREQ_WEEKLY = 0;
    //单周
    public static final int ODD_WEEK = 1;
    //双周
    public static final int EVEN_WEEK = 2;

    @SerializedName("course_id")
    private String id;
    @SerializedName("name")
    private String name;
    @SerializedName("course_week")
    private String dayOfWeek;
    @SerializedName("start_lesson")
    private int startLesson;
    @SerializedName("end_lesson")
    private int endLesson;
    @SerializedName("start_week")
    private int startWeek;
    @SerializedName("end_week")
    private int endWeek;
    @SerializedName("is_weekly")
    private int courseFreqType;

    /**
     * getCompareVal recognises only 0 and 1. For any other value, it skips the custom-course rules
     * and falls through to the day-and-lesson comparison.
     */
    private int type; // type=0: 普通课; type=1: 自定义类型课;
    private int lesson;
    private String courseDesc;
    private String weeks;

    /* ====================================Setters and Getters===================================== */
    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getDayOfWeek()
    {
        return dayOfWeek;
    }

    public void setDayOfWeek(String dayOfWeek)
    {
        this.dayOfWeek = dayOfWeek;
    }

    public int getStartLesson()
    {
        return startLesson;
    }

    public void setStartLesson(int startLesson)
    {
        this.startLesson = startLesson;
    }

    public int getEedLesson()
    {
        return endLesson;
    }

    public void setEndLesson(int endLesson)
    {
        this.endLesson = endLesson;
    }

    public int getStartWeek()
    {
        return startWeek;
    }

    public void setStartWeek(int startWeek)
    {
        this.startWeek = startWeek;
    }

    public int getEndWeek()
    {
        return endWeek;
    }

    public void setEndWeek(int endWeek)
    {
        this.endWeek = endWeek;
    }

    public int getCourseFreqType()
    {
        return courseFreqType;
    }

    public void setCourseFreqType(int courseFreqType)
    {
        this.courseFreqType = courseFreqType;
    }

    public String getCourseFreqTypeString()
    {
        // Maps FREQ_WEEKLY, ODD_WEEK and EVEN_WEEK to their labels. Any other value yields an
        // empty string.
        switch (courseFreqType) {
            case Course.FREQ_WEEKLY: return "每周";
            case Course.ODD_WEEK: return "单周";
            case Course.EVEN_WEEK: return "双周";
            default: return "";
        }
    }

    public String getDescription()
    {
        // Example: with weeks "1-8", the result is the day, two spaces and the description, then a
        // new line with the weeks in brackets. If StringUtil.isEmpty reports weeks empty, nothing
        // is added after the description.
        return dayOfWeek + "  " + courseDesc +
                (StringUtil.isEmpty(weeks) ? "" : "\n上课周(" + weeks + ")");
    }


    public Spanned getDescriptionWithHeightLightStyle() {
        // Builds the same text as getDescription, but as HTML. The day is wrapped in a green font
        // tag, and the line break is a <br/> tag because Html.fromHtml does not treat a plain
        // newline as a break.
        return Html.fromHtml("<font color=\"#00ff00\">"+dayOfWeek+"</font>" + "  " + courseDesc +
                (StringUtil.isEmpty(weeks) ? "" : "<br/>上课周(" + weeks + ")"));
    }

    public int getLesson()
    {
        return lesson;
    }

    public void setLesson(int lesson)
    {
        this.lesson = lesson;
    }

    public String getCourseDesc()
    {
        return courseDesc;
    }

    public void setCourseDesc(String courseDesc)
    {
        this.courseDesc = courseDesc;
    }

    public int getType()
    {
        return type;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    public String getWeeks()
    {
        return weeks;
    }

    public void setWeeks(String weeks)
    {
        this.weeks = weeks;
    }

    @Override
    protected int getCompareVal(BaseModel anotherObj)
    {
        // A positive result places this course after the other, as the custom-course rule below
        // shows. An argument that is not a Course compares as 0.
        if (anotherObj instanceof Course)
        {
            Course anotherCourse = (Course) anotherObj;

            // 如果两门课程都是自定义课程
            if (this.type == 1 && anotherCourse.type == 1)
            {
                return 0;
            }

            // 如果一门课程是自定义课程，另一门课程不是，自定义课程靠后
            if (this.type == 1 && anotherCourse.type == 0)
            {
                return 1;
            }

            // 同上
            if (this.type == 0 && anotherCourse.type == 1)
            {
                return -1;
            }

            // 如果两门课程都是普通课程
            int thisCourseDayOfWeekValue = getDayOfWeekValue();
            int anotherCourseDayOfWeekValue = anotherCourse.getDayOfWeekValue();

            // 如果两门课都是在同一天，则课程靠前者排在前面
            if (thisCourseDayOfWeekValue == anotherCourseDayOfWeekValue)
            {
                // On the same day, the earlier lesson comes first; for example, lesson 3 against
                // lesson 5 gives -2.
                return this.lesson - anotherCourse.lesson;
            }
            else
            {
                // Higher day values rank first. If this course is today (100) and the other is on
                // 星期1 (7), the result is 7 - 100 = -93, so this course comes first. 星期1 (7)
                // against 星期2 (6) gives 6 - 7 = -1.
                return anotherCourseDayOfWeekValue - thisCourseDayOfWeekValue;
            }
        }

        return 0;
    }

    /**
     * Today's day string scores 100, which outranks every other day. The rest count down from 7
     * for 星期1 to 1 for Sunday, which accepts both 星期天 and 星期日. Any unrecognised string scores 0
     * and sorts after all known days.
     */
    private int getDayOfWeekValue()
    {
        if (dayOfWeek.equals(getDayOfWeek(System.currentTimeMillis())))
        {
            return 100;
        }
        else if (dayOfWeek.equals("星期1"))
        {
            return 7;
        }
        else if (dayOfWeek.equals("星期2"))
        {
            return 6;
        }
        else if (dayOfWeek.equals("星期3"))
        {
            return 5;
        }
        else if (dayOfWeek.equals("星期4"))
        {
            return 4;
        }
        else if (dayOfWeek.equals("星期5"))
        {
            return 3;
        }
        else if (dayOfWeek.equals("星期6"))
        {
            return 2;
        }
        else if (dayOfWeek.equals("星期天"))
        {
            return 1;
        }
        else if (dayOfWeek.equals("星期日"))
        {
            return 1;
        }

        return 0;
    }

    public static String getDayOfWeek(long millisTime)
    {
        return getDayOfWeek(new Date(millisTime));
    }

    public static String getDayOfWeek(Date date)
    {
        final String dayNames[] = {
                "星期日", "星期1",
                "星期2", "星期3",
                "星期4", "星期5",
                "星期6", // 注意东西方的星期排列不同
        };

        // Calendar.getInstance uses the default time zone, so the day reported for a given instant
        // depends on the device setting.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 gives
        // indexes 0 to 6 in dayNames, with Sunday at index 0.
        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK) - 1;

        return dayOfWeek < 0 ? dayNames[0] : dayNames[dayOfWeek];
    }
}
