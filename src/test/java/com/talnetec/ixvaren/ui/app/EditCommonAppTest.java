/*
 * Drives the pinned-app editor from end to end under Robolectric. The home tab is built in a host
 * activity, its edit cell is tapped, and the captured intent starts the editor. The helper toggle
 * finds an app's row in the editor's sectioned list by name, lays the list out so that row has a
 * bound holder, and taps its mark. The header's right button then confirms the change. Once the
 * editor finishes, the test checks both the home tab's grid and the DAO's cached pinned apps.
 */
package com.talnetec.ixvaren.ui.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.GridView;
import android.widget.TextView;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.local.data.ZyAppDao;
import com.talnetec.ixvaren.model.ZyApp;
import com.talnetec.ixvaren.testing.AppHosts;
import com.talnetec.ixvaren.testing.SignIn;
import com.talnetec.ixvaren.ui.BaseActivity;
import com.talnetec.ixvaren.ui.app.edit.EditCommonAppActivity;
import com.talnetec.ixvaren.ui.app.edit.adapter.AppEditSection;
import com.talnetec.ixvaren.ui.home.HomeTabTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The editor of the pinned apps, opened from the home tab's last cell, pins and unpins apps. */
@RunWith(RobolectricTestRunner.class)
public class EditCommonAppTest {

    @Rule
    public final AppHosts hosts = new AppHosts();

    @Test
    public void pinningAndUnpinningUpdatesTheHomeTabAndTheCache() throws Exception {
        SignIn.seedUser();
        BaseActivity host = HomeTabTest.host();
        GridView pinned = HomeTabTest.showHomeTab(host);
        // Position 3 is the fourth cell. With the seed user's three pinned apps, it is the edit
        // cell that follows them.
        pinned.performItemClick(null, 3, 3);
        // The tap only records the editor's intent under Robolectric, so the editor is built here
        // from that intent.
        Intent edit = shadowOf(host).getNextStartedActivity();

        EditCommonAppActivity editor = Robolectric.buildActivity(EditCommonAppActivity.class, edit).setup().get();
        RecyclerView list = (RecyclerView) editor.findViewById(R.id.rv_app_list);
        // The adapter is attached only after the app list loads, so toggling before that would
        // fail the adapter cast.
        AppHosts.idleUntil(() -> list.getAdapter() != null);
        // The starting pins are Community, Topics and Roll call, so this pins Second-hand and the
        // next line unpins Topics, giving the asserted Community, Second-hand, Roll call.
        toggle(list, "Second-hand");
        toggle(list, "Topics");
        editor.findViewById(R.id.header_right).performClick();
        // The assertions must not run until the editor has closed itself after the confirm.
        AppHosts.idleUntil(editor::isFinishing);

        // OnAddAppShortcutOkEvent: the tab shows the new selection
        assertEquals("[Community, Second-hand, Roll call]", HomeTabTest.names(pinned).toString());
        List<String> cached = new ArrayList<>();
        for (ZyApp app : ZyAppDao.getInstance().getAddedApps()) cached.add(app.getAppName());
        // The whole cached list is the assertion message, so a failure shows what was stored.
        assertTrue(cached.toString(), cached.contains("Second-hand") && !cached.contains("Topics"));
    }

    /** Taps the mark of the first cell of the app. */
    private static void toggle(RecyclerView list, String name) {
        @SuppressWarnings("unchecked")
        List<AppEditSection> sections = ((com.chad.library.adapter.base.BaseQuickAdapter<AppEditSection, ?>) list.getAdapter()).getData();
        for (int i = 0; i < sections.size(); i++) {
            // Header sections carry no app and are skipped before t is read. The loop returns at
            // the first match.
            if (!sections.get(i).isHeader && name.equals(sections.get(i).t.getAppName())) {
                list.scrollToPosition(i);
                // Robolectric runs no real layout pass, so scrolling, measuring and laying out on
                // a 1080x1920 frame makes position i get a bound holder. Without it,
                // findViewHolderForAdapterPosition would return null.
                list.measure(0, 0);
                list.layout(0, 0, 1080, 1920);
                RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
                // Confirms that the bound holder really shows the wanted app before its mark is
                // tapped.
                assertEquals(name, ((TextView) holder.itemView.findViewById(R.id.tv_app_name)).getText().toString());
                holder.itemView.findViewById(R.id.iv_mark).performClick();
                return;
            }
        }
        throw new AssertionError("no app " + name);
    }
}
