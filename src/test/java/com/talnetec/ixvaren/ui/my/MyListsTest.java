/*
 * Tests for the lists reached from profile pages and the Me tab: own posts, followed users,
 * followers, favourites and drafts. Data is seeded through HomeHandlers on the test backend or
 * through the Biz calls made as the signed-in user, and then the real screens are opened. listFrom
 * follows the real path of a profile page: it waits for the page's details, taps a counter and
 * builds whatever activity the started intent names, so the counter's target is checked as well.
 * Rows are read through AccountHosts.rows and AccountHosts.row.
 */
package com.talnetec.ixvaren.ui.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.FavoriteBiz;
import com.talnetec.ixvaren.api.biz.FriendsBiz;
import com.talnetec.ixvaren.model.FollowedUser;
import com.talnetec.ixvaren.model.FollowerUser;
import com.talnetec.ixvaren.model.User;
import com.talnetec.ixvaren.model.Weibo;
import com.talnetec.ixvaren.model.WeiboDraft;
import com.talnetec.ixvaren.stub.HomeHandlers;
import com.talnetec.ixvaren.testing.AppHosts;
import com.talnetec.ixvaren.ui.BaseActivity;
import com.talnetec.ixvaren.ui.home.CreateWeiboActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** My weibo, the followed and follower lists a profile page opens, favourites and drafts, filled from the stand-in; the Me tab's counts. */
@RunWith(RobolectricTestRunner.class)
public class MyListsTest {

    @Rule
    public final AppHosts hosts = new AppHosts();
    /**
     * The account signed in before each test; ids and codes in the assertions compare against it.
     */
    private User me;

    @Before
    public void setUp() throws Exception {
        me = AccountHosts.signIn();
    }

    /** The list screen a profile page (key_user_id) opens from its counter. */
    private ListView listFrom(int userId, int counterId, int listId) throws Exception {
        // The profile page is given only the user id to show.
        UserInfoActivity page = Robolectric.buildActivity(UserInfoActivity.class,
                new Intent().putExtra("key_user_id", userId)).setup().get();
        // After 300 ms of virtual time, the check waits until the page holds its user and no
        // detail task is running, so a counter tap has loaded data to act on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        AppHosts.idleUntil(() -> AccountHosts.field(page, "user") != null && AccountHosts.field(page, "detailTask") == null);
        page.findViewById(counterId).performClick();
        // The list screen is built from the started intent itself, so it receives exactly the
        // extras the counter put in.
        Intent opened = shadowOf(page).getNextStartedActivity();
        Activity list = Robolectric.buildActivity(
                Class.forName(opened.getComponent().getClassName()).asSubclass(Activity.class), opened).setup().get();
        ListView lv = list.findViewById(listId);
        // Waits until at least one data row is present beyond headers and footers; a list that
        // stays empty never satisfies the check.
        AppHosts.idleUntil(() -> lv.getAdapter().getCount() > lv.getHeaderViewsCount() + lv.getFooterViewsCount());
        return lv;
    }

    @Test
    public void followedAndFollowerListsShowTheFollow() throws Exception {
        // The follow call's reply string is asserted as it is before the lists are opened.
        assertEquals("havefollow", FriendsBiz.follow(2));

        ListView followed = listFrom(me.getId(), R.id.ll_followed, R.id.lv_followed_user);
        // The first data item sits after the header views, so its position is the header count.
        FollowedUser f = (FollowedUser) followed.getAdapter().getItem(followed.getHeaderViewsCount());
        assertEquals("Teacher Lin", f.getUserName());
        assertEquals(2, f.getUserId());

        // User 2's follower list must contain the signed-in account, matched by its code.
        ListView followers = listFrom(2, R.id.ll_follower, R.id.lv_follower_user);
        FollowerUser r = (FollowerUser) followers.getAdapter().getItem(followers.getHeaderViewsCount());
        assertEquals(me.getCode(), r.getCode());
    }

    @Test
    public void myWeiboListsWhatIPublished() throws Exception {
        HomeHandlers home = HomeHandlers.of(hosts.backend());
        // One post by the signed-in user and one by user 2; only the first may be listed.
        home.addWeibo(me.getId(), 1, "My first post");
        home.addWeibo(2, 1, "Not mine");
        ListView lv = listFrom(me.getId(), R.id.ll_weibo, R.id.lv_user_weibo);
        assertEquals(1, AccountHosts.rows(lv, 1));
        assertEquals("My first post", ((Weibo) AccountHosts.row(lv, 0)).getContent());
        Activity list = (Activity) lv.getContext();
        assertEquals(list.getString(R.string.my_publish_weibo), ((TextView) list.findViewById(R.id.header_center)).getText().toString());
    }

    @Test
    public void favouritesListTheFavouredWeibos() throws Exception {
        HomeHandlers home = HomeHandlers.of(hosts.backend());
        int kept = home.addWeibo(2, 1, "Keep this").get("weibo_id").getAsInt();
        int dropped = home.addWeibo(2, 1, "Then not").get("weibo_id").getAsInt();
        home.addWeibo(2, 1, "Never favoured");
        // Favouriting two and unfavouriting one leaves exactly "Keep this"; the never-favoured
        // post checks that not every post is listed.
        assertTrue(FavoriteBiz.favorite(kept));
        assertTrue(FavoriteBiz.favorite(dropped));
        assertTrue(FavoriteBiz.unFavorite(dropped));
        // MyFragment's favourites counter starts the list with no extras
        Activity favourites = AccountHosts.start(new Intent(RuntimeEnvironment.getApplication(), FavoriteWeiboActivity.class));
        ListView lv = favourites.findViewById(R.id.lv_favorite_weibo);
        assertEquals(1, AccountHosts.rows(lv, 1));
        Weibo w = (Weibo) AccountHosts.row(lv, 0);
        assertEquals("Keep this", w.getContent());
    }

    @Test
    public void theMeTabCountsMyPostsAndFavourites() throws Exception {
        HomeHandlers home = HomeHandlers.of(hosts.backend());
        // Two posts are the user's own and one favourite is on another user's post, so both
        // counters must read 2 and the favourite count includes posts by others.
        home.addWeibo(me.getId(), 1, "First");
        int second = home.addWeibo(me.getId(), 1, "Second").get("weibo_id").getAsInt();
        int theirs = home.addWeibo(2, 1, "Theirs").get("weibo_id").getAsInt();
        assertTrue(FavoriteBiz.favorite(second));
        assertTrue(FavoriteBiz.favorite(theirs));
        BaseActivity host = Robolectric.buildActivity(BaseActivity.class).setup().get();
        // commitNow attaches the fragment at once, so its views can be looked up right away.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MyFragment()).commitNow();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        TextView posts = host.findViewById(R.id.tv_weibo_count);
        // The counts arrive asynchronously, so the check waits for the post count before reading
        // the favourite count.
        AppHosts.idleUntil(() -> "2".equals(posts.getText().toString()));
        assertEquals("2", ((TextView) host.findViewById(R.id.tv_favorite_count)).getText().toString());
    }

    @Test
    public void aDraftKeptOnLeavingThePublisherListsUnderDraftsAndReopens() throws Exception {
        // the quick action "share" opens the publisher for the default organization
        CreateWeiboActivity publisher = Robolectric.buildActivity(CreateWeiboActivity.class,
                new Intent().putExtra("organization_id", me.getDefaultOrgId())).setup().get();
        ((EditText) publisher.findViewById(R.id.edt_weibo_content)).setText("Half a thought");
        // Leaving with unsaved text asks whether to keep it; the positive button keeps it as a
        // draft and closes the publisher.
        publisher.onBackPressed();
        AlertDialog keep = ShadowAlertDialog.getLatestAlertDialog();
        keep.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the posted work the dialog click started before checking that the publisher is
        // closing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(publisher.isFinishing());

        Activity drafts = AccountHosts.openProfileItem(R.string.drafts);
        assertTrue(drafts instanceof WeiboDraftActivity);
        ListView lv = drafts.findViewById(R.id.lv_weibo_draft);
        assertEquals(1, AccountHosts.rows(lv, 1));
        assertEquals("Half a thought", ((WeiboDraft) AccountHosts.row(lv, 0)).getContent());

        // a draft reopens in the publisher with its text
        shadowOf(lv).performItemClick(0);
        // The started intent is used directly, so the publisher reopens with the extras the draft
        // list gives it.
        CreateWeiboActivity again = (CreateWeiboActivity) AccountHosts.start(shadowOf(drafts).getNextStartedActivity());
        assertEquals("Half a thought", ((EditText) again.findViewById(R.id.edt_weibo_content)).getText().toString());
    }
}
