package com.talnetec.ixvaren.ui.newsfeed;

import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.adapter.ZYAdapter;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.testing.AppHosts;
import com.talnetec.ixvaren.testing.SignIn;
import com.talnetec.ixvaren.ui.BaseActivity;
import com.talnetec.ixvaren.ui.home.HomeTabTest;
import com.talnetec.ixvaren.ui.newsfeed.model.Newsfeed;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * J11: the news tab (MainTabItemTag.NEWSFEED, hosted as MainTabManager hosts a tab) shows the
 * channels the newsfeed server marks to show first, and a channel its headlines and articles.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsfeedTest {

    @Rule
    public final AppHosts hosts = new AppHosts();

    @Test
    public void newsTabShowsFirstChannelsAndTheirArticles() throws Exception {
        SignIn.seedUser();
        BaseActivity host = HomeTabTest.host();
        NewsfeedFragment tab = new NewsfeedFragment();
        host.getSupportFragmentManager().beginTransaction().add(R.id.main_tab_content, tab).commitNow();
        ViewPager pager = (ViewPager) tab.findViewById(R.id.viewpager_newsfeed);
        AppHosts.idleUntil(() -> pager.getAdapter() != null && pager.getAdapter().getCount() > 0);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) titles.add(pager.getAdapter().getPageTitle(i).toString());
        assertEquals("[Campus, Notices]", titles.toString()); // locked, or shown on first use

        // the first channel: one headline line on top, then the general articles
        AppHosts.idleUntil(() -> {
            ListView list = (ListView) host.findViewById(R.id.lv);
            return list != null && list.getAdapter() != null && items(list).size() == 3;
        });
        List<BaseModel> items = items((ListView) host.findViewById(R.id.lv));
        Newsfeed headlines = (Newsfeed) items.get(0);
        assertEquals(1, headlines.getStyle());
        assertEquals("Freshmen arrive on Monday", headlines.getHeaderlineList().get(0).getTitle());
        assertEquals("Library opens late this week", ((Newsfeed) items.get(1)).getTitle());
        assertEquals("New canteen on the east campus", ((Newsfeed) items.get(2)).getTitle());
    }

    private static List<BaseModel> items(ListView list) {
        return ((ZYAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).getBaseModelList();
    }
}
