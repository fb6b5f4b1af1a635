/*
 * Robolectric tests of sharing content to organizations through OrganizationSelectActivity,
 * against the stub backend. Each test seeds a user and reaches the chooser with an intent carrying
 * a share_action_key: 12 from a second-hand row, 14 from the web page menu, or 13 built by hand
 * with a weibo extra. The tests wait for its two organizations to load, tick rows by short name,
 * press the header button and answer the comment dialog. Results are read back from the weibos
 * HomeHandlers recorded: reltype, relevancy, company ids and content of the form
 * comment//original. The last test also covers an empty selection and a server refusal, both of
 * which leave the chooser open.
 */
package com.talnetec.ixvaren.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.adapter.ZYAdapter;
import com.talnetec.ixvaren.api.biz.SupplyDemandBiz;
import com.talnetec.ixvaren.model.Organization;
import com.talnetec.ixvaren.model.SupplyDemand;
import com.talnetec.ixvaren.model.Weibo;
import com.talnetec.ixvaren.stub.HomeHandlers;
import com.talnetec.ixvaren.stub.StubError;
import com.talnetec.ixvaren.testing.AppHosts;
import com.talnetec.ixvaren.testing.SignIn;
import com.talnetec.ixvaren.ui.BaseActivity;
import com.talnetec.ixvaren.ui.home.app.supply_demand.SupplyDemandActivity;
import com.talnetec.ixvaren.util.ui.WebActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Sharing to organizations (OrganizationSelectActivity): a second-hand item from its list, a web page from the browser's menu. */
@RunWith(RobolectricTestRunner.class)
public class ShareToOrganizationsTest {

    @Rule
    public final AppHosts hosts = new AppHosts();

    /**
     * Unwraps the HeaderViewListAdapter the list puts around its adapter when it has header or
     * footer views; returns null until the activity sets one, so idle checks can poll before
     * loading ends.
     */
    private static ZYAdapter adapter(ListView list) {
        return list.getAdapter() == null ? null : (ZYAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    /** The organization chooser started with intent, its list (the user's organizations) loaded. */
    private static OrganizationSelectActivity chooser(Intent intent) throws Exception {
        // setup runs the whole lifecycle; the wait below is for exactly two rows, the
        // organizations the seeded user has in the stub.
        OrganizationSelectActivity select = Robolectric.buildActivity(OrganizationSelectActivity.class, intent).setup().get();
        ListView orgs = select.findViewById(R.id.lv_org_select);
        AppHosts.idleUntil(() -> adapter(orgs) != null && adapter(orgs).getCount() == 2);
        return select;
    }

    /**
     * Clicks every row whose short name matches, using the row view the adapter builds; a name
     * that matches nothing clicks nothing, which shows up only as a later count or id mismatch.
     */
    private static void tick(OrganizationSelectActivity select, String shortName) {
        ListView orgs = select.findViewById(R.id.lv_org_select);
        for (int i = 0; i < adapter(orgs).getCount(); i++) {
            if (shortName.equals(((Organization) adapter(orgs).getItem(i)).getShortName())) adapter(orgs).getView(i, null, orgs).performClick();
        }
    }

    /** Types the comment into the share dialog and confirms it. */
    private static void comment(String text) {
        // The latest dialog is taken to be the comment prompt, whose view is a single EditText;
        // the positive button then confirms the share.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void aSecondHandItemIsSharedToTwoOrganizationsWithAComment() throws Exception {
        SignIn.seedUser();
        // Published through the business layer so the stub holds one supply whose id every shared
        // weibo must carry as relevancy.
        SupplyDemand bike = SupplyDemandBiz.publish(SupplyDemand.SupplyDemandCategory.DEFAULT,
                SupplyDemand.SupplyDemandType.SUPPLY, "Bike for sale, 50 yuan", "[]", "[]");
        // The second-hand list is reached as a user reaches it: home tab, then the Second-hand
        // entry of the life category grid.
        BaseActivity host = HomeTabTest.host();
        HomeTabTest.showHomeTab(host);
        HomeTabTest.tap(HomeTabTest.categoryGrid(host, "life"), "Second-hand");
        // The list activity is built from the intent the grid tap recorded on the host.
        SupplyDemandActivity trade = Robolectric.buildActivity(SupplyDemandActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        ListView list = trade.findViewById(R.id.lv_supply_demand_list);
        // Waits for the one item published above.
        AppHosts.idleUntil(() -> adapter(list) != null && adapter(list).getCount() == 1);

        // the row's share: to a letter or to the community
        adapter(list).getView(0, null, list).findViewById(R.id.ll_action_share).performClick();
        AlertDialog where = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 is checked to be the community choice before it is clicked, so a reordering of
        // the items fails here rather than later.
        assertEquals(trade.getString(R.string.share_to_community), shadowOf(where).getItems()[1]);
        shadowOf(where).clickOnItem(1);
        Intent share = shadowOf(trade).getNextStartedActivity();
        // 12 is the action key this path puts on the chooser intent.
        assertEquals(12, share.getIntExtra("share_action_key", 0));

        OrganizationSelectActivity select = chooser(share);
        tick(select, "Campus");
        tick(select, "CS 2026-1");
        // header_right confirms the selection; with rows ticked it opens the comment dialog.
        select.findViewById(R.id.header_right).performClick();
        comment("Good price");
        // The chooser finishes after posting, so waiting on isFinishing waits for the requests.
        AppHosts.idleUntil(select::isFinishing);

        // one weibo in each organization pointing at the item (reltype 10: a supply)
        List<JsonObject> sent = HomeHandlers.of(hosts.backend()).weibos();
        assertEquals(2, sent.size());
        for (JsonObject w : sent) {
            assertEquals(10, w.get("reltype").getAsInt());
            assertEquals(bike.getId(), w.get("relevancy").getAsInt());
            assertTrue(w.get("content").getAsString().contains("Good price//Bike for sale, 50 yuan"));
        }
        // Company ids are sorted so the check does not depend on the order the two posts were
        // sent.
        assertEquals("[1, 11]", java.util.Arrays.toString(sent.stream().mapToInt(w -> w.get("company_id").getAsInt()).sorted().toArray()));
    }

    @Test
    public void aWeiboFromAnExternalSourceIsSharedToTheOrganizationTicked() throws Exception {
        SignIn.seedUser();
        Weibo weibo = new Weibo();
        weibo.setContent("Rain tomorrow");
        // The JSON marks the weibo's source as sina; the ids in it only need to be present.
        weibo.setSinaWeiboJsonStr("{\"type\":\"sina\",\"value\":{\"idstr\":\"7\",\"user\":{\"idstr\":\"3\"}}}");
        // The chooser is opened directly with action key 13 and the weibo as an extra.
        OrganizationSelectActivity select = chooser(new Intent().putExtra("share_action_key", 13).putExtra("weibo", weibo));
        tick(select, "CS 2026-1");
        select.findViewById(R.id.header_right).performClick();
        comment("Take an umbrella");
        AppHosts.idleUntil(select::isFinishing);

        List<JsonObject> sent = HomeHandlers.of(hosts.backend()).weibos();
        assertEquals(1, sent.size());
        // The content is the typed comment, two slashes, then the weibo's own text.
        assertEquals("Take an umbrella//Rain tomorrow", sent.get(0).get("content").getAsString());
    }

    @Test
    public void aWebPageIsSharedOnlyWithAnOrganizationTickedAndARefusalKeepsTheChooser() throws Exception {
        SignIn.seedUser();
        String url = "http://127.0.0.1:8080/newsfeed/index.php/Api/NewsfeedApi/articleDetail/articleId/1";
        WebActivity web = Robolectric.buildActivity(WebActivity.class, new Intent().putExtra("url", url)).setup().get();
        // header_right on the web page opens its menu, whose item 2 shares to the community.
        web.findViewById(R.id.header_right).performClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(menu).clickOnItem(2); // share to the community
        Intent share = shadowOf(web).getNextStartedActivity();
        // 14 is the key the web page path sets.
        assertEquals(14, share.getIntExtra("share_action_key", 0));
        OrganizationSelectActivity select = chooser(share);
        HomeHandlers home = HomeHandlers.of(hosts.backend());

        // nothing ticked: a prompt, no dialog
        select.findViewById(R.id.header_right).performClick();
        // With nothing ticked the confirm only toasts, and the latest dialog is still the menu, so
        // no comment dialog opened.
        assertEquals(select.getString(R.string.please_select_org_for_share), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog() == menu);

        // the server refuses: its message, the chooser stays
        hosts.backend().api("StatusesApi", "publish", req -> {
            throw StubError.biz(StubError.CODE_FAILURE, "posting is closed");
        });
        tick(select, "CS 2026-1");
        select.findViewById(R.id.header_right).performClick();
        // An empty comment still confirms the share.
        comment("");
        // The toast shows the server's message as given; String.valueOf turns a missing toast into
        // "null" so the comparison never throws while waiting.
        AppHosts.idleUntil(() -> "posting is closed".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // After the refusal the chooser stays open, no weibo reached the store and no other screen
        // was started.
        assertFalse(select.isFinishing());
        assertTrue(home.weibos().isEmpty());
        assertNull(shadowOf(select).getNextStartedActivity());
    }
}
