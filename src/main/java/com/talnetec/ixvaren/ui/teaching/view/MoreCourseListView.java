/*
 * Shows course search results page by page, 10 per page, filtered by the key given to setKey. A
 * refresh always asks for page 1. A footer load asks for the page after page, which records the
 * last page loaded successfully.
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

public class MoreCourseListView extends BaseListView {
    private int page = 1;
    private String key;

    public MoreCourseListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onRefreshSucceed(List<? extends BaseModel> result, int refreshWith) {
        super.onRefreshSucceed(result, refreshWith);
        // A refresh resets page to 1 and any other successful load advances it; for example, two
        // footer loads after a refresh request pages 2 and 3 and leave page at 3.
        if (refreshWith == 1) {
            page = 1;
        } else {
            page++;
        }
    }

    @Override
    protected List<? extends BaseModel> doRefreshNew() throws BizFailure, ZYException {
        return TeachingBiz1.searchCourses("", key, 1, getPageCount());
    }

    @Override
    protected List<? extends BaseModel> doRefreshFooter() throws BizFailure, ZYException {
        // Asks for the page after the last one loaded, using the same page size as the refresh.
        return TeachingBiz1.searchCourses("", key, page + 1, getPageCount());
    }

    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public int getPageCount() {
        return 10;
    }
}
