/*
 * Loads teacher search results page by page for the keyword set through setKeyword, ten per page.
 * Each fetched page passes through AdminFilter.getFilterAdminBaseModels before it reaches the
 * list. A full refresh always requests page 1, and a footer load requests the page after the last
 * one that succeeded.
 */
package com.talnetec.ixvaren.ui.teaching.view;

import android.content.Context;
import android.util.AttributeSet;

import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.ui.listview.BaseListView;
import com.talnetec.ixvaren.ui.teaching.biz.TeachingBiz;
import com.talnetec.ixvaren.util.AdminFilter;

import java.util.List;

public class SearchTeacherListView extends BaseListView {

    private String keyword;
    /**
     * Last page loaded, reset to 1 on a first-page result and otherwise raised by one. After pages
     * 1 and 2, the footer asks for page 3.
     */
    private int page = 1;

    public SearchTeacherListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onRefreshSucceed(List<? extends BaseModel> fetchedDataList, int pageNo) {
        super.onRefreshSucceed(fetchedDataList, pageNo);
        if (pageNo == 1)
            page = 1;
        else
            page++;
    }

    @Override
    protected List<? extends BaseModel> doRefreshNew() throws BizFailure, ZYException {
        return AdminFilter.getFilterAdminBaseModels(TeachingBiz.searchTeachers(1, getPageCount(), keyword));
    }

    @Override
    protected List<? extends BaseModel> doRefreshFooter() throws BizFailure, ZYException {
        return AdminFilter.getFilterAdminBaseModels(TeachingBiz.searchTeachers(page + 1, getPageCount(), keyword));
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    @Override
    public int getPageCount() {
        return 10;
    }
}
