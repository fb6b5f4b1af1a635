/*
 * Starts IMService as the seed user against a running broker and watches both sides: the broker's
 * connected clients and, through reflection, the first MQTT manager's connected flag. A letter the
 * backend sends must reach the local letter table. After the broker drops the client, the service
 * must connect again and a second letter must arrive. JUnit runs @After inside the rule's
 * statement, so the service is destroyed before the hosts stop.
 */
package com.talnetec.ixvaren.im.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.talnetec.ixvaren.local.data.PLMsgDao;
import com.talnetec.ixvaren.model.PersonalLetter;
import com.talnetec.ixvaren.model.User;
import com.talnetec.ixvaren.testing.AppHosts;
import com.talnetec.ixvaren.testing.SignIn;
import cn.ixvaren.android.utils.Installation;

import io.moquette.broker.ClientDescriptor;

import com.google.gson.JsonObject;

import java.time.Duration;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class IMServiceTest {

    @Rule
    public final AppHosts hosts = new AppHosts().withIm();

    /**
     * Stays null if the test fails before the service is built, which stopService allows for.
     */
    private ServiceController<IMService> service;

    @After
    public void stopService() {
        if (service != null) service.destroy();
    }

    /**
     * Scans the broker's current connections for an exact client id.
     */
    private boolean connected(String clientId) {
        for (ClientDescriptor c : hosts.broker().listConnectedClients()) {
            if (c.getClientID().equals(clientId)) return true;
        }
        return false;
    }

    /** The manager's own flag, set once it has subscribed. */
    private boolean subscribed() {
        // Reads private fields by name, mqttManagerList and then mqttConnected of its first
        // manager, so renaming either breaks this check.
        java.util.List<?> managers = ReflectionHelpers.getField(service.get(), "mqttManagerList");
        return ReflectionHelpers.<Boolean>getField(managers.get(0), "mqttConnected");
    }

    @Test
    public void connectsWithTheUsersClientIdReconnectsAndHandsAPushedLetterToItsProcessor() throws Exception {
        User user = SignIn.seedUser().getUser();
        // the device's network state, which the system hands to a connectivity receiver at once
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Creates the service, then sends one start command with flags 0 and start id 1.
        service = Robolectric.buildService(IMService.class).create().startCommand(0, 1);
        // The broker should see the user's code followed directly by the installation id, with no
        // separator.
        String clientId = user.getCode() + Installation.id(RuntimeEnvironment.getApplication());
        // Both must hold, since a client the broker lists may not have subscribed yet.
        AppHosts.idleUntil(() -> connected(clientId) && subscribed());

        // a letter the PC site sends reaches PersonalLetterProcessor, whose job stores it
        JsonObject letter = hosts.backend().sendLetter(2, user.getId(), "see you at nine", 1);
        // The backend's reply carries the id the letter is stored under.
        long id = letter.get("message_id").getAsLong();
        AppHosts.idleUntil(() -> PLMsgDao.getInstance().getPersonalLetterById(id) != null);
        PersonalLetter stored = PLMsgDao.getInstance().getPersonalLetterById(id);
        assertEquals("see you at nine", stored.getContent());

        // the broker drops the connection: the manager connects again after 2 s
        assertTrue(hosts.broker().disconnectClient(clientId));
        // Waiting for the flag to fall first keeps the next wait from passing on the connection
        // that was just dropped.
        AppHosts.idleUntil(() -> !subscribed());
        AppHosts.idleUntil(() -> {
            // Each round moves the clock on 2 s, so the manager's delayed reconnect becomes due
            // and runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            return connected(clientId) && subscribed();
        });
        // A second letter shows the new connection is subscribed, not only connected.
        long second = hosts.backend().sendLetter(2, user.getId(), "room 101", 1).get("message_id").getAsLong();
        AppHosts.idleUntil(() -> PLMsgDao.getInstance().getPersonalLetterById(second) != null);
    }
}
