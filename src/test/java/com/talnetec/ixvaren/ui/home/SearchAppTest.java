/*
 * Runs the app search screen as the home tab starts it, with no extras. A keyword padded with
 * spaces still finds the one matching app in the grid, and a keyword that matches nothing empties
 * the same grid. A keyword made only of spaces turns the single button into cancel, which closes
 * the screen. The button's label and action both depend on whether the trimmed keyword is empty,
 * so the label is checked before each click.
 */
package com.talnetec.ixvaren.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.model.ZyApp;
import com.talnetec.ixvaren.testing.AppHosts;
import com.talnetec.ixvaren.testing.SignIn;
import com.talnetec.ixvaren.ui.message.search.SearchAppActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The home tab's search box finds apps by name; an empty keyword closes the search. (Feedback: SettingsTest.) */
@RunWith(RobolectricTestRunner.class)
public class SearchAppTest {

    /**
     * Supplies the stub backend that answers the app search.
     */
    @Rule
    public final AppHosts hosts = new AppHosts();

    @Test
    public void theHomeSearchFindsAppsAndAnEmptyKeywordCloses() throws Exception {
        SignIn.seedUser();
        // the home tab's search box starts it with no extras (through MainActivity, which stops at its signature check here)
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchAppActivity.class);
        SearchAppActivity search = Robolectric.buildActivity(SearchAppActivity.class, intent).setup().get();
        // The keyword field, the search-or-cancel button and the result grid are all read from
        // this one activity.
        EditText keyword = (EditText) search.findViewById(R.id.edt_search);
        TextView button = (TextView) search.findViewById(R.id.tv_search);
        GridView apps = (GridView) search.findViewById(R.id.gv_app);

        // Leading and trailing spaces around "lost" do not make the keyword blank, so the button
        // still reads search.
        keyword.setText("  lost ");
        assertEquals(search.getString(R.string.search), button.getText().toString());
        button.performClick();
        // The grid has no adapter until the first results arrive, so null is checked before the
        // count; one match is expected.
        AppHosts.idleUntil(() -> apps.getAdapter() != null && apps.getAdapter().getCount() == 1);
        // Matching ignores case: "lost" finds "Lost and found".
        assertEquals("Lost and found", ((ZyApp) apps.getAdapter().getItem(0)).getAppName());

        // a keyword that matches nothing empties the same grid
        keyword.setText("timetable");
        button.performClick();
        // The adapter already exists from the first search; only its count drops to 0.
        AppHosts.idleUntil(() -> apps.getAdapter().getCount() == 0);

        // blank: the button reads cancel and closes the screen without a search
        keyword.setText("   ");
        // Spaces alone count as blank, so the label switches to cancel before any click.
        assertEquals(search.getString(R.string.cancel), button.getText().toString());
        button.performClick();
        // Clicking cancel finishes the activity instead of searching.
        assertTrue(search.isFinishing());
    }
}
