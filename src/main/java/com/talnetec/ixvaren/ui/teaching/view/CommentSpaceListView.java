/*
 * Pages through a course's comments for a refreshable list. A top refresh loads page 1, and a
 * footer load asks for the page after the last one loaded. The page counter moves only when a load
 * succeeds, so after a failure the next footer load asks for the same page.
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

public class CommentSpaceListView extends BaseListView {

    private int page = 1;
    private String courseId;

    public CommentSpaceListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onRefreshSucceed(List<? extends BaseModel> newList, int refreshStatus) {
        super.onRefreshSucceed(newList, refreshStatus);
        // Status 1 resets to the first page; other statuses count one more page. Example: page 1,
        // footer requests 2, success sets 2.
        if (refreshStatus == 1) {
            page = 1;
        } else {
            page++;
        }
    }

    @Override
    protected List<? extends BaseModel> doRefreshNew() throws BizFailure,
            ZYException {
        return TeachingBiz1.getCourseComment(courseId, 1, getPageCount());
    }

    @Override
    protected List<? extends BaseModel> doRefreshFooter() throws BizFailure,
            ZYException {
        return TeachingBiz1.getCourseComment(courseId, page + 1,
                getPageCount());
    }

    /**
     * Must be set before the first refresh; both loaders read it on every call.
     */
    public void setCourseId(String courseId) {
        this.courseId = courseId;
    }

}
