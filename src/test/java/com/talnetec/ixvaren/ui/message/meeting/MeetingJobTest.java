package com.talnetec.ixvaren.ui.message.meeting;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.MeetingBiz;
import com.talnetec.ixvaren.model.Meeting;
import com.talnetec.ixvaren.testing.AppHosts;
import com.talnetec.ixvaren.testing.SignIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


@RunWith(RobolectricTestRunner.class)
public class MeetingJobTest {

    @Rule
    public final AppHosts hosts = new AppHosts();

    /** J6: an invited user opens the meeting from the list and joins; the creator's sign-in statistics count the invitees. */
    @Test
    public void joinFromListThenCreatorMarksAttendance() throws Exception {
        SignIn.seedUser();
        Intent listIntent = new Intent(RuntimeEnvironment.getApplication(), MeetingListActivity.class).putExtra("app_id", "campus");
        MeetingListActivity list = Robolectric.buildActivity(MeetingListActivity.class, listIntent).setup().get();
        ListView lv = list.findViewById(R.id.lv_meeting);
        AppHosts.idleUntil(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0);
        lv.getAdapter().getView(0, null, lv).performClick();
        Intent chatIntent = shadowOf(list).getNextStartedActivity();
        assertEquals(MeetingMessageActivity1.class.getName(), chatIntent.getComponent().getClassName());
        MeetingMessageActivity1 chat = Robolectric.buildActivity(MeetingMessageActivity1.class, chatIntent).setup().get();
        Meeting meeting = (Meeting) chatIntent.getSerializableExtra("meeting");
        chat.findViewById(R.id.ll_join).performClick();
        AppHosts.idleUntil(() -> MeetingBiz.retrieveServingById(meeting.getId()).getJoinState() == 1);

        SignIn.as("teacher02", "teacher02pw");
        MeetingSignStaticsActivity statics = Robolectric.buildActivity(MeetingSignStaticsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MeetingSignStaticsActivity.class).putExtra("meeting", meeting)).setup().get();
        TextView info = statics.findViewById(R.id.tv_sign_info);
        AppHosts.idleUntil(() -> info.getText().length() > 0);
        assertEquals("Total 2, signed in 0, absent 2", info.getText().toString());
    }
}
