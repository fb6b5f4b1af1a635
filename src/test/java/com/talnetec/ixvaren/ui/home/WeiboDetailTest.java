/*
 * Robolectric tests of WeiboDetailActivity1 against the stub backend. The first test seeds a weibo
 * with one comment, one like and one forward through HomeHandlers, opens it from its feed row
 * using WeiboFeedTest's helpers, then walks the comment, like and forward tabs. It toggles the
 * like twice and replies to the comment through CreateWeiboActivity, checking each step on the
 * stub's records. The second wraps the comments handler with a counter to show two back-to-back
 * refreshes cost one extra request, and the third opens an id the stub holds nothing for and
 * expects the detail to finish.
 */
package com.talnetec.ixvaren.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.adapter.ZYAdapter;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.Comment;
import com.talnetec.ixvaren.model.Weibo;
import com.talnetec.ixvaren.model.WeiboLikedUser;
import com.talnetec.ixvaren.stub.BackendStub;
import com.talnetec.ixvaren.ui.home.action.RefreshableListView;
import com.talnetec.ixvaren.stub.HomeHandlers;
import com.talnetec.ixvaren.testing.AppHosts;
import com.talnetec.ixvaren.testing.SignIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** A weibo's detail, opened from its feed row: comments, forwards and likers, like and unlike, reply. */
@RunWith(RobolectricTestRunner.class)
public class WeiboDetailTest {

    @Rule
    public final AppHosts hosts = new AppHosts();

    /**
     * Returns the models behind a list, unwrapping the header wrapper only when one is present;
     * the cast assumes the inner adapter is a ZYAdapter.
     */
    static List<BaseModel> items(ListView list) {
        ListAdapter a = list.getAdapter();
        if (a instanceof HeaderViewListAdapter) a = ((HeaderViewListAdapter) a).getWrappedAdapter();
        return ((ZYAdapter) a).getBaseModelList();
    }

    @Test
    public void detailShowsCommentsForwardsAndLikersAndTakesLikesAndReplies() throws Exception {
        SignIn.seedUser();
        HomeHandlers home = HomeHandlers.of(hosts.backend());
        // addWeibo returns the stored JSON itself, so the like array read from sent later reflects
        // what the app changes through the stub.
        JsonObject sent = home.addWeibo(2, 1, "Library opens late");
        int id = sent.get("weibo_id").getAsInt();
        JsonObject teachersComment = home.addComment(2, id, "Open until 23:00");
        home.like(2, id);
        home.addForward(2, id, "Pass it on");

        HomeActivity feed = WeiboFeedTest.openFeed(hosts);
        ListView feedList = WeiboFeedTest.feedList(feed);
        AppHosts.idleUntil(() -> WeiboFeedTest.contents(feedList).contains("Library opens late"));
        // The row index is found by content, since other seeded weibos may come before it in the
        // feed.
        int row = WeiboFeedTest.contents(feedList).indexOf("Library opens late");
        WeiboFeedTest.row(feedList, row).performClick();
        Intent open = shadowOf(feed).getNextStartedActivity();
        // Tapping the row starts WeiboDetailActivity1, and its intent is reused to build the
        // detail.
        assertEquals(WeiboDetailActivity1.class.getName(), open.getComponent().getClassName());

        WeiboDetailActivity1 detail = Robolectric.buildActivity(WeiboDetailActivity1.class, open).setup().get();
        ListView comments = (ListView) detail.findViewById(R.id.lv_comment);
        // Comments are the tab shown first; the wait is for the single seeded comment.
        AppHosts.idleUntil(() -> comments.getAdapter() != null && items(comments).size() == 1);
        assertEquals("Open until 23:00", ((Comment) items(comments).get(0)).getContent());
        assertEquals("Library opens late", ((TextView) detail.findViewById(R.id.tv_weibo_content)).getText().toString().trim());

        detail.findViewById(R.id.tv_like_tab).performClick();
        ListView likers = (ListView) detail.findViewById(R.id.lv_like);
        AppHosts.idleUntil(() -> likers.getAdapter() != null && items(likers).size() == 1);
        // Teacher Lin is the name the stub gives the liker seeded by like above.
        assertEquals("Teacher Lin", ((WeiboLikedUser) items(likers).get(0)).getUserName());

        detail.findViewById(R.id.tv_transpond_tab).performClick();
        ListView forwards = (ListView) detail.findViewById(R.id.lv_transpond);
        AppHosts.idleUntil(() -> forwards.getAdapter() != null && items(forwards).size() == 1);
        assertEquals("Pass it on", ((Weibo) items(forwards).get(0)).getContent());

        // like here too, then unlike
        detail.findViewById(R.id.ll_wb_action_like).performClick();
        // The first tap adds this user's like to the seeded one, giving 2; the second removes it,
        // leaving the seeded like alone.
        AppHosts.idleUntil(() -> sent.getAsJsonArray("like").size() == 2);
        detail.findViewById(R.id.ll_wb_action_like).performClick();
        AppHosts.idleUntil(() -> sent.getAsJsonArray("like").size() == 1);

        // reply to the teacher's comment: the row opens the publisher as a reply
        detail.findViewById(R.id.tv_comment_tab).performClick();
        ListAdapter adapter = comments.getAdapter();
        // Header rows come before the comments in the wrapped adapter, so their count is the
        // position of the first comment.
        int first = adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getHeadersCount() : 0;
        adapter.getView(first, null, comments).performClick();
        Intent reply = shadowOf(detail).getNextStartedActivity();
        // The reply intent names the comment being answered by its id.
        assertEquals(teachersComment.get("comment_id").getAsInt(), reply.getIntExtra("commentId", 0));
        CreateWeiboActivity publisher = Robolectric.buildActivity(CreateWeiboActivity.class, reply).setup().get();
        ((EditText) publisher.findViewById(R.id.edt_weibo_content)).append("Thanks");
        publisher.findViewById(R.id.header_right).performClick();
        AppHosts.idleUntil(() -> home.comments().size() == 2);
        // Index 1 is the reply because the seeded comment is stored first; reply_uid is the author
        // id passed to addComment.
        JsonObject mine = home.comments().get(1);
        assertEquals(teachersComment.get("comment_id").getAsInt(), mine.get("reply_comment_id").getAsInt());
        assertEquals(2, mine.get("reply_uid").getAsInt());
        assertTrue(mine.get("content").getAsString().endsWith("Thanks"));
    }

    @Test
    public void twoQuickRefreshesOfTheOpenTabLoadItsListOnce() throws Exception {
        SignIn.seedUser();
        HomeHandlers home = HomeHandlers.of(hosts.backend());
        int id = home.addWeibo(2, 1, "Library opens late").get("weibo_id").getAsInt();
        home.addComment(2, id, "Open until 23:00");
        // The stub's own comments handler is kept so the wrapper can count each request and still
        // answer it normally.
        BackendStub.Handler comments = hosts.backend().handler(BackendStub.Root.MAIN, "index.php/api/StatusesApi/comments");
        AtomicInteger asked = new AtomicInteger();
        hosts.backend().api("StatusesApi", "comments", req -> {
            asked.incrementAndGet();
            return comments.handle(req);
        });
        // The detail is opened by weibo id alone, without going through the feed.
        WeiboDetailActivity1 detail = Robolectric.buildActivity(WeiboDetailActivity1.class, new Intent().putExtra("weibo_id", id)).setup().get();
        ListView list = (ListView) detail.findViewById(R.id.lv_comment);
        // The first load must finish before refreshing, or it would be counted as one of the
        // refreshes.
        AppHosts.idleUntil(() -> list.getAdapter() != null && items(list).size() == 1);

        RefreshableListView refreshable = (RefreshableListView) list; // as two quick taps on the open tab do
        refreshable.refreshNew();
        refreshable.refreshNew();
        // Waits for the first load plus at least one refresh and for the list's isRefreshing flag
        // to clear.
        AppHosts.idleUntil(() -> asked.get() >= 2 && !(Boolean) ReflectionHelpers.getField(list, "isRefreshing"));
        // A short real-time pause leaves room for a late second refresh request to land before the
        // count is checked.
        Thread.sleep(200);
        assertEquals(2, asked.get()); // the first load and one refresh
    }

    @Test
    public void aDeletedWeiboClosesTheDetailOpenedByItsId() throws Exception {
        SignIn.seedUser();
        // No weibo with this id was seeded, so its load fails and the detail is expected to close
        // itself.
        Intent open = new Intent().putExtra("weibo_id", 424242);
        WeiboDetailActivity1 detail = Robolectric.buildActivity(WeiboDetailActivity1.class, open).setup().get();
        AppHosts.idleUntil(detail::isFinishing);
    }
}
