/*
 * Loads a room's interaction messages through TeachingBiz.retrieveWeibos, paging by the id of the
 * last loaded message rather than by page number.
 */
package com.talnetec.ixvaren.ui.home.app.live.fragment;

import android.content.Context;
import android.util.AttributeSet;

import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.talnetec.ixvaren.api.biz.TeachingBiz;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.LiveInteractionMessage;
import com.talnetec.ixvaren.ui.listview.BaseListView;

import java.util.List;

public class InteractiveClassroomListView extends BaseListView {

    private String roomId;

    public InteractiveClassroomListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected List<? extends BaseModel> doRefreshNew() throws BizFailure, ZYException {
        // The first batch passes 0 as the starting id.
        return TeachingBiz.retrieveWeibos(roomId, 0, getPageCount(), 0);
    }

    @Override
    protected List<? extends BaseModel> doRefreshFooter() throws BizFailure, ZYException {
        // Uses the weibo id of the last loaded item as the cursor for the next batch, so listData
        // must be non-empty and hold LiveInteractionMessage items.
        int lastWeiboId = ((LiveInteractionMessage) listData.get(listData.size() - 1)).getWeiboId();
        return TeachingBiz.retrieveWeibos(roomId, lastWeiboId, getPageCount(), 0);
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

}
