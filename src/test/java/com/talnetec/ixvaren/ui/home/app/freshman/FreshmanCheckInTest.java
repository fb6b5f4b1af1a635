/*
 * Exercises a freshman check-in node from both sides against the server's node record, which is
 * keyed by student number 20260001 and node id. The student's node screen shows a QR code that a
 * refresh replaces. Staff then open the hand-out screen with that code and confirm, and the push
 * the server queued is replayed through FreshmanProcessor into the student's still-open screen.
 * The record is read directly for the current qrCode and status. A second test opens the self-help
 * screen with a node's selfHelpCode and waits for the node to reach status 1.
 */
package com.talnetec.ixvaren.ui.home.app.freshman;

import static com.talnetec.ixvaren.testing.AppHosts.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.im.processor.message.FreshmanProcessor;
import com.talnetec.ixvaren.stub.AppsHandlers;
import com.talnetec.ixvaren.testing.AppHosts;
import com.talnetec.ixvaren.testing.SignIn;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The student's refreshing node QR, the staff's hand-out by scanning it, the status push, self-help. */
@RunWith(RobolectricTestRunner.class)
public class FreshmanCheckInTest {

    @Rule
    public final AppHosts hosts = new AppHosts();

    /**
     * Builds a node in status 0 with a refresh frequency of 30, one property (Dorm B-12) and one
     * goods item. selfHelpCode is spliced into single-quoted JSON text, so it must not contain a
     * quote.
     */
    public static JsonObject node(String selfHelpCode) {
        return JsonParser.parseString("{name:'Dormitory kit', type:1, status:0, qrCodeRefreshFrequency:30,"
                + " nodeStatusDescription:'waiting', selfHelpCode:'" + selfHelpCode + "',"
                + " newStudent:{avatar:'', name:'Chen Yu', property:[{key:'Dorm', value:'B-12'}]},"
                + " goodsList:[{name:'Bedding', num:'1', price:'80.00', property:'', imageList:[]}]}").getAsJsonObject();
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void staffHandsOutByTheStudentsQrAndTheStudentIsTold() throws Exception {
        SignIn.seedUser();
        App.setScreenWidth(RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels); // as MainActivity does
        AppsHandlers apps = AppsHandlers.of(hosts.backend());
        // Stores the record as node 5. The extras key_string and key_string2 carry that node id
        // and the title the screen loads.
        apps.putFreshmanNode("20260001", "5", node("SH-5"));
        // what the check-in page's showStepInfo(opid, nodeTitle) opens
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FreshmanNodeInfoActivity.class)
                .putExtra("key_string", "5").putExtra("key_string2", "Dormitory kit");
        FreshmanNodeInfoActivity student = Robolectric.buildActivity(FreshmanNodeInfoActivity.class, intent).setup().get();
        // Waits for the node request to fill the label, then checks it against the resource string
        // formatted with 30.
        idleUntil(() -> text(student, R.id.tv_qr_code_refresh_frequency).length() > 0);
        assertEquals(student.getString(R.string.freshman_qr_code_refresh_frequency, 30), text(student, R.id.tv_qr_code_refresh_frequency));
        // The first code is read after the initial load. The refresh must cause a second
        // CustomerOffline/qrCode request, after which the stored code differs.
        String firstCode = apps.freshmanNode("20260001", "5").get("qrCode").getAsString();
        student.findViewById(R.id.header_right).performClick(); // refresh: a new code, the old one is void
        idleUntil(() -> apps.received("CustomerOffline/qrCode").size() == 2);
        String code = apps.freshmanNode("20260001", "5").get("qrCode").getAsString();
        assertNotEquals(firstCode, code);

        // the staff scans ZY:TCH:FRESHMAN:CONFIRM:<code>; FreshmanHandler opens the hand-out screen
        SignIn.as("teacher02", "teacher02pw");
        // Staff are signed in before the hand-out screen is built with the refreshed code, which
        // it uses to load the student's name and properties.
        FreshmanNodeHandleActivity staff = Robolectric.buildActivity(FreshmanNodeHandleActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FreshmanNodeHandleActivity.class).putExtra("key_string", code)).setup().get();
        idleUntil(() -> text(staff, R.id.tv_name).length() > 0);
        assertEquals("Chen Yu", text(staff, R.id.tv_name));
        assertTrue(text(staff, R.id.tv_property).contains("B-12"));
        // Confirming hides the confirm button once the request succeeds, and the stored status is
        // then 2.
        staff.findViewById(R.id.tv_confirm_give_out_goods).performClick();
        idleUntil(() -> staff.findViewById(R.id.tv_confirm_give_out_goods).getVisibility() == View.GONE);
        assertEquals(2, apps.freshmanNode("20260001", "5").get("status").getAsInt());

        // the push the stand-in sent to the student, as the IM hands it to FreshmanProcessor
        JsonObject push = hosts.store().pushes().get(0);
        assertEquals("talnetec/uid_1001", push.get("topic").getAsString());
        JsonObject payload = push.getAsJsonObject("payload");
        new FreshmanProcessor(student).processPushedMessage(payload.get("type").getAsString(),
                new JSONObject(payload.get("data").toString()), false, true);
        assertEquals(View.VISIBLE, student.findViewById(R.id.tv_node_status_desc).getVisibility());
        assertEquals("handed out", text(student, R.id.tv_node_status_desc));
        assertEquals(View.GONE, student.findViewById(R.id.iv_freshman_qr).getVisibility());
    }

    @Test
    public void selfHelpCodeCompletesTheStudentsNode() throws Exception {
        SignIn.seedUser();
        AppsHandlers apps = AppsHandlers.of(hosts.backend());
        // Node 6 answers to self-help code SH-6. Opening the screen with that code is enough, with
        // no button press: a studentSelfHelp request sets status 1, then the name and "done"
        // appear.
        apps.putFreshmanNode("20260001", "6", node("SH-6"));
        FreshmanSelfHelpNodeInfoActivity self = Robolectric.buildActivity(FreshmanSelfHelpNodeInfoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FreshmanSelfHelpNodeInfoActivity.class).putExtra("key_string", "SH-6")).setup().get();
        idleUntil(() -> apps.freshmanNode("20260001", "6").get("status").getAsInt() == 1
                && !apps.received("CustomerOffline/studentSelfHelp").isEmpty());
        idleUntil(() -> text(self, R.id.tv_name).contains("Chen Yu"));

        assertEquals("done", text(self, R.id.tv_node_status_desc));
    }
}
