package com.talnetec.ixvaren.ui.message.notice_center;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.model.NoticeCenterMessage;
import com.talnetec.ixvaren.stub.BackendStub;
import com.talnetec.ixvaren.testing.AppHosts;
import com.talnetec.ixvaren.testing.SignIn;
import com.talnetec.ixvaren.ui.message.Pushes;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NoticeCenterJobTest {

    @Rule
    public final AppHosts hosts = new AppHosts();

    /** J7: with nothing stored the notice center loads the history from the server; a pushed notice joins the open list without a notification. */
    @Test
    public void historyFromServerThenPushedNotice() throws Exception {
        SignIn.seedUser();
        Pushes.startIm();
        Pushes.post(hosts, "stub/notice", "to_uid", "1001", "title", "Library", "message", "Your book is due");
        NoticeCenterMessageListActivity notices = Robolectric.buildActivity(NoticeCenterMessageListActivity.class).setup().get();
        ListView lv = notices.findViewById(R.id.lv);
        AppHosts.idleUntil(() -> has(lv.getAdapter(), "Your book is due"));

        Pushes.post(hosts, "stub/notice", "to_uid", "1001", "title", "Exams", "message", "Exam week starts Monday");
        Pushes.deliver(hosts, BackendStub.userIdTopic(1001), 1);
        AppHosts.idleUntil(() -> has(lv.getAdapter(), "Exam week starts Monday"));
        // The open list is in the foreground: no notification for it.
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    static boolean has(ListAdapter adapter, String message) {
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof NoticeCenterMessage && message.equals(((NoticeCenterMessage) item).getMessage())) return true;
        }
        return false;
    }
}
