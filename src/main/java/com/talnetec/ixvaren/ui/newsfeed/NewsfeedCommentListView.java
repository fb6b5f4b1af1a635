/*
 * Extends BaseListView with a page counter driven by the page numbers passed to onRefreshSucceed.
 */
package com.talnetec.ixvaren.ui.newsfeed;

import android.content.Context;
import android.util.AttributeSet;

import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.ui.listview.BaseListView;

import java.util.List;

public class NewsfeedCommentListView extends BaseListView {

	private int page = 1;
	
	public NewsfeedCommentListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onRefreshSucceed(List<? extends BaseModel> result, int pageNo) {
		super.onRefreshSucceed(result, pageNo);
		// A first-page result resets the counter, and any other page adds one regardless of
		// pageNo; for example, results for pages 1, 2 and 2 leave page at 3.
		if (pageNo == 1) {
			page = 1;
		} else {
			page++;
		}
	}
	
	@Override
	protected List<BaseModel> doRefreshFooter() throws BizFailure, ZYException {
		return null;
	}

	@Override
	protected List<BaseModel> doRefreshNew() throws BizFailure, ZYException {
		return null;
	}

	
}
