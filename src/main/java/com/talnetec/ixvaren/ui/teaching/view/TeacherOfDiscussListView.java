/*
 * A paged list of one teacher's discussion topics, fetched ten per page from
 * TeachingBiz.getTeacherTalks. setTeacherId must be called before the first refresh, because
 * teacherId starts at 0 and is sent unchanged.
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

public class TeacherOfDiscussListView extends BaseListView {

	/**
	 * The last page that loaded. Fetches ask for page + 1, and only onRefreshSucceed changes this
	 * value, so a failed load leaves it as it was. For example, after a fresh load page is 1, the
	 * footer asks for page 2, and on success page becomes 2.
	 */
	private int page = 1;
	
	private long teacherId;
	
	public TeacherOfDiscussListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	
	}
	
	
	@Override
	protected void onRefreshSucceed(List<? extends BaseModel> itemList,
			int refreshType) {
		super.onRefreshSucceed(itemList, refreshType);
		// refresh type 1 reloads from the first page, any other loads the next page
		if(refreshType == 1){
			page = 1;
		}else{
			page ++;
		}
	}
	
	@Override
	protected List<? extends BaseModel> doRefreshNew() throws BizFailure,
			ZYException {
		return TeachingBiz.getTeacherTalks(teacherId, 1, getPageCount());
	}

	@Override
	protected List<? extends BaseModel> doRefreshFooter() throws BizFailure,
			ZYException {
		return TeachingBiz.getTeacherTalks(teacherId, page+1, getPageCount());
	}

	public void setTeacherId(long teacherId) {
		this.teacherId = teacherId;
	}


	@Override
	public int getPageCount() {
		return 10;
	}
	
}
