/*
 * Drives the global search screen: a keyword is typed into the search box, the search button is
 * tapped, and the test waits for the result lists or the empty view. One test checks that a single
 * keyword fills both the user and the serving list, and that a keyword matching nothing shows the
 * empty view. The other test checks the app grid and the "more" link, which must start the app
 * search with the same keyword.
 */
package com.talnetec.ixvaren.ui.message.search;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.model.Serving;
import com.talnetec.ixvaren.model.User;
import com.talnetec.ixvaren.model.ZyApp;
import com.talnetec.ixvaren.testing.AppHosts;
import com.talnetec.ixvaren.testing.SignIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchJobTest {

    @Rule
    public final AppHosts hosts = new AppHosts();

    /** One keyword finds a user and a serving; a keyword nothing matches shows the empty view. */
    @Test
    public void globalSearchShowsUsersAndServingsOrEmpty() throws Exception {
        SignIn.seedUser();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        ListView users = search.findViewById(R.id.lv_user);
        ListView servings = search.findViewById(R.id.lv_serving);
        ((EditText) search.findViewById(R.id.edt_search)).setText("Li");
        search.findViewById(R.id.tv_search).performClick();
        // Results arrive asynchronously; the adapters are set only once the search has answered.
        AppHosts.idleUntil(() -> users.getAdapter() != null && servings.getAdapter() != null);
        assertEquals("Teacher Lin", ((User) users.getAdapter().getItem(0)).getUserName());
        assertEquals("Library Service", ((Serving) servings.getAdapter().getItem(0)).getName());

        ((EditText) search.findViewById(R.id.edt_search)).setText("zzz");
        search.findViewById(R.id.tv_search).performClick();
        View empty = search.findViewById(R.id.ll_empty_view);
        // The empty view must turn visible once the search returns no results.
        AppHosts.idleUntil(() -> empty.getVisibility() == View.VISIBLE);
    }

    /** An app's name finds it in the app grid (users and servings stay hidden); "more" opens the app search with the keyword. */
    @Test
    public void globalSearchShowsApps() throws Exception {
        SignIn.seedUser();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        GridView apps = search.findViewById(R.id.gv_app);
        ((EditText) search.findViewById(R.id.edt_search)).setText("lost");
        search.findViewById(R.id.tv_search).performClick();
        AppHosts.idleUntil(() -> apps.getAdapter() != null && apps.getAdapter().getCount() > 0);
        assertEquals("Lost and found", ((ZyApp) apps.getAdapter().getItem(0)).getAppName());
        // No user matches "lost", so the user section is removed from the layout (GONE) rather
        // than shown empty.
        assertEquals(View.GONE, search.findViewById(R.id.ll_user_container).getVisibility());

        search.findViewById(R.id.tv_search_more_app).performClick();
        // Robolectric records the started screen's intent instead of launching it.
        Intent more = shadowOf(search).getNextStartedActivity();
        assertEquals(SearchAppActivity.class.getName(), more.getComponent().getClassName());
        // The keyword must be passed on under key_string.
        assertEquals("lost", more.getStringExtra("key_string"));
    }
}
