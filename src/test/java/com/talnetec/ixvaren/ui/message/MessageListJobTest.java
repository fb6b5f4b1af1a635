package com.talnetec.ixvaren.ui.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.ClassroomBiz;
import com.talnetec.ixvaren.api.biz.MeetingBiz;
import com.talnetec.ixvaren.api.biz.PersonalLetterBiz;
import com.talnetec.ixvaren.local.AppLocalCache;
import com.talnetec.ixvaren.local.data.MeetingDao;
import com.talnetec.ixvaren.local.data.PLMsgGroupDao;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.Classroom;
import com.talnetec.ixvaren.model.FoldingMessageWrapper;
import com.talnetec.ixvaren.model.Meeting;
import com.talnetec.ixvaren.model.MessageGroup;
import com.talnetec.ixvaren.model.PLMessage;
import com.talnetec.ixvaren.model.Serving;
import com.talnetec.ixvaren.stub.BackendStub;
import com.talnetec.ixvaren.testing.AppHosts;
import com.talnetec.ixvaren.testing.SignIn;
import com.talnetec.ixvaren.ui.MainActivity;
import com.talnetec.ixvaren.ui.message.event.ExtraAction;
import com.talnetec.ixvaren.ui.message.event.InsertOrUpdateClassroomAndClassroomMessageEvent;
import com.talnetec.ixvaren.ui.message.event.InsertOrUpdateMeetingAndMeetingMessageEvent;
import com.talnetec.ixvaren.ui.message.event.InsertOrUpdatePlMsgGroupAndPlMsgEvent;
import com.talnetec.ixvaren.ui.message.pl.PersonalLetterListActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.SubscriberExceptionEvent;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


@RunWith(RobolectricTestRunner.class)
public class MessageListJobTest {

    @Rule
    public final AppHosts hosts = new AppHosts();

    /** A letter pushed to the user is stored as a group with one unread letter and notified. */
    @Test
    public void pushedLetterIsStoredAndNotified() throws Exception {
        SignIn.seedUser();
        Pushes.startIm();
        hosts.backend().sendLetter(2, 1001, "see you at three", 1);
        assertEquals(1, Pushes.deliver(hosts, BackendStub.userIdTopic(1001), 0));
        AppHosts.idleUntil(() -> letterGroup() != null);
        assertEquals(1, letterGroup().getNewMessageCount());
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        AppHosts.idleUntil(() -> !shadowOf(nm).getAllNotifications().isEmpty());
    }

    /** The stored chat with Teacher Lin (the list also holds the preset "my PC" group). */
    static PLMessage letterGroup() {
        for (MessageGroup g : PLMsgGroupDao.getInstance().getPlMsgGroups()) {
            if ("Teacher Lin".equals(g.getGroupTitle())) return (PLMessage) g;
        }
        return null;
    }

    /** The message tab lists the stored group with its unread badge and the chat's draft, then the server's one-step relations; a row opens its chat. */
    @Test
    public void messageTabShowsGroupWithBadgeAndDraft() throws Exception {
        SignIn.seedUser();
        Pushes.startIm();
        hosts.backend().sendLetter(2, 1001, "see you at three", 1);
        Pushes.deliver(hosts, BackendStub.userIdTopic(1001), 0);
        AppHosts.idleUntil(() -> letterGroup() != null);
        PLMessage group = letterGroup();
        AppLocalCache.saveMessageCache(MessageGroup.MessageGroupDraftCategory.PL_GROUP.getValue(), group.getGroupId(), "on my way");

        // MainActivity's signature check stays in force; the tab fragment is hosted below it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MessageFragment fragment = new MessageFragment();
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        ListView lv = fragment.getView().findViewById(R.id.lv_msg_group);
        AppHosts.idleUntil(() -> lv.getAdapter().getCount() > lv.getHeaderViewsCount());
        View row = row(lv, "Teacher Lin");
        assertTrue(((TextView) row.findViewById(R.id.tv_content)).getText().toString().endsWith("on my way"));
        assertEquals(View.VISIBLE, row.findViewById(R.id.tv_new_msg_count).getVisibility());
        assertEquals("1", ((TextView) row.findViewById(R.id.tv_new_msg_count)).getText().toString());
        // The one-step relations come from the server after the cached list is shown.
        AppHosts.idleUntil(() -> row(lv, "Academic Affairs Office") != null);

        row.performClick();
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(PersonalLetterListActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(group.getGroupId(), ((PLMessage) chat.getSerializableExtra("pl_group")).getGroupId());
    }

    /** Leaving a chat that the tab does not list (its letter was never delivered here) leaves the list as it was, without an error in the tab's handler. */
    @Test
    public void exitFromUnlistedGroupKeepsList() throws Exception {
        SignIn.seedUser();
        PLMessage group = PersonalLetterBiz.retrievePLGroup(hosts.backend().sendLetter(2, 1001, "hello", 1).get("list_id").getAsInt());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MessageFragment fragment = new MessageFragment();
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        ListView lv = fragment.getView().findViewById(R.id.lv_msg_group);
        AppHosts.idleUntil(() -> row(lv, "Academic Affairs Office") != null);
        int rows = lv.getAdapter().getCount();
        Failures failures = new Failures();
        EventBus.getDefault().register(failures);
        EventBus.getDefault().post(new InsertOrUpdatePlMsgGroupAndPlMsgEvent(group).setExtraAction(ExtraAction.EXIT_PL_GROUP));
        EventBus.getDefault().unregister(failures);
        assertEquals(rows, lv.getAdapter().getCount());
        assertEquals(new ArrayList<>(), failures.thrown);
    }

    /** A meeting and a classroom event that reach the tab while its stored list is still loading throw nothing in the tab's handlers; the loaded list shows the stored meeting. */
    @Test
    public void meetingAndClassroomEventsWhileListLoads() throws Exception {
        SignIn.seedUser();
        Meeting meeting = (Meeting) MeetingBiz.retrieveServings(1001, true, 0, "", Integer.MAX_VALUE, 0, "campus").get(0);
        MeetingDao.getInstance().insertOrUpdateServing(meeting);
        Classroom classroom = (Classroom) ClassroomBiz.retrieveServings(1001, true, 0, "", Integer.MAX_VALUE, "campus").get(0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // holds the serial queue of local tasks, so the tab's load of the stored list waits behind it
        CountDownLatch loading = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                loading.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        MessageFragment fragment = new MessageFragment();
        Failures failures = new Failures();
        try {
            main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
            EventBus.getDefault().register(failures);
            EventBus.getDefault().post(new InsertOrUpdateMeetingAndMeetingMessageEvent(meeting, null));
            EventBus.getDefault().post(new InsertOrUpdateClassroomAndClassroomMessageEvent(classroom, null));
            EventBus.getDefault().unregister(failures);
        } finally {
            loading.countDown();
        }
        assertEquals(new ArrayList<>(), failures.thrown);
        ListView lv = fragment.getView().findViewById(R.id.lv_msg_group);
        String meetings = RuntimeEnvironment.getApplication().getString(R.string.app_meeting);
        AppHosts.idleUntil(() -> row(lv, meetings) != null);
    }

    /** Clearing the badges resets the stored unread count of every listed chat and folded meeting, also when a letter in a listed chat re-sorts the list while the stored counts are being reset. */
    @Test
    public void clearingBadgesResetsEveryStoredCount() throws Exception {
        SignIn.seedUser();
        Pushes.addWangFang(hosts);
        Pushes.startIm();
        hosts.backend().sendLetter(2, 1001, "see you at three", 1);
        hosts.backend().sendLetter(3, 1001, "room 204", 1);
        assertEquals(2, Pushes.deliver(hosts, BackendStub.userIdTopic(1001), 0));
        AppHosts.idleUntil(() -> storedGroup("Teacher Lin") != null && storedGroup("Wang Fang") != null);
        Meeting meeting = (Meeting) MeetingBiz.retrieveServings(1001, true, 0, "", Integer.MAX_VALUE, 0, "campus").get(0);
        meeting.setNewMessageCount(2);
        MeetingDao.getInstance().insertOrUpdateServing(meeting);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MessageFragment fragment = new MessageFragment();
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        ListView lv = fragment.getView().findViewById(R.id.lv_msg_group);
        AppHosts.idleUntil(() -> row(lv, "Teacher Lin") != null && row(lv, "Wang Fang") != null);

        // the stored reset waits at the first chat until the letter has re-sorted the list
        synchronized (PLMsgGroupDao.getInstance()) {
            fragment.clearNewMessage();
            AppHosts.idleUntil(() -> blockedIn("resetUnreadCount"));
            EventBus.getDefault().post(new InsertOrUpdatePlMsgGroupAndPlMsgEvent(letterGroup()));
        }
        AppHosts.idleUntil(() -> storedGroup("Teacher Lin").getNewMessageCount() == 0
                && storedGroup("Wang Fang").getNewMessageCount() == 0
                && MeetingDao.getInstance().getAllUnreadCount() == 0);
    }

    private static PLMessage storedGroup(String title) {
        for (MessageGroup g : PLMsgGroupDao.getInstance().getPlMsgGroups()) {
            if (title.equals(g.getGroupTitle())) return (PLMessage) g;
        }
        return null;
    }

    /** Whether a thread waits for a lock inside the named method. */
    private static boolean blockedIn(String method) {
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            if (e.getKey().getState() != Thread.State.BLOCKED) continue;
            for (StackTraceElement f : e.getValue()) {
                if (method.equals(f.getMethodName())) return true;
            }
        }
        return false;
    }

    /** Collects what subscribers threw (EventBus catches it and posts it as a SubscriberExceptionEvent). */
    public static class Failures {
        final List<Throwable> thrown = new ArrayList<>();

        @Subscribe
        public void onFailure(SubscriberExceptionEvent e) {
            thrown.add(e.throwable);
        }
    }

    /** An empty folding wrapper ahead of a group takes no row: the one row shows that group. */
    @Test
    public void emptyWrapperBeforeGroupIsSkipped() throws Exception {
        SignIn.seedUser();
        Serving s = new Serving();
        s.setName("Library");
        List<BaseModel> list = new ArrayList<>(Arrays.asList(new FoldingMessageWrapper(0, new ArrayList<>()), s));
        Context c = RuntimeEnvironment.getApplication();
        MessageGroupAdapter a = new MessageGroupAdapter(list, c);
        assertEquals(1, a.getCount());
        View v = a.getView(0, null, new ListView(c));
        assertEquals("Library", ((TextView) v.findViewById(R.id.tv_title)).getText().toString());
    }

    private static View row(ListView lv, String title) {
        for (int i = lv.getHeaderViewsCount(); i < lv.getAdapter().getCount(); i++) {
            View v = lv.getAdapter().getView(i, null, lv);
            if (title.equals(((TextView) v.findViewById(R.id.tv_title)).getText().toString())) return v;
        }
        return null;
    }
}
