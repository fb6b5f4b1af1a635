/*
 * Provides a list view of favourite weibo posts with a 9dp divider. doRefreshNew fetches the first
 * page, and doRefreshFooter fetches the next page after the last loaded post's id.
 */
package com.talnetec.ixvaren.ui.my;

import android.content.Context;
import android.util.AttributeSet;

import cn.ixvaren.android.utils.DensityUtil;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.FavoriteBiz;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.Weibo;
import com.talnetec.ixvaren.ui.listview.BaseListView;

import java.util.List;

public class FavoriteWeiboListView extends BaseListView{

	public FavoriteWeiboListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDivider(context.getResources().getDrawable(R.drawable.weibo_list_divider));
		setDividerHeight(DensityUtil.dip2px(context, 9));
	}

	@Override
	protected List<BaseModel> doRefreshNew() throws BizFailure, ZYException {
		return FavoriteBiz.retrieveFavoriteWeibos();
	}

	@Override
	protected List<BaseModel> doRefreshFooter() throws BizFailure, ZYException {
		// Pages from the id of the last loaded item. It needs listData to be non-empty and its
		// last element to be a Weibo, or the index or the cast throws.
		return FavoriteBiz.retrieveFavoriteWeibos(((Weibo) listData.get(listData.size() - 1)).getWeiboId());
	}

}
