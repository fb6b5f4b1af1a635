/*
 * Checks the contact book's tree navigation and its user search. Each entry on ContactActivity
 * pushes a fragment onto the activity's private fragmentCache list, which the tests read by
 * reflection through AccountHosts.field. topList waits for that stack to reach a given depth, then
 * returns the list of its top NodeFragment. rowNamed scans a list adapter by building each row and
 * matching its name text. Every step waits because the lists fill asynchronously from the stubbed
 * backend.
 */
package com.talnetec.ixvaren.ui.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.FriendsBiz;
import com.talnetec.ixvaren.testing.AppHosts;
import com.talnetec.ixvaren.ui.message.fragment.NodeFragment;
import com.talnetec.ixvaren.ui.message.fragment.SearchUserFragment;
import com.talnetec.ixvaren.ui.my.AccountHosts;
import com.talnetec.ixvaren.ui.my.ContactActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The contact book's "follow and group" tree: the organizations, then the followed users under "my followed"; the user search. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    @Rule
    public final AppHosts hosts = new AppHosts();

    @Before
    public void setUp() throws Exception {
        // Every test runs signed in, and the tree and search requests depend on that.
        AccountHosts.signIn();
    }

    /**
     * Returns the first position whose row shows name in tv_name, or -1 if none does. Each row is
     * built fresh with a null convertView, so this works without the list being laid out, and rows
     * lacking tv_name are skipped.
     */
    private static int rowNamed(ListView lv, String name) {
        ListAdapter a = lv.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            View row = a.getView(i, null, lv);
            TextView tv = row.findViewById(R.id.tv_name);
            if (tv != null && name.equals(tv.getText().toString())) return i;
        }
        return -1;
    }

    private ListView topList(ContactActivity act, int depth) throws Exception {
        // depth counts from 1, so depth 1 is the first pushed fragment at index 0. Waiting for an
        // exact size also catches an extra push.
        AppHosts.idleUntil(() -> ((List<?>) AccountHosts.field(act, "fragmentCache")).size() == depth);
        NodeFragment top = (NodeFragment) ((List<?>) AccountHosts.field(act, "fragmentCache")).get(depth - 1);
        // The fragment's view exists only after its transaction has run, so the lookup must wait
        // for it.
        AppHosts.idleUntil(() -> top.getView() != null);
        return top.getView().findViewById(R.id.lv);
    }

    @Test
    public void followAndGroupTreeShowsTheFollowedUser() throws Exception {
        // Follows user 2 on the stub before the activity starts, so the "my followed" list has
        // someone in it.
        FriendsBiz.follow(2);
        ContactActivity act = Robolectric.buildActivity(ContactActivity.class).setup().get();
        act.findViewById(R.id.item_find_from_follow_and_group).performClick();
        ListView orgs = topList(act, 1);
        String followed = act.getString(R.string.my_followed);
        AppHosts.idleUntil(() -> rowNamed(orgs, followed) >= 0);
        int row = rowNamed(orgs, followed);
        // Clicks the row view that the adapter itself built, not ListView.performItemClick. This
        // depends on the row carrying its own click handler.
        orgs.getAdapter().getView(row, null, orgs).performClick();

        ListView people = topList(act, 2);
        AppHosts.idleUntil(() -> rowNamed(people, "Teacher Lin") >= 0);

        // Back pops only the top fragment, so the stack goes from 2 to 1.
        act.onBackPressed();
        assertEquals(1, ((List<?>) AccountHosts.field(act, "fragmentCache")).size());
    }

    @Test
    public void studentsByClassTreeShowsTheClassAndItsMembers() throws Exception {
        ContactActivity act = Robolectric.buildActivity(ContactActivity.class).setup().get();
        act.findViewById(R.id.item_find_stu_by_class).performClick();
        ListView classes = topList(act, 1);
        AppHosts.idleUntil(() -> rowNamed(classes, "Computer Science Class 2026-1") >= 0);
        classes.getAdapter().getView(rowNamed(classes, "Computer Science Class 2026-1"), null, classes).performClick();

        ListView members = topList(act, 2);
        // The class's members include both a student and a teacher.
        AppHosts.idleUntil(() -> rowNamed(members, "Chen Yu") >= 0 && rowNamed(members, "Teacher Lin") >= 0);
    }

    @Test
    public void searchFindsAUserByPartOfTheName() throws Exception {
        ContactActivity act = Robolectric.buildActivity(ContactActivity.class).setup().get();
        act.findViewById(R.id.ll_search_user).performClick();
        AppHosts.idleUntil(() -> ((List<?>) AccountHosts.field(act, "fragmentCache")).size() == 1);
        SearchUserFragment search = (SearchUserFragment) ((List<?>) AccountHosts.field(act, "fragmentCache")).get(0);
        AppHosts.idleUntil(() -> search.getView() != null);
        ((EditText) search.getView().findViewById(R.id.edt_search)).setText("Lin");
        search.getView().findViewById(R.id.tv_search).performClick();
        ListView found = search.getView().findViewById(R.id.lv_member_list);
        AppHosts.idleUntil(() -> found.getAdapter() != null && rowNamed(found, "Teacher Lin") >= 0);
        // Exactly one user matches the partial name.
        assertEquals(1, found.getAdapter().getCount());
    }
}
