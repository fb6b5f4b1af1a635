/*
 * Supplies liked-user data to the shared list view base in pages of 20: the first page starts from
 * cursor 0, later pages continue from the last loaded record's id, and an empty-state view covers
 * the case with no likes.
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
import com.talnetec.ixvaren.model.WeiboLikedUser;

import java.util.List;

public class WeiboLikedUserListView extends WeiboActionContentListView {

	public WeiboLikedUserListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected List<BaseModel> doRefreshNew() throws BizFailure, ZYException {
		return WeiboBiz.getWeiboLikedUsers(weibo.getWeiboId(), 0, 20);
	}
	
	@Override
	protected List<BaseModel> doRefreshFooter() throws BizFailure,
			ZYException {
		// The cursor is the last record's getId, not its uid, so listData must be non-empty and
		// end with a WeiboLikedUser.
		WeiboLikedUser lastData = (WeiboLikedUser) listData.get(listData.size() - 1);
		int dataId = lastData.getId();
		
		return WeiboBiz.getWeiboLikedUsers(weibo.getWeiboId(), dataId, 20);
	}
	@Override
	protected View genEmptyView() {
		return new WeiboDetailEmptyView(context, R.string.never_like, R.drawable.weibo_detail_icon_empty_like);
	}
}
