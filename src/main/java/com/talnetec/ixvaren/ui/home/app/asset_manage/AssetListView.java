/*
 * Backs a paged asset list: each load sends every filter from the current search option to the
 * asset search call, with a page size of 30, maps the JSON reply into a total count and a list of
 * Asset objects, then gives each asset the raw "type_data" string from the same reply. A fresh
 * load always asks for page 1 and posts the total count on the EventBus; a footer load asks for
 * the page after the last one counted and posts nothing. setSearchOption must be called before any
 * load, because both loads read every filter from it.
 */
package com.talnetec.ixvaren.ui.home.app.asset_manage;

import android.content.Context;
import android.util.AttributeSet;

import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;
import com.talnetec.ixvaren.api.biz.AssetsManageBiz;
import com.talnetec.ixvaren.jobs.event.UpdateAssetTotalCount;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.ui.home.app.asset_manage.model.Asset;
import com.talnetec.ixvaren.ui.home.app.asset_manage.model.AssetSearchOption;
import com.talnetec.ixvaren.ui.listview.BaseListView;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssetListView extends BaseListView {
	private class Result {
		@SerializedName("total_count")
		int totalCount;
		@SerializedName("assets_list")
		List<Asset> assetList;
	}

	/**
	 * Last page loaded. A refresh reported as page 1 resets it to 1, and any other successful load
	 * adds one, so later footer requests for pageNum + 1 go to pages 2, 3 and so on.
	 */
	private int pageNum = 1;

	public AssetListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onRefreshSucceed(List<? extends BaseModel> list, int pageNum) {
		super.onRefreshSucceed(list, pageNum);
		if (pageNum == 1) {
			this.pageNum = 1;
		} else {
			this.pageNum++;
		}
	}

	@Override
	protected List<? extends BaseModel> doRefreshNew() throws BizFailure,
			ZYException {

		JsonElement elem = AssetsManageBiz.search(so.getDept(),
				so.getIntegrator(), so.getModel(), so.getSn(),
				so.getAliasRemark(), so.getArea(), so.getBuilding(),
				so.getRoom(), so.getLocation(), so.getHaveImageMark(),
				so.getInServiceMark(), getPageCount(), 1);
		Result result=new GsonBuilder().create().fromJson(elem, Result.class);
		
		// Only the first-page load reports the total, so footer loads leave the shown count as it
		// was.
		EventBus.getDefault().post(new UpdateAssetTotalCount(result.totalCount));

		// The reply is parsed a second time with org.json so each asset gets its raw type_data
		// string. Entry i of assets_list is paired with item i of the Gson list, so both must keep
		// the same order. A missing array or field is rethrown as ZYException.
		try {
			JSONObject jsonObject = new JSONObject(elem.toString());
			JSONArray jsonArray = jsonObject.getJSONArray("assets_list");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject assetJson = jsonArray.getJSONObject(i);
				Asset asset = result.assetList.get(i);
				asset.handleTypeData(assetJson.getString("type_data"));
			}
		} catch (JSONException e) {
			throw new ZYException(e);
		}

		return result.assetList;

	}
	
		@Override
		protected List<? extends BaseModel> doRefreshFooter() throws BizFailure,
		ZYException {
			// Asks for the page after the last one counted; for example, with pageNum at 2 this
			// requests page 3 with the same filters and page size.
			JsonElement elem = AssetsManageBiz.search(so.getDept(),
					so.getIntegrator(), so.getModel(), so.getSn(),
					so.getAliasRemark(), so.getArea(), so.getBuilding(),
					so.getRoom(), so.getLocation(), so.getHaveImageMark(),
					so.getInServiceMark(), getPageCount(), pageNum + 1);
			
			Result result=new GsonBuilder().create().fromJson(elem, Result.class);

			try {
				JSONObject jsonObject = new JSONObject(elem.toString());
				JSONArray jsonArray = jsonObject.getJSONArray("assets_list");
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject assetJson = jsonArray.getJSONObject(i);
					Asset asset = result.assetList.get(i);
					asset.handleTypeData(assetJson.getString("type_data"));
				}
			} catch (JSONException e) {
				throw new ZYException(e);
			}

			return result.assetList;

		}

	private AssetSearchOption so;

	public void setSearchOption(AssetSearchOption so) {
		this.so = so;
	}

	@Override
	public int getPageCount() {
		// Page size sent with every search request, for both fresh and footer loads.
		return 30;
	}

}
