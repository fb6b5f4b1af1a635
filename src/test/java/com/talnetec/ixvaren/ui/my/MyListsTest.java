package com.talnetec.ixvaren.ui.my;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.FriendsBiz;
import com.talnetec.ixvaren.model.FollowedUser;
import com.talnetec.ixvaren.model.FollowerUser;
import com.talnetec.ixvaren.model.User;
import com.talnetec.ixvaren.testing.AppHosts;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** J10: the followed and follower lists a profile page opens, filled from the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MyListsTest {

    @Rule
    public final AppHosts hosts = new AppHosts();
    private User me;

    @Before
    public void setUp() throws Exception {
        me = AccountHosts.signIn();
    }

    /** The list screen a profile page (key_user_id) opens from its counter. */
    private ListView listFrom(int userId, int counterId, int listId) throws Exception {
        UserInfoActivity page = Robolectric.buildActivity(UserInfoActivity.class,
                new Intent().putExtra("key_user_id", userId)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        AppHosts.idleUntil(() -> AccountHosts.field(page, "user") != null && AccountHosts.field(page, "detailTask") == null);
        page.findViewById(counterId).performClick();
        Intent opened = shadowOf(page).getNextStartedActivity();
        Activity list = Robolectric.buildActivity(
                Class.forName(opened.getComponent().getClassName()).asSubclass(Activity.class), opened).setup().get();
        ListView lv = list.findViewById(listId);
        AppHosts.idleUntil(() -> lv.getAdapter().getCount() > lv.getHeaderViewsCount() + lv.getFooterViewsCount());
        return lv;
    }

    @Test
    public void followedAndFollowerListsShowTheFollow() throws Exception {
        assertEquals("havefollow", FriendsBiz.follow(2));

        ListView followed = listFrom(me.getId(), R.id.ll_followed, R.id.lv_followed_user);
        FollowedUser f = (FollowedUser) followed.getAdapter().getItem(followed.getHeaderViewsCount());
        assertEquals("Teacher Lin", f.getUserName());
        assertEquals(2, f.getUserId());

        ListView followers = listFrom(2, R.id.ll_follower, R.id.lv_follower_user);
        FollowerUser r = (FollowerUser) followers.getAdapter().getItem(followers.getHeaderViewsCount());
        assertEquals(me.getCode(), r.getCode());
    }
}
