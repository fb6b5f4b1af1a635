/*
 * Covers notices in two tests. The first loads the history into the notice list and then has a
 * live push join the open list. The second checks unread counts on the main screen's Messages tab
 * and on the notice center row. Notices are posted to the test backend with Pushes.post and handed
 * to the app with Pushes.deliver on user 1001's topic, after Pushes.startIm; the lists and badges
 * are then polled with idleUntil.
 */
package com.talnetec.ixvaren.ui.message.notice_center;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.model.NoticeCenter;
import com.talnetec.ixvaren.model.NoticeCenterMessage;
import com.talnetec.ixvaren.stub.BackendStub;
import com.talnetec.ixvaren.testing.AppHosts;
import com.talnetec.ixvaren.testing.SignIn;
import com.talnetec.ixvaren.ui.MainActivity;
import com.talnetec.ixvaren.ui.main.model.MainTabItemTag;
import com.talnetec.ixvaren.ui.message.Pushes;
import com.talnetec.ixvaren.util.poll.PollHelper;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NoticeCenterJobTest {

    @Rule
    public final AppHosts hosts = new AppHosts();

    @After
    public void stopPolling() {
        // PollHelper is a singleton, so stopping it after each test keeps polling started in one
        // test from running into the next.
        PollHelper.getInstance().stopPoll();
    }

    /** With nothing stored the notice center loads the history from the server; a pushed notice joins the open list without a notification. */
    @Test
    public void historyFromServerThenPushedNotice() throws Exception {
        SignIn.seedUser();
        Pushes.startIm();
        // The first notice is posted before the list opens and is never delivered, so it can only
        // appear through the list's load from the server.
        Pushes.post(hosts, "stub/notice", "to_uid", "1001", "title", "Library", "message", "Your book is due");
        NoticeCenterMessageListActivity notices = Robolectric.buildActivity(NoticeCenterMessageListActivity.class).setup().get();
        ListView lv = notices.findViewById(R.id.lv);
        AppHosts.idleUntil(() -> has(lv.getAdapter(), "Your book is due"));

        Pushes.post(hosts, "stub/notice", "to_uid", "1001", "title", "Exams", "message", "Exam week starts Monday");
        // This notice is delivered to the signed-in user's topic while the list is open, so it
        // arrives by push rather than by reload.
        Pushes.deliver(hosts, BackendStub.userIdTopic(1001), 1);
        AppHosts.idleUntil(() -> has(lv.getAdapter(), "Exam week starts Monday"));
        // The open list is in the foreground: no notification for it.
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    /** Two notices pushed while the apps tab is shown count 2 on the Messages tab, and on the notice center's row once the tab is opened. */
    @Test
    public void noticesBeforeTheMessagesTabOpensCountTwo() throws Exception {
        SignIn.seedUser();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ReflectionHelpers.callInstanceMethod(main, "onPreInit"); // behind the signature check, as MainActivityTest does
        Pushes.startIm();
        Pushes.post(hosts, "stub/notice", "to_uid", "1001", "title", "Library", "message", "Your book is due");
        Pushes.post(hosts, "stub/notice", "to_uid", "1001", "title", "Exams", "message", "Exam week starts Monday");
        // Both notices are delivered before the Messages tab is opened, and the call's result of 2
        // confirms that both went out.
        assertEquals(2, Pushes.deliver(hosts, BackendStub.userIdTopic(1001), 0));
        // Child 1 of the tab bar is the Messages tab; its badge view shows the unread count.
        View messageTab = ((LinearLayout) main.findViewById(R.id.ll_main_tabs)).getChildAt(1);
        TextView badge = messageTab.findViewById(R.id.tv_main_tab_new_msg_count);
        AppHosts.idleUntil(() -> badge.getVisibility() == View.VISIBLE && "2".equals(badge.getText().toString()));

        messageTab.performClick();
        // Clicking the tab shows the fragment tagged MESSAGE, whose list holds the conversation
        // rows.
        ListView lv = main.getSupportFragmentManager().findFragmentByTag(MainTabItemTag.MESSAGE.name()).getView().findViewById(R.id.lv_msg_group);
        int at = 0;
        while (!(lv.getAdapter().getItem(at) instanceof NoticeCenter)) at++;
        assertEquals("2", ((TextView) lv.getAdapter().getView(at, null, lv).findViewById(R.id.tv_new_msg_count)).getText().toString());
    }

    /**
     * Matches NoticeCenterMessage rows by their message text. A null adapter gives false, so the
     * method can be polled before the list is set up.
     */
    static boolean has(ListAdapter adapter, String message) {
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof NoticeCenterMessage && message.equals(((NoticeCenterMessage) item).getMessage())) return true;
        }
        return false;
    }
}
