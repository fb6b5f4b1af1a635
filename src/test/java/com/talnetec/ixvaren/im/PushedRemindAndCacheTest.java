/*
 * Covers two push paths that end on screens. In the first, a remind posted to the backend's
 * stub/remind endpoint and delivered on the user's topic opens its popup. In the second, a
 * delivered letter must still show in the chat after every host is stopped. Pushes.post and
 * Pushes.deliver move a message from the backend to the app, and idleUntil waits for the activity
 * or data it produces.
 */
package com.talnetec.ixvaren.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.local.data.PLMsgGroupDao;
import com.talnetec.ixvaren.model.MessageGroup;
import com.talnetec.ixvaren.model.PLMessage;
import com.talnetec.ixvaren.model.PersonalLetter;
import com.talnetec.ixvaren.stub.BackendStub;
import com.talnetec.ixvaren.testing.AppHosts;
import com.talnetec.ixvaren.testing.SignIn;
import com.talnetec.ixvaren.ui.message.Pushes;
import com.talnetec.ixvaren.ui.message.pl.PersonalLetterListActivity;
import com.talnetec.ixvaren.ui.message.remind.RemindMessageActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushedRemindAndCacheTest {

    @Rule
    public final AppHosts hosts = new AppHosts();

    /** A pushed remind opens the remind popup with its title and content. */
    @Test
    public void pushedRemindOpensPopup() throws Exception {
        SignIn.seedUser();
        Pushes.startIm();
        // The trailing strings are key and value pairs: to_uid 1001, then title and content.
        Pushes.post(hosts, "stub/remind", "to_uid", "1001", "title", "Fee due", "content", "Pay the dorm fee by Friday");
        Pushes.deliver(hosts, BackendStub.userIdTopic(1001), 0);
        Application app = RuntimeEnvironment.getApplication();
        Intent[] started = new Intent[1];
        // A lambda cannot assign a local variable, so the started intent is kept in a one-element
        // array; the wait ends at the first activity started on the application.
        AppHosts.idleUntil(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(RemindMessageActivity.class.getName(), started[0].getComponent().getClassName());
        // The popup is built from the pushed intent, so the text it shows came with the push.
        RemindMessageActivity popup = Robolectric.buildActivity(RemindMessageActivity.class, started[0]).setup().get();
        assertEquals("Fee due", ((TextView) popup.findViewById(R.id.tv_remind_message_title)).getText().toString());
        assertEquals("Pay the dorm fee by Friday", ((TextView) popup.findViewById(R.id.tv_remind_message_content)).getText().toString());
    }

    /** Letters kept in the local cache show in the chat with the server gone (no network). */
    @Test
    public void storedLettersShowWithoutNetwork() throws Exception {
        SignIn.seedUser();
        Pushes.startIm();
        hosts.backend().sendLetter(2, 1001, "room B204", 1);
        Pushes.deliver(hosts, BackendStub.userIdTopic(1001), 0);
        PLMessage[] group = new PLMessage[1];
        AppHosts.idleUntil(() -> {
            // The letter's group is looked up by its title among all stored groups, and the wait
            // lasts until it exists.
            for (MessageGroup g : PLMsgGroupDao.getInstance().getPlMsgGroups()) if ("Teacher Lin".equals(g.getGroupTitle())) group[0] = (PLMessage) g;
            return group[0] != null;
        });
        // Every host stops here, so the chat can get "room B204" only from the local database.
        hosts.stop();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PersonalLetterListActivity.class).putExtra("pl_group", group[0]);
        PersonalLetterListActivity chat = Robolectric.buildActivity(PersonalLetterListActivity.class, intent).setup().get();
        ListView lv = chat.findViewById(R.id.lv_pl);
        AppHosts.idleUntil(() -> has(lv.getAdapter(), "room B204"));
        // Opening the chat leaves the group with no unread letters.
        assertEquals(0, PLMsgGroupDao.getInstance().getUnreadCount(group[0].getGroupId()));
    }

    /**
     * True only when some item is a PersonalLetter with exactly that content; a null adapter,
     * which a screen has before it is filled, gives false.
     */
    static boolean has(ListAdapter adapter, String content) {
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof PersonalLetter && content.equals(((PersonalLetter) item).getContent())) return true;
        }
        return false;
    }
}
