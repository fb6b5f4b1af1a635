/*
 * Shows one serving's conversation as a list whose refresh puts newly loaded messages ahead of
 * those already shown, reading local storage first and falling back to the network. setServingId
 * must be called before a refresh, since both the local and the network query use it. After a
 * refresh the list scrolls to the index equal to the number of rows added, which is where the
 * previously first row now sits. Footer loading is off, the page count is 0 and refreshes run
 * silently.
 */
package com.talnetec.ixvaren.ui.message.serving;

import android.content.Context;
import android.util.AttributeSet;

import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.talnetec.ixvaren.api.biz.ServingBiz;
import com.talnetec.ixvaren.local.data.ServingMessageDao;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.ServingMessage;
import com.talnetec.ixvaren.ui.listview.BaseListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ServingMessageListView extends BaseListView {

	ServingMessageDao servingMessageDao = ServingMessageDao.getInstance();
	/**
	 * selection is written by doRefreshNew and read by onRefreshSucceed; servingId stays 0 until
	 * set.
	 */
	private int selection = 0, servingId;

	public ServingMessageListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void onRefreshSucceed(List<? extends BaseModel> resultList,
			int dir) {
		super.onRefreshSucceed(resultList, dir);
		// 刷新完成，滚动至列表第selection项
		setSelection(selection);
	}

	@Override
	protected List<? extends BaseModel> doRefreshNew() throws BizFailure,
			ZYException {

		List<BaseModel> oldDates = listData;
		// The make date of the current first row, or 0 for an empty list, bounds the local query.
		long currentLatestMakeDate = (oldDates != null && oldDates.size() > 0) ? ((ServingMessage) oldDates
				.get(0)).getMakeDate() : 0;

		// 新的消息列表
		List<BaseModel> newDatas = new ArrayList<BaseModel>();
		// 先本地查询
		List<ServingMessage> msgs = servingMessageDao.getServingMessageList(
				servingId, currentLatestMakeDate);
		if (msgs.size() == 0) {
			// 本地没有时查询网络数据
			int lastMid = 0;
			// Takes the first message from the top with a positive id, e.g. ids 0, 57, 58 give 57;
			// it stays 0 when none has one.
			for (BaseModel bm : oldDates) {
				ServingMessage sm = (ServingMessage) bm;
				if (sm.getId() > 0) {
					lastMid = sm.getId();
					break;
				}
			}

			msgs = ServingBiz.retrieveMessages(servingId, lastMid);
			// Network results are stored locally, so the next refresh for the same range can be
			// answered from the local query.
			servingMessageDao.insertOrUpdateServingMessages(msgs, servingId);
		}

		// 新加载的条数，刷新完成后定位到此项
		selection = msgs.size();

		newDatas.addAll(msgs);
		// Only the new batch is sorted, by ServingMessage's natural order; the old rows follow
		// unchanged.
		Collections.sort(newDatas);
		newDatas.addAll(oldDates);
		return newDatas;
	}

	@Override
	protected List<? extends BaseModel> doRefreshFooter() throws BizFailure,
			ZYException {

		return super.doRefreshFooter();
	}

	public void setServingId(int servingId) {
		this.servingId = servingId;
	}

	@Override
	public int getPageCount() {
		return 0;
	}

	@Override
	protected boolean isSilently() {
		return true;
	}

	@Override
	protected boolean isSupplyLoadMoreEnable() {
		return false;
	}

}
