/*
 * A paged list of organizations loaded through OrganizationBiz.searchOrganization, filtered by the
 * search key, the all-serving flag and appId. A fresh load passes 0 as the paging cursor. A footer
 * load passes the id of the last loaded organization, so each page continues after the one before.
 * The setters only change the fields, so they take effect on the next refresh.
 */
package com.talnetec.ixvaren.ui.home.app.group;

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

/**
 * 应用中心 -> 组织列表View
 */
public class GroupListView extends BaseListView {
	private String key = "";
	/**
	 * curKey is the key of the last successful refresh, while key may hold a newer value that has
	 * not been searched yet.
	 */
	private String curKey = "";
	private boolean isGetAllServing = false;
	private OnSearchSuccessListener lis;
	private String appId;

	public GroupListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected List<BaseModel> doRefreshNew() throws BizFailure, ZYException {
		return OrganizationBiz.searchOrganization(key, 0,
				isGetAllServing, getPageCount(), appId);
	}

	@Override
	protected void onRefreshSucceed(List<? extends BaseModel> data, int refreshType) {
		super.onRefreshSucceed(data, refreshType);
		// The search listener is told only for refreshType 1; the key is recorded for every
		// successful refresh.
		if(refreshType == 1 && lis != null)
			lis.onSearchSuccess();
		curKey = key;
	}

	@Override
	protected List<BaseModel> doRefreshFooter() throws BizFailure, ZYException {
		// Cursor paging: the last item must be an Organization, and the list must hold at least
		// one item.
		return OrganizationBiz.searchOrganization(key,
				((Organization) (listData.get(listData.size() - 1))).getId(),
				isGetAllServing, getPageCount(), this.appId);
	}

	/**
	 * 设置是否要获取所有正常使用的组织
	 */
	public void setGetAllServing(boolean isGetAllServing) {
		this.isGetAllServing = isGetAllServing;
	}

	/**
	 * 设置搜索关键词
	 */
	public void setKey(String key) {
		this.key = key;
	}
	public String getKey(){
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
