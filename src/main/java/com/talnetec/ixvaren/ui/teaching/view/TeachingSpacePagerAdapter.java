/*
 * Pager adapter that shows one fragment per TSpace1 in the given list, picking the fragment class
 * from the space type and tagging each fragment with the space id. instantiateItem reuses a
 * fragment already registered under that id and commits its own transaction. getItemPosition makes
 * every page be rebuilt whenever the adapter is told the data changed.
 */
package com.talnetec.ixvaren.ui.teaching.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;

import com.talnetec.ixvaren.ui.teaching.course.CourseSpaceFragment;
import com.talnetec.ixvaren.ui.teaching.model.TSpace1;
import com.talnetec.ixvaren.ui.teaching.recomend.RecomendFragment1;
import com.talnetec.ixvaren.ui.teaching.teacher.TeacherSpaceFragment;

import java.util.List;

public class TeachingSpacePagerAdapter extends FragmentPagerAdapter {

	private List<TSpace1> spaceList;
	private FragmentManager fm;

	public TeachingSpacePagerAdapter(FragmentManager fm,
			List<TSpace1> spaceList) {
		super(fm);
		this.spaceList = spaceList;
		this.fm = fm;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// The space id is used as the fragment tag, so a page keeps its fragment when spaces are
		// reordered, unlike the position-based tags of FragmentPagerAdapter.
		String tag = spaceList.get(position).getId();
		FragmentTransaction transaction = fm.beginTransaction();
		Fragment fragment = fm.findFragmentByTag(tag);
		if (fragment == null) {
			fragment = getItem(position);
			transaction.add(container.getId(), fragment, tag);
		} else {
			if (!tag.equals(fragment.getTag())) {
				transaction.remove(fragment);
				fragment = getItem(position);
				transaction.add(container.getId(), fragment, tag);
			}
		}
		transaction.attach(fragment);
		// Commits at once and allows state loss, so pages can still be created after the activity
		// state has been saved.
		transaction.commitAllowingStateLoss();
		return fragment;
	}

	@Override
	public Fragment getItem(int position) {
		TSpace1 space = spaceList.get(position);
		String type = space.getType();
		Fragment fragment = null;
		// Any type other than these three gives a null fragment.
		if (type.equals("recommend")) {
			fragment = new RecomendFragment1();
		} else if (type.equals("course")) {
			fragment = new CourseSpaceFragment();
			Bundle args=new Bundle();
			args.putSerializable("tspace", space);
			fragment.setArguments(args);
		} else if (type.equals("teacher")) {
			fragment = new TeacherSpaceFragment();
			Bundle args = new Bundle();
			// relbevanceId must hold a decimal long; otherwise Long.parseLong throws
			// NumberFormatException.
			args.putLong("tteacher_id", Long.parseLong(space.getRelbevanceId()));
			fragment.setArguments(args);
		}
		return fragment;
	}

	@Override
	public int getCount() {
		return spaceList.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return spaceList.get(position).getDisplayName();
	}

	@Override
	public int getItemPosition(Object object) {
		// Returns POSITION_NONE for every object, so notifyDataSetChanged destroys and recreates
		// all pages and edits to spaceList show up.
		return (object instanceof Fragment) ? POSITION_NONE : POSITION_NONE;
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		if (object instanceof Fragment) {
		}
		// FragmentPagerAdapter detaches the fragment here rather than removing it, so
		// findFragmentByTag can find it again later.
		super.destroyItem(container, position, object);
	}

	@Override
	public void finishUpdate(View container) {
		super.finishUpdate(container);
	}
}
