/*
 * Checks that a letter stays in the chat with send status 1 when the backend refuses it, or when
 * the hosts are stopped and the letter cannot reach the server. A refusal must also show its
 * code's message as a toast. The send helper opens the chat as a user card does, types and sends
 * the text, and waits for the letter to be marked. find is shared with PersonalLetterJobTest to
 * locate letters in a chat's adapter by content.
 */
package com.talnetec.ixvaren.ui.message.pl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.model.PersonalLetter;
import com.talnetec.ixvaren.model.User;
import com.talnetec.ixvaren.testing.AppHosts;
import com.talnetec.ixvaren.testing.SignIn;
import com.talnetec.ixvaren.util.CommonOperation;
import com.talnetec.ixvaren.util.ui.FloatingSoftKeyboardView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PersonalLetterSendErrorsTest {

    /**
     * The rule's hosts can be stopped in the middle of a test to cut the chat off from the server.
     */
    @Rule
    public final AppHosts hosts = new AppHosts();

    /** A letter the server refuses (unknown addressee) or cannot get (no network) stays in the chat marked failed; a refusal's code is shown as its message. */
    @Test
    public void refusedOrUnsentLetterIsMarkedFailed() throws Exception {
        SignIn.seedUser();
        // User 999 has no account on the backend, so the server refuses this letter.
        PersonalLetter refused = send(new User(999, "Nobody", ""), "are you there?");
        // The refusal's code is shown as the account-not-exists string in the latest toast.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.msg_account_not_exists), ShadowToast.getTextOfLatestToast());

        // Stops the hosts, so the next send cannot reach the server.
        hosts.stop();
        // send returns only once this letter also has status 1, so reaching the next line shows
        // that the offline letter was marked failed.
        send(new User(2, "Teacher Lin", ""), "offline hello");
        // The refused letter still has status 1 after the later offline send.
        assertEquals(1, refused.getSendStatus());
    }

    /** Opens a chat with the user as a user card does, sends the text, waits until the letter is marked failed. */
    private static PersonalLetter send(User to, String text) throws Exception {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        CommonOperation.sendPersonalLetter(from, to);
        PersonalLetterListActivity chat = Robolectric.buildActivity(PersonalLetterListActivity.class,
                shadowOf(from).getNextStartedActivity()).setup().get();
        ((FloatingSoftKeyboardView) chat.findViewById(R.id.floating_soft_keyboard_view)).getEtContent().setText(text);
        chat.send();
        ListView lv = chat.findViewById(R.id.lv_pl);
        PersonalLetter[] failed = new PersonalLetter[1];
        // Looks the letter up again on each poll, since it may not be in the adapter yet, and
        // keeps the match in the array. Status 1 is what these tests treat as failed.
        AppHosts.idleUntil(() -> (failed[0] = find(lv.getAdapter(), text)) != null && failed[0].getSendStatus() == 1);
        return failed[0];
    }

    /**
     * Returns the first PersonalLetter whose content equals the text, skipping other items. It
     * returns null when nothing matches or the adapter is not set yet.
     */
    static PersonalLetter find(ListAdapter adapter, String content) {
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof PersonalLetter && content.equals(((PersonalLetter) item).getContent())) return (PersonalLetter) item;
        }
        return null;
    }
}
