/*
 * A list view whose refresh loads organizations from OrganizationBiz and has no load-more. When
 * the filter flag is set, it removes the current user's default organization. It then passes the
 * list to the registered listener, which can adjust the items before they are returned for
 * display.
 */
package com.talnetec.ixvaren.ui.home;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListAdapter;

import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.api.biz.OrganizationBiz;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.Organization;
import com.talnetec.ixvaren.ui.listview.BaseListView;

import java.util.List;

public class SyncListSelectListView extends BaseListView {
	
	public static final int SINA_WEIBO_ORG_ID = -11;
	
	private boolean needFilterCurOrg;
	
	private OnPostRefreshNewListener onPostRefreshNewListener;
	
	public SyncListSelectListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
	}
	
	@Override
	protected List<BaseModel> doRefreshNew() throws BizFailure, ZYException {
		List<BaseModel> orgList = OrganizationBiz.retrieveOrganizations();
		
		if (this.needFilterCurOrg) {
			// Removes the element that equals a placeholder Organization built from the default
			// org id and an empty name.
			orgList.remove(new Organization(App.getCurrentUser().getDefaultOrgId(), ""));
		}
		
		// No null check is made, so the listener must be set before any refresh runs; it sees the
		// list before the list is shown.
		this.onPostRefreshNewListener.onPostRefreshNew(orgList);
		return orgList;
	}
	
	public void setNeedFilterCurOrg(boolean needFilterCurOrg) {
		this.needFilterCurOrg = needFilterCurOrg;
	}
	
	public void setOnPostRefreshNewListener(
			OnPostRefreshNewListener onPostRefreshNewListener) {
		this.onPostRefreshNewListener = onPostRefreshNewListener;
	}

	public interface OnPostRefreshNewListener {
		void onPostRefreshNew(List<BaseModel> baseModelList);
	}

	@Override
	protected boolean isSupplyLoadMoreEnable() {
		// Load-more is turned off, so the footer refresh below just returns null.
		return false;
	}

	@Override
	protected List<BaseModel> doRefreshFooter() throws BizFailure, ZYException {
		return null;
	}
}
