/*
 * Loads a course's questions ten per page through TeachingBiz1, keeping track of the last page
 * loaded so footer loads request the next one.
 */
package com.talnetec.ixvaren.ui.teaching.view;

import android.content.Context;
import android.util.AttributeSet;

import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.ui.listview.BaseListView;
import com.talnetec.ixvaren.ui.teaching.biz.TeachingBiz1;

import java.util.List;

/**
 * 课程问题列表的ListView
 */
public class TProblemListView extends BaseListView {

	private String courseId;
	/**
	 * The last page loaded; it changes only in onRefreshSucceed.
	 */
	private int page = 1;

	public TProblemListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onRefreshSucceed(List<? extends BaseModel> result,
			int refreshType) {
		super.onRefreshSucceed(result, refreshType);
		// Type 1 resets to page 1 and any other type advances: after a reset, page is 1, the
		// footer asks for 2, and success makes page 2.
		if(refreshType == 1) {
			page = 1;
		} else {
			page++;
		}
	}

	@Override
	protected List<? extends BaseModel> doRefreshNew() throws BizFailure,
			ZYException {
		return TeachingBiz1.getProblemList(courseId, 1, getPageCount());
	}

	@Override
	protected List<? extends BaseModel> doRefreshFooter() throws BizFailure,
			ZYException {
		// setCourseId must be called before loading, or courseId is null here.
		return TeachingBiz1.getProblemList(courseId, page + 1,
				getPageCount());
	}

	public void setCourseId(String courseId) {
		this.courseId = courseId;
	}

	@Override
	public int getPageCount() {
		return 10;
	}
}
