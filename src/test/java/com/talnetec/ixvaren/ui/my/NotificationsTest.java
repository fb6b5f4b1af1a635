/*
 * Tests for the Me tab's notification lists: mentions, comments, likes and notices. Each test
 * seeds data through HomeHandlers or the Biz calls, opens the list from its Me-tab item with
 * AccountHosts.openProfileItem and checks the rows and the unread counts held by the PollHelper
 * singleton. Because that singleton is shared across tests, setUp resets its counts before every
 * test. Some tests switch to another account with SignIn.as to act as that user and then sign back
 * in.
 */
package com.talnetec.ixvaren.ui.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.OrganizationBiz;
import com.talnetec.ixvaren.api.biz.SquareBiz;
import com.talnetec.ixvaren.api.biz.SupplyDemandBiz;
import com.talnetec.ixvaren.model.LikedWeibo;
import com.talnetec.ixvaren.model.MyAppComment;
import com.talnetec.ixvaren.model.MyWeiboComment;
import com.talnetec.ixvaren.model.NewMessageCount;
import com.talnetec.ixvaren.model.Organization;
import com.talnetec.ixvaren.model.SupplyDemand;
import com.talnetec.ixvaren.model.User;
import com.talnetec.ixvaren.model.Weibo;
import com.talnetec.ixvaren.stub.HomeHandlers;
import com.talnetec.ixvaren.stub.StubError;
import com.talnetec.ixvaren.testing.AppHosts;
import com.talnetec.ixvaren.testing.SignIn;
import com.talnetec.ixvaren.ui.BaseActivity;
import com.talnetec.ixvaren.ui.model.NoticeItem;
import com.talnetec.ixvaren.ui.my.notification.AtMeActivity;
import com.talnetec.ixvaren.ui.my.notification.CommentActivity;
import com.talnetec.ixvaren.ui.my.notification.LikeActivity;
import com.talnetec.ixvaren.ui.my.notification.NotificationActivity;
import com.talnetec.ixvaren.util.poll.PollHelper;

import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The "me" tab's @me, comments, likes and notices lists, each opened from its item. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    @Rule
    public final AppHosts hosts = new AppHosts();
    private User me;
    private HomeHandlers home;

    @Before
    public void setUp() throws Exception {
        // The account whose notifications are listed; HomeHandlers seeds posts, comments and likes
        // on the test backend.
        me = AccountHosts.signIn();
        home = HomeHandlers.of(hosts.backend());
        // what the poll last counted as unread (PollHelper outlives the test)
        ReflectionHelpers.setField(PollHelper.getInstance(), "newMessageCount", new Gson().fromJson(
                "{\"atme_count\":1,\"weibo_comment_count\":1,\"like_count\":1,\"follow_msg_count\":1}", NewMessageCount.class));
    }

    /**
     * Reads the live count for one kind from the shared PollHelper.
     */
    private static int unread(NewMessageCount.CountType type) {
        return PollHelper.getInstance().getNewMessageCount().getCountByType(type);
    }

    @Test
    public void atMeListsTheWeibosNamingMe() throws Exception {
        // Only the post naming the user with "@" may be listed; the second post is the one that
        // must be left out.
        home.addWeibo(2, 11, "@" + me.getUserName() + " the lab opens at nine");
        home.addWeibo(2, 11, "Lab notes for everyone");
        Activity atMe = AccountHosts.openProfileItem(R.string.at_me);
        assertTrue(atMe instanceof AtMeActivity);
        ListView lv = atMe.findViewById(R.id.lv_atme);
        assertEquals(1, AccountHosts.rows(lv, 1));
        assertEquals("@" + me.getUserName() + " the lab opens at nine", ((Weibo) AccountHosts.row(lv, 0)).getContent());
    }

    @Test
    public void commentsListOthersCommentsOnMyWeibosAndItemsAndClearTheUnreadCount() throws Exception {
        int mine = home.addWeibo(me.getId(), 1, "Is the library open on Sunday?").get("weibo_id").getAsInt();
        int theirs = home.addWeibo(2, 1, "Sports day").get("weibo_id").getAsInt();
        // Of the three comments, only user 2's comment on the user's own post counts.
        home.addComment(2, mine, "Until ten");
        home.addComment(me.getId(), mine, "Thanks"); // my own: not listed
        home.addComment(2, theirs, "Bring water"); // not on my weibo
        // A supply item published as the signed-in user; a comment on it from the second account
        // fills the other tab.
        SupplyDemand sd = SupplyDemandBiz.publish(SupplyDemand.SupplyDemandCategory.BOOK, SupplyDemand.SupplyDemandType.SUPPLY,
                "Selling a calculus book", "", "");
        SignIn.as("teacher02", "teacher02pw");
        SquareBiz.comment(2, sd.getId(), sd.getCreator(), "Still for sale?", 0); // as SupplyDemandAdapter's comment row sends it
        // Signed back in as the owner, whose lists are opened next.
        me = AccountHosts.signIn();
        Activity comments = AccountHosts.openProfileItem(R.string.comment);
        assertTrue(comments instanceof CommentActivity);
        ListView lv = comments.findViewById(R.id.lv_weibo_comment);
        assertEquals(1, AccountHosts.rows(lv, 1));
        MyWeiboComment c = (MyWeiboComment) AccountHosts.row(lv, 0);
        assertEquals("Until ten", c.getComment().getContent());
        assertEquals("Teacher Lin", c.getComment().getUname());
        assertEquals("Is the library open on Sunday?", c.getComment().getWeibo().getContent());
        // Opening the list clears the comment count, but not at once, so the test waits for it.
        AppHosts.idleUntil(() -> unread(NewMessageCount.CountType.COMMENT) == 0);

        // the other tab: comments others left on my supply and demand items
        comments.findViewById(R.id.tv_tab_app_comment).performClick();
        ListView apps = comments.findViewById(R.id.lv_app_comment);
        assertEquals(View.VISIBLE, apps.getVisibility());
        assertEquals(1, AccountHosts.rows(apps, 1));
        MyAppComment a = (MyAppComment) AccountHosts.row(apps, 0);
        assertEquals("Still for sale?", a.getAppComment().getComment());
        assertEquals("Selling a calculus book", ((SupplyDemand) a.getAppEntity()).getContent());
        // The row view is built directly from the adapter to read its texts.
        View row = apps.getAdapter().getView(apps.getHeaderViewsCount(), null, apps);
        // The prompt is "comment on your" followed by "supply", a colon and the comment text.
        assertEquals(comments.getString(R.string.comment_your_something) + comments.getString(R.string.supply) + ": Still for sale?",
                ((TextView) row.findViewById(R.id.tv_prompt_content)).getText().toString());
        // an item with its organization's name is shown, not as deleted
        assertEquals(comments.getString(R.string.from) + "CS 2026-1",
                ((TextView) row.findViewById(R.id.tv_time_and_frome)).getText().toString().replaceAll(".*  ", ""));
    }

    @Test
    public void likesListOthersLikesOfMyWeibosAndClearTheUnreadCount() throws Exception {
        int mine = home.addWeibo(me.getId(), 1, "Photos from the trip").get("weibo_id").getAsInt();
        // Only user 2's like on the user's own post counts; the user's own like and a like on
        // someone else's post are left out.
        home.like(2, mine);
        home.like(me.getId(), mine); // my own: not listed
        home.like(me.getId(), home.addWeibo(2, 1, "Sports day").get("weibo_id").getAsInt());
        Activity likes = AccountHosts.openProfileItem(R.string.like);
        assertTrue(likes instanceof LikeActivity);
        ListView lv = likes.findViewById(R.id.lv_like);
        assertEquals(1, AccountHosts.rows(lv, 1));
        LikedWeibo l = (LikedWeibo) AccountHosts.row(lv, 0);
        assertEquals("Teacher Lin", l.getUname());
        assertEquals(mine, l.getWeiboId());
        assertEquals("Photos from the trip", l.getWeibo().getContent());
        // Like the comment list, the like list clears its count asynchronously.
        AppHosts.idleUntil(() -> unread(NewMessageCount.CountType.LIKE) == 0);
    }

    @Test
    public void aLikedSupplyOpensItsDetailAsASupply() throws Exception {
        // Sharing the supply item to an organization creates a post; it is taken as the last entry
        // of home.weibos().
        OrganizationBiz.share("1", "", SupplyDemandBiz.publish(SupplyDemand.SupplyDemandCategory.BOOK,
                SupplyDemand.SupplyDemandType.SUPPLY, "Selling a calculus book", "", ""));
        List<JsonObject> weibos = home.weibos();
        home.like(2, weibos.get(weibos.size() - 1).get("weibo_id").getAsInt());
        Activity likes = AccountHosts.openProfileItem(R.string.like);
        ListView lv = likes.findViewById(R.id.lv_like);
        AccountHosts.rows(lv, 1);
        lv.getAdapter().getView(lv.getHeaderViewsCount(), null, lv).findViewById(R.id.btn_show_detail).performClick();
        // The detail screen is started with "from" set to SUPPLY's value, so it opens as a supply
        // and not a demand.
        assertEquals(SupplyDemand.SupplyDemandType.SUPPLY.getVal(), shadowOf(likes).getNextStartedActivity().getIntExtra("from", 0));
    }

    @Test
    public void aNoticeRowReusedForTheLabelOpensNothing() throws Exception {
        // User 2 following the signed-in user creates the follow notice listed below.
        AccountHosts.account(hosts).follow(2, me.getId());
        Activity notices = AccountHosts.openProfileItem(R.string.notification);
        ListView lv = notices.findViewById(R.id.lv_notification);
        AccountHosts.rows(lv, 2);
        // Row 1's view, the notice, is passed back in as the recycled view for row 0, the label;
        // clicking it must start nothing, so a reused view must not keep the notice's click
        // action.
        lv.getAdapter().getView(0, lv.getAdapter().getView(1, null, lv), lv).performClick();
        assertNull(shadowOf(notices).getNextStartedActivity());
    }

    @Test
    public void noticesListMyFollowersAndOpenTheFollower() throws Exception {
        AccountHosts.account(hosts).follow(2, me.getId());
        Activity notices = AccountHosts.openProfileItem(R.string.notification);
        assertTrue(notices instanceof NotificationActivity);
        ListView lv = notices.findViewById(R.id.lv_notification);
        assertEquals(2, AccountHosts.rows(lv, 2)); // the "system notices" label, then the notice
        assertTrue(((NoticeItem) AccountHosts.row(lv, 0)).isLabel());
        NoticeItem n = (NoticeItem) AccountHosts.row(lv, 1);
        assertEquals("Teacher Lin followed you", n.getTitle());
        // Opening the notices clears their count right away, with no wait.
        assertEquals(0, unread(NewMessageCount.CountType.NOTIFICATION));

        // a follow notice opens the follower's page
        lv.getAdapter().getView(1, null, lv).performClick();
        Intent page = shadowOf(notices).getNextStartedActivity();
        assertEquals(UserInfoActivity.class.getName(), page.getComponent().getClassName());
        // The follower's page receives the follower's id as key_user_id.
        assertEquals(2, page.getIntExtra("key_user_id", 0));
    }

    @Test
    public void theMeTabMarksTheNoticesItemUnread() throws Exception {
        BaseActivity host = Robolectric.buildActivity(BaseActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MyFragment()).commitNow();
        ViewGroup items = host.findViewById(R.id.ll_container);
        // Walks the item rows until it finds the one named like the notices item.
        int i = 0;
        while (!host.getString(R.string.notification).equals(((TextView) items.getChildAt(i).findViewById(R.id.tv_item_name)).getText().toString())) i++;
        // The new-message marker is selected because setUp left one follow message unread.
        assertTrue(items.getChildAt(i).findViewById(R.id.iv_item_new_msg_prompt).isSelected());
    }

    @Test
    public void aRefusedNoticeListShowsTheServersMessageAndKeepsTheCount() throws Exception {
        // The backend refuses the notice request with a business error carrying its own message.
        hosts.backend().api("StatusesApi", "notify_notice", req -> {
            throw StubError.biz(StubError.CODE_FAILURE, "notices are closed");
        });
        Activity notices = AccountHosts.openProfileItem(R.string.notification);
        AppHosts.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("notices are closed", ShadowToast.getTextOfLatestToast());
        // On refusal the list gets no adapter at all, and the unread count keeps the 1 set in
        // setUp.
        assertNull(((ListView) notices.findViewById(R.id.lv_notification)).getAdapter());
        assertEquals(1, unread(NewMessageCount.CountType.NOTIFICATION));
    }

    @Test
    public void anApplicationToJoinListsForTheOrganizationsAdminWhoAdmitsIt() throws Exception {
        // A club whose owner and only admin and member is user 2, and which admits members only by
        // approval.
        JsonObject club = JsonParser.parseString("{\"id\":50,\"name\":\"Robotics Club\",\"type\":\"group\",\"company_type\":\"group\","
                + "\"owner\":2,\"admin\":[2],\"members\":[2],\"join_by_approval\":true}").getAsJsonObject();
        hosts.store().putOrganization(club);
        // as the group's detail screen joins (GroupDetailActivity.add): the application waits for approval
        assertEquals(Organization.USER_AND_ORG_STATE_APPROVING, OrganizationBiz.joinOrganization(50, ""));
        assertFalse(hosts.store().memberIds(50).contains(me.getId()));

        // Switches to the second account, which then sees the application among its notices.
        SignIn.as("teacher02", "teacher02pw");
        Activity notices = AccountHosts.openProfileItem(R.string.notification);
        ListView lv = notices.findViewById(R.id.lv_notification);
        assertEquals(2, AccountHosts.rows(lv, 2)); // the "freshman" label, then the application
        assertEquals(R.string.freshman, ((NoticeItem) AccountHosts.row(lv, 0)).getLabelNameResId());
        NoticeItem n = (NoticeItem) AccountHosts.row(lv, 1);
        // The title is filled from the applicant's name and the club's name.
        assertEquals(notices.getString(R.string.notice_title, "Chen Yu", "Robotics Club"), n.getTitle());

        lv.getAdapter().getView(1, null, lv).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // agree
        // Agreeing adds the applicant to the club and removes the application, leaving only the
        // label row.
        AppHosts.idleUntil(() -> hosts.store().memberIds(50).contains(me.getId()));
        AppHosts.idleUntil(() -> lv.getAdapter().getCount() == 1);
    }
}
