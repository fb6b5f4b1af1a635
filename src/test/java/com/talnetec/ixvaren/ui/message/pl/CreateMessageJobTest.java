/*
 * Drives the letter picker, member grid, title and share screens under Robolectric against the
 * AppHosts backend, then checks the backend's recorded pushes or the local group DAO. Each picker
 * test first seeds one or more recent contacts, waits until the contact list has a row past its
 * headers, ticks the first contact and presses OK. The action code placed in the starting intent
 * decides which flow follows: sending a letter on, opening a chat, creating a group or sharing
 * text. Results are read from the next started activity's "pl_group" extra, from each push's topic
 * and payload content, or from the stored group.
 */
package com.talnetec.ixvaren.ui.message.pl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.talnetec.ixvaren.AppConfig;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.PersonalLetterBiz;
import com.talnetec.ixvaren.local.data.PLMsgGroupDao;
import com.talnetec.ixvaren.local.data.RecentlyContactDao;
import com.talnetec.ixvaren.model.PLMessage;
import com.talnetec.ixvaren.model.PersonalLetter;
import com.talnetec.ixvaren.model.PersonalLetterStruct;
import com.talnetec.ixvaren.model.User;
import com.talnetec.ixvaren.testing.AppHosts;
import com.talnetec.ixvaren.testing.SignIn;
import com.talnetec.ixvaren.ui.message.Pushes;
import com.talnetec.ixvaren.util.CommonOperation;
import com.talnetec.ixvaren.util.ui.FloatingSoftKeyboardView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CreateMessageJobTest {

    /**
     * The rule supplies the backend and its push store, which the tests inspect for the topic and
     * content of each letter the app sent.
     */
    @Rule
    public final AppHosts hosts = new AppHosts();

    /** A received letter is forwarded to a recent contact picked in the member picker. */
    @Test
    public void forwardLetterToRecentContact() throws Exception {
        SignIn.seedUser();
        // One seeded recent contact gives the picker exactly one contact row to tick after its
        // headers.
        RecentlyContactDao.getInstance().insertOrUpdate(new User(2, "Teacher Lin", ""));
        JsonObject received = hosts.backend().sendLetter(2, 1001, "the exam room is B204", 1);
        // The backend's reply for the letter it just created is parsed into the PersonalLetter
        // handed to the picker as an extra.
        PersonalLetter letter = new PersonalLetter(new JSONObject(received.toString()), true);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CreateMessageActivity.class)
                .putExtra(AppConfig.ActionCode.ACTION_KEY, 61).putExtra("personal_letter", letter);
        CreateMessageActivity picker = Robolectric.buildActivity(CreateMessageActivity.class, intent).setup().get();
        ListView contacts = picker.findViewById(R.id.lv_contact);
        // The contact list fills asynchronously and header rows come first, so a count above the
        // header count means at least one contact row is present.
        AppHosts.idleUntil(() -> contacts.getAdapter() != null && contacts.getAdapter().getCount() > contacts.getHeaderViewsCount());
        // Clicking the row view built by getView ticks that contact, the same way pickFirstContact
        // does.
        contacts.getAdapter().getView(contacts.getHeaderViewsCount(), null, contacts).performClick();
        picker.findViewById(R.id.btn_ok).performClick();

        // sendLetter already recorded one push to user 1001, so a second push means the forwarded
        // letter arrived, and it is the last one.
        AppHosts.idleUntil(() -> hosts.store().pushes().size() > 1);
        List<JsonObject> pushes = hosts.store().pushes();
        JsonObject forwarded = pushes.get(pushes.size() - 1);
        assertEquals("talnetec/uid_2", forwarded.get("topic").getAsString());
        // Letter pushes keep the text directly under payload.data.content, unlike relation
        // messages, which nest it under data.message.
        assertEquals("the exam room is B204", forwarded.getAsJsonObject("payload").getAsJsonObject("data").get("content").getAsString());
    }

    /** A new chat with one picked member opens locally (negative id) with no server call until a letter is sent. */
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

        // A one-element array lets the polling lambda hand the started intent out of the wait.
        Intent[] chat = new Intent[1];
        AppHosts.idleUntil(() -> (chat[0] = shadowOf(picker).getNextStartedActivity()) != null);
        assertEquals(PersonalLetterListActivity.class.getName(), chat[0].getComponent().getClassName());
        PLMessage group = (PLMessage) chat[0].getSerializableExtra("pl_group");
        assertTrue(group.getGroupId() < 0);
        assertEquals("Teacher Lin", group.getGroupTitle());
        // Zero pushes shows that opening the chat by itself sent nothing to the backend.
        assertEquals(0, hosts.store().pushes().size());
    }

    /** Members added to a one-to-one chat from its member grid make a group on the server; its chat opens with all of them, and its creator writes in it. */
    @Test
    public void addMemberTurnsChatIntoGroup() throws Exception {
        SignIn.seedUser();
        Pushes.addWangFang(hosts);
        RecentlyContactDao.getInstance().insertOrUpdate(new User(3, "Wang Fang", ""));
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        // sendPersonalLetter starts the one-to-one chat from a plain Activity; that started intent
        // then builds the chat screen.
        CommonOperation.sendPersonalLetter(from, new User(2, "Teacher Lin", ""));
        PersonalLetterListActivity chat = Robolectric.buildActivity(PersonalLetterListActivity.class,
                shadowOf(from).getNextStartedActivity()).setup().get();
        // The header's right action opens the chat's member settings, read back as the next
        // started activity.
        chat.onClickHeaderRight();
        PlMessageMembersActivity settings = Robolectric.buildActivity(PlMessageMembersActivity.class,
                shadowOf(chat).getNextStartedActivity()).setup().get();
        GridView grid = settings.findViewById(R.id.gv_members);
        // Clicking grid position 1 (id 1) starts the picker, and the assertion pins the action
        // code that intent carries.
        grid.performItemClick(null, 1, 1);
        Intent add = shadowOf(settings).getNextStartedActivity();
        assertEquals(58, add.getIntExtra(AppConfig.ActionCode.ACTION_KEY, 0));

        CreateMessageActivity picker = Robolectric.buildActivity(CreateMessageActivity.class, add).setup().get();
        pickFirstContact(picker);
        Intent[] group = new Intent[1];
        AppHosts.idleUntil(() -> (group[0] = shadowOf(picker).getNextStartedActivity()) != null);
        PLMessage created = (PLMessage) group[0].getSerializableExtra("pl_group");
        // A positive id means the backend created the group; its three members are the signed-in
        // user and users 2 and 3.
        assertTrue(created.getGroupId() > 0);
        assertEquals(2, created.getType());
        assertEquals(3, created.getMemberList().size());

        PersonalLetterListActivity groupChat = Robolectric.buildActivity(PersonalLetterListActivity.class, group[0]).setup().get();
        ((FloatingSoftKeyboardView) groupChat.findViewById(R.id.floating_soft_keyboard_view)).getEtContent().setText("hello both");
        groupChat.send();
        PersonalLetterJobTest.awaitStored(groupChat, 1);
        List<String> to = new ArrayList<>();
        // Every recorded push must carry the group letter's text, so creating the group itself
        // recorded no push.
        for (JsonObject push : hosts.store().pushes()) {
            assertEquals("hello both", push.getAsJsonObject("payload").getAsJsonObject("data").get("content").getAsString());
            to.add(push.get("topic").getAsString());
        }
        // Sorting makes the check independent of the order of sending; the expected list holds one
        // push each for users 2 and 3 and none for the sender.
        Collections.sort(to);
        assertEquals("[talnetec/uid_2, talnetec/uid_3]", to.toString());
    }

    /** A group chat renamed on its title screen: the screen closes and the stored group has the new title. */
    @Test
    public void renameGroupChat() throws Exception {
        SignIn.seedUser();
        Pushes.addWangFang(hosts);
        // The group for users 2 and 3 is made on the backend and stored locally, so the title
        // screen's save can be checked through getPlMsgByGroupId.
        PersonalLetterStruct made = PersonalLetterBiz.createForPush("2,3", 0, "", "", "", null);
        PLMsgGroupDao.getInstance().insertOrUpdateOnePlMsgGroup(made.getPLMessage());
        PlMessageTitleModifyActivity rename = Robolectric.buildActivity(PlMessageTitleModifyActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PlMessageTitleModifyActivity.class)
                        .putExtra("pl_group", made.getPLMessage())).setup().get();
        ((EditText) rename.findViewById(R.id.edt_pl_group_title)).setText("Exam study group");
        rename.onClickHeaderRight();
        // Polling isFinishing lets the screen's save complete before the stored title is read.
        AppHosts.idleUntil(rename::isFinishing);
        assertEquals("Exam study group", PLMsgGroupDao.getInstance().getPlMsgByGroupId(made.getPLMessage().getGroupId()).getGroupTitle());
    }

    /** Shared text goes with the comment typed in the share dialog to the picked contact. */
    @Test
    public void shareTextWithComment() throws Exception {
        SignIn.seedUser();
        RecentlyContactDao.getInstance().insertOrUpdate(new User(2, "Teacher Lin", ""));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CreateMessageActivity.class)
                .putExtra(AppConfig.ActionCode.ACTION_KEY, 59).putExtra("key_string", "Exam timetable");
        CreateMessageActivity picker = Robolectric.buildActivity(CreateMessageActivity.class, intent).setup().get();
        pickFirstContact(picker);
        // The comment field is the dialog's custom view, reached through the dialog's private
        // mAlert and mView fields by reflection.
        AlertDialog comment = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ReflectionHelpers.getField(ReflectionHelpers.getField(comment, "mAlert"), "mView")).setText("please read: ");
        comment.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        AppHosts.idleUntil(() -> !hosts.store().pushes().isEmpty());
        JsonObject push = hosts.store().pushes().get(0);
        assertEquals("talnetec/uid_2", push.get("topic").getAsString());
        // The typed comment "please read: " loses its trailing space and is joined directly to the
        // shared text, giving "please read:Exam timetable".
        assertEquals("please read:Exam timetable", push.getAsJsonObject("payload").getAsJsonObject("data").get("content").getAsString());
        AppHosts.idleUntil(picker::isFinishing);
        // The picker closes and its latest toast shows the share_succeed string.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.share_succeed), ShadowToast.getTextOfLatestToast());
    }

    /** Ticks the first recent contact in the picker and presses OK. */
    private static void pickFirstContact(CreateMessageActivity picker) throws Exception {
        ListView contacts = picker.findViewById(R.id.lv_contact);
        // The same wait as in the forward test: a contact row exists once the count exceeds the
        // header rows.
        AppHosts.idleUntil(() -> contacts.getAdapter() != null && contacts.getAdapter().getCount() > contacts.getHeaderViewsCount());
        contacts.getAdapter().getView(contacts.getHeaderViewsCount(), null, contacts).performClick();
        picker.findViewById(R.id.btn_ok).performClick();
    }
}
