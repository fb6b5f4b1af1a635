/*
 * A paged list of one teacher's files, fetched ten per page from TeachingBiz.getTeacherFiles. Its
 * paging matches the discussion list view, but isSilently is overridden to return true.
 * setTeacherId must be called before the first refresh, because teacherId otherwise stays 0.
 */
package com.talnetec.ixvaren.ui.teaching.view;

import android.content.Context;
import android.util.AttributeSet;

import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.ui.listview.BaseListView;
import com.talnetec.ixvaren.ui.teaching.biz.TeachingBiz;

import java.util.List;

public class TeacherOfMaterialListView extends BaseListView {
	/**
	 * The highest page loaded so far. A footer load asks for page + 1, and onRefreshSucceed resets
	 * this to 1 after a fresh load or adds one after a footer load. For example, page 1 requests
	 * page 2, and on success page becomes 2.
	 */
	private int page = 1;
	private long teacherId;

	public TeacherOfMaterialListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onRefreshSucceed(List<? extends BaseModel> itemList,
			int refreshType) {
		super.onRefreshSucceed(itemList, refreshType);
		// refresh type 1 reloads from the first page, any other loads the next page
		if (refreshType == 1) {
			page = 1;
		} else {
			page++;
		}
	}

	@Override
	protected List<? extends BaseModel> doRefreshNew() throws BizFailure,
			ZYException {
		return TeachingBiz.getTeacherFiles(teacherId, 1, getPageCount());
	}

	@Override
	protected List<? extends BaseModel> doRefreshFooter() throws BizFailure,
			ZYException {
		return TeachingBiz.getTeacherFiles(teacherId, page + 1, getPageCount());
	}

	public void setTeacherId(long teacherId) {
		this.teacherId = teacherId;
	}

	@Override
	public int getPageCount() {
		return 10;
	}

	@Override
	protected boolean isSilently() {
		return true;
	}

}
