/*
 * Paged list of wee-course organizations fetched through OrganizationBiz.searchWeeCourse with the
 * current key, the all/joined flag and an app id, each set by the owning activity. A fresh load
 * sends 0 as the cursor, and loading more sends the id of the last shown item.
 */
package com.talnetec.ixvaren.ui.home.app;

import android.content.Context;
import android.util.AttributeSet;

import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.talnetec.ixvaren.api.biz.OrganizationBiz;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.Organization;
import com.talnetec.ixvaren.ui.listview.BaseListView;
import com.talnetec.ixvaren.util.OnSearchSuccessListener;

import java.util.List;

public class WeeCourseListView extends BaseListView{

	/**
	 * key is what the next request sends; curKey takes its value only after a refresh succeeds, so
	 * it names the results on screen.
	 */
	private String key = ""; // 当前搜索的关键字
	private String curKey = ""; // 当前显示的关键字
	private boolean isGetAllServing = false;

	private OnSearchSuccessListener lis;

	private String appId;

	public WeeCourseListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected List<BaseModel> doRefreshNew() throws BizFailure, ZYException {
		return OrganizationBiz.searchWeeCourse(key, 0, isGetAllServing, appId);
	}

	@Override
	protected void onRefreshSucceed(List<? extends BaseModel> data, int oldSize) {
		super.onRefreshSucceed(data, oldSize);
		if (oldSize == 1 && lis != null)
			lis.onSearchSuccess();
		// Assigned only on success, so a failed search leaves curKey naming the old results.
		curKey = key;
	}

	@Override
	protected List<BaseModel> doRefreshFooter() throws BizFailure, ZYException {
		// Requires listData to be non-empty with Organization items; the last item's id is the
		// paging cursor.
		int id = ((Organization) listData.get(listData.size() - 1)).getId();
		return OrganizationBiz.searchWeeCourse(key, id, isGetAllServing, appId);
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

	public void setOnSearchCanceledListener(OnSearchSuccessListener lis) {
		this.lis = lis;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}
}
