/*
 * Lets the user choose which organizations to sync to and returns that choice to the caller. The
 * starting selection comes in as the "org_list" extra. After each refresh of the list view, the
 * loaded organizations found in that list are marked as selected. Tapping a row toggles both the
 * organization's flag and its membership in selectedOrgList. OK returns the list with
 * CHOOSE_SYNC_LIST_OK, and every finish plays a downward exit animation.
 */
package com.talnetec.ixvaren.ui.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ixvaren.android.utils.image.load.LoadImageUtil;
import cn.ixvaren.java.utils.StringUtil;

import com.talnetec.ixvaren.AppConfig;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.adapter.ZYAdapter;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.Organization;
import com.talnetec.ixvaren.ui.BaseHeaderActivity;

import java.util.ArrayList;
import java.util.List;

public class SyncListActivity extends BaseHeaderActivity {
	private SyncListSelectListView lvSyncSelect;
	private List<BaseModel> syncList;
	/**
	 * This empty list is replaced in init by the list from the caller's intent, and row taps then
	 * add to and remove from it.
	 */
	private ArrayList<Organization> selectedOrgList = new ArrayList<Organization>();
	private ZYAdapter adapter;
	private boolean needFilterCurOrg;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sync_list);
		setHeaderCenterTextRes(R.string.sync_to);
		setHeaderRightTextRes(R.string.ok);
		
		// Only the key's presence matters; its value is never read.
		if (getIntent().hasExtra("need_filter_cur_org")) {
			this.needFilterCurOrg = true;
		}
		
		init();
	}
	
	private void init() {
		this.lvSyncSelect = (SyncListSelectListView) findViewById(R.id.lv_sync_select);
		// This stays the same list object the whole time, so the result holds the caller's
		// starting selection plus any changes made here.
		this.selectedOrgList = (ArrayList<Organization>) getIntent().getSerializableExtra("org_list");
		this.syncList = new ArrayList<BaseModel>();
		this.adapter = new SyncListSelectAdapter(this.syncList, this);
		
		this.lvSyncSelect.setOnPostRefreshNewListener(new SyncListSelectListView.OnPostRefreshNewListener() {
			
			@Override
			public void onPostRefreshNew(List<BaseModel> baseModelList) {
				for (BaseModel model : baseModelList) {
					// contains depends on Organization's equals. Marking happens before the list
					// view returns the data, so rows already show their check marks when first
					// drawn.
					if (selectedOrgList.contains(model)) {
						((Organization) model).setSelected(true);
					}
				}
			}
		});
		
		// When this flag is set, the list view removes the current user's default organization
		// from each refresh.
		this.lvSyncSelect.setNeedFilterCurOrg(this.needFilterCurOrg);
		this.lvSyncSelect.setAdapter(adapter);
	}
	
	
	
	/* (non-Javadoc)
	 * @see com.talnetec.ixvaren.ui.BaseHeaderActivity#onClickHeaderLeft()
	 */
	@Override
	protected void onClickHeaderLeft() {
		finish();
	}

	/* (non-Javadoc)
	 * @see com.talnetec.ixvaren.ui.BaseHeaderActivity#onClickHeaderRight()
	 */
	@Override
	protected void onClickHeaderRight() {
		Intent data = new Intent();
		// Sends back the list as edited by row taps; the Back button returns without any result.
		data.putExtra("org_list", selectedOrgList);
		setResult(AppConfig.ResultCode.CHOOSE_SYNC_LIST_OK, data);
		finish();
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#finish()
	 */
	@Override
	public void finish() {
		super.finish();
		// The animation is applied after super.finish, and it runs for both header buttons and for
		// any other call to finish.
		overridePendingTransition(R.anim.none, R.anim.top_to_bottom);
	}

	/**
	 * 同步列表选择适配器。
	 */
	private class SyncListSelectAdapter extends ZYAdapter {
		
		public SyncListSelectAdapter(List<BaseModel> list, Context context) {
			super(list, context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = View.inflate(this.context, R.layout.item_org_select, null);
				
				holder = new ViewHolder();
				holder.ivLogo = (ImageView) convertView.findViewById(R.id.iv_org_logo);
				holder.ivMarkSelected = (ImageView) convertView.findViewById(R.id.iv_mark_selected);
				holder.tvName = (TextView) convertView.findViewById(R.id.tv_org_name);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// Assumes every item in the list is an Organization, which holds when the list view is
			// filled from OrganizationBiz.
			final Organization org = (Organization) this.baseModelList.get(position);
			
			// Loads the remote logo when a URL exists; otherwise it falls back to the
			// organization's local icon resource.
			if (!StringUtil.isEmpty(org.getLogUrl())) {
				LoadImageUtil.loadImage(this.context, org.getLogUrl(),
						R.drawable.default_org_logo, R.drawable.default_org_logo, holder.ivLogo);
			} else {
				holder.ivLogo.setImageResource(org.getIconID());
			}
			
			holder.tvName.setText(org.getShortName());
			if (org.isSelected()) {
				holder.ivMarkSelected.setVisibility(View.VISIBLE);
			} else {
				holder.ivMarkSelected.setVisibility(View.INVISIBLE);
			}
			
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Keeps the flag and membership in selectedOrgList in step, so the returned
					// list matches the check marks on screen.
					if (org.isSelected()) {
						selectedOrgList.remove(org);
						org.setSelected(false);
					} else {
						selectedOrgList.add(org);
						org.setSelected(true);
					}
					SyncListSelectAdapter.this.notifyDataSetChanged();
				}
			});
			
			return convertView;
		}
		
		class ViewHolder {
			ImageView ivLogo;
			ImageView ivMarkSelected;
			TextView tvName;
		}
		
	}
}
