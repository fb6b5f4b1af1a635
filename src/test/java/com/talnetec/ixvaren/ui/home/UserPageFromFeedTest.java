/*
 * Opens UserInfoActivity from the avatar of a feed row and checks it against the stub backend.
 * Following and then unfollowing change both the server's follow map and the local
 * FollowedUserDao. The weibos entry lists only that user's posts, and the page for one's own
 * account hides the header's right button. openAvatar waits for the row, clicks its avatar and
 * builds the page from the started intent. It then advances the main looper past the page's
 * delayed load and waits for the expected name.
 */
package com.talnetec.ixvaren.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.adapter.ZYAdapter;
import com.talnetec.ixvaren.local.data.FollowedUserDao;
import com.talnetec.ixvaren.model.Weibo;
import com.talnetec.ixvaren.stub.AccountHandlers;
import com.talnetec.ixvaren.stub.HomeHandlers;
import com.talnetec.ixvaren.testing.AppHosts;
import com.talnetec.ixvaren.testing.SignIn;
import com.talnetec.ixvaren.ui.my.UserInfoActivity;
import com.talnetec.ixvaren.ui.my.UserWeiboActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Collections;

/**
 * A user's page opened from the avatar of a feed row: follow, unfollow, their weibos; one's
 * own page offers no letter.
 */
@RunWith(RobolectricTestRunner.class)
public class UserPageFromFeedTest {

    /**
     * Supplies the stub backend whose weibos, users and follows the page loads.
     */
    @Rule
    public final AppHosts hosts = new AppHosts();

    /** Taps the avatar of the feed's row showing content and starts the page it opens, loaded. */
    private static UserInfoActivity openAvatar(HomeActivity feed, String content, String name) throws Exception {
        ListView list = WeiboFeedTest.feedList(feed);
        // Waits until the feed's adapter exists and holds the given content, so the index lookup
        // below cannot return -1.
        AppHosts.idleUntil(() -> list.getAdapter() != null && WeiboFeedTest.contents(list).contains(content));
        // The row is found by the position of its content, then its avatar view is clicked.
        WeiboFeedTest.row(list, WeiboFeedTest.contents(list).indexOf(content)).findViewById(R.id.iv_avatar).performClick();
        Intent open = shadowOf(feed).getNextStartedActivity();
        UserInfoActivity page = Robolectric.buildActivity(UserInfoActivity.class, open).setup().get();
        // Moving the clock forward 300 ms leaves a margin past the 200 ms delay, so the delayed
        // pull has been posted before the wait below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // its pull starts after 200 ms
        TextView tvName = page.findViewById(R.id.tv_name);
        // The page counts as loaded once tv_name shows the expected user's name.
        AppHosts.idleUntil(() -> name.equals(tvName.getText().toString()));
        return page;
    }

    @Test
    public void theAuthorsPageFollowsUnfollowsAndListsTheirWeibos() throws Exception {
        SignIn.seedUser();
        HomeHandlers home = HomeHandlers.of(hosts.backend());
        // User 2 posts in organization 1, the feed's organization; user 1001 posts there as well.
        home.addWeibo(2, 1, "Library opens late");
        home.addWeibo(1001, 1, "Lost my umbrella");
        HomeActivity feed = WeiboFeedTest.openFeed(hosts);
        UserInfoActivity page = openAvatar(feed, "Library opens late", "Teacher Lin");
        // The avatar opens the author's page: user 2.
        assertEquals(2, page.getIntent().getIntExtra(UserInfoActivity.KEY_USER_ID, 0));

        AccountHandlers account = AccountHandlers.of(hosts.backend());
        View follow = page.findViewById(R.id.iv_follow_state);
        // The follow control is visible on another user's page.
        assertEquals(View.VISIBLE, follow.getVisibility());
        follow.performClick();
        // follows maps a follower's id to the ids that user follows; getOrDefault avoids a null
        // before the first follow lands.
        AppHosts.idleUntil(() -> account.follows.getOrDefault(1001, Collections.emptySet()).contains(2));
        // The local followed list gains the same single user.
        AppHosts.idleUntil(() -> FollowedUserDao.getInstance().getEmployeeList().size() == 1);
        // A second click on the same control unfollows.
        follow.performClick();
        // get(1001) is non-null here because the follow above created the entry.
        AppHosts.idleUntil(() -> account.follows.get(1001).isEmpty());
        AppHosts.idleUntil(() -> FollowedUserDao.getInstance().getEmployeeList().isEmpty());

        // their weibos: only the teacher's
        page.findViewById(R.id.ll_weibo).performClick();
        // The weibo list page is built from the intent the ll_weibo click started.
        UserWeiboActivity weibos = Robolectric.buildActivity(UserWeiboActivity.class, shadowOf(page).getNextStartedActivity()).setup().get();
        ListView list = weibos.findViewById(R.id.lv_user_weibo);
        // The list is header-wrapped, so its count is read from the inner ZYAdapter.
        AppHosts.idleUntil(() -> list.getAdapter() != null
                && ((ZYAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).getCount() == 1);
        Weibo only = (Weibo) ((ZYAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).getItem(0);
        // Only user 2's weibo is listed, not the one posted by 1001.
        assertEquals("Library opens late", only.getContent());
    }

    @Test
    public void ownPageOffersNoLetter() throws Exception {
        SignIn.seedUser();
        HomeHandlers.of(hosts.backend()).addWeibo(1001, 1, "Lost my umbrella");
        // The signed-in user's own weibo is used, so the avatar opens their own page.
        UserInfoActivity page = openAvatar(WeiboFeedTest.openFeed(hosts), "Lost my umbrella", "Chen Yu");
        // The header's right button is not visible on one's own page.
        assertTrue(page.findViewById(R.id.header_right).getVisibility() != View.VISIBLE);
    }
}
