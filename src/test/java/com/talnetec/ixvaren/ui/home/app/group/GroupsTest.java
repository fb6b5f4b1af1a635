/*
 * Covers organizations opened from the home tab's app grids in three scenarios. A student joins,
 * opens and leaves a group; a teacher creates a micro-course with an uploaded logo and edits it;
 * and a student's create button opens nothing, while a group search matches by name. Groups are
 * written straight into the rule's store with putGroup, and screens are reached through
 * HomeTabTest's grid and the next helper. Outcomes are checked both in the store's member lists
 * and organization records and in the ZYAdapter behind each list. Rows are found by name through
 * row rather than by fixed position.
 */
package com.talnetec.ixvaren.ui.home.app.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixvaren.android.utils.image.select.event.OnSelectImageSingleEvent;
import cn.ixvaren.android.utils.image.select.impl.LocalImage;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.adapter.ZYAdapter;
import com.talnetec.ixvaren.local.AppLocalCache;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.Organization;
import com.talnetec.ixvaren.testing.AppHosts;
import com.talnetec.ixvaren.testing.SignIn;
import com.talnetec.ixvaren.ui.BaseActivity;
import com.talnetec.ixvaren.ui.home.HomeActivity;
import com.talnetec.ixvaren.ui.home.HomeTabTest;
import com.talnetec.ixvaren.ui.home.app.WeeCourseListActivity;
import com.talnetec.ixvaren.ui.home.app.WeeCourseListView;

import org.greenrobot.eventbus.EventBus;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** Groups and micro-courses (organizations) opened from the home tab: join, detail, exit, create, edit. */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest {

    @Rule
    public final AppHosts hosts = new AppHosts();

    /** Signs in, taps the app in the "social"/"study" grid of the home tab and starts what it opens. */
    private static <T extends Activity> T openApp(String account, String password, String category, String app,
            Class<T> type) throws Exception {
        SignIn.as(account, password);
        App.setScreenWidth(RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels); // as MainActivity does
        BaseActivity host = HomeTabTest.host();
        HomeTabTest.showHomeTab(host);
        // Taps the app by its label in the named category grid; the home host then starts the
        // app's screen, which next builds.
        HomeTabTest.tap(HomeTabTest.categoryGrid(host, category), app);
        return next(host, type);
    }

    /**
     * Consumes the host's next started intent, asserts its target class and builds that activity
     * with the intent, so extras such as app_id reach it.
     */
    private static <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
        AppHosts.idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static ZYAdapter adapter(ListView list) {
        // Assumes these lists always wrap a ZYAdapter in header wrapping. It returns null only
        // while no adapter is set, and row then reports -1, so polling continues.
        return list.getAdapter() == null ? null : (ZYAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    /** The row of the organization named name, or -1. */
    private static int row(ListView list, String name) {
        if (adapter(list) == null) return -1;
        int i = 0;
        // Walks the model list in adapter order, so the index matches getItem and getView
        // positions. With duplicate names, the first match wins.
        for (BaseModel m : adapter(list).getBaseModelList()) {
            if (name.equals(((Organization) m).getName())) return i;
            i++;
        }
        return -1;
    }

    /**
     * The owner is the only admin and the only member. members gets a deep copy so the two
     * properties do not share one JsonArray, and adding to one cannot change the other.
     */
    private JsonObject putGroup(int id, String name, String type, int owner) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("name", name);
        o.addProperty("short_name", name);
        o.addProperty("remark", "Meets on Fridays");
        o.addProperty("logo", "");
        o.addProperty("type", type);
        o.addProperty("company_type", type);
        o.addProperty("owner", owner);
        o.addProperty("creator", "Teacher Lin");
        o.addProperty("state", 1);
        JsonArray ids = new JsonArray();
        ids.add(owner);
        o.add("admin", ids);
        o.add("members", ids.deepCopy());
        hosts.store().putOrganization(o);
        return o;
    }

    /**
     * The logo tap starts the image picker, and its requester_id (0 if absent) is echoed in the
     * selection event. A 32x32 blue JPEG written to the cache dir is posted on the default
     * EventBus in place of a real pick.
     */
    private static void pickLogo(Activity screen) throws Exception {
        screen.findViewById(R.id.rl_logo).performClick();
        long requester = shadowOf(screen).getNextStartedActivity().getLongExtra("requester_id", 0);
        Bitmap b = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLUE);
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "logo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        EventBus.getDefault().post(new OnSelectImageSingleEvent(requester, new LocalImage(photo.getPath())));
    }

    private static void fill(Activity screen, String name, String shortName, String summary) {
        ((EditText) screen.findViewById(R.id.edt_group_name)).setText(name);
        ((EditText) screen.findViewById(R.id.edt_group_short_name)).setText(shortName);
        ((EditText) screen.findViewById(R.id.edt_group_summary)).setText(summary);
    }

    @Test
    public void aStudentJoinsAGroupOpensItsFeedAndLeavesIt() throws Exception {
        // Group 301 is owned by uid 2, so the seeded user 1001 starts outside it and the row
        // offers join.
        putGroup(301, "Chess Club", "group", 2);
        GroupListActivity groups = openApp(SignIn.SEED_ACCOUNT, SignIn.SEED_PASSWORD, "social", "Groups", GroupListActivity.class);
        ListView list = groups.findViewById(R.id.lv_group);
        AppHosts.idleUntil(() -> row(list, "Chess Club") >= 0);

        // join from the row: the server adds the member, the button turns to "exit"
        View chess = adapter(list).getView(row(list, "Chess Club"), null, list);
        Button state = chess.findViewById(R.id.btn_group_item_state);
        assertEquals(groups.getString(R.string.join_group), state.getText().toString());
        // Join is checked three ways: the store lists 1001 as a member, the list item's state
        // becomes 1, and the current user's organizations hold that same item.
        state.performClick();
        AppHosts.idleUntil(() -> hosts.store().memberIds(301).contains(1001));
        AppHosts.idleUntil(() -> ((Organization) adapter(list).getItem(row(list, "Chess Club"))).getState() == 1);
        assertTrue(App.getCurrentUser().getOrganizations().contains(adapter(list).getItem(row(list, "Chess Club"))));

        // the row opens the detail; its messages switch the feed to the group
        adapter(list).getView(row(list, "Chess Club"), null, list).performClick();
        // The edit row stays hidden for a non-admin. Tapping messages starts HomeActivity and sets
        // the current org id to 301.
        GroupDetailActivity detail = next(groups, GroupDetailActivity.class);
        assertEquals("Chess Club", ((TextView) detail.findViewById(R.id.tv_group_detail_name)).getText().toString());
        assertEquals(View.GONE, detail.findViewById(R.id.ll_edit).getVisibility()); // not an admin
        detail.findViewById(R.id.ll_group_detail_msg).performClick();
        assertEquals(HomeActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        assertEquals(301, AppLocalCache.getCurrentOrgId());

        // leave from a new detail: after the prompt the server drops the member, the row offers "join" again
        adapter(list).getView(row(list, "Chess Club"), null, list).performClick();
        // Leaving takes the header button plus the dialog's positive button. Then the store drops
        // 1001, the item's state returns to 0 and the user's organizations no longer hold it.
        GroupDetailActivity again = next(groups, GroupDetailActivity.class);
        again.findViewById(R.id.header_right).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHosts.idleUntil(() -> !hosts.store().memberIds(301).contains(1001));
        AppHosts.idleUntil(() -> ((Organization) adapter(list).getItem(row(list, "Chess Club"))).getState() == 0);
        assertFalse(App.getCurrentUser().getOrganizations().contains(adapter(list).getItem(row(list, "Chess Club"))));
    }

    @Test
    public void aTeacherCreatesAMicroCourseWithALogoAndEditsIt() throws Exception {
        // The micro-course screen carries app_id "app_course", and for a teacher its header button
        // opens the create screen.
        WeeCourseListActivity courses = openApp("teacher02", "teacher02pw", "study", "Micro-courses", WeeCourseListActivity.class);
        assertEquals("app_course", courses.getIntent().getStringExtra("app_id"));
        courses.findViewById(R.id.header_right).performClick();
        CreateGroupActivity create = next(courses, CreateGroupActivity.class);

        // the rules before anything is sent: a name, a short name, a summary, a logo
        create.findViewById(R.id.btn_ok).performClick();
        assertEquals(create.getString(R.string.please_input_group_name), ShadowToast.getTextOfLatestToast());
        fill(create, "Java in 10 lessons", "Java10", "Short videos");
        create.findViewById(R.id.btn_ok).performClick();
        assertEquals(create.getString(R.string.please_set_group_logo), ShadowToast.getTextOfLatestToast());

        // OK is pressed only after the picked image has given the logo view a drawable; otherwise
        // the logo prompt would repeat.
        pickLogo(create);
        AppHosts.idleUntil(() -> create.findViewById(R.id.iv_logo) != null
                && ((android.widget.ImageView) create.findViewById(R.id.iv_logo)).getDrawable() != null);
        create.findViewById(R.id.btn_ok).performClick();
        AppHosts.idleUntil(create::isFinishing);

        // the server keeps it as a micro-course with the uploaded logo; the list shows it at the top
        ListView list = courses.findViewById(R.id.lv_group);
        // The new entry must sit at position 0. Its store record has company_type "2" and a logo
        // path containing /upload/.
        AppHosts.idleUntil(() -> row(list, "Java in 10 lessons") == 0);
        Organization made = (Organization) adapter(list).getItem(0);
        JsonObject kept = hosts.store().organization(made.getId());
        assertEquals("2", kept.get("company_type").getAsString());
        assertTrue(kept.get("logo").getAsString().contains("/upload/"));

        // a reload finds it among the micro-courses only
        ((WeeCourseListView) list).refreshNew();
        // No groups were seeded in this test, so a count of 1 after reload means the list holds
        // only the new micro-course.
        AppHosts.idleUntil(() -> adapter(list).getCount() == 1 && row(list, "Java in 10 lessons") == 0);

        // its admin edits it from the detail
        adapter(list).getView(0, null, list).performClick();
        GroupDetailActivity detail = next(courses, GroupDetailActivity.class);
        // The owner sees ll_edit, and the edit screen opens prefilled. Saving changes the stored
        // name, keeps the uploaded logo, and updates the already open detail's name.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.ll_edit).getVisibility());
        detail.findViewById(R.id.ll_edit).performClick();
        CreateGroupActivity edit = next(detail, CreateGroupActivity.class);
        assertEquals("Java10", ((EditText) edit.findViewById(R.id.edt_group_short_name)).getText().toString());
        fill(edit, "Java in 12 lessons", "Java12", "Short videos");
        edit.findViewById(R.id.btn_ok).performClick();
        AppHosts.idleUntil(edit::isFinishing);
        assertEquals("Java in 12 lessons", hosts.store().organization(made.getId()).get("name").getAsString());
        assertEquals(kept.get("logo").getAsString(), hosts.store().organization(made.getId()).get("logo").getAsString());
        assertEquals("Java in 12 lessons", ((TextView) detail.findViewById(R.id.tv_group_detail_name)).getText().toString());
    }

    @Test
    public void aStudentCreatesNoMicroCourseAndAGroupSearchFindsByName() throws Exception {
        // Two groups sharing the prefix "Ro" are seeded. The student's create press starts
        // nothing.
        putGroup(302, "Robotics Lab", "group", 2);
        putGroup(303, "Rowing Team", "group", 2);
        WeeCourseListActivity courses = openApp(SignIn.SEED_ACCOUNT, SignIn.SEED_PASSWORD, "study", "Micro-courses", WeeCourseListActivity.class);
        courses.findViewById(R.id.header_right).performClick();
        assertNull(shadowOf(courses).getNextStartedActivity());

        // Built directly with app_id app_group rather than through the grid. The lowercase query
        // "robot" must leave only the capitalized "Robotics Lab".
        GroupListActivity groups = Robolectric.buildActivity(GroupListActivity.class,
                new Intent().putExtra("app_id", "app_group")).setup().get();
        ListView list = groups.findViewById(R.id.lv_group);
        AppHosts.idleUntil(() -> row(list, "Rowing Team") >= 0 && row(list, "Robotics Lab") >= 0);
        ((EditText) groups.findViewById(R.id.edt_search)).setText("robot");
        groups.findViewById(R.id.tv_search).performClick();
        AppHosts.idleUntil(() -> adapter(list).getCount() == 1 && row(list, "Robotics Lab") == 0);
    }
}
