/*
 * Runs the one-step relation screens against the backend behind the AppHosts rule. In the first
 * test a relation chat sends two messages; the backend records each as a push to the member's
 * topic, and the member, signed in after an app reset, sees both from the server in send order and
 * answers back to the asker. The second test fills the message DAO for two relations directly and
 * checks that the settings page's clear action empties only one of them. The helpers count a
 * message as shown only once its list item carries a server message id.
 */
package com.talnetec.ixvaren.ui.message.osr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.local.data.OneStepRelationMessageDao;
import com.talnetec.ixvaren.model.OneStepRelation;
import com.talnetec.ixvaren.model.OneStepRelationMessage;
import com.talnetec.ixvaren.testing.AppHosts;
import com.talnetec.ixvaren.testing.SignIn;
import com.talnetec.ixvaren.util.ui.FloatingSoftKeyboardView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class OneStepRelationJobTest {

    /**
     * The rule provides the backend and its store; hosts.store().pushes() is how each test sees
     * what the app sent.
     */
    @Rule
    public final AppHosts hosts = new AppHosts();

    /** A message to an office (opened as a web page's consult action opens it) reaches the office's member, who reads it in the office's chat (oldest first); the member's answer reaches the asker. */
    @Test
    public void messageToOfficeReachesItsMember() throws Exception {
        SignIn.seedUser();
        // Only id and name are set; the same intent opens the chat for both the asker and, later,
        // the member.
        OneStepRelation office = new OneStepRelation();
        office.setId("1");
        office.setName("Academic Affairs Office");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OneStepRelationMessageListActivity.class)
                .putExtra("one_step_relation", office);
        OneStepRelationMessageListActivity chat = Robolectric.buildActivity(OneStepRelationMessageListActivity.class, intent).setup().get();
        FloatingSoftKeyboardView keyboard = chat.findViewById(R.id.floating_soft_keyboard_view);
        keyboard.getEtContent().setText("when is the exam week?");
        chat.send();
        // send() returns before the upload completes, so the test polls the store; reading index 0
        // is sound because no push existed before.
        AppHosts.idleUntil(() -> !hosts.store().pushes().isEmpty());
        JsonObject push = hosts.store().pushes().get(0);
        // The push goes to the topic of user 2, the relation's member, not to the sender.
        assertEquals("talnetec/uid_2", push.get("topic").getAsString());
        JsonObject message = push.getAsJsonObject("payload").getAsJsonObject("data").getAsJsonObject("message");
        assertEquals("when is the exam week?", message.get("content").getAsString());
        assertEquals("1", message.get("one_step_relation_id").getAsString());
        // Waiting for the server copy of the first message before sending the second keeps their
        // order fixed for the member's ordering check.
        AppHosts.idleUntil(() -> stored(chat, "when is the exam week?"));
        keyboard.getEtContent().setText("and which rooms?");
        chat.send();
        AppHosts.idleUntil(() -> stored(chat, "and which rooms?"));

        // the member, Teacher Lin, on a device of her own, reads it from the server and answers
        AppHosts.resetApp();
        // The second sign-in uses the member's account, so the chat opened with the same intent is
        // now the member's view of the relation.
        SignIn.as("teacher02", "teacher02pw");
        OneStepRelationMessageListActivity memberChat = Robolectric.buildActivity(OneStepRelationMessageListActivity.class, intent).setup().get();
        AppHosts.idleUntil(() -> stored(memberChat, "and which rooms?"));
        // Oldest first means the earlier message has the lower adapter position.
        assertTrue(position(memberChat, "when is the exam week?") < position(memberChat, "and which rooms?"));
        ((FloatingSoftKeyboardView) memberChat.findViewById(R.id.floating_soft_keyboard_view)).getEtContent().setText("from 12-20");
        memberChat.send();
        AppHosts.idleUntil(() -> stored(memberChat, "from 12-20"));
        // The answer is the latest push; its topic is the asker's, user 1001.
        JsonObject answer = hosts.store().pushes().get(hosts.store().pushes().size() - 1);
        assertEquals("talnetec/uid_1001", answer.get("topic").getAsString());
        assertEquals("from 12-20", answer.getAsJsonObject("payload").getAsJsonObject("data").getAsJsonObject("message").get("content").getAsString());
    }

    /** Clearing the history on one relation's settings page deletes that relation's stored messages and keeps another relation's. */
    @Test
    public void clearingHistoryKeepsOtherRelations() throws Exception {
        SignIn.seedUser();
        OneStepRelationMessageDao dao = OneStepRelationMessageDao.getInstance();
        // Two relations, "1" and "2", each with one message, so clearing relation "1" can be
        // checked against the untouched relation "2".
        dao.insertOrUpdateOneStepRelationMessage(message("1", 11, "when is the exam week?"));
        dao.insertOrUpdateOneStepRelationMessage(message("2", 12, "is the gym open?"));
        OneStepRelation office = new OneStepRelation();
        office.setId("1");
        office.setName("Academic Affairs Office");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OneStepRelationMembersActivity.class)
                .putExtra("one_step_relation", office);
        OneStepRelationMembersActivity settings = Robolectric.buildActivity(OneStepRelationMembersActivity.class, intent).setup().get();
        settings.findViewById(R.id.tv_clean_one_step_message).performClick();
        // The clear only runs once the confirmation dialog's positive button is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deletion runs in the background, so the test polls until relation "1" returns an empty
        // first page (offset 0, up to 20 rows).
        AppHosts.idleUntil(() -> dao.getOneStepRelationMessages("1", 0, 20).isEmpty());
        assertEquals(1, dao.getOneStepRelationMessages("2", 0, 20).size());
    }

    private static OneStepRelationMessage message(String relationId, int messageId, String content) {
        OneStepRelationMessage m = new OneStepRelationMessage();
        m.setRelationId(relationId);
        m.setMessageId(messageId);
        m.setContent(content);
        // Adding the message id to a fixed time gives each message a distinct mtime that grows
        // with its id, so 11 is older than 12.
        m.setMtime(1700000000L + messageId);
        return m;
    }

    /** Whether the chat lists the message as the server stored it (the send job's last step). */
    private static boolean stored(OneStepRelationMessageListActivity chat, String content) {
        return position(chat, content) >= 0;
    }

    /** The chat's row of the message as the server stored it, or -1. */
    private static int position(OneStepRelationMessageListActivity chat, String content) {
        ListAdapter adapter = ((ListView) chat.findViewById(R.id.lv_osr)).getAdapter();
        // The adapter can still be null while the chat is loading; the null check then gives -1
        // instead of an exception, so idleUntil keeps polling.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Items that are not messages, and local copies whose messageId is still 0 or lower,
            // are skipped, so a match is always the server-stored copy.
            if (item instanceof OneStepRelationMessage && ((OneStepRelationMessage) item).getMessageId() > 0
                    && content.equals(((OneStepRelationMessage) item).getContent())) return i;
        }
        return -1;
    }
}
