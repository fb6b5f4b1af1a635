/*
 * Checks the live-room teaching-space list. It loads spaces into an expandable list under one
 * college group, lets the signed-in user join a space, and after a confirmation lets them leave it
 * again, checking membership in the backend stub at each step. A second test stops the backend so
 * no spaces arrive, then shows that typing a search leaves the result list empty.
 */
package com.talnetec.ixvaren.ui.teaching;

import static com.talnetec.ixvaren.ui.teaching.DiscussionTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.stub.TeachingHandlers;
import com.talnetec.ixvaren.testing.AppHosts;
import com.talnetec.ixvaren.testing.SignIn;
import com.talnetec.ixvaren.ui.home.app.TeachingSpaceListActivity;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The live-room teaching spaces, grouped by the creator's college; joining and leaving one. */
@RunWith(RobolectricTestRunner.class)
public class LiveRoomSpaceTest {

    @Rule
    public final AppHosts hosts = new AppHosts();

    @Test
    public void spacesListByCollegeAndOneIsJoinedAndLeft() throws Exception {
        SignIn.seedUser();
        // Opened with the "app_id" extra its launcher passes.
        TeachingSpaceListActivity list = start(TeachingSpaceListActivity.class, new Intent().putExtra("app_id", "teaching_space"));
        ExpandableListView lv = list.findViewById(R.id.lv);
        // The adapter appears only once the spaces arrive, so its presence marks the load.
        AppHosts.idleUntil(() -> lv.getExpandableListAdapter() != null);
        ExpandableListAdapter a = lv.getExpandableListAdapter();
        assertEquals(1, a.getGroupCount());
        assertEquals(2, a.getChildrenCount(0));
        // The group title ends with its child count, two here.
        assertTrue(((TextView) a.getGroupView(0, true, null, lv).findViewById(R.id.tv_group_name)).getText().toString().endsWith("(2)"));
        Button state = a.getChildView(0, 0, false, null, lv).findViewById(R.id.btn_group_item_state);
        // The button text comes from string resources, so it is compared with the resolved string.
        assertEquals(list.getString(R.string.join_group), state.getText().toString());

        state.performClick();
        // A new child view is built on each poll so that the check reads the adapter's current
        // state.
        AppHosts.idleUntil(() -> list.getString(R.string.exit_group).equals(((Button) a.getChildView(0, 0, false, null, lv)
                .findViewById(R.id.btn_group_item_state)).getText().toString()));
        TeachingHandlers teaching = TeachingHandlers.of(hosts.backend());
        // Membership is checked in the stub: the joined space now holds only the signed-in user.
        assertEquals("[1001]", teaching.liveRoomMembers("31").toString());

        ((Button) a.getChildView(0, 0, false, null, lv).findViewById(R.id.btn_group_item_state)).performClick();
        // Leaving asks for confirmation, so the dialog's positive button must be pressed before
        // the stub changes.
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        AppHosts.idleUntil(() -> teaching.liveRoomMembers("31").isEmpty());
    }

    @Test
    public void searchingBeforeTheSpacesLoadFindsNone() throws Exception {
        SignIn.seedUser();
        hosts.backend().stop(); // the spaces never come
        TeachingSpaceListActivity list = start(TeachingSpaceListActivity.class, new Intent().putExtra("app_id", "teaching_space"));
        ((EditText) list.findViewById(R.id.edt_search)).setText("math");
        // The search list is read at once with no wait. With nothing loaded, it must hold no rows.
        assertEquals(0, ((ListView) list.findViewById(R.id.mlv_serving)).getAdapter().getCount());
    }
}
