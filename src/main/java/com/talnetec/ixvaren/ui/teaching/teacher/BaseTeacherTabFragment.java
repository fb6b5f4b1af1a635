/*
 * Base for the tab fragments of a teacher screen: each subclass supplies a layout ID and a
 * data-refresh hook, and the base inflates that layout at full size and keeps it in baseView for
 * findViewById lookups. The host passes the teacher, courses, tab bar and follow status in through
 * the setters, and subclasses read them in onActivityCreated, so those setters must run before
 * then. A subclass that returns true from needRegisterEventBus is registered with the default
 * EventBus from onCreate until onDestroy.
 */
package com.talnetec.ixvaren.ui.teaching.teacher;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.ui.teaching.model.TCourse;
import com.talnetec.ixvaren.ui.teaching.model.TCourseResult;
import com.talnetec.ixvaren.ui.teaching.model.TLessonsResult;
import com.talnetec.ixvaren.ui.teaching.model.TUser;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public abstract class BaseTeacherTabFragment extends Fragment {
	protected static final String TAG = "BASE_COURSE_TAB_FRAGMENT";
	protected TUser teacher;
	protected List<TCourse> courses;
	protected RadioGroup rpTabs;
	/**
	 * In TabFragmentDiscuss, 0 hides the add button; any other value shows it.
	 */
	protected int followStatus;//是否关注
	protected View baseView;//布局

	protected abstract int getContentViewID(); //返回一个layout的ID  

	protected abstract void onUpdateCourseData(); //更新fragment的数据
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.Logger.e(TAG,"ONCEATE_"+getClass().getName());
		if (needRegisterEventBus()) {
			EventBus.getDefault().register(this);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		App.Logger.e(TAG,"ONCEATEVIEW_"+getClass().getName());
		// Inflated with a null root, so the layout's own root layout params are not applied; the
		// next line sets MATCH_PARENT for both sides instead.
		baseView = inflater.inflate(getContentViewID(), null);
		baseView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return baseView;
	}
	
	@Override
	public void onResume() {
		App.Logger.e(TAG,"ONRESUME_"+getClass().getName());
		super.onResume();
	}

	@Override
	public void onDestroy() {
		App.Logger.e(TAG,"ONDESTROY_"+getClass().getName());
		// Uses the same check as onCreate, so only a fragment that registered is unregistered.
		if (needRegisterEventBus()) {
			EventBus.getDefault().unregister(this);
		}
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		App.Logger.e(TAG,"ONPAUSE_"+getClass().getName());
		super.onPause();
	}

	protected boolean needRegisterEventBus() {
		return false;
	}

	/**
	 * Works only once a view exists: baseView comes from onCreateView, with getView() as a
	 * fallback if it was never set.
	 */
	protected View findViewById(int id) {
		if (baseView == null) {
			baseView = getView();
		}
		return baseView.findViewById(id);
	}

	//数据发生改变时调用 
	public void updateCourseData(TCourseResult courseResult,
			TLessonsResult lessonsResult) {
		// Both result arguments are ignored; only the subclass hook runs.
		onUpdateCourseData();
	}

	public void setTeacher(TUser teacher) {
		this.teacher = teacher;
	}

	public void setCourses(List<TCourse> courses) {
		this.courses = courses;
	}

	public void setRpTabs(RadioGroup rpTabs) {
		this.rpTabs = rpTabs;
	}


	public void setFollowStatus(int followStatus) {
		this.followStatus = followStatus;
	}
}
