/*
 * Tests the serving screens against the backend under Robolectric. The cases cover subscribing and
 * chatting from the serving list, a material card the account pushes, resending a failed message
 * through PublishServingMessageHelper, and searching a list whose load was refused. Subscription
 * state is checked in the local ServingDao, chat contents by scanning the message adapter with
 * contains, and started screens through the intents that Robolectric records. Each test signs the
 * seed user in first and waits with AppHosts.idleUntil, since loading, subscribing and replies
 * arrive asynchronously.
 */
package com.talnetec.ixvaren.ui.message.serving;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talnetec.ixvaren.AppConfig;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.ServingBiz;
import com.talnetec.ixvaren.local.data.ServingDao;
import com.talnetec.ixvaren.model.Serving;
import com.talnetec.ixvaren.model.ServingMessage;
import com.talnetec.ixvaren.stub.StubError;
import com.talnetec.ixvaren.testing.AppHosts;
import com.talnetec.ixvaren.testing.SignIn;
import com.talnetec.ixvaren.ui.message.Pushes;
import com.talnetec.ixvaren.ui.message.publlish.PublishServingMessageHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class ServingJobTest {

    @Rule
    public final AppHosts hosts = new AppHosts();

    /** Subscribe in the serving list, open the chat, tap a keyword menu: the account answers in the chat; unsubscribe again. */
    @Test
    public void subscribeOpenChatAndUseMenu() throws Exception {
        SignIn.seedUser();
        // The intent is built without a context, so the next line sets the package and class name
        // explicitly to make it start ServingListActivity.
        Intent start = new Intent().putExtra("app_id", "campus").putExtra("key_boolean", true);
        ServingListActivity list = Robolectric.buildActivity(ServingListActivity.class,
                start.setClassName("com.talnetec.ixvaren", ServingListActivity.class.getName())).setup().get();
        ExpandableListView lv = list.findViewById(R.id.lv);
        // The adapter is set only once the list load returns.
        AppHosts.idleUntil(() -> lv.getExpandableListAdapter() != null);
        // Builds the first child row of the first group directly, without a recycled view, to read
        // the name and reach its state button.
        View row = lv.getExpandableListAdapter().getChildView(0, 0, true, null, lv);
        assertEquals("Library Service", ((TextView) row.findViewById(R.id.tv_serving_name)).getText().toString());
        // The state button subscribes; the wait below ends when ServingDao holds a serving.
        row.findViewById(R.id.btn_serving_item_state).performClick();
        AppHosts.idleUntil(() -> !ServingDao.getInstance().getServings().isEmpty());

        // The row is built again after subscribing, so it reflects the new state, and clicking it
        // must start the chat screen.
        lv.getExpandableListAdapter().getChildView(0, 0, true, null, lv).performClick();
        Intent chatIntent = shadowOf(list).getNextStartedActivity();
        assertEquals(ServingMessageActivity1.class.getName(), chatIntent.getComponent().getClassName());
        // The chat is built from the recorded intent, so it gets exactly the extras that the list
        // put in.
        ServingMessageActivity1 chat = Robolectric.buildActivity(ServingMessageActivity1.class, chatIntent).setup().get();
        ListView lvSm = chat.findViewById(R.id.lv_sm);
        // The welcome text must arrive as a ServingMessage after the chat loads its messages.
        AppHosts.idleUntil(() -> lvSm.getAdapter() != null && contains(lvSm.getAdapter(), "Welcome to the library service"));

        ViewGroup menus = chat.findViewById(R.id.ll_menu_operation);
        // The first keyword menu is tapped; the account's answer "Timetable" must then appear as a
        // message.
        menus.getChildAt(0).performClick();
        AppHosts.idleUntil(() -> contains(lvSm.getAdapter(), "Timetable"));

        // Unsubscribing in the list drops the serving locally.
        lv.getExpandableListAdapter().getChildView(0, 0, true, null, lv).findViewById(R.id.btn_serving_item_state).performClick();
        // The serving must leave the local table once the unsubscribe has completed.
        AppHosts.idleUntil(() -> ServingDao.getInstance().getServings().isEmpty());
    }

    /** A material card the account sends shows in its chat with the material's title; a tap opens the material's page from the server. */
    @Test
    public void materialCardOpensItsPage() throws Exception {
        SignIn.seedUser();
        // Fetches the campus servings for user 1001 through the biz layer and takes the first, so
        // no list screen is needed.
        Serving library = (Serving) ServingBiz.retrieveServings(1001, true, 0, "", Integer.MAX_VALUE, "campus", null).get(0);
        // Subscribes on the server and stores the serving locally, so both sides know the user
        // follows it before the card is posted.
        ServingBiz.subscribe(library.getId(), 1001);
        ServingDao.getInstance().insertOrUpdateServing(library);
        // Posts a material card from this account; its title and summary are checked in the chat
        // below.
        Pushes.post(hosts, "stub/material_card", "module", "ServiceApi", "service_id", String.valueOf(library.getId()),
                "title", "New opening hours", "summary", "Open until 22:00 in exam weeks");

        // Opens the chat with the serving object passed as the serving extra.
        ServingMessageActivity1 chat = Robolectric.buildActivity(ServingMessageActivity1.class,
                new Intent(RuntimeEnvironment.getApplication(), ServingMessageActivity1.class).putExtra("serving", library)).setup().get();
        ListView lvSm = chat.findViewById(R.id.lv_sm);
        AppHosts.idleUntil(() -> lvSm.getAdapter() != null && contains(lvSm.getAdapter(), "New opening hours"));
        // Skips items that are not a ServingMessage, and messages with other content, to reach the
        // card whose content is its title.
        int at = 0;
        while (!(lvSm.getAdapter().getItem(at) instanceof ServingMessage)
                || !"New opening hours".equals(((ServingMessage) lvSm.getAdapter().getItem(at)).getContent())) at++;
        // Builds the card row without a recycled view, so its summary and click area can be
        // reached.
        View card = lvSm.getAdapter().getView(at, null, lvSm);
        assertEquals("Open until 22:00 in exam weeks",
                ((TextView) card.findViewById(R.id.tv_card_material_single_text_only_summary)).getText().toString());
        card.findViewById(R.id.ll_card_material_single_text_only).performClick();
        String url = shadowOf(chat).getNextStartedActivity().getStringExtra("url");
        // The page URL must start with SERVING_MATERIAL_URL, and fetching it from the server must
        // return a page containing the title.
        assertTrue(url.startsWith(AppConfig.SERVING_MATERIAL_URL));
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("New opening hours"));
        }
    }

    /** Resending a failed message keeps the draft that is still in the input box. */
    @Test
    public void resendKeepsDraft() throws Exception {
        SignIn.seedUser();
        // A plain activity hosts both the helper and the draft box, with no chat screen involved.
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        EditText draft = new EditText(a);
        draft.setText("see you at five");
        // The helper is wired by setters. The draft holds text different from the message being
        // resent, so a change to the draft would show.
        PublishServingMessageHelper helper = new PublishServingMessageHelper(a);
        helper.setEdtContent(draft);
        helper.setServing((Serving) ServingBiz.retrieveServings(1001, true, 0, "", Integer.MAX_VALUE, "campus", null).get(0));
        // The failed message has only content set. After the resend its job id must be non-zero,
        // which is how the test sees that the resend was queued.
        ServingMessage failed = new ServingMessage();
        failed.setContent("hello");
        // publish shows a confirm dialog, and the next line confirms it with the positive button.
        helper.publish(failed);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the pending main-looper work, so the resend has happened before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(failed.getJobId() != 0);
        // The draft must be unchanged, so resending neither cleared nor replaced the input box.
        assertEquals("see you at five", draft.getText().toString());
    }

    /** Typing in the search box of a serving list whose load was refused finds nothing, without a crash. */
    @Test
    public void searchWithoutLoadedServings() throws Exception {
        SignIn.seedUser();
        // Every ServiceApi ReadServiceList call now fails with a business error.
        hosts.backend().api("ServiceApi", "ReadServiceList", req -> {
            throw StubError.biz(StubError.CODE_FAILURE, "servings are closed");
        });
        ServingListActivity list = Robolectric.buildActivity(ServingListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ServingListActivity.class).putExtra("app_id", "campus")).setup().get();
        // The error toast is the sign that the failed load has finished.
        AppHosts.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        ((EditText) list.findViewById(R.id.edt_search)).setText("Library");
        // The adapter must exist even though loading failed, and its count must be 0.
        assertEquals(0, ((ListView) list.findViewById(R.id.mlv_serving)).getAdapter().getCount());
    }

    /**
     * Returns true if any ServingMessage has exactly this content, skipping other items. The
     * adapter must not be null, so callers check it first.
     */
    static boolean contains(ListAdapter adapter, String content) {
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof ServingMessage && content.equals(((ServingMessage) item).getContent())) return true;
        }
        return false;
    }
}
