/*
 * Each refresh fetches the full elective outline list from ElectiveBiz.getOutLine and returns it
 * unchanged. Load-more is turned off, so the list is a single page.
 */
package com.talnetec.ixvaren.ui.home.app.education.course.view;

import android.content.Context;
import android.util.AttributeSet;

import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.ui.home.app.education.biz.ElectiveBiz;
import com.talnetec.ixvaren.ui.listview.BaseListView;

import java.util.List;

public class ChooseCourseOutlineListView extends BaseListView {

	public ChooseCourseOutlineListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Returning false disables paging, so a refresh must supply every row.
	 */
	@Override
	protected boolean isSupplyLoadMoreEnable() {
		return false;
	}

	@Override
	protected List<BaseModel> doRefreshNew() throws BizFailure, ZYException {
		return ElectiveBiz.getOutLine();
	}

}
