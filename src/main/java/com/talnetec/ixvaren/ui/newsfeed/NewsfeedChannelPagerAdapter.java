/*
 * Supplies one NewsfeedChannelFragment per channel in channelList, passes the channel as the
 * "newsfeed_channel" argument, and uses channel titles as page titles. instantiateItem replaces
 * the base adapter's fragment lookup with one keyed by channel title. It adds a new fragment only
 * when none with that tag exists, and attaches it in a transaction of its own.
 */
package com.talnetec.ixvaren.ui.newsfeed;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;

import com.talnetec.ixvaren.ui.newsfeed.model.NewsfeedChannel;

import java.util.List;

public class NewsfeedChannelPagerAdapter extends FragmentPagerAdapter {

	private List<NewsfeedChannel> channelList;
	private FragmentManager fm;
	public NewsfeedChannelPagerAdapter(FragmentManager fm, List<NewsfeedChannel> channelList) {
		super(fm);
		this.channelList = channelList;
		this.fm = fm;
	}

	@Override
	public Fragment getItem(int position) {
		Bundle args = new Bundle();
		args.putSerializable("newsfeed_channel", channelList.get(position));
		Fragment fragment = new NewsfeedChannelFragment();
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Fragments are found by title, so two channels with the same title resolve to the same
		// fragment.
		String tag = channelList.get(position).getTitle();
		FragmentTransaction ft = fm.beginTransaction();

		Fragment fragment = fm.findFragmentByTag(tag);

		if (fragment == null) {
			fragment = getItem(position);
			ft.add(container.getId(), fragment, tag);

		} else if (!tag.equals(fragment.getTag())) {
			ft.remove(fragment);
			fragment = getItem(position);
			ft.add(container.getId(), fragment, tag);
		}

		ft.attach(fragment);
		// Each call commits its own transaction, allowing state loss, instead of sharing one
		// transaction across pages.
		ft.commitAllowingStateLoss();

		return fragment;
	}

	@Override
	public int getCount() {
		return channelList.size();
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		return channelList.get(position).getTitle();
	}
}
