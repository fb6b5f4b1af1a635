/*
 * Keeps tab views in build order, and tab fragments that switchTab creates on first use, with
 * currentTag pointing at the shown one. setupTabs must run first, because switchTab and
 * updateOneTabView ignore tags that have no tab view. Each switch is one transaction that hides
 * the shown fragment and adds or shows the target, committed with commitAllowingStateLoss so it
 * does not throw after the activity's state is saved.
 */
package com.talnetec.ixvaren.ui.main.manager;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ixvaren.java.utils.StringUtil;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.ui.MainActivity;
import com.talnetec.ixvaren.ui.main.BaseMainTabFragment;
import com.talnetec.ixvaren.ui.main.model.MainTabItemTag;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds the bottom tabs of MainActivity (those of R.array.main_tab_array, in its order) and
 * switches the tab fragments in R.id.main_tab_content: each tab's fragment is set up with the
 * tabs (so that each counts its pushes from the start) and then only shown or hidden, so it keeps
 * its state.
 */
public class MainTabManager {

	private final MainActivity mainActivity;
	private final Map<MainTabItemTag, View> tabViews = new LinkedHashMap<>();
	/** The fragments created so far; kept here because a committed add runs later. */
	private final Map<MainTabItemTag, BaseMainTabFragment> fragments = new HashMap<>();
	private MainTabItemTag currentTag;

	public MainTabManager(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
	}

	public void setupTabs() {
		LinearLayout llTabs = (LinearLayout) mainActivity.findViewById(R.id.ll_main_tabs);
		// Clearing lets setupTabs rebuild the tab row; the fragments map is kept, so fragments
		// made earlier are shown again rather than recreated.
		llTabs.removeAllViews();
		tabViews.clear();
		String[] tabNames = mainActivity.getResources().getStringArray(R.array.main_tab_array);
		for (String tabName : tabNames) {
			// Each name from the array is compared with every tag's resolved label; a name that
			// matches no label adds no tab.
			for (final MainTabItemTag tag : MainTabItemTag.values()) {
				if (!tabName.equals(mainActivity.getString(tag.getItemNameRes()))) {
					continue;
				}
				View tabView = View.inflate(mainActivity, R.layout.item_main_tab, null);
				((TextView) tabView.findViewById(R.id.tv_main_tab_name)).setText(tag.getItemNameRes());
				tabView.findViewById(R.id.tv_main_tab_new_msg_count).setVisibility(View.GONE);
				tabView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A click on the shown tab refreshes it; any other click switches to it.
						if (tag == currentTag) {
							BaseMainTabFragment fragment = getCurrentFragment();
							if (fragment != null) {
								fragment.autoRefresh();
							}
						} else {
							switchTab(tag);
						}
					}
				});
				// Width 0 with weight 1 gives every tab an equal share of the row.
				llTabs.addView(tabView, new LinearLayout.LayoutParams(0,
						ViewGroup.LayoutParams.MATCH_PARENT, 1));
				tabViews.put(tag, tabView);
			}
		}
		// Trace for APP, MESSAGE, PROFILE: APP is added, then hidden as MESSAGE is added, then
		// MESSAGE is hidden as PROFILE is added, so PROFILE ends up current.
		for (MainTabItemTag tag : tabViews.keySet()) {
			switchTab(tag);
		}
	}

	/**
	 * Shows the tab's fragment and hides the shown one; a tag with no tab is ignored.
	 */
	public void switchTab(MainTabItemTag tag) {
		if (!tabViews.containsKey(tag)) {
			return;
		}
		FragmentManager fm = mainActivity.getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		Fragment current = getCurrentFragment();
		// The tag check keeps a switch to the shown tab from hiding its own fragment.
		if (current != null && tag != currentTag) {
			transaction.hide(current);
		}
		BaseMainTabFragment target = fragments.get(tag);
		if (target == null) {
			try {
				// Created by reflection, so each fragment class needs an accessible no-argument
				// constructor; a failure is rethrown unchecked.
				target = tag.getFragmentClass().newInstance();
			} catch (InstantiationException | IllegalAccessException e) {
				throw new RuntimeException(e);
			}
			fragments.put(tag, target);
			// The tag name becomes the fragment's tag in the FragmentManager.
			transaction.add(R.id.main_tab_content, target, tag.name());
		} else {
			transaction.show(target);
		}
		transaction.commitAllowingStateLoss();
		// Set right after the commit, before the transaction has run; getCurrentFragment reads the
		// map, so it already returns the target.
		currentTag = tag;
		// Exactly one tab view ends up selected.
		for (Map.Entry<MainTabItemTag, View> entry : tabViews.entrySet()) {
			entry.getValue().setSelected(entry.getKey() == tag);
		}
	}

	public BaseMainTabFragment getCurrentFragment() {
		return currentTag == null ? null : fragments.get(currentTag);
	}

	/**
	 * Shows the unread count of the tab's fragment on the tab; a fragment not created yet, or
	 * whose view is not created yet, has none to show.
	 */
	public void updateOneTabView(MainTabItemTag tag) {
		View tabView = tabViews.get(tag);
		if (tabView == null) {
			return;
		}
		TextView tvCount = (TextView) tabView.findViewById(R.id.tv_main_tab_new_msg_count);
		BaseMainTabFragment fragment = fragments.get(tag);
		// A fragment reporting 3 shows a badge; one reporting 0 hides it.
		int count = fragment == null || fragment.getView() == null ? 0 : fragment.getNewMessageCount();
		if (count > 0) {
			tvCount.setText(StringUtil.genNewMsgCountStringMax99(count));
			tvCount.setVisibility(View.VISIBLE);
		} else {
			tvCount.setVisibility(View.GONE);
		}
	}
}
