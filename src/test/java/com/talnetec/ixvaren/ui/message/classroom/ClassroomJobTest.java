/*
 * Drives the classroom flow end to end under Robolectric. The course list opens a course's detail
 * screen, and the detail screen's header action subscribes to the course. The chat for the stored
 * course then shows the messages the server kept. Each step waits with AppHosts.idleUntil on state
 * that the previous step produces, so the list, detail and chat must run in that order. has
 * filters adapter rows to messages with a positive id, which separates rows the server stored from
 * rows shown only locally.
 */
package com.talnetec.ixvaren.ui.message.classroom;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.local.data.ClassroomDao;
import com.talnetec.ixvaren.model.ClassroomMessage;
import com.talnetec.ixvaren.testing.AppHosts;
import com.talnetec.ixvaren.testing.SignIn;
import com.talnetec.ixvaren.util.ui.FloatingSoftKeyboardView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClassroomJobTest {

    @Rule
    public final AppHosts hosts = new AppHosts();

    /** A course from the list is subscribed on its detail screen; a question sent in its chat shows there as the server kept it (positive id). */
    @Test
    public void subscribeOnDetailThenChat() throws Exception {
        SignIn.seedUser();
        Intent listIntent = new Intent(RuntimeEnvironment.getApplication(), ClassroomListActivity.class)
                .putExtra("app_id", "campus").putExtra("key_boolean", true);
        ClassroomListActivity list = Robolectric.buildActivity(ClassroomListActivity.class, listIntent).setup().get();
        ListView lv = list.findViewById(R.id.mlv_serving);
        // The adapter may be unset, or may hold only header rows, while the list loads. Waiting
        // for one row past the headers makes sure a course row exists to click.
        AppHosts.idleUntil(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > lv.getHeaderViewsCount());
        // Header views come first in the adapter, so position getHeaderViewsCount() is the first
        // course row.
        lv.getAdapter().getView(lv.getHeaderViewsCount(), null, lv).performClick();
        Intent detailIntent = shadowOf(list).getNextStartedActivity();
        assertEquals(ClassroomDetailActivity.class.getName(), detailIntent.getComponent().getClassName());
        ClassroomDetailActivity detail = Robolectric.buildActivity(ClassroomDetailActivity.class, detailIntent).setup().get();
        detail.findViewById(R.id.header_right).performClick();
        // Subscribing finishes in the background, and the DAO's servings stay empty until it does.
        // The chat below is built from the first entry of that list.
        AppHosts.idleUntil(() -> !ClassroomDao.getInstance().getServings().isEmpty());

        Intent chatIntent = new Intent(RuntimeEnvironment.getApplication(), ClassroomMessageActivity1.class)
                .putExtra("classroom", ClassroomDao.getInstance().getServings().get(0));
        ClassroomMessageActivity1 chat = Robolectric.buildActivity(ClassroomMessageActivity1.class, chatIntent).setup().get();
        ListView lvCm = chat.findViewById(R.id.lv_cm);
        // The welcome row is awaited before typing, so the question is sent on a chat that has
        // finished loading.
        AppHosts.idleUntil(() -> has(lvCm.getAdapter(), "Welcome to the course"));
        ((FloatingSoftKeyboardView) chat.findViewById(R.id.floating_soft_keyboard_view)).getEtContent().setText("Is there homework?");
        chat.send();
        AppHosts.idleUntil(() -> has(lvCm.getAdapter(), "Is there homework?"));
    }

    /**
     * Returns true for the first row that is a ClassroomMessage with an id above 0 and exactly the
     * given content. A null adapter ends the loop and gives false, so the method can be polled
     * before the list has an adapter.
     */
    static boolean has(ListAdapter adapter, String content) {
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof ClassroomMessage && ((ClassroomMessage) item).getId() > 0
                    && content.equals(((ClassroomMessage) item).getContent())) return true;
        }
        return false;
    }
}
