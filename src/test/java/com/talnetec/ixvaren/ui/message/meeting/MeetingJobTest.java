/*
 * Runs the meeting flows from the meeting list: joining, declining with a reason, and chatting.
 * openFromList is shared by all three to reach the chat's intent. Join state is read back through
 * MeetingBiz.retrieveServingById for the meeting carried in that intent. In these tests 0 means
 * untouched, 1 joined and 2 declined. Switching accounts with SignIn.as inside one test lets the
 * creator's statistics screen see what the invitee did.
 */
package com.talnetec.ixvaren.ui.message.meeting;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.MeetingBiz;
import com.talnetec.ixvaren.model.Meeting;
import com.talnetec.ixvaren.model.MeetingMessage;
import com.talnetec.ixvaren.testing.AppHosts;
import com.talnetec.ixvaren.testing.SignIn;
import com.talnetec.ixvaren.util.ui.FloatingSoftKeyboardView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;


@RunWith(RobolectricTestRunner.class)
public class MeetingJobTest {

    @Rule
    public final AppHosts hosts = new AppHosts();

    /** An invited user opens the meeting from the list and joins; the creator's sign-in statistics count the invitees. */
    @Test
    public void joinFromListThenCreatorMarksAttendance() throws Exception {
        SignIn.seedUser();
        Intent chatIntent = openFromList();
        MeetingMessageActivity1 chat = Robolectric.buildActivity(MeetingMessageActivity1.class, chatIntent).setup().get();
        // The meeting travels in the chat intent, so its id ties the later state checks to the row
        // that was tapped.
        Meeting meeting = (Meeting) chatIntent.getSerializableExtra("meeting");
        chat.findViewById(R.id.ll_join).performClick();
        // Joining completes in the background, so the stored serving's state is polled until it
        // reads 1.
        AppHosts.idleUntil(() -> MeetingBiz.retrieveServingById(meeting.getId()).getJoinState() == 1);

        // The statistics are viewed under the second account, the meeting's creator, using the
        // same meeting extra.
        SignIn.as("teacher02", "teacher02pw");
        MeetingSignStaticsActivity statics = Robolectric.buildActivity(MeetingSignStaticsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MeetingSignStaticsActivity.class).putExtra("meeting", meeting)).setup().get();
        TextView info = statics.findViewById(R.id.tv_sign_info);
        AppHosts.idleUntil(() -> info.getText().length() > 0);
        // There are two invitees and neither has signed in, so both are counted absent.
        assertEquals("Total 2, signed in 0, absent 2", info.getText().toString());
    }

    /** Declining asks for a reason of 1 to 20 characters; an empty or longer one is refused and sends nothing, a valid one declines. */
    @Test
    public void declineWithReason() throws Exception {
        SignIn.seedUser();
        Intent chatIntent = openFromList();
        MeetingMessageActivity1 chat = Robolectric.buildActivity(MeetingMessageActivity1.class, chatIntent).setup().get();
        Meeting meeting = (Meeting) chatIntent.getSerializableExtra("meeting");
        // Only the last reason is accepted. The blank one counts as empty once trimmed, and the
        // 36-character one is longer than 20.
        String[] reasons = {"  ", "away at a conference in another city", "exam duty"};
        // The toasts pair by index with the first two reasons. The third reason has no toast, so
        // the loop skips its checks.
        int[] toasts = {R.string.please_input_the_reason_of_unjoin, R.string.the_reason_of_unjoin_can_not_out_200};
        for (int i = 0; i < reasons.length; i++) {
            chat.findViewById(R.id.ll_unjoin).performClick();
            // Each tap on decline opens a fresh dialog, so the latest dialog is the one for this
            // round.
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.edt_reason)).setText(reasons[i]);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Idling the main looper runs the click's handling, so the toast exists before it is
            // read.
            shadowOf(Looper.getMainLooper()).idle();
            if (i < toasts.length) {
                assertEquals(RuntimeEnvironment.getApplication().getString(toasts[i]), ShadowToast.getTextOfLatestToast());
                // A refused reason leaves the join state at 0, which shows that nothing was sent.
                assertEquals(0, MeetingBiz.retrieveServingById(meeting.getId()).getJoinState());
            }
        }
        // Declining with the valid reason finishes in the background, so state 2 is awaited.
        AppHosts.idleUntil(() -> MeetingBiz.retrieveServingById(meeting.getId()).getJoinState() == 2);
    }

    /** A question sent in the meeting's chat shows there as the server kept it (positive id). */
    @Test
    public void chatInMeeting() throws Exception {
        SignIn.seedUser();
        MeetingMessageActivity1 chat = Robolectric.buildActivity(MeetingMessageActivity1.class, openFromList()).setup().get();
        ListView lvMm = chat.findViewById(R.id.lv_mm);
        // the list's first load replaces its rows when it ends, so the question is sent after it
        AppHosts.idleUntil(() -> lvMm.getAdapter() != null && !(Boolean) ReflectionHelpers.getField(lvMm, "isRefreshing"));
        ((FloatingSoftKeyboardView) chat.findViewById(R.id.floating_soft_keyboard_view)).getEtContent().setText("Which room?");
        chat.send();
        // Rows with an id above 0 came from the server. A matching row therefore shows the
        // question was kept, not just displayed locally.
        AppHosts.idleUntil(() -> {
            for (int i = 0; lvMm.getAdapter() != null && i < lvMm.getAdapter().getCount(); i++) {
                Object item = lvMm.getAdapter().getItem(i);
                if (item instanceof MeetingMessage && ((MeetingMessage) item).getId() > 0
                        && "Which room?".equals(((MeetingMessage) item).getContent())) return true;
            }
            return false;
        });
    }

    /** Opens the meeting list as the meeting app does and taps the first meeting; the chat's intent. */
    private static Intent openFromList() throws Exception {
        Intent listIntent = new Intent(RuntimeEnvironment.getApplication(), MeetingListActivity.class).putExtra("app_id", "campus");
        MeetingListActivity list = Robolectric.buildActivity(MeetingListActivity.class, listIntent).setup().get();
        ListView lv = list.findViewById(R.id.lv_meeting);
        // Waiting for at least one row makes sure position 0 exists; no header offset is applied
        // for this list.
        AppHosts.idleUntil(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0);
        lv.getAdapter().getView(0, null, lv).performClick();
        // The tap starts the chat activity rather than showing it directly, so the intent is taken
        // from the shadow's queue of started activities.
        Intent chatIntent = shadowOf(list).getNextStartedActivity();
        assertEquals(MeetingMessageActivity1.class.getName(), chatIntent.getComponent().getClassName());
        return chatIntent;
    }
}
