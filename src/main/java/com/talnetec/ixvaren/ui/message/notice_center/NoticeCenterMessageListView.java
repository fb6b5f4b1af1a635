/*
 * List view for notice-center messages that loads new pages and puts them above what is already
 * shown. A refresh first asks the local DAO for messages relative to the first loaded id. Only
 * when the DAO returns nothing does it fetch from the server, and it stores those results locally.
 * After the refresh succeeds, the view scrolls to the item that was at the top before the refresh.
 */
package com.talnetec.ixvaren.ui.message.notice_center;

import android.content.Context;
import android.util.AttributeSet;

import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.talnetec.ixvaren.api.biz.NoticeCenterBiz;
import com.talnetec.ixvaren.local.data.NoticeCenterMessageDao;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.NoticeCenterMessage;
import com.talnetec.ixvaren.ui.listview.BaseListView;

import java.util.Collections;
import java.util.List;

public class NoticeCenterMessageListView extends BaseListView {
	
	private NoticeCenterMessageDao dao = NoticeCenterMessageDao.getInstance();
	private int selection = 0;

	public NoticeCenterMessageListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onRefreshSucceed(List<? extends BaseModel> dataList, int tag) {
		super.onRefreshSucceed(dataList, tag);
		setSelection(selection);
	}

	@Override
	protected List<? extends BaseModel> doRefreshNew() throws BizFailure,
			ZYException {
		// Uses the id of the first loaded item, or 0 when nothing is loaded, as the key for both
		// the local and the server query.
		long maxNcmId = 0;
		if (listData != null && listData.size() > 0) {
			maxNcmId = ((NoticeCenterMessage) listData.get(0)).getId();
		}
		List newResults = dao.getNoticeCenterMessageList(maxNcmId);
		if (newResults.size() == 0) {
			newResults = NoticeCenterBiz.retrieveNoticeCenterMessages(maxNcmId);
			dao.insertOrUpdateNoticeCenterMessages(newResults);
		}
		// The count of new items is also the index where the old items begin after they are
		// appended. With 3 new items, the old top item moves to index 3, and onRefreshSucceed
		// scrolls there.
		selection = newResults.size();
		// Collections.sort needs the results to be Comparable, and uses the order
		// NoticeCenterMessage defines.
		Collections.sort(newResults);
		newResults.addAll(listData);
		return newResults;
	}

	@Override
	protected List<? extends BaseModel> doRefreshFooter() throws BizFailure,
			ZYException {
		return super.doRefreshFooter();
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
