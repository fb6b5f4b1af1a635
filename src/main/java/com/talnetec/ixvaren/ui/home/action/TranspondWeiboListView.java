/*
 * Loads pages of reposts for the weibo given through setWeibo, twenty at a time. A fresh refresh
 * asks from cursor zero, and footer paging passes the id of the last loaded item as the cursor.
 * The weibo must be set before any load runs. With no reposts, a dedicated empty view is shown.
 */
package com.talnetec.ixvaren.ui.home.action;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.WeiboBiz;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.Weibo;

import java.util.List;

public class TranspondWeiboListView extends WeiboActionContentListView {

	public TranspondWeiboListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected List<BaseModel> doRefreshNew() throws BizFailure,
			ZYException {
		
		return WeiboBiz.getTranspondWeibos(weibo.getWeiboId(), weibo.getTranspondId(), 0, 20);
	}

	@Override
	protected List<BaseModel> doRefreshFooter() throws BizFailure,
			ZYException {
		
		// Needs listData to be non-empty. The id of its last item marks where the next page
		// starts.
		int lastWeiboId = ((Weibo)listData.get(listData.size() - 1)).getWeiboId();
		
		return WeiboBiz.getTranspondWeibos(weibo.getWeiboId(), weibo.getTranspondId(), lastWeiboId, 20);
	}

	@Override
	protected View genEmptyView() {
		return new WeiboDetailEmptyView(context, R.string.never_transpond, R.drawable.weibo_detail_icon_empty_transpond);
	}
	
}
