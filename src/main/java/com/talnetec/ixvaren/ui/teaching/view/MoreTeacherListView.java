/*
 * Shows teachers for one column page by page, 10 per page, using the column's category id and
 * order type. A refresh fetches page 1 and a footer load fetches page + 1. setTColumn must be
 * called before either load, because both dereference tColumn.
 */
package com.talnetec.ixvaren.ui.teaching.view;

import android.content.Context;
import android.util.AttributeSet;

import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.ui.listview.BaseListView;
import com.talnetec.ixvaren.ui.teaching.biz.TeachingBiz;
import com.talnetec.ixvaren.ui.teaching.model.TColumn;

import java.util.List;

public class MoreTeacherListView extends BaseListView {
    private TColumn tColumn;
    private int page = 1;

    public MoreTeacherListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onRefreshSucceed(List<? extends BaseModel> result, int refreshWith) {
        super.onRefreshSucceed(result, refreshWith);
        // Runs only after a successful load. A refresh sets page to 1 and a footer load adds one,
        // so after page 1 the footer asks for page 2, then 3.
        if (refreshWith == 1) {
            page = 1;
        } else {
            page++;
        }
    }

    @Override
    protected List<? extends BaseModel> doRefreshNew() throws BizFailure, ZYException {
        return TeachingBiz.getMoreTeachersByColumn(tColumn.getCategoryId(), tColumn.getOrderType(), 1, getPageCount());
    }

    @Override
    protected List<? extends BaseModel> doRefreshFooter() throws BizFailure, ZYException {
        return TeachingBiz.getMoreTeachersByColumn(tColumn.getCategoryId(), tColumn.getOrderType(), page + 1, getPageCount());
    }

    public void setTColumn(TColumn tColumn) {
        this.tColumn = tColumn;
    }

    @Override
    public int getPageCount() {
        // This page size is used by both fetches and determines which items each page number
        // covers.
        return 10;
    }
}
