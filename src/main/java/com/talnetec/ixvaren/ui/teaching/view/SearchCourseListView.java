/*
 * Loads course search results page by page for the keyword set through setKeyword. A full refresh
 * always requests page 1 from TeachingBiz1.searchCourses, and a footer load requests the page
 * after the last one that succeeded.
 */
package com.talnetec.ixvaren.ui.teaching.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListAdapter;

import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.ui.listview.BaseListView;
import com.talnetec.ixvaren.ui.teaching.biz.TeachingBiz1;

import java.util.List;

public class SearchCourseListView extends BaseListView {

    /**
     * Last page loaded, reset to 1 on a first-page result and otherwise raised by one. After page
     * 1 the footer asks for 2; on success this becomes 2 and the next footer asks for 3.
     */
    private int page = 1;
    private String keyword;

    public SearchCourseListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onRefreshSucceed(List<? extends BaseModel> fetchedDataList, int pageNo) {
        super.onRefreshSucceed(fetchedDataList,pageNo);
        if (pageNo == 1) {
            page = 1;
        } else {
            page++;
        }
    }

    @Override
    protected List<? extends BaseModel> doRefreshNew() throws BizFailure, ZYException {
        return TeachingBiz1.searchCourses(keyword,1,getPageCount());
    }

    @Override
    protected List<? extends BaseModel> doRefreshFooter() throws BizFailure, ZYException {
        return TeachingBiz1.searchCourses(keyword,page + 1,getPageCount());
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    /**
     * Every adapter given to this view goes through the base class's two-argument setAdapter, with
     * false as the second argument.
     */
    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter, false);
    }
}
