/*
 * Supplies comment data to the shared list view base: the first page is fetched by weibo id, later
 * pages are keyed by the last loaded comment's id, and an empty-state view is shown when there are
 * none.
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
import com.talnetec.ixvaren.model.Comment;

import java.util.List;

public class WeiboCommentListView extends WeiboActionContentListView {

	public WeiboCommentListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected List<BaseModel> doRefreshNew() throws BizFailure, ZYException {
		return WeiboBiz.retrieveComments(weibo.getWeiboId());
	}
	
	@Override
	protected List<BaseModel> doRefreshFooter() throws BizFailure,
			ZYException {
		// The cursor is the last loaded comment's id, so listData must be non-empty and end with a
		// Comment.
		Comment comment = (Comment) listData.get(listData.size() - 1);
		return WeiboBiz.retrieveComments(weibo.getWeiboId(), comment.getCommentId());
	}

	@Override
	protected View genEmptyView() {
		return new WeiboDetailEmptyView(context, R.string.never_comment, R.drawable.weibo_detail_icon_empty_comment);
	}

}
