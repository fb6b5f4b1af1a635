/*
 * Loads the followers of the user given to setUid page by page. The first page is requested with
 * cursor 0, and each later page uses the id of the last item already loaded.
 */
package com.talnetec.ixvaren.ui.my;

import android.content.Context;
import android.util.AttributeSet;

import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.talnetec.ixvaren.api.biz.FriendsBiz;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.FollowerUser;
import com.talnetec.ixvaren.ui.listview.BaseListView;

import java.util.List;

public class FollowerListView extends BaseListView {
	private int uid;

	public FollowerListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected List<BaseModel> doRefreshNew() throws BizFailure, ZYException {
		return FriendsBiz.retrieveFollowers(uid, 0);
	}

	@Override
	protected List<BaseModel> doRefreshFooter() throws BizFailure,
			ZYException {
		// Needs a non-empty listData. For example, if the last follower loaded has id 120, the
		// next call is retrieveFollowers(uid, 120).
		int lastId = ((FollowerUser)listData.get(listData.size() - 1)).getId();
		return FriendsBiz.retrieveFollowers(uid, lastId);
	}

	public void setUid(int uid) {
		this.uid = uid;
	}
	
}
