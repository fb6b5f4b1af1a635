/*
 * Walks the screens WelcomeActivity routes a signed-in user through before MainActivity: an
 * advertisement, a profile form with required items, and the mobile and hometown pickers that form
 * opens. Each test first shapes backend data through hosts.store(), then signs in with
 * SignIn.seedUser and launches WelcomeActivity. It follows each started intent with open, which
 * checks the target class before building it. Results are checked on the backend user record and
 * in local app state, and every test ends with MainActivity as the next start.
 */
package com.talnetec.ixvaren.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.local.AppLocalCache;
import com.talnetec.ixvaren.service.config.ADConfigService;
import com.talnetec.ixvaren.testing.AppHosts;
import com.talnetec.ixvaren.testing.SignIn;
import com.talnetec.ixvaren.ui.init.BindMobileActivity;
import com.talnetec.ixvaren.util.ADUtil;

import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The checks between sign-in and the main screen, run by IntoMainActivityInterceptor from WelcomeActivity. */
@RunWith(RobolectricTestRunner.class)
public class PostLoginChecksTest {

    @Rule
    public final AppHosts hosts = new AppHosts();

    @Before
    public void grant() {
        // Granted before every test so that launch() moves straight on instead of waiting on a
        // permission prompt.
        WelcomeActivityTest.grantStorage();
    }

    /**
     * A wrong class fails here by name instead of building the wrong activity. A null intent
     * throws NullPointerException.
     */
    private static <T extends Activity> T open(Intent started, Class<T> expected) {
        assertEquals(expected.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(expected, started).setup().get();
    }

    /** Taps the chooser's row of that area name. */
    private static void tapArea(Activity chooser, String name) {
        ListView lv = chooser.findViewById(R.id.lv_area);
        // Adapter positions count header views, so the loop starts past them. Each row is inflated
        // fresh and clicked directly, which works only while the adapter puts a click listener on
        // the row view itself.
        for (int i = lv.getHeaderViewsCount(); i < lv.getAdapter().getCount(); i++) {
            android.view.View row = lv.getAdapter().getView(i, null, lv);
            if (name.equals(((TextView) row.findViewById(R.id.tv_choose_area_name)).getText().toString())) {
                row.performClick();
                return;
            }
        }
        // Reached only when no row carries that name.
        throw new AssertionError("no area " + name);
    }

    @Test
    public void aConfiguredAdShowsFirstAndANotInterestedAdIsNotShownAgain() throws Exception {
        // The value keepFile returns is what getUploadUrl turns into the image address below.
        String image = hosts.store().keepFile("ad.png", "image/png", new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        JsonObject ad = new JsonObject();
        ad.addProperty("id", "7");
        ad.addProperty("img_url", hosts.backend().getUploadUrl(image));
        ad.addProperty("target_url", hosts.backend().getBaseUrl() + "news/7");
        // The ad config is set on the backend before the service runs, so the service's fetch sees
        // it.
        hosts.store().setAdConfig(ad);
        SignIn.seedUser();
        Robolectric.buildService(ADConfigService.class).create(); // MainActivity starts it
        // Waits until the service has stored the ad and ADUtil reports one to show. Otherwise the
        // welcome start could run before the ad is ready.
        AppHosts.idleUntil(ADUtil::checkNeedShowAD);

        Activity welcome = WelcomeActivityTest.launch();
        // The ad screen is the first screen WelcomeActivity starts.
        Activity adScreen = open(shadowOf(welcome).getNextStartedActivity(), ADActivity.class);
        // The not-interested control both continues to the main screen and makes checkNeedShowAD
        // return false afterwards.
        adScreen.findViewById(R.id.tv_no_interesting).performClick();

        assertEquals(MainActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        assertTrue(adScreen.isFinishing());
        assertFalse(ADUtil.checkNeedShowAD());
    }

    @Test
    public void anIncompleteProfileIsFilledInBeforeTheMainScreen() throws Exception {
        // One required item, tagged mobile, is configured before sign-in, so SignIn fetches and
        // saves it with the rest of the terminal config.
        hosts.store().setTerminalConfig(JsonParser.parseString("{\"disclaimerVisibility\":false,\"profileInfoConfigItems\":"
                + "[{\"tag\":\"mobile\",\"title\":\"Mobile\",\"hint\":\"for notices\",\"isForcible\":true}]}"));
        SignIn.seedUser();
        Activity welcome = WelcomeActivityTest.launch();
        FillInPersonalProfileActivity fill = open(shadowOf(welcome).getNextStartedActivity(), FillInPersonalProfileActivity.class);

        // a required item left empty keeps the screen open
        fill.findViewById(R.id.header_right).performClick();
        // The refusal toast names the item by its configured title.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("Mobile"));
        assertFalse(fill.isFinishing());

        // the row opens the mobile binding: a code for the number, then bind
        ((android.view.ViewGroup) fill.findViewById(R.id.ll_container)).getChildAt(0).performClick();
        // Tapping the first row opens BindMobileActivity.
        BindMobileActivity bind = open(shadowOf(fill).getNextStartedActivity(), BindMobileActivity.class);
        ((EditText) bind.findViewById(R.id.edt_mobile)).setText("13900000001");
        // Requesting a code makes the backend keep it under the number.
        bind.findViewById(R.id.btn_fecth_verify_code).performClick();
        // The backend's private code map is read by reflection to learn the code. It is the live
        // map, so the wait below sees entries added later.
        Map<String, String> sms = ReflectionHelpers.getField(hosts.store(), "mobileVerifyCodes");
        AppHosts.idleUntil(() -> sms.containsKey("13900000001"));
        ((EditText) bind.findViewById(R.id.edt_verify_code)).setText(sms.get("13900000001"));
        bind.findViewById(R.id.btn_bind).performClick();
        AppHosts.idleUntil(bind::isFinishing);
        // The binding is checked on both the server record of user 1001 and the cached current
        // user.
        assertEquals("13900000001", hosts.store().user(1001).get("mobile").getAsString());
        assertEquals("13900000001", App.getCurrentUser().getPhoneNumber());

        // With the item now filled, the same header button passes and finishes the form.
        fill.findViewById(R.id.header_right).performClick();
        assertTrue(fill.isFinishing());
        // Finishing the form clears the local flag that asks for profile completion.
        assertFalse(AppLocalCache.needPromptFillInPersonalProfile());
        assertEquals(MainActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aRequiredHometownIsPickedThroughTheChooser() throws Exception {
        hosts.store().setTerminalConfig(JsonParser.parseString("{\"disclaimerVisibility\":false,\"profileInfoConfigItems\":"
                + "[{\"tag\":\"hometown\",\"title\":\"Hometown\",\"hint\":\"\",\"isForcible\":true}]}"));
        SignIn.seedUser();
        Activity welcome = WelcomeActivityTest.launch();
        FillInPersonalProfileActivity fill = open(shadowOf(welcome).getNextStartedActivity(), FillInPersonalProfileActivity.class);

        // the row opens the province list from the bundled asset; a province opens its cities
        ((android.view.ViewGroup) fill.findViewById(R.id.ll_container)).getChildAt(0).performClick();
        // The province list comes from a bundled asset, so the area names used here must match
        // that asset.
        ProvinceChooserActivity provinces = open(shadowOf(fill).getNextStartedActivity(), ProvinceChooserActivity.class);
        tapArea(provinces, "Zhejiang");
        // Choosing a province finishes its list and starts the city list.
        assertTrue(provinces.isFinishing());
        CityChooserActivity cities = open(shadowOf(provinces).getNextStartedActivity(), CityChooserActivity.class);
        tapArea(cities, "Hangzhou");
        cities.findViewById(R.id.header_right).performClick();
        // header_right submits the city. The chooser finishes only after the save returns, hence
        // the wait.
        AppHosts.idleUntil(cities::isFinishing);
        // Both the province and the city are saved on the backend user.
        assertEquals("Zhejiang", hosts.store().user(1001).get("province").getAsString());
        assertEquals("Hangzhou", hosts.store().user(1001).get("city").getAsString());

        fill.findViewById(R.id.header_right).performClick();
        assertTrue(fill.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
    }
}
