/*
 * List of one group's letters that loads older letters on pull-to-refresh, silently and with no
 * load-more. doRefreshNew reads up to 20 older letters from the local store. If there are none, it
 * fetches them from the server, stores them and sorts them. The new letters are placed before the
 * shown ones, and the restored selection keeps the reader on the letter that was on top.
 * setPlGroupId must be called before any refresh.
 */
package com.talnetec.ixvaren.ui.message.pl;

import android.content.Context;
import android.util.AttributeSet;

import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.talnetec.ixvaren.api.biz.PersonalLetterBiz;
import com.talnetec.ixvaren.local.data.PLMsgDao;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.PersonalLetter;
import com.talnetec.ixvaren.ui.listview.BaseListView;

import java.util.Collections;
import java.util.List;

public class PersonalLetterListView extends BaseListView {
	PLMsgDao msgDao = PLMsgDao.getInstance();
	
	@Override
	public int getPageCount() {
		return 0;
	}
	
	@Override
	protected boolean isSupplyLoadMoreEnable() {
		return false;
	}
	
	public PersonalLetterListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected boolean isSilently() {
		return true;
	}

	private int plGroupId;
	private int selection = 0;
	
	@Override
	protected void onRefreshSucceed(List<? extends BaseModel> refreshData,
			int refreshType) {
		super.onRefreshSucceed(refreshData, refreshType);
		// Moves to the letter that was on top before the refresh, now at the index saved in
		// selection.
		setSelection(selection);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected List<? extends BaseModel> doRefreshNew() throws BizFailure,
			ZYException {
		// The first item is the top letter shown. Its mtime bounds the local query, and the bound
		// is 0 when nothing is shown.
		List<BaseModel> list0 = listData;
		long lastMtime = 0;
		if (list0 != null && list0.size() > 0) {
			lastMtime = ((PersonalLetter)listData.get(0)).getMtime();
		}
		List list = msgDao.getPersonalLetters(plGroupId, lastMtime, 20);
		if (list.size() == 0) {
			// Takes the message id of the first shown letter whose id is positive, or 0 if none,
			// as the server starting point.
			int largestMsgId = 0;
			for(BaseModel model : listData) {
				PersonalLetter personalLetter = (PersonalLetter) model;
				if (personalLetter.getMessageId() > 0) {
					largestMsgId = personalLetter.getMessageId();
					break;
				}
			}
			list = PersonalLetterBiz.retrievePersonalLetters(plGroupId, largestMsgId);
			PLMsgDao.getInstance().insertOrUpdatePersonlLetters(list);
			Collections.sort(list, new PersonalLetter());
		}
		// The count of newly loaded letters. After 20 are added at the front, the former top
		// letter sits at index 20.
		this.selection = list.size();
		list.addAll(listData);
		return list;
	}

	@Override
	protected List<? extends BaseModel> doRefreshFooter() throws BizFailure,
			ZYException {
		return super.doRefreshFooter();
	}
	
	public void setPlGroupId(int plGroupId) {
		this.plGroupId = plGroupId;
	}
}
