/*
 * Backs list views with a List<BaseModel> and can be built from a fragment, which supplies the
 * context through its activity, or from a plain context. Both constructors store their arguments
 * and then call the init() hook. Count, item and id come straight from the list, with the position
 * used as the id. getSimpleLoadingView uses the fragment's wait view when a fragment was given,
 * and otherwise the host activity's loading view.
 */
package com.talnetec.ixvaren.adapter;

import android.content.Context;
import android.widget.BaseAdapter;

import cn.ixvaren.android.view.loadingview.impl.SimpleLoadingView;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.ui.BaseActivity;
import com.talnetec.ixvaren.ui.fragment.BaseFragment;

import java.util.List;

public abstract class ZYAdapter extends BaseAdapter {

	protected List<BaseModel> baseModelList;
	protected Context context;
	protected BaseFragment baseFragment;

	public static final int CONVERTVIEW_VIEWHOLDER_TAG = R.string.convertview_viewholder_tag;
	public static final int CONVERTVIEW_CLICKLISTENER_TAG = R.string.convertview_clicklistener_tag;

	public ZYAdapter(List<BaseModel> baseModelList, BaseFragment baseFragment) {
		this.baseModelList = baseModelList;
		this.baseFragment = baseFragment;
		// getActivity() returns null while the fragment is not attached, so a detached fragment
		// leaves context null.
		context = baseFragment.getActivity();
		// init() runs inside the superclass constructor, so a subclass override sees the list and
		// context but not the subclass's own field initializers, which have not run yet.
		init();
	}

	public ZYAdapter(List<BaseModel> baseModelList, Context context) {
		this.baseModelList = baseModelList;
		this.context = context;
		init();
	}

	protected void init(){
		
	}
	
	@Override
	public int getCount() {
		return baseModelList.size();
	}

	@Override
	public Object getItem(int position) {
		return baseModelList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids shift whenever items are inserted or removed.
		return position;
	}

	public List<BaseModel> getBaseModelList() {
		return baseModelList;
	}

	/**
	 * Only the reference is swapped; the list view refreshes only after notifyDataSetChanged() is
	 * called.
	 */
	public void setBaseModelList(List<BaseModel> baseModelList) {
		this.baseModelList = baseModelList;
	}

	protected SimpleLoadingView getSimpleLoadingView() {
		if (baseFragment != null) {
			return baseFragment.getWaitView();
		} else {
			// With no fragment, the context must be a BaseActivity or this cast throws
			// ClassCastException.
			return ((BaseActivity) context).getSimpleLoadingView();
		}
	}

}
