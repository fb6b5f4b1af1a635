/*
 * Checks the more-action menu of a feed row with Robolectric against a stub backend: which items
 * it lists, and what each item does. A row is found by its text, its more icon is clicked, and
 * then `choose` and `confirm` act on `ShadowDialog`'s latest dialog. Each step must therefore open
 * a fresh menu before acting on it. Each test seeds a signed-in user and weibos through
 * `HomeHandlers`, opens the feed and waits for the exact row count. It then asserts both the
 * stub's records (pushes, weibos, favourites) and the list shown. The failure tests swap a stub
 * API for one that throws a business error, then check that the toast carries its message and that
 * nothing changed.
 */
package com.talnetec.ixvaren.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.adapter.ZYAdapter;
import com.talnetec.ixvaren.api.biz.FavoriteBiz;
import com.talnetec.ixvaren.local.data.RecentlyContactDao;
import com.talnetec.ixvaren.model.Organization;
import com.talnetec.ixvaren.model.User;
import com.talnetec.ixvaren.model.Weibo;
import com.talnetec.ixvaren.stub.HomeHandlers;
import com.talnetec.ixvaren.testing.AppHosts;
import com.talnetec.ixvaren.testing.SignIn;
import com.talnetec.ixvaren.ui.message.pl.CreateMessageActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** The more menu of a weibo in the feed: share to a letter, favourite, copy, delete, and an admin's transfer. */
@RunWith(RobolectricTestRunner.class)
public class WeiboMoreMenuTest {

    /**
     * Each test gets its own stub backend and store, reached through `hosts.backend()` and
     * `hosts.store()`.
     */
    @Rule
    public final AppHosts hosts = new AppHosts();

    /** Opens the more menu of the feed's row showing content; the menu's items. */
    private static List<CharSequence> openMenu(ListView list, String content) {
        // The content must be in the feed, because its index in `contents` is used directly as the
        // row position passed to `WeiboFeedTest.row`.
        int i = WeiboFeedTest.contents(list).indexOf(content);
        WeiboFeedTest.row(list, i).findViewById(R.id.iv_more_action).performClick();
        // The items are read from whatever dialog is newest. This is only the menu just opened if
        // the click really opened one.
        return Arrays.asList(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getItems());
    }

    /**
     * `item` is a position in the list that `openMenu` returned. For example, on the user's own
     * weibo 0 is share to a letter and 3 is delete.
     */
    private static void choose(int item) {
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
    }

    /**
     * Presses the positive button of the newest dialog: the comment dialog after sharing, the
     * delete prompt, or the transfer prompt.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * The wait needs both a non-null adapter and the exact size, so assertions never run on a feed
     * that is still loading.
     */
    private static ListView loadedFeed(HomeActivity feed, int size) throws Exception {
        ListView list = WeiboFeedTest.feedList(feed);
        AppHosts.idleUntil(() -> list.getAdapter() != null && WeiboFeedTest.contents(list).size() == size);
        return list;
    }

    @Test
    public void ownWeiboIsSharedToALetterFavouritedCopiedAndDeleted() throws Exception {
        // Weibos authored by 1001 are treated as this user's own, since only their menu lists
        // delete.
        SignIn.seedUser();
        // The recent contact with id 2 gives the member picker a row to pick. The push topic later
        // ends in this id.
        RecentlyContactDao.getInstance().insertOrUpdate(new User(2, "Teacher Lin", ""));
        HomeHandlers home = HomeHandlers.of(hosts.backend());
        // `addWeibo` returns the stored weibo as JSON. Its `weibo_id` is matched later in the push
        // payload and in the local favourite list.
        int id = home.addWeibo(1001, 1, "Lost my umbrella").get("weibo_id").getAsInt();
        home.addWeibo(2, 1, "Library opens late");
        HomeActivity feed = WeiboFeedTest.openFeed(hosts);
        ListView list = loadedFeed(feed, 2);
        Context app = RuntimeEnvironment.getApplication();

        // someone else's weibo: share, favourite and copy only
        assertEquals(3, openMenu(list, "Library opens late").size());
        // The first menu is closed without choosing anything, so the other weibo is left
        // untouched.
        ShadowDialog.getLatestDialog().dismiss();

        // The own weibo adds delete as a fourth item. This fixed order is what the indices 0 to 3
        // passed to `choose` below rely on.
        List<CharSequence> items = openMenu(list, "Lost my umbrella");
        assertEquals(Arrays.asList(app.getString(R.string.share_to_pl), app.getString(R.string.favorite_weibo),
                app.getString(R.string.copy), app.getString(R.string.delete)), items);

        // share to a letter: the member picker, then a comment, then the server sends the weibo to the picked one
        choose(0);
        // Sharing starts the picker instead of acting in place, and the test pins the `action`
        // extra at 59.
        Intent share = shadowOf(feed).getNextStartedActivity();
        assertEquals(59, share.getIntExtra("action", 0));
        // Robolectric only records started activities, so the picker is built by hand from the
        // captured intent.
        CreateMessageActivity picker = Robolectric.buildActivity(CreateMessageActivity.class, share).setup().get();
        ListView contacts = picker.findViewById(R.id.lv_contact);
        // The adapter's count includes header views, so a count above the header count means at
        // least one contact row exists.
        AppHosts.idleUntil(() -> contacts.getAdapter() != null && contacts.getAdapter().getCount() > contacts.getHeaderViewsCount());
        // Position `getHeaderViewsCount()` is the first real contact, Teacher Lin. Clicking the
        // freshly built row view selects it.
        contacts.getAdapter().getView(contacts.getHeaderViewsCount(), null, contacts).performClick();
        picker.findViewById(R.id.btn_ok).performClick();
        confirm(); // the comment dialog, left empty
        // The share is finished only once the stub store has recorded a push.
        AppHosts.idleUntil(() -> !hosts.store().pushes().isEmpty());
        // The newest push belongs to this share.
        JsonObject pushed = hosts.store().pushes().get(hosts.store().pushes().size() - 1);
        assertEquals("talnetec/uid_2", pushed.get("topic").getAsString());
        // The weibo travels as escaped JSON inside the push, so the id is matched as the escaped
        // key followed by the id, e.g. `\"relevancy\":` and then the value of `id`.
        assertTrue(pushed.toString().contains("\\\"relevancy\\\":" + id));
        // The picker closes itself once the share has been sent.
        AppHosts.idleUntil(picker::isFinishing);

        // favourite: the server keeps it, the menu then offers to undo it
        openMenu(list, "Lost my umbrella");
        // Item 1 is favourite. Its result only shows up through the toast and the menu's next
        // state.
        choose(1);
        AppHosts.idleUntil(() -> app.getString(R.string.already_favorite_weibo).equals(ShadowToast.getTextOfLatestToast()));
        // The second item now reads unfavourite, which shows the row itself now records the weibo
        // as favourited.
        assertEquals(app.getString(R.string.unfavorite_weibo), openMenu(list, "Lost my umbrella").get(1));
        ShadowDialog.getLatestDialog().dismiss();
        // `FavoriteBiz` fills its local favourite list asynchronously, so the test waits until it
        // holds exactly one entry.
        AppHosts.idleUntil(() -> FavoriteBiz.retrieveFavoriteWeibos().size() == 1);
        assertEquals(id, ((Weibo) FavoriteBiz.retrieveFavoriteWeibos().get(0)).getWeiboId());

        // copy: the text goes to the clipboard
        openMenu(list, "Lost my umbrella");
        // Item 2 copies the weibo's text. The clipboard is read straight after, with no wait.
        choose(2);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Lost my umbrella", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // delete: after the prompt the server drops it and so does the feed
        openMenu(list, "Lost my umbrella");
        // Item 3 only asks first. The delete happens after `confirm`.
        choose(3);
        confirm();
        // The stub keeps one of its two weibos, and the feed then drops the row as well.
        AppHosts.idleUntil(() -> home.weibos().size() == 1);
        AppHosts.idleUntil(() -> WeiboFeedTest.contents(list).equals(Arrays.asList("Library opens late")));
    }

    @Test
    public void anAdminTransfersAWeiboToAnotherOrganization() throws Exception {
        // This account's menu holds transfer as its fifth item, at index 4.
        SignIn.as("teacher02", "teacher02pw");
        HomeHandlers home = HomeHandlers.of(hosts.backend());
        // The returned JSON object is read again after the transfer, where its `company_id` is
        // expected to be 11.
        JsonObject sent = home.addWeibo(1001, 1, "Selling a bike");
        HomeActivity feed = WeiboFeedTest.openFeed(hosts);
        ListView list = loadedFeed(feed, 1);

        List<CharSequence> items = openMenu(list, "Selling a bike");
        assertEquals(feed.getString(R.string.transfer), items.get(4));
        choose(4);
        Intent transfer = shadowOf(feed).getNextStartedActivity();
        // The transfer starts the organization picker with `share_action_key` pinned at 16.
        assertEquals(16, transfer.getIntExtra("share_action_key", 0));
        OrganizationSelectActivity select = Robolectric.buildActivity(OrganizationSelectActivity.class, transfer).setup().get();

        // every organization but the weibo's own
        ListView orgs = select.findViewById(R.id.lv_org_select);
        AppHosts.idleUntil(() -> orgs.getAdapter() != null && orgs.getAdapter().getCount() > orgs.getHeaderViewsCount());
        // The header wrapper is unwrapped, so the count covers only the organizations and not the
        // header rows.
        ZYAdapter adapter = (ZYAdapter) ((HeaderViewListAdapter) orgs.getAdapter()).getWrappedAdapter();
        assertEquals(1, adapter.getCount());
        assertEquals("CS 2026-1", ((Organization) adapter.getItem(0)).getShortName());
        adapter.getView(0, null, orgs).performClick();
        // Picking an organization raises a prompt, and confirming it sends the transfer.
        confirm();
        AppHosts.idleUntil(select::isFinishing);
        assertEquals(11, sent.get("company_id").getAsInt());
        // After the transfer the feed shows no rows.
        AppHosts.idleUntil(() -> WeiboFeedTest.contents(list).isEmpty());
    }

    @Test
    public void aWeiboGoneFromTheServerStaysAfterAFailedDelete() throws Exception {
        SignIn.seedUser();
        HomeHandlers home = HomeHandlers.of(hosts.backend());
        home.addWeibo(1001, 1, "Lost my umbrella");
        HomeActivity feed = WeiboFeedTest.openFeed(hosts);
        ListView list = loadedFeed(feed, 1);
        // The stub's `destroy` handler now always throws a business failure whose message is
        // "busy".
        hosts.backend().api("StatusesApi", "destroy", req -> {
            throw com.talnetec.ixvaren.stub.StubError.biz(com.talnetec.ixvaren.stub.StubError.CODE_FAILURE, "busy");
        });

        openMenu(list, "Lost my umbrella");
        choose(3);
        confirm();
        // `String.valueOf` turns a missing toast text into "null", so the check never throws while
        // no toast has appeared yet.
        AppHosts.idleUntil(() -> "busy".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // The failed delete leaves both the feed row and the stub's weibo in place.
        assertEquals(Arrays.asList("Lost my umbrella"), WeiboFeedTest.contents(list));
        assertEquals(1, home.weibos().size());
    }

    @Test
    public void aRefusedFavouriteLeavesTheWeiboUnfavourited() throws Exception {
        SignIn.seedUser();
        HomeHandlers.of(hosts.backend()).addWeibo(2, 1, "Library opens late");
        HomeActivity feed = WeiboFeedTest.openFeed(hosts);
        ListView list = loadedFeed(feed, 1);
        // The stub's favourite `create` handler now always fails with "busy".
        hosts.backend().api("FavoritesApi", "create", req -> {
            throw com.talnetec.ixvaren.stub.StubError.biz(com.talnetec.ixvaren.stub.StubError.CODE_FAILURE, "busy");
        });

        openMenu(list, "Library opens late");
        choose(1);
        AppHosts.idleUntil(() -> "busy".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // The row's weibo keeps `isFavorited` false after the refusal.
        assertFalse(((Weibo) WeiboFeedTest.adapter(list).getItem(0)).isFavorited());
        // The menu still offers favourite rather than unfavourite.
        assertEquals(feed.getString(R.string.favorite_weibo), openMenu(list, "Library opens late").get(1));
    }
}
