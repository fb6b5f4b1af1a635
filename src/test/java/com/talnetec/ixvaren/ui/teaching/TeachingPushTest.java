/*
 * Runs the teaching push path end to end on Robolectric. A signed-in user studying course 101 and
 * a started IMService are set up first. A hosted TeachingFragment must then bring up the teaching
 * MQTT client on the test broker before a teacher's message is published. The test waits for that
 * message to show up in three places: the tab's unread badge, the unread count stored by
 * TCourseMessageGroupDao, and a posted notification. The service controller is kept in a field so
 * the @After hook can destroy it even when the test fails partway.
 */
package com.talnetec.ixvaren.ui.teaching;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.im.processor.notification.TCourseNotificationProcessor;
import com.talnetec.ixvaren.im.service.IMService;
import com.talnetec.ixvaren.local.data.TCourseMessageGroupDao;
import com.talnetec.ixvaren.stub.TeachingHandlers;
import com.talnetec.ixvaren.testing.AppHosts;
import cn.ixvaren.android.utils.Installation;
import io.moquette.broker.ClientDescriptor;
import java.util.List;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** The teaching tab starts the teaching MQTT; a teacher's message arrives, is stored, counted on the tab and notified. */
@RunWith(RobolectricTestRunner.class)
public class TeachingPushTest {

    /**
     * withIm adds the broker whose connected clients teachingSubscribed inspects through
     * hosts.broker().
     */
    @Rule
    public final AppHosts hosts = new AppHosts().withIm();

    /**
     * Stays null if the test fails before the service is built, which is why stopService checks
     * it.
     */
    private ServiceController<IMService> service;

    @After
    public void stopService() {
        if (service != null) service.destroy();
    }

    /**
     * True only when the broker lists a client with this id and the service holds exactly two MQTT
     * managers with the second one reporting mqttConnected. Both fields are private and read by
     * reflection, so renaming mqttManagerList or mqttConnected breaks this check rather than the
     * build.
     */
    private boolean teachingSubscribed(String clientId) {
        boolean connected = false;
        // The |= keeps scanning every client instead of stopping at the first match; the result is
        // the same.
        for (ClientDescriptor c : hosts.broker().listConnectedClients()) connected |= c.getClientID().equals(clientId);
        List<?> managers = ReflectionHelpers.getField(service.get(), "mqttManagerList");
        return connected && managers.size() == 2 && ReflectionHelpers.<Boolean>getField(managers.get(1), "mqttConnected");
    }

    @Test
    public void teacherMessageReachesTheTabThroughTheTeachingBroker() throws Exception {
        com.talnetec.ixvaren.testing.SignIn.seedUser();
        TeachingHandlers teaching = TeachingHandlers.of(hosts.backend());
        // User 1001 is the one signed in; course 101 is recorded with lesson 1013 as the last one
        // studied.
        teaching.study(1001, "101", "1013");
        // User 2, who publishes below, is placed in the same course 101 with no last lesson.
        teaching.study(2, "101", null);
        // The broadcast is sticky, so a receiver the service registers afterwards still receives
        // it.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        service = Robolectric.buildService(IMService.class).create().startCommand(0, 1);

        TeachingFragment fragment = new TeachingFragment();
        TeachingTabTest.host(fragment);
        // An int plus a String concatenates, so the id is "1001" followed by the installation id.
        String clientId = 1001 + Installation.id(RuntimeEnvironment.getApplication());
        // Publishing only after this wait keeps the message from going out before the teaching
        // client is connected.
        AppHosts.idleUntil(() -> teachingSubscribed(clientId));

        teaching.publish(2, "101", "Lab moved to Friday");
        TextView badge = (TextView) fragment.findViewById(R.id.tv_new_msg_count);
        AppHosts.idleUntil(() -> badge.getVisibility() == View.VISIBLE);
        // One published message gives a badge of "1" and a stored unread total of 1.
        assertEquals("1", badge.getText().toString());
        assertEquals(1, TCourseMessageGroupDao.getInstance().getAllUnreadMsgCount());
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        AppHosts.idleUntil(() -> shadowOf(nm).getNotification(TCourseNotificationProcessor.MSG_NOTIFICATION_ID) != null);
    }
}
