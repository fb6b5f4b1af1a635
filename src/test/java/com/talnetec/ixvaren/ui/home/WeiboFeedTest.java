/*
 * Tests the weibo feed (HomeActivity) and publishes the helpers the other home tests use. openFeed
 * reaches the feed through the Community app on the home tab. adapter, contents and row read the
 * header-wrapped ZYAdapter, and send drives a publisher. The tests cover showing and caching the
 * current organization's weibos, switching organization from the title popup, and paging with pull
 * and footer. They also cover liking, commenting and forwarding from a row, a notice card marked
 * read, and a mention link. Row views come straight from the adapter, so clicks run its handlers
 * without any layout.
 */
package com.talnetec.ixvaren.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.adapter.ZYAdapter;
import com.talnetec.ixvaren.local.AppLocalCache;
import com.talnetec.ixvaren.local.data.WeiboDao;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.Weibo;
import com.talnetec.ixvaren.stub.HomeHandlers;
import com.talnetec.ixvaren.testing.AppHosts;
import com.talnetec.ixvaren.testing.SignIn;
import com.talnetec.ixvaren.ui.BaseActivity;
import com.talnetec.ixvaren.ui.my.UserInfoActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * The weibo feed (HomeActivity, opened by the "Community" app of the home tab), switching
 * organization, and liking, commenting and forwarding from its rows.
 */
@RunWith(RobolectricTestRunner.class)
public class WeiboFeedTest {

    /**
     * Supplies the stub backend the feed and publisher talk to.
     */
    @Rule
    public final AppHosts hosts = new AppHosts();

    /** Signs in, taps Community on the home tab and starts the feed with the intent that gives. */
    static HomeActivity openFeed(AppHosts hosts) throws Exception {
        BaseActivity host = HomeTabTest.host();
        GridView pinned = HomeTabTest.showHomeTab(host);
        // Looks up Community's position in the pinned grid; performItemClick gets a null view and
        // uses that index as both position and id.
        int i = HomeTabTest.names(pinned).indexOf("Community");
        pinned.performItemClick(null, i, i);
        // The home tab starts the feed, and its intent is passed on unchanged.
        Intent intent = shadowOf(host).getNextStartedActivity();
        return Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
    }

    static ZYAdapter adapter(ListView list) {
        // Assumes a header-wrapped adapter; it throws before the feed sets one, which is why
        // contents checks for null first.
        return (ZYAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    static List<String> contents(ListView list) {
        List<String> contents = new ArrayList<>();
        if (list.getAdapter() == null) return contents; // the feed sets it once its cache is read
        // Every model in the list is cast to Weibo, so the feed list must hold only weibos.
        for (BaseModel m : adapter(list).getBaseModelList()) contents.add(((Weibo) m).getContent());
        return contents;
    }

    static ListView feedList(HomeActivity feed) {
        return (ListView) feed.findViewById(R.id.lv_home);
    }

    /** The row of the i-th weibo as the list would show it. */
    static View row(ListView list, int i) {
        // A null convertView makes the adapter build a new row, which is clicked without ever
        // being attached to the list.
        return adapter(list).getView(i, null, list);
    }

    @Test
    public void feedShowsTheOrganizationsWeibosAndSwitchesOrganization() throws Exception {
        SignIn.seedUser();
        HomeHandlers home = HomeHandlers.of(hosts.backend());
        home.addWeibo(2, 1, "Library opens late");
        home.addWeibo(2, 11, "Class meeting at five");

        HomeActivity feed = openFeed(hosts);
        ListView list = feedList(feed);
        // Only organization 1's weibo shows; the one posted to 11 does not.
        AppHosts.idleUntil(() -> contents(list).size() == 1);
        assertEquals("[Library opens late]", contents(list).toString());
        // the refresh kept them: the feed's cache gives them back
        List<BaseModel> cached = WeiboDao.getInstance().getWeiBoList();
        // WeiboDao holds the same single weibo after the refresh.
        assertEquals(1, cached.size());
        assertEquals("Library opens late", ((Weibo) cached.get(0)).getContent());
        TextView title = (TextView) feed.findViewById(R.id.header_center);
        // The title shows the current organization's name.
        assertEquals("Campus", title.getText().toString());

        // the title opens the user's organizations; choosing the class shows its weibos
        title.performClick();
        // The title click shows a popup, read back from the application's shadow.
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ViewGroup rows = (ViewGroup) window.getContentView().findViewById(R.id.ll_category_container);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView name = (TextView) rows.getChildAt(i).findViewById(R.id.tv_name);
            // Rows without a tv_name are skipped by the null check, and only the row named for the
            // class organization is clicked.
            if (name != null && "CS 2026-1".equals(name.getText().toString())) rows.getChildAt(i).performClick();
        }
        assertEquals("CS 2026-1", title.getText().toString());
        // Choosing the class stores 11 as the current organization.
        assertEquals(11, AppLocalCache.getCurrentOrgId());
        ((HomeListView) list).refreshNew(); // the pull
        // After the pull, the list holds only the class organization's weibo.
        AppHosts.idleUntil(() -> contents(list).equals(java.util.Collections.singletonList("Class meeting at five")));

        // paging: the next page starts below the last weibo shown
        for (int i = 0; i < 20; i++) home.addWeibo(2, 11, "Older " + i);
        ((HomeListView) list).refreshNew();
        // After 20 more weibos are added, the pull shows one page of 20, and the first weibo no
        // longer fits on it.
        AppHosts.idleUntil(() -> contents(list).size() == 20);
        ((HomeListView) list).refreshFooter();
        // The footer load appends the next page from below the last weibo shown, adding the one
        // older weibo: 21 in total.
        AppHosts.idleUntil(() -> contents(list).size() == 21);
        // That older weibo is last, at index 20.
        assertEquals("Class meeting at five", contents(list).get(20));
    }

    @Test
    public void theCurrentClassCanBeChosenAgainAfterFollowing() throws Exception {
        SignIn.seedUser();
        HomeActivity feed = openFeed(hosts);
        // Waits for the adapter so that the title has its organizations before it is clicked.
        AppHosts.idleUntil(() -> feedList(feed).getAdapter() != null);
        TextView title = (TextView) feed.findViewById(R.id.header_center);
        // Picks the class, then the followed view, then the class again; the third pass checks
        // that the class can be chosen a second time.
        for (String org : new String[] {"CS 2026-1", feed.getString(R.string.my_followed), "CS 2026-1"}) {
            title.performClick();
            ViewGroup rows = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                    .getContentView().findViewById(R.id.ll_category_container);
            for (int i = 0; i < rows.getChildCount(); i++) {
                TextView name = (TextView) rows.getChildAt(i).findViewById(R.id.tv_name);
                if (name != null && org.equals(name.getText().toString())) rows.getChildAt(i).performClick();
            }
            // After each choice the title shows the chosen entry.
            assertEquals(org, title.getText().toString());
        }
    }

    @Test
    public void likeCommentAndForwardFromTheFeed() throws Exception {
        SignIn.seedUser();
        HomeHandlers home = HomeHandlers.of(hosts.backend());
        JsonObject sent = home.addWeibo(2, 1, "Library opens late");
        // The stub's id for this weibo is what the forward must point to.
        int id = sent.get("weibo_id").getAsInt();

        HomeActivity feed = openFeed(hosts);
        ListView list = feedList(feed);
        AppHosts.idleUntil(() -> contents(list).size() == 1);

        // like, then unlike: the count changes at once, the server follows
        row(list, 0).findViewById(R.id.ll_like).performClick();
        // The like count changes on the adapter's model at once, before the server call.
        assertEquals(1, ((Weibo) adapter(list).getItem(0)).getLikes());
        // The stub's "like" array follows, then empties after the second click.
        AppHosts.idleUntil(() -> sent.getAsJsonArray("like").size() == 1);
        row(list, 0).findViewById(R.id.ll_like).performClick();
        AppHosts.idleUntil(() -> sent.getAsJsonArray("like").size() == 0);

        // comment: the row's comment action opens the publisher for a comment on this weibo
        row(list, 0).findViewById(R.id.ll_comment).performClick();
        Intent comment = shadowOf(feed).getNextStartedActivity();
        // The comment action starts the publisher with action 52.
        assertEquals(52, comment.getIntExtra("action", 0));
        send(comment, "Good news");
        AppHosts.idleUntil(() -> home.comments().size() == 1);
        assertEquals("Good news", home.comments().get(0).get("content").getAsString());
        // The row's comment count catches up to 1 after the post.
        AppHosts.idleUntil(() -> ((Weibo) adapter(list).getItem(0)).getComment() == 1);

        // forward: a new weibo pointing at this one
        row(list, 0).findViewById(R.id.ll_transpond).performClick();
        send(shadowOf(feed).getNextStartedActivity(), "Worth reading");
        AppHosts.idleUntil(() -> home.weibos().size() == 2);
        JsonObject forward = home.weibos().get(1);
        // The forward is a new weibo whose transpond_id is the original's id.
        assertEquals(id, forward.get("transpond_id").getAsInt());
        assertEquals("Worth reading", forward.get("content").getAsString());
        // The original row's forward count rises to 1.
        AppHosts.idleUntil(() -> ((Weibo) adapter(list).getItem(0)).getTranspondCount() == 1);
    }

    @Test
    public void aCardMarkedReadStaysInTheFeed() throws Exception {
        SignIn.seedUser();
        HomeHandlers home = HomeHandlers.of(hosts.backend());
        JsonObject notice = new JsonObject();
        notice.addProperty("type", "notice");
        notice.add("value", new com.google.gson.JsonParser().parse("{\"title\":\"Drill\",\"content\":\"At ten\"}"));
        // A notice card is added to the type_data of the first weibo.
        home.addWeibo(2, 1, "Fire drill").getAsJsonArray("type_data").add(notice);
        home.addWeibo(2, 1, "Library opens late");

        HomeActivity feed = openFeed(hosts);
        ListView list = feedList(feed);
        AppHosts.idleUntil(() -> contents(list).size() == 2);
        // Clicks the card-state icon of the second row, then confirms the dialog it opens.
        row(list, 1).findViewById(R.id.iv_card_weibo_state).performClick();
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for the feed's loading view to disappear after the confirmation.
        AppHosts.idleUntil(() -> feed.getSimpleLoadingView().getVisibility() == View.GONE);
        // Both weibos remain listed, with the later-added one first.
        assertEquals("[Library opens late, Fire drill]", contents(list).toString());
    }

    /** Types text into the publisher started with the intent and sends it. */
    static void send(Intent intent, String text) {
        // The publisher is built from the intent the caller captured, so its extras decide whether
        // it comments, forwards or posts.
        CreateWeiboActivity publisher = Robolectric.buildActivity(CreateWeiboActivity.class, intent).setup().get();
        ((EditText) publisher.findViewById(R.id.edt_weibo_content)).setText(text);
        publisher.findViewById(R.id.header_right).performClick();
        // The publisher finishes on send; callers wait for the stub to record the post.
        assertTrue(publisher.isFinishing());
    }

    @Test
    public void aMentionFollowedByABracketedWordOpensTheMentionedUser() throws Exception {
        SignIn.seedUser();
        // A mention followed by an id in brackets, and a separate bracketed word later.
        HomeHandlers.of(hosts.backend()).addWeibo(2, 1, "@Tom(12) see (abc)");
        HomeActivity feed = openFeed(hosts);
        ListView list = feedList(feed);
        AppHosts.idleUntil(() -> contents(list).size() == 1);
        TextView content = row(list, 0).findViewById(R.id.tv_weibo_content);
        Spanned text = (Spanned) content.getText();
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(content); // the tap on "@Tom"
        Intent open = shadowOf(feed).getNextStartedActivity();
        assertEquals(UserInfoActivity.class.getName(), open.getComponent().getClassName());
        // The id in brackets right after the mention, 12, is what the user page opens with.
        assertEquals(12, open.getIntExtra(UserInfoActivity.KEY_USER_ID, 0));
        // The shown text drops "(12)" but keeps "(abc)", so only the bracketed id attached to the
        // mention is removed.
        assertEquals("@Tom see (abc)", text.toString().trim());
    }
}
