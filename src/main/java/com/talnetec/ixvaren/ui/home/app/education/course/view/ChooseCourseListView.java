/*
 * Lists the elective courses of one outline category, optionally keeping only confirmed courses
 * and sorting them by credits or enrolment count. The outline must be set before any refresh,
 * because doRefreshNew queries ElectiveBiz with its category code and current credits. The
 * all-courses flag and the order are read again on each refresh. Load-more is off, and
 * isCanSwitchTab turns true once a refresh succeeds.
 */
package com.talnetec.ixvaren.ui.home.app.education.course.view;

import android.content.Context;
import android.util.AttributeSet;

import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.ui.home.app.education.biz.ElectiveBiz;
import com.talnetec.ixvaren.ui.home.app.education.model.ElectiveCourse;
import com.talnetec.ixvaren.ui.home.app.education.model.ElectiveCourseOrder;
import com.talnetec.ixvaren.ui.home.app.education.model.ElectiveOutLine;
import com.talnetec.ixvaren.ui.listview.BaseListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ChooseCourseListView extends BaseListView{
	
	private boolean isChosen;
	private boolean isAll = true;
	private boolean canSwitchTab;
	private ElectiveCourseOrder order;
	private ElectiveOutLine outLine;
	private List<BaseModel> allList;
	
	public ChooseCourseListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Has the same effect as setOrder: it only stores the order, which applies on the next
	 * refresh.
	 */
	public void sort(ElectiveCourseOrder order){
		this.order = order;
	}
	
	public void setOutLine(ElectiveOutLine outLine) {
		this.outLine = outLine;
	}
	
	public void setOrder(ElectiveCourseOrder order){
		this.order = order;
	}
	
	public void setAll(boolean isAll){
		this.isAll = isAll;
	}
	
	@Override
	protected boolean isSupplyLoadMoreEnable() {
		return false;
	}
	
	@Override
	protected void onRefreshSucceed(List<? extends BaseModel> list, int maxLength) {
		super.onRefreshSucceed(list, maxLength);
		// Nothing in this class resets the flag, so it stays true after the first successful
		// refresh.
		canSwitchTab = true;
	}
	
	/**
	 * Fetches, then filters, then sorts, so only the rows to be shown get sorted. With no order
	 * set, the list keeps the order ElectiveBiz returned.
	 */
	@Override
	protected List<BaseModel> doRefreshNew() throws BizFailure, ZYException {
		List<BaseModel> list  = ElectiveBiz.getCourseList(outLine.getCourseCategoryCode(), 
				outLine.getCurrentCredits());
		if(!isAll){
			list = genElectivedCourseList(list);
		}
		if(order != null){
			Collections.sort(list, comparator);
		}
		return list;
	}
	
	public boolean isCanSwitchTab() {
		return canSwitchTab;
	}

	// Keeps only the courses the user has already confirmed.
	private List<BaseModel> genElectivedCourseList(List<BaseModel> list){
		List<BaseModel> laeBaseModels = new ArrayList<BaseModel>();
		for(BaseModel baseModel : list){
			ElectiveCourse electiveCourse = (ElectiveCourse)baseModel;
			if(electiveCourse.isConfirmed()){
				laeBaseModels.add(baseModel);
			}
		}
		return laeBaseModels;
	}
	
	/**
	 * Equal values give 0; otherwise this returns 1 or -1 according to the chosen ascending
	 * or descending order.
	 */
	private Comparator<BaseModel> comparator = new Comparator<BaseModel>() {
		
		@Override
		public int compare(BaseModel lhs, BaseModel rhs) {
			int id = 0;
			int compareId = 1;
			ElectiveCourse electiveCourse1 = (ElectiveCourse) lhs;
			ElectiveCourse electiveCourse2 = (ElectiveCourse) rhs;
			// order is non-null here because doRefreshNew sorts only when it is set. For example,
			// under CREDIT_ASC, credit values 3 and 2 give 1, so the 3-credit course sorts after
			// the 2-credit one; the DESC cases flip the sign. An order matched by no case falls
			// through to 0.
			switch (order) {
			case CREDIT_ASC:
				if(electiveCourse1.getCreditsValue() == electiveCourse2.getCreditsValue()){
					return id;
				}else{
					return electiveCourse1.getCreditsValue() > electiveCourse2.getCreditsValue() ? compareId : -compareId;
				}
			case CREDIT_DESC:
				if(electiveCourse1.getCreditsValue() == electiveCourse2.getCreditsValue()){
					return id;
				}else{
					return electiveCourse1.getCreditsValue() > electiveCourse2.getCreditsValue() ? -compareId : compareId;
				}
			case ELECTIVED_COUNT_ASC:
				if(electiveCourse1.getRegStuCountValue() == electiveCourse2.getRegStuCountValue()){
					return id;
				}else{
					return electiveCourse1.getRegStuCountValue() > electiveCourse2.getRegStuCountValue() ? compareId : -compareId;
				}
			case ELECTIVED_COUNT_DESC:
				if(electiveCourse1.getRegStuCountValue() == electiveCourse2.getRegStuCountValue()){
					return id;
				}else{
					return electiveCourse1.getRegStuCountValue() > electiveCourse2.getRegStuCountValue() ? -compareId : compareId;
				}
			}
			return id;
		}
	};

}
