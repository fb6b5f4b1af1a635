/*
 * Tab fragments inherit an unread count of 0; MainTabManager hides the badge for any count not
 * above 0.
 */
package com.talnetec.ixvaren.ui.main;

import com.talnetec.ixvaren.ui.fragment.BaseFragment;

/**
 * A fragment shown as one tab of MainActivity; MainTabManager shows its unread count on the tab.
 */
public abstract class BaseMainTabFragment extends BaseFragment {

	/**
	 * 该Tab的未读消息数，显示在Tab上；默认没有
	 */
	public int getNewMessageCount() {
		return 0;
	}
}
