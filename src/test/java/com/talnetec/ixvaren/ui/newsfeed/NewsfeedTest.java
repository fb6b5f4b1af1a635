/*
 * Robolectric tests for the news tab. They add NewsfeedFragment straight into a home host
 * activity's tab container and then drive its ViewPager of channels, the first channel's ListView,
 * the article web page and the channel editor. Input is clicks plus synthetic MotionEvents for
 * dragging. Posted comments are read back through HomeHandlers, and the channels the editor saves
 * through NewsfeedChannelDao. items unwraps the ListView's header adapter to ZYAdapter's models,
 * so model indexes and adapter positions differ by the header count. touch, item and titles find
 * editor entries by the NewsfeedChannel stored in each child's tag.
 */
package com.talnetec.ixvaren.ui.newsfeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.heaven7.android.dragflowlayout.DragFlowLayout;
import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.AppConfig;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.adapter.ZYAdapter;
import com.talnetec.ixvaren.local.data.NewsfeedChannelDao;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.User;
import com.talnetec.ixvaren.stub.HomeHandlers;
import com.talnetec.ixvaren.testing.AppHosts;
import com.talnetec.ixvaren.testing.SignIn;
import com.talnetec.ixvaren.ui.BaseActivity;
import com.talnetec.ixvaren.ui.home.HomeTabTest;
import com.talnetec.ixvaren.ui.newsfeed.model.Newsfeed;
import com.talnetec.ixvaren.ui.newsfeed.model.NewsfeedChannel;
import com.talnetec.ixvaren.util.ui.WebNewsfeedActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The news tab (MainTabItemTag.NEWSFEED, hosted as MainTabManager hosts a tab) shows the
 * channels the newsfeed server marks to show first, and a channel its headlines and articles; an
 * article opens and takes a comment; the channel editor adds, moves and removes channels.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsfeedTest {

    /**
     * Each test gets a fresh AppHosts; comments the app posts are read from hosts.backend().
     */
    @Rule
    public final AppHosts hosts = new AppHosts();

    @Test
    public void newsTabShowsFirstChannelsAndTheirArticles() throws Exception {
        SignIn.seedUser();
        BaseActivity host = HomeTabTest.host();
        NewsfeedFragment tab = new NewsfeedFragment();
        // commitNow attaches the fragment synchronously, so its views exist for the lookups that
        // follow.
        host.getSupportFragmentManager().beginTransaction().add(R.id.main_tab_content, tab).commitNow();
        ViewPager pager = (ViewPager) tab.findViewById(R.id.viewpager_newsfeed);
        // The channel list loads asynchronously; this waits until the pager has at least one page.
        AppHosts.idleUntil(() -> pager.getAdapter() != null && pager.getAdapter().getCount() > 0);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) titles.add(pager.getAdapter().getPageTitle(i).toString());
        // The pager's titles, in adapter order, must be exactly the two channels the server marks.
        assertEquals("[Campus, Notices]", titles.toString()); // locked, or shown on first use

        // the first channel: one headline line on top, then the general articles
        AppHosts.idleUntil(() -> {
            // R.id.lv is looked up on each poll, because the page holding the list may not be
            // created yet; the null checks cover that window.
            ListView list = (ListView) host.findViewById(R.id.lv);
            return list != null && list.getAdapter() != null && items(list).size() == 3;
        });
        List<BaseModel> items = items((ListView) host.findViewById(R.id.lv));
        Newsfeed headlines = (Newsfeed) items.get(0);
        // Style 1 marks the headline row; its getHeaderlineList holds the headline entries, not
        // the row's own title.
        assertEquals(1, headlines.getStyle());
        assertEquals("Freshmen arrive on Monday", headlines.getHeaderlineList().get(0).getTitle());
        assertEquals("Library opens late this week", ((Newsfeed) items.get(1)).getTitle());
        assertEquals("New canteen on the east campus", ((Newsfeed) items.get(2)).getTitle());
    }

    /** The news tab in a host activity, its first channel's three rows loaded. */
    private static NewsfeedFragment showNewsTab(BaseActivity host) throws Exception {
        // Same loading as the first test, but it returns the fragment. Callers rely on the first
        // channel's three rows being present.
        NewsfeedFragment tab = new NewsfeedFragment();
        host.getSupportFragmentManager().beginTransaction().add(R.id.main_tab_content, tab).commitNow();
        AppHosts.idleUntil(() -> {
            ListView list = (ListView) host.findViewById(R.id.lv);
            return list != null && list.getAdapter() != null && items(list).size() == 3;
        });
        return tab;
    }

    private static List<String> pageTitles(NewsfeedFragment tab) {
        // Reads the titles from the pager's adapter as it stands now. After the editor closes,
        // this reflects the new channel set.
        ViewPager pager = (ViewPager) tab.findViewById(R.id.viewpager_newsfeed);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) titles.add(pager.getAdapter().getPageTitle(i).toString());
        return titles;
    }

    @Test
    public void anArticleOpensAndTakesAComment() throws Exception {
        SignIn.seedUser();
        // Taken before the post, so the sent userCode can be compared with this user's code.
        User me = App.getCurrentUser();
        BaseActivity host = HomeTabTest.host();
        showNewsTab(host);
        ListView list = (ListView) host.findViewById(R.id.lv);
        // Model index 1 is the first general article, since index 0 is the headline row.
        Newsfeed article = (Newsfeed) items(list).get(1);
        // Adapter positions count the ListView's header views first, so the model at index 1 sits
        // at headers + 1. With one header, for example, that is position 2.
        int headers = ((HeaderViewListAdapter) list.getAdapter()).getHeadersCount();
        list.getAdapter().getView(headers + 1, null, list).performClick();
        Intent open = shadowOf(host).getNextStartedActivity();
        String url = open.getStringExtra("url");
        // The detail URL is the configured base, then the article id, then "/" and further
        // segments, so only the prefix is checked.
        assertTrue(url, url.startsWith(AppConfig.NEWSFEED_DETAIL_PAGE_URL + article.getId() + "/"));

        WebNewsfeedActivity page = Robolectric.buildActivity(WebNewsfeedActivity.class, open).setup().get();
        WebView web = (WebView) page.findViewById(R.id.webview);
        // The page loads the URL from the intent unchanged.
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        HomeHandlers home = HomeHandlers.of(hosts.backend());

        // nothing typed: a prompt, nothing sent
        page.findViewById(R.id.tv_send_comment).performClick();
        assertEquals(page.getString(R.string.please_input_content), ShadowToast.getTextOfLatestToast());

        ((EditText) page.findViewById(R.id.et_write_comment)).setText("See you there");
        page.findViewById(R.id.tv_send_comment).performClick();
        // Waits until the backend has recorded the posted comment.
        AppHosts.idleUntil(() -> home.newsComments().size() == 1);
        JsonObject sent = home.newsComments().get(0);
        assertEquals("See you there", sent.get("content").getAsString());
        // articleId is compared as a string, whatever type the app sends.
        assertEquals(String.valueOf(article.getId()), sent.get("articleId").getAsString());
        assertEquals(me.getCode(), sent.get("userCode").getAsString());
        // the page's callback gets the server's comment; the list's row counts it
        AppHosts.idleUntil(() -> shadowOf(web).getLastLoadedUrl().startsWith("javascript:postCommentCallback("));
        // Rereads the row's model from the adapter: its comment count went from zero to one.
        assertEquals(1, ((Newsfeed) items(list).get(1)).getCommentCount());
    }

    @Test
    public void aTypedCommentSurvivesATouchOnThePage() throws Exception {
        SignIn.seedUser();
        BaseActivity host = HomeTabTest.host();
        showNewsTab(host);
        ListView list = (ListView) host.findViewById(R.id.lv);
        int headers = ((HeaderViewListAdapter) list.getAdapter()).getHeadersCount();
        list.getAdapter().getView(headers + 1, null, list).performClick();
        WebNewsfeedActivity page = Robolectric.buildActivity(WebNewsfeedActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        EditText box = page.findViewById(R.id.et_write_comment);
        // The first tap opens the comment box.
        box.performClick();
        box.setText("See you there");
        box.performClick(); // a second tap while open keeps the text
        assertEquals("See you there", box.getText().toString());

        // a tap on the page closes the box; opening it again gives the draft back
        WebView web = page.findViewById(R.id.webview);
        // Both events share the down time t. The up comes 50 ms later, a short tap well under the
        // long-press timeout.
        long t = SystemClock.uptimeMillis();
        web.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        web.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        // Closing the box empties the field.
        assertEquals("", box.getText().toString());
        box.performClick();
        // Reopening the box restores the draft, so the text was kept aside rather than dropped.
        assertEquals("See you there", box.getText().toString());
    }

    /** A press at the middle of the item, held long when longPress, then moved to the middle of to (if any) and lifted. */
    private static void touch(DragFlowLayout flow, View item, View to, boolean longPress) {
        // Every event of the gesture carries this down time, so the layout treats them as one
        // gesture.
        long down = SystemClock.uptimeMillis();
        // getLeft and getTop are relative to the parent, so the centre is in the flow's own
        // coordinates. This holds because item() returns direct children of flow.
        float x = item.getLeft() + item.getWidth() / 2f, y = item.getTop() + item.getHeight() / 2f;
        flow.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Advances the clock 100 ms past the long-press timeout while the pointer is down, so the
        // long-press callback fires before any move.
        if (longPress) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        if (to != null) {
            x = to.getLeft() + to.getWidth() / 2f;
            y = to.getTop() + to.getHeight() / 2f;
            // A single MOVE jumps straight to the target's centre; no intermediate positions are
            // sent.
            flow.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // Lifts at the last position: the target's centre after a move, otherwise the item's own
        // centre.
        flow.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // Runs whatever the up posted, so the layout's changes are applied before the caller reads
        // titles.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> titles(DragFlowLayout flow) {
        List<String> titles = new ArrayList<>();
        // Each child's tag must be a NewsfeedChannel; any other tag fails the cast.
        for (int i = 0; i < flow.getChildCount(); i++) titles.add(((NewsfeedChannel) flow.getChildAt(i).getTag()).getTitle());
        return titles;
    }

    /** The item of flow showing the channel titled title. */
    private static View item(DragFlowLayout flow, String title) {
        for (int i = 0; i < flow.getChildCount(); i++) {
            // Returns the first child whose channel title matches; if none matches, the
            // AssertionError below names the missing title.
            if (title.equals(((NewsfeedChannel) flow.getChildAt(i).getTag()).getTitle())) return flow.getChildAt(i);
        }
        throw new AssertionError(title + " not in the layout");
    }

    @Test
    public void theChannelEditorAddsMovesAndRemovesChannels() throws Exception {
        // Sets the width App reports to the display's width in pixels, before the editor is shown
        // and laid out.
        App.setScreenWidth(RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels); // as MainActivity does
        SignIn.seedUser();
        BaseActivity host = HomeTabTest.host();
        NewsfeedFragment tab = showNewsTab(host);
        // The editor is part of the fragment's layout and stays hidden until the edit icon is
        // clicked.
        NewsfeedChannelEditView editor = (NewsfeedChannelEditView) tab.findViewById(R.id.edit_channel);
        tab.findViewById(R.id.iv_edit_channel).performClick();
        assertEquals(View.VISIBLE, editor.getVisibility());
        // findViewById searches depth first, so this returns the first drag_flowLayout in the
        // editor: the added channels.
        DragFlowLayout added = (DragFlowLayout) editor.findViewById(R.id.drag_flowLayout);
        DragFlowLayout news = (DragFlowLayout) ((ViewGroup) editor.findViewById(R.id.ll_container)).getChildAt(2)
                .findViewById(R.id.drag_flowLayout); // the first category row, after the prompt row and the added channels

        // a channel not shown yet: a tap adds it at the end
        item(news, "Sports").performClick();
        // Runs the posted work so the added item is in the layout before titles are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[Campus, Notices, Sports]", titles(added).toString());
        // held and moved onto Notices, it takes Notices' place
        touch(added, item(added, "Sports"), item(added, "Notices"), true);
        // Dropping Sports onto Notices puts Sports at index 1 and shifts Notices to index 2.
        assertEquals("[Campus, Sports, Notices]", titles(added).toString());
        // The done button appears once the drag has put the editor into its edit state.
        assertEquals(View.VISIBLE, editor.findViewById(R.id.tv_done).getVisibility());
        // in the edit state a tap removes a channel, but not the locked one
        touch(added, item(added, "Campus"), null, false);
        touch(added, item(added, "Notices"), null, false);
        // Campus stays because it is locked, while Notices is removed.
        assertEquals("[Campus, Sports]", titles(added).toString());
        // The removed channel returns to its category row, which before held only Sports.
        assertEquals("[Notices]", titles(news).toString());

        // Closing hides the editor and applies the edited set to the pager.
        editor.findViewById(R.id.iv_close).performClick();
        assertEquals(View.GONE, editor.getVisibility());
        assertEquals("[Campus, Sports]", pageTitles(tab).toString());
        // The DAO write is asynchronous, so the wait is for exactly two saved channels.
        AppHosts.idleUntil(() -> NewsfeedChannelDao.getInstance().getAddedChannels().size() == 2);
        List<String> kept = new ArrayList<>();
        for (NewsfeedChannel c : NewsfeedChannelDao.getInstance().getAddedChannels()) kept.add(c.getTitle());
        // Checks membership only; the stored order is not asserted.
        assertTrue(kept.toString(), kept.contains("Sports") && !kept.contains("Notices"));
    }

    private static List<BaseModel> items(ListView list) {
        // The ListView has header views, so its adapter is a HeaderViewListAdapter. Unwrapping
        // yields ZYAdapter's model list, whose indexes exclude the headers.
        return ((ZYAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter()).getBaseModelList();
    }
}
