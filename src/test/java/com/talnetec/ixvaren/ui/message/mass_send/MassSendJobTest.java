package com.talnetec.ixvaren.ui.message.mass_send;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.local.data.MassSendDao;
import com.talnetec.ixvaren.model.Struct;
import com.talnetec.ixvaren.testing.AppHosts;
import com.talnetec.ixvaren.testing.SignIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MassSendJobTest {

    @Rule
    public final AppHosts hosts = new AppHosts();

    /** J9: a text mass-sent to a class (as the structure picker hands it over) reaches its members and is kept in the history. */
    @Test
    public void massSendReachesMembersAndIsKept() throws Exception {
        SignIn.seedUser();
        ArrayList<Struct> structs = new Gson().fromJson("[{\"jid\":\"class_11\",\"name\":\"CS 2026-1\",\"type\":\"class\","
                + "\"is_org\":true,\"user_list\":[{\"jid\":\"T0002\",\"name\":\"Teacher Lin\",\"status\":1,\"user\":{\"id\":2,\"username\":\"Teacher Lin\"}},"
                + "{\"jid\":\"20260001\",\"name\":\"Chen Yu\",\"status\":1,\"user\":{\"id\":1001,\"username\":\"Chen Yu\"}}]}]",
                new TypeToken<ArrayList<Struct>>() {
                }.getType());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CreateMassSendActivity.class).putExtra("struct_list", structs);
        CreateMassSendActivity send = Robolectric.buildActivity(CreateMassSendActivity.class, intent).setup().get();
        ((EditText) send.findViewById(R.id.edt_content)).setText("Class meeting moved to Friday");
        send.findViewById(R.id.btn_send).performClick();

        AppHosts.idleUntil(() -> !MassSendDao.getInstance().getHistoryList().isEmpty());
        assertEquals(1, hosts.store().pushes().size());
        JsonObject push = hosts.store().pushes().get(0);
        assertEquals("talnetec/uid_2", push.get("topic").getAsString());
        assertEquals("Class meeting moved to Friday", push.getAsJsonObject("payload").getAsJsonObject("data").get("content").getAsString());
    }
}
