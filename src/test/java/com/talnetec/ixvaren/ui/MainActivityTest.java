/*
 * Robolectric tests for MainActivity, each opened with a signed-in user seeded first. The first
 * two tests build the activity through its full lifecycle and check that its signature prompt is
 * all that shows: no tab bar and no started service, a positive tap finishes the activity, and a
 * notification intent delivered afterwards leaves the prompt up. The third calls onPreInit by
 * reflection on an activity already past setup. It then checks the tabs, the started services, the
 * poll's counts, the shake shortcut and the News tab against the stub backend from the AppHosts
 * rule. Polling is stopped after each test so a poll started by onPreInit does not outlive its
 * test.
 */
package com.talnetec.ixvaren.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnetec.ixvaren.AppConfig;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.im.service.IMService;
import com.talnetec.ixvaren.service.config.ADConfigService;
import com.talnetec.ixvaren.stub.HomeHandlers;
import com.talnetec.ixvaren.testing.AppHosts;
import com.talnetec.ixvaren.testing.SignIn;
import com.talnetec.ixvaren.ui.main.model.MainTabItemTag;
import com.talnetec.ixvaren.ui.newsfeed.NewsfeedFragment;
import com.talnetec.ixvaren.ui.my.wallet.PayCodeActivity;
import com.talnetec.ixvaren.util.ShakeHelper;
import com.talnetec.ixvaren.util.poll.PollHelper;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/**
 * MainActivity as the interceptor opens it. Its signature check stays in force: the running
 * copy is not the publisher's, so only the exit prompt shows. What onPreInit sets up behind it
 * (tabs, services, polling, shake shortcut) is tested by running onPreInit itself.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The rule's backend() is the stub server that HomeHandlers seeds and reads in these tests.
     */
    @Rule
    public final AppHosts hosts = new AppHosts();

    /**
     * The application Robolectric runs under; its shadow records the services started, which the
     * tests drain one intent at a time.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void stopPolling() {
        PollHelper.getInstance().stopPoll();
    }

    /**
     * The user is seeded before setup so the activity is created, started and resumed already
     * signed in, with an explicit intent to MainActivity.
     */
    private MainActivity openSignedIn() throws Exception {
        SignIn.seedUser();
        return Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
    }

    @Test
    public void theSignatureCheckShowsOnlyTheExitPrompt() throws Exception {
        MainActivity main = openSignedIn();
        // The latest alert dialog is the prompt shown during setup, since nothing else has opened
        // one.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        // The expected text is the signature_error format filled with the app name and the server
        // host, in that order.
        assertEquals(main.getString(R.string.signature_error, main.getString(R.string.app_name), AppConfig.SERVER_HOST),
                shadowOf(prompt).getMessage().toString());
        assertNull(main.findViewById(R.id.ll_main_tabs)); // nothing behind it is set up
        // getNextStartedService returns null when nothing was started.
        Intent service = shadowOf(app).getNextStartedService();
        // The message argument is the started service's class name, so a failure names the service
        // instead of printing only the intent.
        assertNull(service == null ? null : service.getComponent().getClassName(), service);

        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's effects may be posted to the main looper, so it is idled before isFinishing
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void aNotificationWhileThePromptShowsDoesNotCrash() throws Exception {
        SignIn.seedUser();
        ActivityController<MainActivity> main =
                Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        // newIntent delivers the message-notification action to the activity that is already
        // resumed behind the prompt.
        main.newIntent(new Intent(app, MainActivity.class).setAction(ExtraConfig.BaseReceiverAction.ACTION_COME_FROM_MESSAGE_NOTIFICATION));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing()); // the prompt still stands
    }

    @Test
    public void behindTheCheckOnPreInitSetsUpTabsServicesPollingAndTheShakeShortcut() throws Exception {
        // The activity is past setup here; onPreInit is then run on it directly.
        MainActivity main = openSignedIn();
        // Seeded before onPreInit so the poll it starts has exactly one new weibo to count for
        // organization 11.
        HomeHandlers.of(hosts.backend()).addWeibo(2, 11, "class meeting at nine"); // the user's default organization
        ReflectionHelpers.callInstanceMethod(main, "onPreInit");

        LinearLayout tabs = main.findViewById(R.id.ll_main_tabs);
        // One tab view is expected per entry of main_tab_array.
        assertEquals(main.getResources().getStringArray(R.array.main_tab_array).length, tabs.getChildCount());
        // Fragment transactions commit on the main looper, so it is idled before the tab content
        // fragment is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_tab_content) != null);

        List<String> services = new ArrayList<>();
        // Each call removes one intent from the shadow's queue, so the loop stops at null and
        // collects every service started, in any order.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) services.add(i.getComponent().getClassName());
        // The collected list is the failure message, so a missing service shows what was started
        // instead.
        assertTrue(services.toString(), services.contains(IMService.class.getName()));
        assertTrue(services.toString(), services.contains(ADConfigService.class.getName()));

        // the poll asks the server for new counts and keeps them
        AppHosts.idleUntil(() -> PollHelper.getInstance().getNewMessageCount().getWeiboCountByOrgId(11) == 1);

        // a shake opens the pay code (no gesture lock set)
        ShakeHelper shake = ReflectionHelpers.getField(main, "shakeHelper");
        // The helper is taken from the activity's field and fed one accelerometer event directly,
        // with 30 on the x axis as the shake.
        shake.onSensorChanged(SensorEventBuilder.newBuilder()
                .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[]{30f, 0f, 0f}).build());
        // Other activities may have been started during onPreInit, so the queue is drained until
        // the pay code one appears; next ends null if it never does.
        Intent next;
        do {
            next = shadowOf(main).getNextStartedActivity();
        } while (next != null && !PayCodeActivity.class.getName().equals(next.getComponent().getClassName()));
        assertTrue(next != null);

        // the News tab opens the news with the channels shown first
        for (int i = 0; i < tabs.getChildCount(); i++) {
            // Tabs are matched by their shown name rather than position, so a reordered tab array
            // still finds the News tab.
            TextView name = tabs.getChildAt(i).findViewById(R.id.tv_main_tab_name);
            if (main.getString(R.string.main_tab_newsfeed).equals(name.getText().toString())) tabs.getChildAt(i).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The fragment is looked up under the NEWSFEED tag name, so the tab click must add it
        // under that tag.
        NewsfeedFragment news = (NewsfeedFragment) main.getSupportFragmentManager().findFragmentByTag(MainTabItemTag.NEWSFEED.name());
        ViewPager pager = (ViewPager) news.findViewById(R.id.viewpager_newsfeed);
        // The pager gets an adapter only once the channels load; the stub serves two.
        AppHosts.idleUntil(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 2);
    }
}
