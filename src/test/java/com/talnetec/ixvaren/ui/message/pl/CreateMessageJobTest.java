package com.talnetec.ixvaren.ui.message.pl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.talnetec.ixvaren.AppConfig;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.local.data.RecentlyContactDao;
import com.talnetec.ixvaren.model.PLMessage;
import com.talnetec.ixvaren.model.PersonalLetter;
import com.talnetec.ixvaren.model.User;
import com.talnetec.ixvaren.testing.AppHosts;
import com.talnetec.ixvaren.testing.SignIn;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CreateMessageJobTest {

    @Rule
    public final AppHosts hosts = new AppHosts();

    /** J3: a received letter is forwarded to a recent contact picked in the member picker. */
    @Test
    public void forwardLetterToRecentContact() throws Exception {
        SignIn.seedUser();
        RecentlyContactDao.getInstance().insertOrUpdate(new User(2, "Teacher Lin", ""));
        JsonObject received = hosts.backend().sendLetter(2, 1001, "the exam room is B204", 1);
        PersonalLetter letter = new PersonalLetter(new JSONObject(received.toString()), true);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CreateMessageActivity.class)
                .putExtra(AppConfig.ActionCode.ACTION_KEY, 61).putExtra("personal_letter", letter);
        CreateMessageActivity picker = Robolectric.buildActivity(CreateMessageActivity.class, intent).setup().get();
        ListView contacts = picker.findViewById(R.id.lv_contact);
        AppHosts.idleUntil(() -> contacts.getAdapter() != null && contacts.getAdapter().getCount() > contacts.getHeaderViewsCount());
        contacts.getAdapter().getView(contacts.getHeaderViewsCount(), null, contacts).performClick();
        picker.findViewById(R.id.btn_ok).performClick();

        AppHosts.idleUntil(() -> hosts.store().pushes().size() > 1);
        List<JsonObject> pushes = hosts.store().pushes();
        JsonObject forwarded = pushes.get(pushes.size() - 1);
        assertEquals("talnetec/uid_2", forwarded.get("topic").getAsString());
        assertEquals("the exam room is B204", forwarded.getAsJsonObject("payload").getAsJsonObject("data").get("content").getAsString());
    }

    /** J3: a new chat with one picked member opens locally (negative id) with no server call until a letter is sent. */
    @Test
    public void newChatWithOneMemberOpensLocally() throws Exception {
        SignIn.seedUser();
        RecentlyContactDao.getInstance().insertOrUpdate(new User(2, "Teacher Lin", ""));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CreateMessageActivity.class)
                .putExtra(AppConfig.ActionCode.ACTION_KEY, 57);
        CreateMessageActivity picker = Robolectric.buildActivity(CreateMessageActivity.class, intent).setup().get();
        ListView contacts = picker.findViewById(R.id.lv_contact);
        AppHosts.idleUntil(() -> contacts.getAdapter() != null && contacts.getAdapter().getCount() > contacts.getHeaderViewsCount());
        contacts.getAdapter().getView(contacts.getHeaderViewsCount(), null, contacts).performClick();
        picker.findViewById(R.id.btn_ok).performClick();

        Intent[] chat = new Intent[1];
        AppHosts.idleUntil(() -> (chat[0] = shadowOf(picker).getNextStartedActivity()) != null);
        assertEquals(PersonalLetterListActivity.class.getName(), chat[0].getComponent().getClassName());
        PLMessage group = (PLMessage) chat[0].getSerializableExtra("pl_group");
        assertTrue(group.getGroupId() < 0);
        assertEquals("Teacher Lin", group.getGroupTitle());
        assertEquals(0, hosts.store().pushes().size());
    }
}
