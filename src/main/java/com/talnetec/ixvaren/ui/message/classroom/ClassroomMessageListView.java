/*
 * Shows a classroom's messages in a list that grows at the top on refresh. doRefreshNew takes
 * messages from the local DAO, or from the server when the DAO returns none, storing those
 * locally, and places them before the current items. It leaves their count in selection, which
 * onRefreshSucceed then uses to scroll.
 */
package com.talnetec.ixvaren.ui.message.classroom;

import android.content.Context;
import android.util.AttributeSet;

import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.talnetec.ixvaren.api.biz.ClassroomBiz;
import com.talnetec.ixvaren.local.data.ClassroomMessageDao;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.ClassroomMessage;
import com.talnetec.ixvaren.ui.listview.BaseListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ClassroomMessageListView extends BaseListView {
    ClassroomMessageDao classroomMessageDao = ClassroomMessageDao.getInstance();
    /**
     * Used for both the local query and the server query; it stays 0 unless setClassroomId is
     * called before a refresh.
     */
    private int classroomId;
    /**
     * Count of messages put in front of the list by the last doRefreshNew; onRefreshSucceed reads
     * it.
     */
    private int selection = 0;


    public ClassroomMessageListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onRefreshSucceed(List<? extends BaseModel> newList, int beginRequestNum) {
        super.onRefreshSucceed(newList, beginRequestNum);
        // Jumps to the item that was first before the refresh: with 3 new messages put before 5
        // old ones, index 3 is the old head.
        setSelection(selection);
    }

    @Override
    protected List<? extends BaseModel> doRefreshNew() throws BizFailure, ZYException {
        // An empty or null list gives 0 as the reference date.
        long startDate = (listData != null && listData.size() > 0) ? ((ClassroomMessage) listData.get(0)).getMakeDate() : 0L;
        List<BaseModel> newList = new ArrayList<BaseModel>();

        List<ClassroomMessage> servingMessageList = classroomMessageDao.getServingMessageList(classroomId, startDate);
        if (servingMessageList.size() == 0) { // 本地没有更早的消息时从服务器获取
            // Stays 0 when no current item has a positive id, including when the list is empty.
            int referId = 0;
            for (BaseModel baseModel : listData) {
                ClassroomMessage serving = (ClassroomMessage) baseModel;
                if (serving.getId() > 0) {
                    referId = serving.getId();
                    break;
                }
            }
            servingMessageList = ClassroomBiz.retrieveMessages(classroomId, referId);
            classroomMessageDao.insertOrUpdateServingMessages(servingMessageList, classroomId);
        }

        selection = servingMessageList.size();
        newList.addAll(servingMessageList); // 添加最新的消息
        // Only the new batch is sorted, by its compareTo; the old items follow in their existing
        // order, so the result is the sorted new batch followed by the old list.
        Collections.sort(newList);          // 对消息排序
        newList.addAll(listData);           // 添加原列表中的项

        return newList;
    }

    @Override
    protected List<? extends BaseModel> doRefreshFooter() throws BizFailure, ZYException {
        return super.doRefreshFooter();
    }

    @Override
    protected boolean isSupplyLoadMoreEnable() {
        return false;
    }

    @Override
    protected boolean isSilently() {
        return true;
    }

    public void setClassroomId(int classroomId) {
        this.classroomId = classroomId;
    }

    @Override
    public int getPageCount() {
        return 0;
    }


}
