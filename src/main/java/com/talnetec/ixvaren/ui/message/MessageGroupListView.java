/*
 * A list view whose refresh step builds one entry per organization of the current user, pairing
 * the organization id with the highest weibo id stored locally for it. It then serializes that
 * list to JSON with Gson and returns null instead of a list of models. The success and failure
 * callbacks are empty, footer loading also returns null, and load-more is switched off.
 */
package com.talnetec.ixvaren.ui.message;

import android.content.Context;
import android.util.AttributeSet;

import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.local.data.WeiboDao;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.NewMessageCount;
import com.talnetec.ixvaren.model.Organization;
import com.talnetec.ixvaren.ui.listview.BaseListView;
import com.talnetec.ixvaren.util.gson.config.GsonExclusion;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class MessageGroupListView extends BaseListView {

	public MessageGroupListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onRefreshSucceed(List<? extends BaseModel> result,
			int actionType) {
		
	}

	@Override
	protected void onRefreshFailed(int actionType) {
		
	}

	@Override
	protected List<BaseModel> doRefreshNew() throws BizFailure, ZYException {
		// If the user has no organizations, the loop adds nothing and an empty JSON array is
		// produced.
		List<Organization> orgList = App.getCurrentUser().getOrganizations();
		List<NewMessageCount.OrgWeiboCount> orgWeiboCountList = new ArrayList<>();
		
		WeiboDao weiboDao = WeiboDao.getInstance();
		
		for (Organization org : orgList) {
			int orgId = org.getId();
			// Each pair records how far the local store has got for that organization, for example
			// org 7 with max id 120.
			int maxWeiboId = weiboDao.getMaxWeiboID(orgId);
			
			NewMessageCount.OrgWeiboCount orgWeiboCount = new NewMessageCount.OrgWeiboCount(orgId, maxWeiboId);
			orgWeiboCountList.add(orgWeiboCount);
		}
		
		// Null fields are written out, only fields marked with @Expose are serialized, and the
		// project's GsonExclusion strategy can drop further fields.
		Gson gson = new GsonBuilder()
		.serializeNulls()
		.excludeFieldsWithoutExposeAnnotation()
		.setExclusionStrategies(GsonExclusion.instance)
		.create();
		
		// The serialized result is not used further
		Type listType = new TypeToken<List<NewMessageCount.OrgWeiboCount>>(){}.getType();
		gson.toJson(orgWeiboCountList, listType);
		
		// No models are returned, so the refresh supplies no rows to the base list.
		return null;
	}

	@Override
	protected List<BaseModel> doRefreshFooter() throws BizFailure, ZYException {
		return null;
	}

	@Override
	protected boolean isSupplyLoadMoreEnable() {
		// Load-more is disabled for this list.
		return false;
	}

}
