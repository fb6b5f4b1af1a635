/*
 * Pages through a course's members for a refreshable list and drops administrator accounts from
 * every page. A top refresh loads page 1 and a footer load asks for the page after the last one
 * loaded. The counter follows the server's page numbers, not the number of rows kept after
 * filtering.
 */
package com.talnetec.ixvaren.ui.teaching.view;

import android.content.Context;
import android.util.AttributeSet;

import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.ui.listview.BaseListView;
import com.talnetec.ixvaren.ui.teaching.biz.TeachingBiz;
import com.talnetec.ixvaren.ui.teaching.model.TCourseMember;

import java.util.Iterator;
import java.util.List;

public class CourseMemberListView extends BaseListView {

    private int page = 1;
    private long courseId;

    public CourseMemberListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onRefreshSucceed(List<? extends BaseModel> newList, int refreshStatus) {
        super.onRefreshSucceed(newList, refreshStatus);
        if (refreshStatus == 1) {
            page = 1;
        } else {
            page++;
        }
    }

    @Override
    protected List<? extends BaseModel> doRefreshNew() throws BizFailure, ZYException {
        List<TCourseMember> mCurrentList = TeachingBiz.getCourseMembers(courseId, 1, getPageCount());
        // 过滤admin
        Iterator<TCourseMember> iter = mCurrentList.iterator();
        while (iter.hasNext()) {
            TCourseMember m = iter.next();
            if ("administrator".equals(m.getUser().getCode())) {
                iter.remove();
            }
        }
        return mCurrentList;
    }

    @Override
    protected List<? extends BaseModel> doRefreshFooter() throws BizFailure, ZYException {
        // Example: with a page size of 20 and one administrator on page 2, this returns 19 rows,
        // yet page still becomes 2, so the next request asks for page 3.
        List<TCourseMember> mCurrentList = TeachingBiz.getCourseMembers(courseId, page + 1, getPageCount());
        // 过滤admin
        Iterator<TCourseMember> iter = mCurrentList.iterator();
        while (iter.hasNext()) {
            TCourseMember m = iter.next();
            if ("administrator".equals(m.getUser().getCode())) {
                iter.remove();
            }
        }
        return mCurrentList;
    }


    /**
     * Must be set before the first refresh; both loaders pass it to the member query.
     */
    public void setCourseId(long id) {
        this.courseId = id;
    }
}
