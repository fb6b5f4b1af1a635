package com.talnetec.ixvaren.ui.message.serving;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.local.data.ServingDao;
import com.talnetec.ixvaren.model.ServingMessage;
import com.talnetec.ixvaren.testing.AppHosts;
import com.talnetec.ixvaren.testing.SignIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServingJobTest {

    @Rule
    public final AppHosts hosts = new AppHosts();

    /** J4: subscribe in the serving list, open the chat, tap a keyword menu: the account answers in the chat; unsubscribe again. */
    @Test
    public void subscribeOpenChatAndUseMenu() throws Exception {
        SignIn.seedUser();
        Intent start = new Intent().putExtra("app_id", "campus").putExtra("key_boolean", true);
        ServingListActivity list = Robolectric.buildActivity(ServingListActivity.class,
                start.setClassName("com.talnetec.ixvaren", ServingListActivity.class.getName())).setup().get();
        ExpandableListView lv = list.findViewById(R.id.lv);
        AppHosts.idleUntil(() -> lv.getExpandableListAdapter() != null);
        View row = lv.getExpandableListAdapter().getChildView(0, 0, true, null, lv);
        assertEquals("Library Service", ((TextView) row.findViewById(R.id.tv_serving_name)).getText().toString());
        row.findViewById(R.id.btn_serving_item_state).performClick();
        AppHosts.idleUntil(() -> !ServingDao.getInstance().getServings().isEmpty());

        lv.getExpandableListAdapter().getChildView(0, 0, true, null, lv).performClick();
        Intent chatIntent = shadowOf(list).getNextStartedActivity();
        assertEquals(ServingMessageActivity1.class.getName(), chatIntent.getComponent().getClassName());
        ServingMessageActivity1 chat = Robolectric.buildActivity(ServingMessageActivity1.class, chatIntent).setup().get();
        ListView lvSm = chat.findViewById(R.id.lv_sm);
        AppHosts.idleUntil(() -> lvSm.getAdapter() != null && contains(lvSm.getAdapter(), "Welcome to the library service"));

        ViewGroup menus = chat.findViewById(R.id.ll_menu_operation);
        menus.getChildAt(0).performClick();
        AppHosts.idleUntil(() -> contains(lvSm.getAdapter(), "Timetable"));

        // Unsubscribing in the list drops the serving locally.
        lv.getExpandableListAdapter().getChildView(0, 0, true, null, lv).findViewById(R.id.btn_serving_item_state).performClick();
        AppHosts.idleUntil(() -> ServingDao.getInstance().getServings().isEmpty());
    }

    static boolean contains(ListAdapter adapter, String content) {
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof ServingMessage && content.equals(((ServingMessage) item).getContent())) return true;
        }
        return false;
    }
}
