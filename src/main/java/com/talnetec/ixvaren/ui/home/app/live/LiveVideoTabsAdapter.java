/*
 * Feeds a ViewPager with fragments built from tab descriptions and keeps a row of indicator views
 * in a LinearLayout on the same selected position. addIndicator inflates a labelled view per tab
 * and appends the tab to mTabs, so child index and tab index stay aligned. A click on an indicator
 * selects it and moves the pager; when registered as the pager's listener, onPageSelected moves
 * the selection back the other way. Fragments are created once per position and kept in a cache,
 * and destroyItem does nothing.
 */
package com.talnetec.ixvaren.ui.home.app.live;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnetec.ixvaren.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class LiveVideoTabsAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {
    private final Context mContext;
    private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();
    private final LinearLayout llIndicatorContainer;
    private ViewPager mViewPager;
    /**
     * Starts at 0, matching addIndicator, which marks the first added view as selected.
     */
    private int curIndicatorPosition;
    private Map<Integer, Fragment> fragmentCache = new HashMap<Integer, Fragment>();
    private View.OnClickListener onClickIndicator = new View.OnClickListener() {
        public void onClick(View view) {
            TabInfo tiTemp = (TabInfo)view.getTag();
            if (view.isSelected()) {
                return;
            }
            // Uses TabInfo.equals, so position is found by tag; with duplicate tags the first
            // match wins.
            int pos = mTabs.indexOf(tiTemp);
            if (pos != -1) {
                llIndicatorContainer.getChildAt(curIndicatorPosition).setSelected(false);
                llIndicatorContainer.getChildAt((curIndicatorPosition = pos)).setSelected(true);
                // Requires setViewPager to have been called before any indicator is clicked.
                mViewPager.setCurrentItem(pos);
            }
        }
    };

    public static class TabInfo {
        private final Class<?> clss;
        private final Bundle args;
        protected final String tag;

        public TabInfo(String _tag, Class<?> _class, Bundle _args) {
            tag = _tag;
            clss = _class;
            args = _args;
        }

        /**
         * Equality compares tags only; class and arguments are ignored.
         */
        public boolean equals(Object tabInfo) {
            if (tabInfo == null) {
                return false;
            }

            if (tabInfo instanceof TabInfo) {
                return tag.equals(((TabInfo)tabInfo).tag);
            }

            return false;
        }
    }

    public void addIndicator(TabInfo tag) {
        View view = View.inflate(mContext,R.layout.live_tab_indicator,null);
        ((TextView)view.findViewById(R.id.tab_label)).setText(tag.tag);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        view.setTag(tag);
        view.setOnClickListener(onClickIndicator);
        llIndicatorContainer.addView(view,lp);
        if(mTabs.size() == 0) {
            view.setSelected(true);
        }
        mTabs.add(tag);
    }

    public LiveVideoTabsAdapter(FragmentActivity activity, LinearLayout linearLayout) {
        super(activity.getSupportFragmentManager());
        mContext = activity;
        llIndicatorContainer = linearLayout;
    }

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    public void onPageSelected(int position) {
        llIndicatorContainer.getChildAt(curIndicatorPosition).setSelected(false);
        llIndicatorContainer.getChildAt((curIndicatorPosition = position)).setSelected(true);
    }

    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Builds the fragment from the tab's class name and arguments on first request for a position,
     * then returns the same instance from the cache.
     */
    @Override
    public Fragment getItem(int position) {
        TabInfo info = mTabs.get(position);
        Fragment fragmentTemp = fragmentCache.get(position);
        if(fragmentTemp == null) {
            fragmentTemp = Fragment.instantiate(mContext, info.clss.getName(), info.args);
            fragmentCache.put(position,fragmentTemp);
        }
        return fragmentTemp;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

    }

    @Override
    public int getCount() {
        return mTabs.size();
    }

    public ViewPager getViewPager() {
        return mViewPager;
    }

    public void setViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
    }

    public Map<Integer, Fragment> getFragmentCache() {
        return fragmentCache;
    }

    public void setFragmentCache(Map<Integer, Fragment> fragmentCache) {
        this.fragmentCache = fragmentCache;
    }
}
