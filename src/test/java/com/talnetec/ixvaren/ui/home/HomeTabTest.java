/*
 * Checks the home tab's content and what happens when an app is tapped. The tab is hosted in a
 * bare BaseActivity given MainActivity's layout and is loaded against the stub backend. The static
 * helpers are also used by other tests: host builds the activity, showHomeTab attaches the tab and
 * waits for the pinned grid, names reads app names from a grid, categoryGrid finds a category's
 * grid by its title, and tap clicks an app by name. The tests cover the tab's content, launches
 * and the access log, a failed first load, a failed platform call during the silent sync, and the
 * opening of a web app.
 */
package com.talnetec.ixvaren.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.BaseBiz;
import com.talnetec.ixvaren.local.data.HeadlineDao;
import com.talnetec.ixvaren.model.Serving;
import com.talnetec.ixvaren.model.ZyApp;
import com.talnetec.ixvaren.stub.HomeHandlers;
import com.talnetec.ixvaren.stub.StubError;
import com.talnetec.ixvaren.testing.AppHosts;
import com.talnetec.ixvaren.testing.SignIn;
import com.talnetec.ixvaren.ui.BaseActivity;
import com.talnetec.ixvaren.ui.message.serving.ServingDetailActivity;
import com.talnetec.ixvaren.util.ui.WebAppActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The home tab (MainActivity's APP tab, hosted here in a plain BaseActivity since
 * MainActivity stops at its signature check) shows the headlines, the pinned apps and one grid per
 * category from the server; a tapped app opens its screen.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTabTest {

    @Rule
    public final AppHosts hosts = new AppHosts();

    /** The home tab in a host activity, its pinned-app grid loaded. */
    public static GridView showHomeTab(BaseActivity host) throws Exception {
        HomeFragment tab = new HomeFragment();
        // commitNow attaches the fragment synchronously, so its views can be looked up right
        // after.
        host.getSupportFragmentManager().beginTransaction().add(R.id.main_tab_content, tab).commitNow();
        // found before the category grids (which reuse the id) exist
        GridView pinned = (GridView) tab.findViewById(R.id.gv_app);
        // The pinned grid gets its adapter only after the app list loads, and callers depend on it
        // being set.
        AppHosts.idleUntil(() -> pinned.getAdapter() != null);
        return pinned;
    }

    /** A BaseActivity with MainActivity's layout: the tab goes into main_tab_content as MainTabManager puts it. */
    public static BaseActivity host() {
        BaseActivity host = Robolectric.buildActivity(BaseActivity.class).setup().get();
        // The layout is set after setup, so main_tab_content exists for showHomeTab to add the tab
        // to.
        host.setContentView(R.layout.activity_main);
        return host;
    }

    public static List<String> names(GridView grid) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            Object o = grid.getAdapter().getItem(i);
            // Cells whose item is null, such as the edit cell after the pinned apps, are left out.
            // So the pinned grid gives three names while its count is 4.
            if (o != null) names.add(((ZyApp) o).getAppName());
        }
        return names;
    }

    /** The category grid titled name. */
    public static GridView categoryGrid(BaseActivity host, String name) {
        // Each child of ll_app_container is one category section with a title and its own gv_app
        // grid. The first section whose title matches wins.
        LinearLayout sections = (LinearLayout) host.findViewById(R.id.ll_app_container);
        for (int i = 0; i < sections.getChildCount(); i++) {
            View section = sections.getChildAt(i);
            if (name.equals(((TextView) section.findViewById(R.id.tv_category_name)).getText().toString())) {
                return (GridView) section.findViewById(R.id.gv_app);
            }
        }
        throw new AssertionError("no category " + name);
    }

    public static void tap(GridView grid, String name) {
        // An index into names equals the adapter position only while null items come after all
        // named ones, as with the trailing edit cell.
        int i = names(grid).indexOf(name);
        // A null view and an id equal to the position are enough for the grid's item listener.
        grid.performItemClick(null, i, i);
    }

    @Test
    public void homeTabShowsHeadlinesPinnedAppsAndCategories() throws Exception {
        SignIn.seedUser();
        BaseActivity host = host();
        GridView pinned = showHomeTab(host);
        assertEquals("[Community, Topics, Roll call]", names(pinned).toString());
        assertEquals(4, pinned.getAdapter().getCount()); // and the cell that edits them
        assertEquals("[Community, Topics, Groups]", names(categoryGrid(host, "social")).toString());
        assertEquals("[Micro-courses, Roll call]", names(categoryGrid(host, "study")).toString());
        // the open platform's apps of the seed user
        assertEquals("[Exam results, Campus map]", names(categoryGrid(host, "campus")).toString());
        // Headlines are stored in the DAO by a separate asynchronous load, so the test waits for
        // the one seeded headline.
        AppHosts.idleUntil(() -> HeadlineDao.getInstance().getHeadlineList().size() == 1);
        assertEquals("Welcome week", HeadlineDao.getInstance().getHeadlineList().get(0).getTitle());
    }

    @Test
    public void appsOpenTheirScreensAndServingAppsLogTheirAccess() throws Exception {
        SignIn.seedUser();
        BaseActivity host = host();
        GridView pinned = showHomeTab(host);

        tap(pinned, "Community");
        Intent next = shadowOf(host).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("app_weibo", next.getStringExtra("app_id"));
        // Opening an app also sets the static CURRENT_APP_ID, which later requests take as the
        // app's id.
        assertEquals("app_weibo", BaseBiz.CURRENT_APP_ID);

        // a serving app (type 4): its serving opens (not followed yet: the detail), and
        // StatisticApi/logAccess with the app id in the app-id header
        tap(categoryGrid(host, "life"), "Card centre");
        // A serving app opens its screen only after a request returns, so the test waits before
        // reading the intent.
        AppHosts.idleUntil(() -> shadowOf(host).peekNextStartedActivity() != null);
        Intent serving = shadowOf(host).getNextStartedActivity();
        assertEquals(ServingDetailActivity.class.getName(), serving.getComponent().getClassName());
        assertEquals("Library Service", ((Serving) serving.getSerializableExtra("serving")).getName());
        HomeHandlers home = HomeHandlers.of(hosts.backend());
        // The stub's access log gets the card app's id once its access has been logged.
        AppHosts.idleUntil(() -> home.accessLog().contains("app_card"));

        // a native alias this version does not know: a prompt to update, nothing opens
        tap(categoryGrid(host, "life"), "Coming soon");
        assertEquals(host.getString(R.string.please_update_app), ShadowToast.getTextOfLatestToast());
        // No activity may start for an unknown native alias.
        assertNull(shadowOf(host).getNextStartedActivity());

        // the last cell edits the pinned apps
        pinned.performItemClick(null, 3, 3);
        assertEquals("com.talnetec.ixvaren.ui.app.edit.EditCommonAppActivity",
                shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aFailedFirstLoadOffersAReload() throws Exception {
        SignIn.seedUser();
        // The stub answers the web-app list call with a business failure, so the tab's first load
        // fails.
        hosts.backend().api("AppApi", "getAllWebAppV1", req -> {
            throw StubError.biz(StubError.CODE_FAILURE, "maintenance");
        });
        BaseActivity host = host();
        HomeFragment tab = new HomeFragment();
        host.getSupportFragmentManager().beginTransaction().add(R.id.main_tab_content, tab).commitNow();
        TextView prompt = (TextView) tab.findViewById(R.id.tv_prompt_app);
        String failed = host.getString(R.string.load_app_list_failuer_click_reload);
        AppHosts.idleUntil(() -> failed.equals(prompt.getText().toString()));
        // On that failure the pinned grid never gets an adapter, and the reload prompt shows
        // instead.
        assertNull(((GridView) tab.findViewById(R.id.gv_app)).getAdapter());
        assertEquals(View.VISIBLE, prompt.getVisibility());
    }

    @Test
    public void aFailedPlatformCallInTheSilentSyncKeepsThePinnedPlatformApps() throws Exception {
        SignIn.seedUser();
        // Adds a platform app for the seed account on the open-platform stub, so the first load
        // pins E-card and caches it.
        hosts.op().addApp(SignIn.SEED_ACCOUNT, "e_card", "E-card", 1, "campus", "campus", 3);
        assertTrue(names(showHomeTab(host())).contains("E-card"));
        // Stopping the platform stub makes the next sync's platform call fail.
        hosts.op().stop();
        GridView pinned = showHomeTab(host()); // the cache, then the silent sync
        // HackyAsyncTask's static executor is read by reflection. The sync runs there, outside the
        // main looper that idleUntil drives.
        java.util.concurrent.ThreadPoolExecutor tasks = org.robolectric.util.ReflectionHelpers
                .getStaticField(cn.ixvaren.android.task.HackyAsyncTask.class, "EXECUTOR");
        // Waits until no task is running or queued.
        AppHosts.idleUntil(() -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty());
        // A further idle pass runs the results those tasks posted back to the main thread, before
        // the grid is checked.
        AppHosts.idleUntil(() -> true); // and their results
        assertTrue(names(pinned).contains("E-card"));
    }

    @Test
    public void aWebAppOpensItsPageWithItsIdInTheHeader() throws Exception {
        SignIn.seedUser();
        // Registers a web app in the life category on the stub before the tab loads.
        HomeHandlers.of(hosts.backend()).addWebApp("app_bills", "Bills", "life");
        BaseActivity host = host();
        showHomeTab(host);

        tap(categoryGrid(host, "life"), "Bills");
        Intent next = shadowOf(host).getNextStartedActivity();
        assertEquals(WebAppActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("app_bills", BaseBiz.CURRENT_APP_ID);
        WebAppActivity web = Robolectric.buildActivity(WebAppActivity.class, next).setup().get();
        WebView view = (WebView) web.findViewById(R.id.webview);
        // The page URL is the stub's base URL plus webapp/ and the app id. The app id also travels
        // as the app-id header.
        assertEquals(hosts.backend().getBaseUrl() + "webapp/app_bills", shadowOf(view).getLastLoadedUrl());
        assertEquals("app_bills", shadowOf(view).getLastAdditionalHttpHeaders().get("app-id"));
    }
}
