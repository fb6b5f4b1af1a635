/*
 * Paged list of live videos that fetches pages of 20 through TempLiveBiz, filtered by the
 * isFollowing, isMy and appId fields. Because the setters only store values that the fetch methods
 * read, a new filter takes effect on the next refresh. pageNum tracks the last loaded page: a
 * refresh asks for page 1, a footer load asks for pageNum + 1, and onRefreshSucceed then moves
 * pageNum to match.
 */
package com.talnetec.ixvaren.ui.home.app.live.temp;

import android.content.Context;
import android.util.AttributeSet;

import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.talnetec.ixvaren.api.biz.TempLiveBiz;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.ui.listview.BaseListView;

import java.util.List;

/**
 * 直播列表
 *
 */
public class TempLiveVideoListView extends BaseListView {
    private boolean isFollowing = false;
    private boolean isMy = false;
    /**
     * The last page loaded, so the footer asks for the page after it. It changes only in
     * onRefreshSucceed.
     */
    private int pageNum = 1;
    private String appId;

    public TempLiveVideoListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setDivider(null);
    }

    @Override
    public int getPageCount() {
        return 100;
    }

    @Override
    protected List<? extends BaseModel> doRefreshNew() throws
            BizFailure, ZYException {
        // Always fetches the first page of 20 and passes empty strings for the first two
        // arguments.
        return TempLiveBiz.getLiveVideoList("", "", isFollowing, isMy, 1, 20,appId);
    }

    @Override
    protected List<? extends BaseModel> doRefreshFooter() throws
            BizFailure, ZYException {
        return TempLiveBiz.getLiveVideoList("", "", isFollowing, isMy, pageNum + 1, 20,appId);
    }

    @Override
    protected void onRefreshSucceed(List<? extends BaseModel>
                                            refreshList, int refreshMode) {
        super.onRefreshSucceed(refreshList, refreshMode);
        // 刷新模式为 1 时页码重置
        if (refreshMode == 1) {
            this.pageNum = 1;
        } else {
            this.pageNum++;
        }
    }

    public boolean isFollowing() {
        return isFollowing;
    }

    public void setFollowing(boolean isFollowing) {
        this.isFollowing = isFollowing;
    }

    public boolean isMy() {
        return isMy;
    }

    public void setMy(boolean isMy) {
        this.isMy = isMy;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
