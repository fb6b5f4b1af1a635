/*
 * Holds a teacher id together with a BaseTeacherTabFragment subclass for one tab. It has no logic
 * beyond its accessors.
 */
package com.talnetec.ixvaren.ui.teaching.model;

import com.talnetec.ixvaren.ui.teaching.teacher.BaseTeacherTabFragment;

/**
 * 自定义教师空间页面的标签
 *
 */
public class TeacherTab {
    private long teacherId;
    private Class<? extends BaseTeacherTabFragment> fragmentClass;

    /**
     * Leaves teacherId at 0 and fragmentClass null until the setters run.
     */
    public TeacherTab() {

    }

    public TeacherTab(long teacherId, Class<? extends BaseTeacherTabFragment> fragmentClass) {
        this.teacherId = teacherId;
        this.fragmentClass = fragmentClass;
    }

    public long getTeacherId() {
        return teacherId;
    }

    public void setTeacherId(long teacherId) {
        this.teacherId = teacherId;
    }

    public Class<? extends BaseTeacherTabFragment> getFragmentClass() {
        return fragmentClass;
    }

    /**
     * Takes exactly Class<BaseTeacherTabFragment>, so the Class object of a subclass can only be
     * supplied through the two-argument constructor.
     */
    public void setFragmentClass(Class<BaseTeacherTabFragment> fragmentClass) {
        this.fragmentClass = fragmentClass;
    }

}
