/*
 * Robolectric tests for what ZXingScanActivity does with decoded text. Each test builds the
 * scanner the way its start helper launches it, then feeds a string to onScanResult, skipping the
 * camera, and checks the activity, dialog, toast or EventBus event that follows. setUp signs in
 * through AccountHosts and registers a back camera with ShadowCamera. AccountHosts and
 * AppsHandlers supply account and freshman data on the backend and record the requests made.
 * Native graphics mode lets MyQRActivity draw a real QR image, which AccountHosts.qr reads back
 * into text.
 */
package com.talnetec.ixvaren.ui.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.model.User;
import com.talnetec.ixvaren.stub.AppsHandlers;
import com.talnetec.ixvaren.testing.AppHosts;
import com.talnetec.ixvaren.api.biz.MeetingBiz;
import com.talnetec.ixvaren.model.Employee;
import com.talnetec.ixvaren.model.Meeting;
import com.talnetec.ixvaren.ui.ConfirmLoginActivity;
import com.talnetec.ixvaren.ui.home.app.freshman.FreshmanNodeHandleActivity;
import com.talnetec.ixvaren.ui.home.app.freshman.FreshmanSelfHelpNodeInfoActivity;
import com.talnetec.ixvaren.ui.home.app.live.ConfirmLoginLivePCDeviceActivity;
import com.talnetec.ixvaren.ui.web.NewWebActivity;
import android.widget.TextView;
import com.talnetec.ixvaren.ui.my.AccountHosts;
import com.talnetec.ixvaren.ui.my.MyQRActivity;
import com.talnetec.ixvaren.ui.my.UserInfoActivity;
import com.talnetec.ixvaren.ui.scan.event.HandleScanResultEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** A scanned code goes to the stand-in's ScanCodeApi/process and on to the handler of its action. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ZXingScanTest {

    /**
     * Each test gets its own backend; one test stops it to make a lookup fail.
     */
    @Rule
    public final AppHosts hosts = new AppHosts();
    /**
     * The user signed in by setUp. Its code and id are compared with what the scanner's targets
     * receive.
     */
    private User me;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Signs in first, since the screens built later read the current user.
        me = AccountHosts.signIn();
        // The device's back camera (a Robolectric shadow).
        android.hardware.Camera.CameraInfo back = new android.hardware.Camera.CameraInfo();
        back.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registers camera id 0 as back-facing, so the scanner's camera lookup finds one.
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, back);
    }

    /** The scanner as ZXingScanActivity.start opens it; the camera fragment's callback hands it the text. */
    private ZXingScanActivity scanner(String actionId) {
        // A bare Activity serves only as the context for start; the intent it launches is then
        // taken from its shadow.
        android.app.Activity from = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        // A null actionId means no caller wants the text back and the scanner handles it itself.
        // The "pay" test passes an id instead.
        ZXingScanActivity.start(from, actionId);
        return Robolectric.buildActivity(ZXingScanActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    @Test
    public void personalQrCodeOpensThatProfile() throws Exception {
        MyQRActivity myQr = Robolectric.buildActivity(MyQRActivity.class).setup().get();
        // MyQRActivity writes its QR image to the file path held in its private qrImagePath field.
        // This waits until that file has content.
        AppHosts.idleUntil(() -> new java.io.File((String) AccountHosts.field(myQr, "qrImagePath")).length() > 0);
        String scanned = AccountHosts.qr((String) AccountHosts.field(myQr, "qrImagePath"));

        ZXingScanActivity scan = scanner(null);
        scan.onScanResult(scanned);
        // The scanner finishes after starting the profile screen.
        AppHosts.idleUntil(scan::isFinishing);
        Intent next = shadowOf(scan).getNextStartedActivity();
        assertEquals(UserInfoActivity.class.getName(), next.getComponent().getClassName());
        // The profile receives the scanned user's code under key_user_code, which matches the
        // signed-in user.
        assertEquals(me.getCode(), next.getStringExtra("key_user_code"));
    }

    @Test
    public void eachActionGoesToItsHandler() throws Exception {
        // PC sign-in: the confirm screen, whose button tells the stand-in.
        ZXingScanActivity scan = scanner(null);
        // The comma separates the two values after the action prefix; the asserts below show them
        // sent as clientId and timestamp.
        scan.onScanResult("ZY:TCH:PORTAL:QRLOGIN:uuid-42,zh_CN");
        AppHosts.idleUntil(scan::isFinishing);
        Intent confirm = shadowOf(scan).getNextStartedActivity();
        ConfirmLoginActivity login = Robolectric.buildActivity(ConfirmLoginActivity.class, confirm).setup().get();
        // The confirm button sends the login to the backend and then finishes the screen.
        login.findViewById(R.id.tv_confirm_login).performClick();
        AppHosts.idleUntil(login::isFinishing);
        // qrLogins holds the request bodies the backend received, in arrival order.
        JsonObject sent = AccountHosts.account(hosts).qrLogins.get(0);
        assertEquals("uuid-42", sent.get("clientId").getAsString());
        assertEquals("zh_CN", sent.get("timestamp").getAsString());

        // Plain text: shown in a dialog.
        ZXingScanActivity text = scanner(null);
        text.onScanResult("room 204");
        AppHosts.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("room 204", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // For plain text the scanner only shows the dialog and stays open.
        assertFalse(text.isFinishing());
    }

    public static class Collector {
        final List<HandleScanResultEvent> got = new ArrayList<>();

        @Subscribe
        public void on(HandleScanResultEvent e) {
            got.add(e);
        }
    }

    @Test
    public void aCallerGetsTheTextBackAndAFailedLookupKeepsScanning() throws Exception {
        Collector c = new Collector();
        EventBus.getDefault().register(c);
        ZXingScanActivity forCaller = scanner("pay");
        // With an actionId the text is posted as a HandleScanResultEvent and the scanner finishes.
        // Both are asserted without idling, so they happen within onScanResult itself.
        forCaller.onScanResult("ZY:TCH:IMMU:PAY:001,x,T0002,0");
        assertTrue(forCaller.isFinishing());
        assertEquals("ZY:TCH:IMMU:PAY:001,x,T0002,0", c.got.get(0).getScanResult());

        // Stops the backend so the next lookup fails.
        hosts.backend().stop();
        ZXingScanActivity offline = scanner(null);
        offline.onScanResult("room 204");
        // Sleeps in real time so the failed request can come back on its background thread; the
        // idleUntil that follows then drains the main looper once.
        Thread.sleep(1500);
        AppHosts.idleUntil(() -> true);
        assertFalse(offline.isFinishing());
        // A failed lookup starts nothing and leaves the scanner open to scan again.
        assertNull(shadowOf(offline).getNextStartedActivity());
    }

    /** A raw FRESHMAN:<code> goes to the freshman server first (the pre-handler), which completes the node; its answer is shown. */
    @Test
    public void aFreshmanCodeIsProcessedByTheFreshmanServer() throws Exception {
        AppsHandlers apps = AppsHandlers.of(hosts.backend());
        // Seeds a freshman node for this user's code under "9", built by FreshmanCheckInTest.node.
        apps.putFreshmanNode(me.getCode(), "9", com.talnetec.ixvaren.ui.home.app.freshman.FreshmanCheckInTest.node("SH-9"));
        ZXingScanActivity scan = scanner(null);
        scan.onScanResult("FRESHMAN:SH-9");
        AppHosts.idleUntil(scan::isFinishing);
        // The freshman server's answer is shown as the toast text, and no screen is started.
        assertEquals("Dormitory kit: done", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(scan).getNextStartedActivity());
    }

    @Test
    public void theOtherActionsOpenTheirScreensSignInOrOfferASearch() throws Exception {
        // the PC live client's sign-in, a freshman's hand-out and self-help node: their screens, with the code's fields
        String[][] opens = {
                {"ZY:TCH:QRLOGIN:pc-3f9a,en", ConfirmLoginLivePCDeviceActivity.class.getName(), "pc-3f9a"},
                {"ZY:TCH:FRESHMAN:CONFIRM:q-7", FreshmanNodeHandleActivity.class.getName(), "q-7"},
                {"ZY:TCH:FRESHMAN:SELF:HELP:NODE:SH-6", FreshmanSelfHelpNodeInfoActivity.class.getName(), "SH-6"}};
        for (String[] o : opens) {
            // A fresh scanner per row, since each one finishes after handling its code.
            ZXingScanActivity scan = scanner(null);
            scan.onScanResult(o[0]);
            AppHosts.idleUntil(scan::isFinishing);
            Intent next = shadowOf(scan).getNextStartedActivity();
            assertEquals(o[1], next.getComponent().getClassName());
            // For the login row, key_string gets only the part before the comma.
            assertEquals(o[2], next.getStringExtra("key_string"));
        }

        // a freshman's self-registration sticker: its page
        String page = hosts.backend().getBaseUrl() + "freshman/register.html";
        ZXingScanActivity register = scanner(null);
        register.onScanResult("ZY:TCH:FRESHMAN:REGISTER:STICKER:" + page);
        // Waits without consuming, so the next line can take the intent.
        AppHosts.idleUntil(() -> shadowOf(register).peekNextStartedActivity() != null);
        Intent web = shadowOf(register).getNextStartedActivity();
        assertEquals(NewWebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(page, web.getStringExtra("url"));

        // a meeting's sign-in code: the scanner shows the outcome and the meeting counts the user signed in
        Meeting meeting = (Meeting) MeetingBiz.retrieveServings(me.getId(), true, 0, "Class Meeting", 20, 0, "campus").get(0);
        ZXingScanActivity sign = scanner(null);
        // The code is the prefix, the meeting id, then "__hall".
        sign.onScanResult("ZY:TCH:SIGNIN_CONFERENCE:" + meeting.getId() + "__hall");
        // tv_result may not exist until the outcome is shown, hence the null check before reading
        // its text.
        AppHosts.idleUntil(() -> sign.findViewById(R.id.tv_result) != null && sign.getString(R.string.meeting_sign_success)
                .equals(((TextView) sign.findViewById(R.id.tv_result)).getText().toString()));
        // Stays -1 if the user is not among the members, which makes the assertion fail with -1.
        int signed = -1;
        for (Employee e : MeetingBiz.getServingMembersWithStatus(meeting.getId())) if (e.getId() == me.getId()) signed = e.getSignStatus();
        assertEquals(1, signed);

        // an action the app does not know: offered as a web search for the text
        ZXingScanActivity unknown = scanner(null);
        unknown.onScanResult("ZY:TCH:LIBRARY:BOOK:42");
        AppHosts.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "ZY:TCH:LIBRARY:BOOK:42".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        // The positive button turns the unknown text into a web search.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHosts.idleUntil(() -> shadowOf(unknown).peekNextStartedActivity() != null);
        Intent search = shadowOf(unknown).getNextStartedActivity();
        assertEquals(Intent.ACTION_WEB_SEARCH, search.getAction());
        // The search query is the scanned text unchanged, and the scanner finishes afterwards.
        assertEquals("ZY:TCH:LIBRARY:BOOK:42", search.getStringExtra(android.app.SearchManager.QUERY));
        assertTrue(unknown.isFinishing());
    }
}
