/*
 * Pairs each tab with the string resource used both as its label and as the name looked up in
 * R.array.main_tab_array, and with the fragment class MainTabManager instantiates on the first
 * switch to it.
 */
package com.talnetec.ixvaren.ui.main.model;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.ui.contacts.ContactFragment;
import com.talnetec.ixvaren.ui.home.HomeFragment;
import com.talnetec.ixvaren.ui.main.BaseMainTabFragment;
import com.talnetec.ixvaren.ui.message.MessageFragment;
import com.talnetec.ixvaren.ui.my.MyFragment;
import com.talnetec.ixvaren.ui.newsfeed.NewsfeedFragment;
import com.talnetec.ixvaren.ui.teaching.TeachingFragment;

/**
 * The tabs MainActivity can show; which of them it shows, and in which order, is given by the
 * names in R.array.main_tab_array.
 */
public enum MainTabItemTag {
	/**
	 * Declaration order does not decide tab order; MainTabManager follows the array and only
	 * checks these tags against it.
	 */
	APP(R.string.main_tab_app, HomeFragment.class),
	MESSAGE(R.string.main_tab_message, MessageFragment.class),
	NEWSFEED(R.string.main_tab_newsfeed, NewsfeedFragment.class),
	TEACHING(R.string.main_tab_teaching, TeachingFragment.class),
	CONTACT(R.string.main_tab_contact, ContactFragment.class),
	PROFILE(R.string.main_tab_profile, MyFragment.class);

	private final int itemNameRes;
	private final Class<? extends BaseMainTabFragment> fragmentClass;

	MainTabItemTag(int itemNameRes, Class<? extends BaseMainTabFragment> fragmentClass) {
		this.itemNameRes = itemNameRes;
		this.fragmentClass = fragmentClass;
	}

	public int getItemNameRes() {
		return itemNameRes;
	}

	public Class<? extends BaseMainTabFragment> getFragmentClass() {
		return fragmentClass;
	}
}
