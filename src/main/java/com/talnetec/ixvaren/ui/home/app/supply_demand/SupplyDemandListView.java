/*
 * Loads supply or demand posts filtered by category, type and appId, which callers set before a
 * refresh. A new refresh fetches the first page. A footer refresh passes the id of the last loaded
 * post as the cursor, and BaseListView handles the results.
 */
package com.talnetec.ixvaren.ui.home.app.supply_demand;

import android.content.Context;
import android.util.AttributeSet;

import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.SupplyDemandBiz;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.SupplyDemand;
import com.talnetec.ixvaren.ui.listview.BaseListView;

import java.util.List;

/**
 * 供求列表控件
 */
public class SupplyDemandListView extends BaseListView {

	/**
	 * Defaults used until a caller sets others: the DEFAULT category and the SUPPLY type.
	 */
	private SupplyDemand.SupplyDemandCategory category = SupplyDemand.SupplyDemandCategory.DEFAULT;
	private SupplyDemand.SupplyDemandType type = SupplyDemand.SupplyDemandType.SUPPLY;
	private String appId;
	
	public SupplyDemandListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDivider(context.getResources().getDrawable(R.drawable.transparent_image));
	}
	
	public void setCategory(SupplyDemand.SupplyDemandCategory category){
		this.category = category;
	}
	
	public void setType(SupplyDemand.SupplyDemandType type){
		this.type = type;
	}
	
	public SupplyDemand.SupplyDemandType getType(){
		return this.type;
	}
	
	@Override
	protected void onRefreshSucceed(List<? extends BaseModel> value,
			int loadingMode) {
		super.onRefreshSucceed(value, loadingMode);
	}
	
	@Override
	protected List<BaseModel> doRefreshNew() throws BizFailure, ZYException {
		return SupplyDemandBiz.retrieveSupplyDemands(category, type, appId);
	}

	@Override
	protected List<BaseModel> doRefreshFooter() throws BizFailure, ZYException {
		// Reads the last item, so listData must not be empty; with posts 30, 27 and 25 loaded, the
		// next page is requested after id 25.
		return SupplyDemandBiz.retrieveSupplyDemands(category, type, ((SupplyDemand)listData.get(listData.size() - 1)).getId(), appId);
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}
	
}
