/*
 * Loads notes page by page for the course and lesson set through setCourseId and setLessonId. A
 * full refresh always asks TeachingBiz1 for page 1, and a footer load asks for the page after the
 * last one that succeeded. Both ids must be set before the first refresh.
 */
package com.talnetec.ixvaren.ui.teaching.view;

import android.content.Context;
import android.util.AttributeSet;

import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.ui.listview.BaseListView;
import com.talnetec.ixvaren.ui.teaching.biz.TeachingBiz1;

import java.util.List;

public class NoteSpaceListView extends BaseListView {

    /**
     * Last page loaded. It moves only in onRefreshSucceed, which resets it to 1 on a first-page
     * result and otherwise adds one. For example, after pages 1 and 2 the footer asks for page 3,
     * and a load that never reaches onRefreshSucceed asks for the same page again.
     */
    private int page = 1;
    private String courseId;
    private String lessonId;

    public NoteSpaceListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onRefreshSucceed(List<? extends BaseModel> fetchedDataList, int pageNo) {
        super.onRefreshSucceed(fetchedDataList, pageNo);
        if (pageNo == 1) {
            page = 1;
        } else {
            page++;
        }
    }

    @Override
    protected List<? extends BaseModel> doRefreshNew() throws BizFailure, ZYException {
        return TeachingBiz1.getnoteWorkList(courseId, lessonId,1,getPageCount());
    }

    @Override
    protected List<? extends BaseModel> doRefreshFooter() throws BizFailure, ZYException {
        return TeachingBiz1.getnoteWorkList(courseId, lessonId,page + 1, getPageCount());
    }

    public void setCourseId(String courseId) {
        this.courseId = courseId;
    }

    public void setLessonId(String mLessonId) {
        this.lessonId = mLessonId;
    }
}
