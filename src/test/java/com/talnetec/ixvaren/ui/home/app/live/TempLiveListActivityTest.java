/*
 * Drives the open_course app's live list in Robolectric against the backend provided by the rule.
 * A helper builds a ZyApp, lets its own click start an intent from a bare host activity, and
 * launches TempLiveListActivity with that intent. Each test seeds a signed-in user and lives
 * through AppsHandlers, waits for the list adapter to fill, then checks cards, taps and the
 * requests the backend received. Rows hold two cards each, so the card helper maps a flat card
 * index onto a row and a slot.
 */
package com.talnetec.ixvaren.ui.home.app.live;

import static com.talnetec.ixvaren.testing.AppHosts.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.model.ZyApp;
import com.talnetec.ixvaren.stub.AppsHandlers;
import com.talnetec.ixvaren.testing.AppHosts;
import com.talnetec.ixvaren.testing.SignIn;
import com.talnetec.ixvaren.ui.home.app.live.temp.TempLiveListActivity;
import com.talnetec.ixvaren.ui.home.app.model.LiveVideoInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The live list the open_course app opens, where a tap on a live leads, and deleting one's own live. */
@RunWith(RobolectricTestRunner.class)
public class TempLiveListActivityTest {

    /**
     * JUnit rule that provides the backend the tests seed through AppsHandlers and later query for
     * received requests.
     */
    @Rule
    public final AppHosts hosts = new AppHosts();

    /**
     * Follows the real launch path, so a changed route or changed extras would fail here. The type
     * and alias are set before the click so that it treats this as the native open_course app. The
     * started intent is then replayed into a fully set-up activity.
     */
    static TempLiveListActivity openLiveList() throws Exception {
        ZyApp app = new ZyApp("42");
        app.setType(ZyApp.TYPE_NATIVE);
        app.setAppAlias(ZyApp.ALIAS_OPEN_COURSE);
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        app.onClickApp(home);
        Intent intent = shadowOf(home).getNextStartedActivity();
        return Robolectric.buildActivity(TempLiveListActivity.class, intent).setup().get();
    }

    /** The list's own adapter (ListView wraps it with the pull header and the footer). */
    static ListAdapter adapter(ListView list) {
        // Returns null until an adapter is set, so the idleUntil conditions can poll before data
        // arrives. Once one is set, the cast assumes it is the header-wrapping adapter.
        return list.getAdapter() == null ? null : ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    /**
     * Cards sit two per row. Card 3 comes from row 1 (3 / 2) and, being odd, is that row's
     * ll_item_2 view, while card 0 is row 0's ll_item_1. Each call builds the row with no recycled
     * view.
     */
    static View card(ListView list, int index) {
        View row = adapter(list).getView(index / 2, null, list);
        return row.findViewById(index % 2 == 0 ? R.id.ll_item_1 : R.id.ll_item_2);
    }

    @Test
    public void listShowsTheLivesAndATapOpensTheStreamOrTheReplay() throws Exception {
        SignIn.seedUser();
        AppsHandlers apps = AppsHandlers.of(hosts.backend());
        JsonObject replay = apps.putLive(2, "Recorded lecture on graphs", 2, "http://127.0.0.1:8080/upload/graphs.mp4");
        JsonObject onAir = apps.putLive(2, "Live lesson on trees", 3, "");

        TempLiveListActivity activity = openLiveList();
        ListView list = activity.findViewById(R.id.lv_all);
        // Two lives share one two-card row, so a count of 1 means both are bound.
        idleUntil(() -> adapter(list) != null && adapter(list).getCount() == 1);

        // The list request must carry the id 42 the ZyApp was created with.
        assertEquals("42", apps.received("LiveApi/getList").get(0).get("app-id").getAsString());
        View first = card(list, 0), second = card(list, 1);
        // The on-air live is expected on card 0 even though it was seeded second, so card 1 holds
        // the recorded one.
        assertEquals("Live lesson on trees", ((TextView) first.findViewById(R.id.tv_title_1)).getText().toString());
        assertTrue(((TextView) second.findViewById(R.id.tv_watch_count_2)).getText().toString().endsWith("Teacher Lin"));

        // The live with an empty recap URL opens the stream player, and its LiveVideoInfo travels
        // as the live_video_info serializable extra.
        first.performClick();
        Intent watch = shadowOf(activity).getNextStartedActivity();
        assertEquals(LiveVideoPlayActivity1.class.getName(), watch.getComponent().getClassName());
        assertEquals(onAir.get("publish_name").getAsString(),
                ((LiveVideoInfo) watch.getSerializableExtra("live_video_info")).getPublishName());

        // The live with a recap URL opens the plain video player, with that URL as the url extra.
        second.performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayVideoActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(replay.get("recap_url").getAsString(), play.getStringExtra("url"));
    }

    /**
     * The live is seeded with owner id 1001. The test relies on that id matching the user
     * SignIn.seedUser seeds, so that the long press offers deletion.
     */
    @Test
    public void theOwnerDeletesHisLiveByALongPress() throws Exception {
        SignIn.seedUser();
        AppsHandlers apps = AppsHandlers.of(hosts.backend());
        JsonObject mine = apps.putLive(1001, "My old live lesson", 2, "");
        TempLiveListActivity activity = openLiveList();
        ListView list = activity.findViewById(R.id.lv_all);
        idleUntil(() -> adapter(list) != null && adapter(list).getCount() == 1);

        card(list, 0).performLongClick();
        // Item 1 of the long-press menu is delete. A confirmation dialog follows, and its positive
        // button sends the request.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1); // delete
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The row leaves the list only after the delete round trip, so the test waits for an empty
        // adapter before checking the backend.
        idleUntil(() -> adapter(list).getCount() == 0);
        assertEquals(mine.get("id").getAsString(), apps.received("LiveApi/delLive").get(0).get("id").getAsString());
        // After LiveApi/delLive with this id, the backend no longer holds the live.
        assertEquals(null, apps.live(mine.get("id").getAsString()));
    }
}
