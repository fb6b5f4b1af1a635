/*
 * Robolectric tests that follow the home tab's Roll call entry into the screens behind it. A
 * teacher goes through the course list and the mode screen into random, automatic and NFC roll
 * calls and the history; a student goes to the sign-in screen. Each screen is built from the
 * intent the previous one started, so every step also checks which activity was started. Waits go
 * through AppHosts.idleUntil. Results are read from the roll calls the backend of the per-test
 * hosts rule recorded, through HomeHandlers.of(hosts.backend()).
 */
package com.talnetec.ixvaren.ui.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import cn.ixvaren.centerplatform.web.OPWebFragment;
import com.talnetec.ixvaren.local.AppLocalCache;
import com.talnetec.ixvaren.ui.web.NewWebActivity;
import com.talnetec.ixvaren.model.Student;
import com.talnetec.ixvaren.ui.nativeapp.ctr.AutoCtrActivity1;
import com.talnetec.ixvaren.ui.nativeapp.ctr.AutoCtrProcessActivity;
import com.talnetec.ixvaren.ui.nativeapp.ctr.ChooseRandomCtrCountActivity;
import com.talnetec.ixvaren.ui.nativeapp.ctr.CtrHistoryActivity;
import com.talnetec.ixvaren.ui.nativeapp.ctr.CtrHistoryDetailActivity;
import com.talnetec.ixvaren.ui.nativeapp.ctr.NfcCtrActivity;
import com.talnetec.ixvaren.ui.nativeapp.ctr.RandomCtrActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import android.widget.GridView;
import android.widget.ListView;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.model.Course;
import com.talnetec.ixvaren.stub.HomeHandlers;
import com.talnetec.ixvaren.testing.AppHosts;
import com.talnetec.ixvaren.testing.SignIn;
import com.talnetec.ixvaren.ui.BaseActivity;
import com.talnetec.ixvaren.ui.home.HomeTabTest;
import com.talnetec.ixvaren.ui.nativeapp.ctr.CourseActivity;
import com.talnetec.ixvaren.ui.nativeapp.ctr.CtrModeActivity;
import com.talnetec.ixvaren.ui.nativeapp.ctr.SignActivity1;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** The Roll call app opens the teacher's courses (random, automatic and card roll call, the history), and a student's sign-in. */
@RunWith(RobolectricTestRunner.class)
public class RollCallTest {

    /**
     * JUnit makes a new test instance for each test, so each test gets its own AppHosts. Its
     * backend() is where every test reads the roll calls the app sent.
     */
    @Rule
    public final AppHosts hosts = new AppHosts();

    /**
     * Builds the home host, finds the "Roll call" tile by its label and clicks it, then returns
     * the intent the host started. The signed-in user decides the target: a teacher gets
     * CourseActivity and a student gets SignActivity1. If the label is absent, indexOf gives -1.
     */
    private static Intent openRollCall() throws Exception {
        BaseActivity host = HomeTabTest.host();
        GridView pinned = HomeTabTest.showHomeTab(host);
        int i = HomeTabTest.names(pinned).indexOf("Roll call");
        // Position and id are both passed as the tile index; no view is needed for the grid's item
        // listener.
        pinned.performItemClick(null, i, i);
        return shadowOf(host).getNextStartedActivity();
    }

    /** The teacher's course list, "Data Structures" picked: the mode screen for it. */
    private static CtrModeActivity openModes() throws Exception {
        Intent intent = openRollCall();
        assertEquals(CourseActivity.class.getName(), intent.getComponent().getClassName());
        CourseActivity courses = Robolectric.buildActivity(CourseActivity.class, intent).setup().get();
        ListView list = (ListView) courses.findViewById(R.id.lv_course);
        // The adapter is set only after the courses load, so it is null-checked first. The teacher
        // is expected to have exactly two courses.
        AppHosts.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // The order of the two courses is not relied on: if item 0 is not "Data Structures", row 1
        // must be.
        int row = ((Course) list.getAdapter().getItem(0)).getName().equals("Data Structures") ? 0 : 1;
        // getView builds a fresh row, and clicking that row view starts the mode screen. This goes
        // through the row's own listener, not the list's item click.
        list.getAdapter().getView(row, null, list).performClick();
        Intent mode = shadowOf(courses).getNextStartedActivity();
        assertEquals(CtrModeActivity.class.getName(), mode.getComponent().getClassName());
        // The course travels as a Serializable "course" extra; later tests take it from this
        // intent again to start screens directly.
        assertEquals("Data Structures", ((Course) mode.getSerializableExtra("course")).getName());
        return Robolectric.buildActivity(CtrModeActivity.class, mode).setup().get();
    }

    /** The activity a button of a screen starts. */
    private static <T extends Activity> T open(Activity from, int button, Class<T> type) {
        // getNextStartedActivity consumes the intent, so the next call on the same screen sees
        // only a later start. setup() runs the create, start and resume steps before the activity
        // is returned.
        from.findViewById(button).performClick();
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /**
     * Clicks the positive button of the dialog shown last. The cast needs that dialog to be an
     * android.app.AlertDialog.
     */
    private static void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void teacherSeesCoursesAndPicksOneForRollCall() throws Exception {
        SignIn.as("teacher02", "teacher02pw");
        openModes();
    }

    @Test
    public void randomRollCallIsSentThenChangedAndDeletedInTheHistory() throws Exception {
        SignIn.as("teacher02", "teacher02pw");
        CtrModeActivity modes = openModes();
        // The random roll call asks first for a count; the ten button leads to the roll call
        // itself.
        ChooseRandomCtrCountActivity count = open(modes, R.id.ibtn_random, ChooseRandomCtrCountActivity.class);
        RandomCtrActivity random = open(count, R.id.btn_random_10, RandomCtrActivity.class);
        ViewGroup students = (ViewGroup) random.findViewById(R.id.ll_students_container);
        // A single student row is expected, although ten was chosen.
        AppHosts.idleUntil(() -> students.getChildCount() == 1);
        // Marks that student absent before the confirm dialog; without it the sent call_result
        // would differ.
        students.getChildAt(0).findViewById(R.id.btn_unattented).performClick();
        random.findViewById(R.id.btn_ok).performClick();
        ok();
        HomeHandlers home = HomeHandlers.of(hosts.backend());
        AppHosts.idleUntil(() -> home.rollCalls().size() == 1);
        JsonObject call = home.rollCalls().get(0);
        assertEquals("501", call.get("course_id").getAsString());
        assertEquals("0", call.get("call_type").getAsString()); // random
        // "stu" holds a JSON array as a string, so it is read as a string and parsed a second
        // time.
        JsonObject absent = JsonParser.parseString(call.get("stu").getAsString()).getAsJsonArray().get(0).getAsJsonObject();
        // call_result 1 stands for absent here; the history change later expects 0 for attended.
        assertEquals(1, absent.get("call_result").getAsInt());
        // The roll call screen finishes itself once the send succeeds.
        AppHosts.idleUntil(random::isFinishing);

        // the history lists it; its detail shows the student absent, changed to attended
        CtrHistoryActivity history = open(modes, R.id.ibtn_history, CtrHistoryActivity.class);
        ViewGroup rows = (ViewGroup) history.findViewById(R.id.ll_content);
        AppHosts.idleUntil(() -> rows.getChildCount() == 2); // a divider and the entry
        View entry = rows.getChildAt(1);
        assertEquals(history.getString(R.string.random_ctr), ((TextView) entry.findViewById(R.id.tv_type)).getText().toString());
        entry.performClick();
        Intent detailIntent = shadowOf(history).getNextStartedActivity();
        CtrHistoryDetailActivity detail = Robolectric.buildActivity(CtrHistoryDetailActivity.class, detailIntent).setup().get();
        ListView lv = (ListView) detail.findViewById(R.id.lv_student);
        AppHosts.idleUntil(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 1);
        assertEquals(1, ((Student) lv.getAdapter().getItem(0)).getStatus());
        lv.getAdapter().getView(0, null, lv).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // attended
        ok();
        // Element 0 is read again, so the change must update the stored roll call rather than add
        // a second one.
        AppHosts.idleUntil(() -> JsonParser.parseString(home.rollCalls().get(0).get("stu").getAsString())
                .getAsJsonArray().get(0).getAsJsonObject().get("call_result").getAsInt() == 0);

        // the count-up page (a web page of the stand-in) counts the roll call, the student now attended
        modes.findViewById(R.id.ibtn_count_up).performClick();
        Intent web = shadowOf(modes).getNextStartedActivity();
        String url = web.getStringExtra("url");
        // The course id and the current access token are path segments of the page URL. The URL is
        // also the assertion message.
        assertTrue(url, url.contains("/statics/course_id/501/") && url.contains("/access_token/" + AppLocalCache.getToken() + "/"));
        NewWebActivity page = Robolectric.buildActivity(NewWebActivity.class, web).setup().get();
        WebView view = ((OPWebFragment) page.getSupportFragmentManager().findFragmentById(R.id.sc_web_fragment)).getWebView();
        // String.valueOf turns a null before the first load into "null", so the wait does not
        // throw.
        AppHosts.idleUntil(() -> String.valueOf(shadowOf(view).getLastLoadedUrl()).contains("statics")); // (through the sign-in page, if any)
        // The shadow WebView records URLs but loads nothing, so the page text is fetched directly
        // from the same URL.
        String html = fetch(url);
        // After the change the one roll call counts no absentee.
        assertTrue(html, html.contains("Roll calls: 1") && html.contains("absent 0"));

        // a long press deletes the entry
        entry.performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // delete
        ok();
        // Both the backend list and the screen's rows must empty, the divider included.
        AppHosts.idleUntil(() -> home.rollCalls().isEmpty() && rows.getChildCount() == 0);
    }

    @Test
    public void autoRollCallWaitsOutTheTimeThenSendsTheMarkedAbsentees() throws Exception {
        SignIn.as("teacher02", "teacher02pw");
        AutoCtrActivity1 auto = open(openModes(), R.id.ibtn_auto, AutoCtrActivity1.class);
        // Starting with no time chosen only shows a toast.
        auto.findViewById(R.id.btn_start_or_cancel).performClick(); // no time chosen yet
        assertEquals(auto.getString(R.string.please_choose_ctr_countdown_time), ShadowToast.getTextOfLatestToast());
        ((ViewGroup) auto.findViewById(R.id.rl_countdown_time_choose_panel)).getChildAt(0).performClick(); // 15 s
        auto.findViewById(R.id.btn_start_or_cancel).performClick();
        TextView countdown = (TextView) auto.findViewById(R.id.tv_auto_ctr_countdown);
        AppHosts.idleUntil(() -> countdown.getText().toString().contains("15"));

        // nobody signs in: when the time is out the course's students come back unmarked
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        // peek waits without consuming; the get on the next line takes the intent.
        AppHosts.idleUntil(() -> shadowOf(auto).peekNextStartedActivity() != null);
        Intent result = shadowOf(auto).getNextStartedActivity();
        // The key is spelt "unattened_students"; the course's one student comes back unmarked.
        assertEquals(1, ((java.util.List<?>) result.getSerializableExtra("unattened_students")).size());
        AutoCtrProcessActivity process = Robolectric.buildActivity(AutoCtrProcessActivity.class, result).setup().get();
        ViewGroup students = (ViewGroup) process.findViewById(R.id.ll_students_container);
        // The process screen shows the same row layout as the random one; the student is marked
        // absent.
        students.getChildAt(0).findViewById(R.id.btn_unattented).performClick();
        process.findViewById(R.id.btn_ok).performClick();
        ok();
        HomeHandlers home = HomeHandlers.of(hosts.backend());
        AppHosts.idleUntil(() -> home.rollCalls().size() == 1);
        assertEquals("1", home.rollCalls().get(0).get("call_type").getAsString()); // automatic
        JsonObject absent = JsonParser.parseString(home.rollCalls().get(0).get("stu").getAsString()).getAsJsonArray().get(0).getAsJsonObject();
        assertEquals(1, absent.get("call_result").getAsInt());
    }

    @Test
    public void autoRollCallWithNobodyUnmarkedSendsAnEmptyList() throws Exception {
        SignIn.as("teacher02", "teacher02pw");
        // Starts the process screen directly with the course and an empty list, skipping the
        // countdown.
        Intent result = new Intent().putExtra("course", openModes().getIntent().getSerializableExtra("course"))
                .putExtra("unattened_students", new java.util.ArrayList<Student>());
        // With no rows the send happens without a confirm dialog, so ok() is not called.
        Robolectric.buildActivity(AutoCtrProcessActivity.class, result).setup().get().findViewById(R.id.btn_ok).performClick();
        HomeHandlers home = HomeHandlers.of(hosts.backend());
        AppHosts.idleUntil(() -> home.rollCalls().size() == 1);
        // An empty list is still sent, as the string "[]".
        assertEquals("[]", home.rollCalls().get(0).get("stu").getAsString());
    }

    @Test
    public void nfcRollCallStoppedAsksToSubmitItsCounts() throws Exception {
        SignIn.as("teacher02", "teacher02pw");
        // The package manager must report NFC and the default adapter must be enabled before
        // NfcCtrActivity is built.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
        Intent intent = new Intent().putExtra("course", openModes().getIntent().getSerializableExtra("course"));
        NfcCtrActivity nfc = Robolectric.buildActivity(NfcCtrActivity.class, intent).setup().get();
        TextView button = (TextView) nfc.findViewById(R.id.btn_ok);
        button.performClick(); // the class list, then scanning
        // The button text moves to stop_nfc once the class list has loaded and scanning has begun.
        AppHosts.idleUntil(() -> nfc.getString(R.string.stop_nfc).equals(button.getText().toString()));
        button.performClick(); // stop
        ok();
        AppHosts.idleUntil(() -> nfc.getString(R.string.submit).equals(button.getText().toString()));
        button.performClick(); // submit
        // No card was scanned, so every one of the seven counts in the prompt is 0.
        assertEquals(nfc.getString(R.string.random_ctr_prompt_msg, 0, 0, 0, 0, 0, 0, 0),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void studentSignsIn() throws Exception {
        // Seeds a student user, so Roll call leads to the sign-in screen.
        SignIn.seedUser();
        Intent intent = openRollCall();
        assertEquals(SignActivity1.class.getName(), intent.getComponent().getClassName());
        SignActivity1 sign = Robolectric.buildActivity(SignActivity1.class, intent).setup().get();
        sign.findViewById(R.id.iv_sign).performClick();
        HomeHandlers home = HomeHandlers.of(hosts.backend());
        AppHosts.idleUntil(() -> home.rollCalls().size() == 1);
        // 1001 is the seeded user's id as sent in the sign-in record.
        assertEquals(1001, home.rollCalls().get(0).get("student_id").getAsInt());
        AppHosts.idleUntil(() -> sign.getString(R.string.sign_success).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** What the web view fetches. */
    private static String fetch(String url) throws Exception {
        // Try-with-resources closes the stream, and the whole body is read as UTF-8.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
