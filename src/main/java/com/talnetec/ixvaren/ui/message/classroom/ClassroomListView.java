/*
 * Loads the current user's classrooms page by page from ClassroomBiz.retrieveServings, filtered by
 * a search key, an app id and an all-servings flag. A header refresh asks from since-id 0, while a
 * footer load continues from the id of the last loaded classroom. The fields set by the setters
 * are read at request time, so changes apply to the next load. After each successful refresh,
 * curKey records the key that load used.
 */
package com.talnetec.ixvaren.ui.message.classroom;

import android.content.Context;
import android.util.AttributeSet;

import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.api.biz.ClassroomBiz;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.Classroom;
import com.talnetec.ixvaren.ui.listview.BaseListView;
import com.talnetec.ixvaren.util.OnSearchSuccessListener;

import java.util.List;

public class ClassroomListView extends BaseListView {

	private String key = "";
	private String curKey = "";
	private boolean isGetAllServing = false;
	/**
	 * Read once when the view is built, so a later change of current user is not picked up.
	 */
	private int userId = App.getCurrentUser().getId();
	private OnSearchSuccessListener listener;
	private String appId;

	public ClassroomListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected List<BaseModel> doRefreshNew() throws BizFailure, ZYException {
		return ClassroomBiz.retrieveServings(userId, isGetAllServing, 0, key.trim(),
				20, appId);
	}

	@Override
	protected void onRefreshSucceed(List<? extends BaseModel> dataList, int pullFrom) {
		super.onRefreshSucceed(dataList, pullFrom);
		// 1 = refreshed from the header
		if (pullFrom == 1 && listener != null)
			listener.onSearchSuccess();
		
		// Set for every successful refresh, header or footer.
		curKey = key;
	}

	@Override
	protected List<BaseModel> doRefreshFooter() throws BizFailure, ZYException {
		// The list must be non-empty and end with a Classroom, or this throws.
		int sinceId = ((Classroom) listData.get(listData.size() - 1)).getId();
		return ClassroomBiz.retrieveServings(userId, isGetAllServing, sinceId, key.trim(),
				20, appId);
	}

	public void setGetAllServing(boolean isGetAllServing) {
		this.isGetAllServing = isGetAllServing;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	public String getCurKey() {
		return curKey;
	}

	/**
	 * Registers the listener called after header refreshes succeed.
	 */
	public void setOnSearchCanceledListener(OnSearchSuccessListener listener) {
		this.listener = listener;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

}
