/*
 * A message list for one relation that pages backwards in time. Each refresh loads older messages
 * and places them ahead of the current data: up to 20 are read from the local DAO, and when none
 * are left locally it fetches from the server and saves the result. Load-more is disabled and
 * refreshes run silently. After each refresh the list keeps the previously first message in view.
 */
package com.talnetec.ixvaren.ui.message.osr;

import android.content.Context;
import android.util.AttributeSet;

import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.talnetec.ixvaren.api.biz.OneStepRelationBiz;
import com.talnetec.ixvaren.local.data.OneStepRelationMessageDao;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.OneStepRelationMessage;
import com.talnetec.ixvaren.ui.listview.BaseListView;

import java.util.Collections;
import java.util.List;

public class OneStepRelationMessageListView extends BaseListView {

    OneStepRelationMessageDao msgDao = OneStepRelationMessageDao.getInstance();
    private String relationId;
    private int selection = 0;

    public OneStepRelationMessageListView(Context context,
                                          AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int getPageCount() {
        return 0;
    }

    @Override
    protected boolean isSupplyLoadMoreEnable() {
        return false;
    }

    @Override
    protected void onRefreshSucceed(List<? extends BaseModel> newItems,
                                    int type) {
        super.onRefreshSucceed(newItems, type);
        // selection is the number of newly prepended items; for example, 20 prepended messages put
        // position 20, the old first message, at the top.
        setSelection(selection);
    }

    @Override
    protected List<? extends BaseModel> doRefreshNew()
            throws BizFailure, ZYException {
        // The oldest shown message is listData[0], and its mtime bounds the local query; time
        // stays 0 when the list is empty.
        long time = 0L;
        if (listData != null && listData.size() > 0) {
            OneStepRelationMessage message = (OneStepRelationMessage) listData.get(0);
            time = message.getMtime();
        }
        List messageList = msgDao.getOneStepRelationMessages(relationId, time, 20);
        //本地没有更早的消息时从服务端获取
        if (messageList.size() == 0) {
            //寻找服务端最迟的一条消息
            long messageId = 0L;
            // Scans from the oldest message for the first one with a positive server message id;
            // if none has one, 0 is sent to the server.
            for (BaseModel m : listData) {
                OneStepRelationMessage message = (OneStepRelationMessage) m;
                if (message.getMessageId() > 0) {
                    messageId = message.getMessageId();
                    break;
                }
            }
            //从服务端获取消息
            messageList = OneStepRelationBiz.getRelationMessageList(relationId, messageId);
            //存储进数据库
            msgDao.insertOrUpdateOneStepRelationMessages(messageList);
            // Server results are stored and then sorted, with OneStepRelationMessage itself as the
            // comparator, before being prepended.
            Collections.sort(messageList, new OneStepRelationMessage());
        }
        selection = messageList.size();
        messageList.addAll(listData);
        return messageList;
    }

    @Override
    protected List<? extends BaseModel> doRefreshFooter()
            throws BizFailure, ZYException {

        return super.doRefreshFooter();
    }

    public void setRelationId(String relationId) {
        this.relationId = relationId;
    }

    @Override
    protected boolean isSilently() {
        return true;
    }

}
