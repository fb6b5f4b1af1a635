/*
 * Sends a letter and then its withdrawal as one account and takes the two push payloads the
 * backend recorded. It then feeds them to the seed user's app by hand through EventBus rather than
 * through a broker. That way each rule is checked in one step: the login state, the notification
 * flag and the withdrawal. The rule has no withIm here, so no broker runs; Pushes.startIm is still
 * called before any event is posted.
 */
package com.talnetec.ixvaren.im;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import com.google.gson.JsonObject;
import com.talnetec.ixvaren.api.biz.PersonalLetterBiz;
import com.talnetec.ixvaren.local.AppLocalCache;
import com.talnetec.ixvaren.local.data.PLMsgDao;
import com.talnetec.ixvaren.model.PersonalLetterStruct;
import com.talnetec.ixvaren.testing.AppHosts;
import com.talnetec.ixvaren.testing.SignIn;
import com.talnetec.ixvaren.ui.message.Pushes;
import com.talnetec.ixvaren.ui.teaching.event.HandlePushedMessageEvent;

import org.greenrobot.eventbus.EventBus;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushRulesTest {

    @Rule
    public final AppHosts hosts = new AppHosts();

    /**
     * A push after logout is dropped; notification_enabled 0 stores the letter without a
     * notification; a withdraw push marks the stored letter withdrawn.
     */
    @Test
    public void logoutNotificationFlagAndWithdraw() throws Exception {
        SignIn.as("teacher02", "teacher02pw");
        // The store records the letter's push and then the withdrawal's push, in that order, which
        // the indexes below rely on.
        PersonalLetterStruct sent = PersonalLetterBiz.createForPush("1001", 1, "wrong room", "[]", "[]", null);
        int messageId = sent.getPersonalLetter().getMessageId();
        PersonalLetterBiz.withdrawMessage(messageId);
        List<JsonObject> pushes = hosts.store().pushes();
        JsonObject letter = pushes.get(0).getAsJsonObject("payload");
        JsonObject withdraw = pushes.get(1).getAsJsonObject("payload");

        // The captured payloads are then handled as the seed user.
        SignIn.seedUser();
        Pushes.startIm();
        AppLocalCache.setLogout();
        EventBus.getDefault().post(new HandlePushedMessageEvent(letter.toString()));
        // Nothing should be stored, so there is no condition to wait for: the looper is idled,
        // background work gets 300 ms, and the looper is idled again before the check.
        AppHosts.idleUntil(() -> true);
        Thread.sleep(300);
        AppHosts.idleUntil(() -> true);
        assertNull(PLMsgDao.getInstance().getPersonalLetterById(messageId));

        AppLocalCache.setLogin();
        // The same payload, now with notification_enabled 0, is delivered while logged in.
        letter.addProperty("notification_enabled", 0);
        EventBus.getDefault().post(new HandlePushedMessageEvent(letter.toString()));
        AppHosts.idleUntil(() -> PLMsgDao.getInstance().getPersonalLetterById(messageId) != null);
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Because the wait above ran until the letter was stored, its handling has finished, so
        // the empty notification list means something.
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

        EventBus.getDefault().post(new HandlePushedMessageEvent(withdraw.toString()));
        // The withdrawal changes the letter already stored; the wait ends once isWithdraw returns
        // true.
        AppHosts.idleUntil(() -> PLMsgDao.getInstance().getPersonalLetterById(messageId).isWithdraw());
    }
}
