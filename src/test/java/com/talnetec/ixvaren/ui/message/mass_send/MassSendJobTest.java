/*
 * Checks mass sending in two tests. One test builds the structure list that the picker would pass
 * and sends from the compose screen. The other walks from the history to the picker and a class
 * row, and ends at the compose intent. Results are read from the host rule's recorded pushes, the
 * mass-send DAO's history and the started intents, with idleUntil wherever a screen loads or sends
 * in the background.
 */
package com.talnetec.ixvaren.ui.message.mass_send;

import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.local.data.MassSendDao;
import com.talnetec.ixvaren.model.Struct;
import com.talnetec.ixvaren.testing.AppHosts;
import com.talnetec.ixvaren.testing.SignIn;
import com.talnetec.ixvaren.ui.message.fragment.MassSendStructFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MassSendJobTest {

    @Rule
    public final AppHosts hosts = new AppHosts();

    /** A text mass-sent to a class (as the structure picker hands it over) reaches its members and is kept in the history. */
    @Test
    public void massSendReachesMembersAndIsKept() throws Exception {
        SignIn.seedUser();
        // Gson parses one class with two members, user ids 2 and 1001. TypeToken keeps the
        // ArrayList<Struct> element type, which erasure would otherwise lose.
        ArrayList<Struct> structs = new Gson().fromJson("[{\"jid\":\"class_11\",\"name\":\"CS 2026-1\",\"type\":\"class\","
                + "\"is_org\":true,\"user_list\":[{\"jid\":\"T0002\",\"name\":\"Teacher Lin\",\"status\":1,\"user\":{\"id\":2,\"username\":\"Teacher Lin\"}},"
                + "{\"jid\":\"20260001\",\"name\":\"Chen Yu\",\"status\":1,\"user\":{\"id\":1001,\"username\":\"Chen Yu\"}}]}]",
                new TypeToken<ArrayList<Struct>>() {
                }.getType());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CreateMassSendActivity.class).putExtra("struct_list", structs);
        CreateMassSendActivity send = Robolectric.buildActivity(CreateMassSendActivity.class, intent).setup().get();
        ((EditText) send.findViewById(R.id.edt_content)).setText("Class meeting moved to Friday");
        send.findViewById(R.id.btn_send).performClick();

        // The history entry is awaited first, so the pushes are only checked after the send has
        // finished.
        AppHosts.idleUntil(() -> !MassSendDao.getInstance().getHistoryList().isEmpty());
        // Exactly one push is expected even though two members are listed, and it goes to user 2's
        // topic rather than to 1001.
        assertEquals(1, hosts.store().pushes().size());
        JsonObject push = hosts.store().pushes().get(0);
        assertEquals("talnetec/uid_2", push.get("topic").getAsString());
        assertEquals("Class meeting moved to Friday", push.getAsJsonObject("payload").getAsJsonObject("data").get("content").getAsString());
    }

    /** "new" in the history opens the structure picker; a class picked under "students by class" (its members loaded, the count shown) goes to the send screen. */
    @Test
    public void pickClassForMassSend() throws Exception {
        SignIn.seedUser();
        MassSendHistoryActivity history = Robolectric.buildActivity(MassSendHistoryActivity.class).setup().get();
        history.findViewById(R.id.btn_create_new_mass_send).performClick();
        MassSendStuctActivity picker = Robolectric.buildActivity(MassSendStuctActivity.class,
                shadowOf(history).getNextStartedActivity()).setup().get();
        picker.findViewById(R.id.item_find_stu_by_class).performClick();
        // Idling the main looper lets the first picker level's fragment transaction run, so its
        // view exists before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // fragmentCache has no accessor here, so it is read by reflection; index 0 is the level
        // that the class button opened.
        List<MassSendStructFragment> levels = ReflectionHelpers.getField(picker, "fragmentCache");
        ListView lv = levels.get(0).getView().findViewById(R.id.lv);
        AppHosts.idleUntil(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > lv.getHeaderViewsCount());
        int at = lv.getHeaderViewsCount();
        while (!"Computer Science Class 2026-1".equals(((TextView) lv.getAdapter().getView(at, null, lv).findViewById(R.id.tv_name)).getText().toString())) at++;
        // row is an effectively final copy of at, so the lambda below can use it.
        int row = at;
        lv.getAdapter().getView(row, null, lv).performClick();
        // The member count view becomes visible once the class's members are loaded, and only
        // after that is the send screen opened.
        AppHosts.idleUntil(() -> lv.getAdapter().getView(row, null, lv).findViewById(R.id.tv_inited_count).getVisibility() == View.VISIBLE);

        picker.findViewById(R.id.header_right).performClick();
        Intent send = shadowOf(picker).getNextStartedActivity();
        assertEquals(CreateMassSendActivity.class.getName(), send.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        ArrayList<Struct> picked = (ArrayList<Struct>) send.getSerializableExtra("struct_list");
        assertEquals(1, picked.size());
        assertEquals("org_11", picked.get(0).getJid());
    }
}
