/*
 * Lists the news items of one channel, loaded page by page through NewsfeedBiz1. The page field
 * tracks the last loaded page: a refresh asks for page 1, and a footer load asks for the page
 * after it. onRefreshSucceed then moves the counter, and a channel must be set before either load
 * runs.
 */
package com.talnetec.ixvaren.ui.newsfeed;

import android.content.Context;
import android.util.AttributeSet;

import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.ui.listview.BaseListView;
import com.talnetec.ixvaren.ui.newsfeed.biz.NewsfeedBiz1;
import com.talnetec.ixvaren.ui.newsfeed.model.NewsfeedChannel;

import java.util.List;

public class NewsfeedListView extends BaseListView {
    private NewsfeedChannel channel;
    /**
     * Number of the last page loaded, starting at 1.
     */
    private int page = 1;

    public NewsfeedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onRefreshSucceed(List<? extends BaseModel> resultData,
                                    int currentRefreshMode) {
        super.onRefreshSucceed(resultData, currentRefreshMode);
        // Mode 1 resets the count, and any other mode adds one page. For example, after two footer
        // loads page is 3, so the next footer load asks for page 4.
        if (currentRefreshMode == 1) {
            page = 1;
        } else {
            page++;
        }
    }

    @Override
    protected List<? extends BaseModel> doRefreshNew() throws BizFailure, ZYException {
        // Always asks for page 1; channel must already be set, or getId fails on null.
        return NewsfeedBiz1.getNewsfeedListByChannel(channel.getId(),
                                                     1,
                                                     getPageCount());
    }

    @Override
    protected List<? extends BaseModel> doRefreshFooter() throws BizFailure, ZYException {
        return NewsfeedBiz1.getNewsfeedListByChannel(channel.getId(),
                                                     page + 1,
                                                     getPageCount());
    }

    public NewsfeedChannel getChannel() {
        return channel;
    }

    public void setChannel(NewsfeedChannel channel) {
        this.channel = channel;
    }
}
