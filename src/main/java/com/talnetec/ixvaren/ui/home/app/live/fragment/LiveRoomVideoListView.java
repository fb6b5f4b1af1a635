/*
 * Paged list of a live room's recorded videos loaded through TeachingBiz.getVideoLis, tracking the
 * last loaded page for footer loads.
 */
package com.talnetec.ixvaren.ui.home.app.live.fragment;

import android.content.Context;
import android.util.AttributeSet;

import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.talnetec.ixvaren.api.biz.TeachingBiz;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.ui.listview.BaseListView;

import java.util.List;

public class LiveRoomVideoListView extends BaseListView {

    /**
     * A fresh refresh resets this to 1 and requests page 1; each footer load asks for page + 1
     * and, on success, the counter rises by one, for example 1, request 2, then 2.
     */
    private int page = 1;
    private String liveRoomId;

    public LiveRoomVideoListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onRefreshSucceed(List<? extends BaseModel> list, int type) {
        super.onRefreshSucceed(list, type);
        // 1 为刷新最新，重置页码
        if (type == 1) {
            page = 1;
        } else page++;
    }

    @Override
    protected List<? extends BaseModel> doRefreshNew() throws BizFailure, ZYException {
        return TeachingBiz.getVideoLis(liveRoomId, 1, getPageCount(), "");
    }

    @Override
    protected List<? extends BaseModel> doRefreshFooter() throws BizFailure, ZYException {
        return TeachingBiz.getVideoLis(liveRoomId, page + 1, getPageCount(), "");
    }

    public String getLiveRoomId() {
        return liveRoomId;
    }

    public void setLiveRoomId(String liveRoomId) {
        this.liveRoomId = liveRoomId;
    }
}
