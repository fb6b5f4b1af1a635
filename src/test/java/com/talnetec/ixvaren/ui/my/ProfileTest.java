/*
 * Robolectric tests of profile screens: editing the signed-in user's own signature, and another
 * user's page opened by user code. On that page the tests follow and unfollow the user and start a
 * letter, and they also check a detail lookup that returns no result. setUp signs in through
 * AccountHosts and keeps the user, whose id keys the server-side checks. The tests click through
 * the real activities, build each next screen from the intent the click started, and compare the
 * stub server's state or page fields read with AccountHosts.field. Asynchronous steps are awaited
 * with AppHosts.idleUntil.
 */
package com.talnetec.ixvaren.ui.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.model.PLMessage;
import com.talnetec.ixvaren.model.User;
import com.talnetec.ixvaren.ui.message.pl.PersonalLetterListActivity;
import com.talnetec.ixvaren.testing.AppHosts;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

/** The own profile edited (signature), another user's page with follow and a letter. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest {

    @Rule
    public final AppHosts hosts = new AppHosts();
    private User me;

    @Before
    public void setUp() throws Exception {
        // The signed-in user's id is used to look up the stored user and the follow sets.
        me = AccountHosts.signIn();
    }

    @Test
    public void signatureEditReachesTheServerAndTheCachedUser() throws Exception {
        MyDetailInfoActivity detail = Robolectric.buildActivity(MyDetailInfoActivity.class).setup().get();
        // Clicking this item starts the signature screen, which is built from the intent the click
        // started.
        detail.findViewById(R.id.id2).performClick();
        MySignSettingActivity sign = Robolectric.buildActivity(MySignSettingActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        ((EditText) sign.findViewById(R.id.edt_my_signature)).setText("Reading in the library");
        View save = sign.findViewById(R.id.header_right);
        // The save button must be visible before it is clicked.
        assertEquals(View.VISIBLE, save.getVisibility());
        save.performClick();
        // The screen finishing marks that the save has completed.
        AppHosts.idleUntil(sign::isFinishing);
        // The signature is stored under the server user's "mood" field and must also reach the
        // cached current user.
        assertEquals("Reading in the library", hosts.store().user(me.getId()).get("mood").getAsString());
        assertEquals("Reading in the library", App.getCurrentUser().getMood());
    }

    @Test
    public void anotherUsersPageFollowsUnfollowsAndWrites() throws Exception {
        // As the scanned personal QR code (BrowseProfileHandler) opens it.
        UserInfoActivity page = Robolectric.buildActivity(UserInfoActivity.class,
                new Intent().putExtra("key_user_code", "T0002")).setup().get();
        // The main looper is advanced by 300 ms so that delayed work on it runs before the name is
        // polled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        TextView name = page.findViewById(R.id.tv_name);
        AppHosts.idleUntil(() -> "Teacher Lin".equals(name.getText().toString()));
        View follow = page.findViewById(R.id.iv_follow_state);
        assertEquals(View.VISIBLE, follow.getVisibility());

        follow.performClick();
        // The follow set is keyed by follower id; getOrDefault keeps the check false until an
        // entry exists.
        AppHosts.idleUntil(() -> AccountHosts.account(hosts).follows.getOrDefault(me.getId(), java.util.Collections.emptySet()).contains(2));
        // The page's own user field must switch to "havefollow" after the server accepts the
        // follow.
        AppHosts.idleUntil(() -> "havefollow".equals(((User) AccountHosts.field(page, "user")).getIsFollowed()));
        follow.performClick();
        AppHosts.idleUntil(() -> "unfollow".equals(((User) AccountHosts.field(page, "user")).getIsFollowed()));
        // After the unfollow, the follower's entry still exists but no longer holds anyone.
        assertTrue(AccountHosts.account(hosts).follows.get(me.getId()).isEmpty());

        page.findViewById(R.id.header_right).performClick();
        Intent letter = shadowOf(page).getNextStartedActivity();
        assertNotNull(letter);
        // a one-to-one letter to the page's user
        assertEquals(PersonalLetterListActivity.class.getName(), letter.getComponent().getClassName());
        // The letter intent carries a one-to-one group (type 1) whose first member is user 2.
        PLMessage pl = (PLMessage) letter.getSerializableExtra("pl_group");
        assertEquals(1, pl.getType());
        assertEquals(2, pl.getMemberList().get(0).getId());
    }

    @Test
    public void aDetailLookupWithNoResultEndsItsRefreshAndShowsNoUser() throws Exception {
        java.util.concurrent.atomic.AtomicInteger asked = new java.util.concurrent.atomic.AtomicInteger();
        // The handler counts each call to the detail lookup and answers with a null result.
        hosts.backend().api("UserApi", "detail", req -> {
            asked.incrementAndGet();
            return null; // a success with no result
        });
        UserInfoActivity page = Robolectric.buildActivity(UserInfoActivity.class,
                new Intent().putExtra("key_user_code", "T0404")).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // The test waits until the lookup has been asked exactly once and the page has cleared its
        // detailTask field.
        AppHosts.idleUntil(() -> asked.get() == 1 && AccountHosts.field(page, "detailTask") == null);
        // With no result, the name stays empty and the follow control is not shown.
        assertEquals("", ((TextView) page.findViewById(R.id.tv_name)).getText().toString());
        assertTrue(page.findViewById(R.id.iv_follow_state).getVisibility() != View.VISIBLE);
    }
}
