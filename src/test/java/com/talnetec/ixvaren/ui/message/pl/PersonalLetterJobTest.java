/*
 * Robolectric tests that drive the personal-letter chat screen end to end against the stub backend
 * and store held by the AppHosts rule. The tests cover sending text, a picture, a voice and a
 * cloud-disk file, receiving cards, voices and files, and loading history. Each test first seeds
 * the signed-in user (uid 1001, as the assertions expect). It then either opens a chat the way a
 * user card does, through open(), or builds PersonalLetterListActivity from a "pl_group" extra
 * found with group(). Sent letters are read back from the store's recorded pushes with typeData,
 * and uploads are checked by downloading their URLs. Received letters go through Pushes.post and
 * Pushes.deliver, and every asynchronous step is awaited with AppHosts.idleUntil polling a
 * condition.
 */
package com.talnetec.ixvaren.ui.message.pl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixvaren.android.utils.image.select.IImage;
import cn.ixvaren.android.utils.image.select.event.OnSelectImageMultipleEvent;
import cn.ixvaren.android.utils.image.select.impl.LocalImage;
import cn.ixvaren.android.view.voice.RecordVoiceView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.PersonalLetterBiz;
import com.talnetec.ixvaren.local.data.PLMsgDao;
import com.talnetec.ixvaren.local.data.PLMsgGroupDao;
import com.talnetec.ixvaren.model.MessageGroup;
import com.talnetec.ixvaren.model.PLMessage;
import com.talnetec.ixvaren.model.PersonalLetter;
import com.talnetec.ixvaren.stub.BackendStub;
import com.talnetec.ixvaren.ui.message.Pushes;
import com.talnetec.ixvaren.util.ui.WebAppActivity;
import com.talnetec.ixvaren.model.User;
import com.talnetec.ixvaren.stub.AppsHandlers;
import com.talnetec.ixvaren.testing.AppHosts;
import com.talnetec.ixvaren.testing.SignIn;
import com.talnetec.ixvaren.ui.home.app.cloud_disk.event.OnSelectedCloudFileOkEvent;
import com.talnetec.ixvaren.ui.home.app.cloud_disk.model.CloudNode;
import com.talnetec.ixvaren.util.CommonOperation;
import com.talnetec.ixvaren.util.ui.FloatingSoftKeyboardView;
import com.talnetec.ixvaren.util.ui.model.KeyboarkActionItem;
import com.talnetec.ixvaren.util.audio.ZYAudio;

import org.greenrobot.eventbus.EventBus;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PersonalLetterJobTest {

    /**
     * The tests seed and inspect the backend and store through this rule: hosts.store().pushes()
     * holds what the app published, and hosts.backend() serves uploads and letters.
     */
    @Rule
    public final AppHosts hosts = new AppHosts();

    /** A chat opened from a user's card; the typed letter reaches the addressee's topic. */
    @Test
    public void sendsLetterToUser() throws Exception {
        SignIn.seedUser();
        // Opening through open() gives the chat exactly the extras the real user-card path puts;
        // user 2 is the addressee whose topic is checked below.
        PersonalLetterListActivity chat = open(new User(2, "Teacher Lin", ""));
        FloatingSoftKeyboardView keyboard = chat.findViewById(com.talnetec.ixvaren.R.id.floating_soft_keyboard_view);
        keyboard.getEtContent().setText("hello teacher");
        chat.send();
        // Sending is asynchronous, so reading pushes.get(0) is only valid once at least one push
        // has been recorded.
        AppHosts.idleUntil(() -> !hosts.store().pushes().isEmpty());
        List<JsonObject> pushes = hosts.store().pushes();
        // The topic ends in the addressee's id, so "uid_2" proves the letter went to user 2 and
        // not to the sender.
        assertEquals("talnetec/uid_2", pushes.get(0).get("topic").getAsString());
        JsonObject letter = pushes.get(0).getAsJsonObject("payload").getAsJsonObject("data");
        assertEquals("hello teacher", letter.get("content").getAsString());
        assertEquals(1001, letter.get("from_uid").getAsInt());
        // This waits until the server has given the letter a message id, so that the send job's
        // last step finishes inside this test.
        awaitStored(chat, 1);
    }

    /** A picked picture, a recorded voice and a file picked from the cloud disk are uploaded (the file by a download key) and reach the addressee as one letter each. */
    @Test
    public void sendsPictureVoiceAndCloudFile() throws Exception {
        SignIn.seedUser();
        PersonalLetterListActivity chat = open(new User(2, "Teacher Lin", ""));

        // A real 64x64 JPEG is written to the cache directory so that the upload has a decodable
        // image file to send.
        File pic = new File(RuntimeEnvironment.getApplication().getCacheDir(), "board.jpg");
        Bitmap b = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(pic)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ArrayList<IImage> picked = new ArrayList<>();
        picked.add(new LocalImage(pic.getPath()));
        // The event carries the chat's own imageRequestId, read by reflection, which ties this
        // selection to the chat's pick request.
        EventBus.getDefault().post(new OnSelectImageMultipleEvent(ReflectionHelpers.getField(chat, "imageRequestId"), picked));
        // This is the first push of this test, so n is 1; the voice and the cloud file that follow
        // are pushes 2 and 3.
        JsonArray image = typeData(1);
        assertEquals("image", image.get(0).getAsJsonObject().get("type").getAsString());
        // A non-empty download from picurl shows the picture was actually uploaded and is served
        // back.
        assertTrue(download(image.get(0).getAsJsonObject().get("picurl").getAsString()).length() > 0);

        File voice = new File(RuntimeEnvironment.getApplication().getCacheDir(), "memo.amr");
        // The bytes are plain ASCII so the downloaded body can be compared as a string; download
        // decodes with ISO-8859-1, which leaves ASCII unchanged.
        Files.write(voice.toPath(), "#!AMR voice".getBytes(StandardCharsets.UTF_8));
        // The view's callback is taken by reflection and called as the recorder would call it at
        // the end of a recording; the 3 passed here comes back as value.duration.
        RecordVoiceView.RecordVoiceViewCallback recorded = ReflectionHelpers.getField(chat.findViewById(R.id.record_voice), "callback");
        recorded.onRecordFinshed(3, voice);
        JsonObject audio = typeData(2).get(0).getAsJsonObject().getAsJsonObject("value");
        assertEquals(3, audio.get("duration").getAsInt());
        assertEquals("#!AMR voice", download(audio.get("url").getAsString()));

        // The cloud node belongs to user 1001, and its last argument is the body that is later
        // downloaded from the letter's file url.
        JsonObject node = AppsHandlers.of(hosts.backend()).putCloudNode(1001, 0, "syllabus.txt", false, "Course outline");
        // Tapping the cloud-disk keyboard action starts the picker screen; the long "key_string"
        // extra of that intent is the request id the answer must carry.
        chat.onActionItemClick(new KeyboarkActionItem(0, R.string.keyboard_action_cloud_disk));
        long requestId = shadowOf(chat).getNextStartedActivity().getLongExtra("key_string", 0);
        // The node JSON is turned into a CloudNode with Gson so that the event holds the same
        // shape the picker would send.
        EventBus.getDefault().post(new OnSelectedCloudFileOkEvent(requestId,
                Collections.singletonList(new Gson().fromJson(node, CloudNode.class))));
        // For a cloud file, "data" is itself a JSON string, so it is parsed a second time to reach
        // the name and url.
        JsonObject file = JsonParser.parseString(typeData(3).get(0).getAsJsonObject().get("data").getAsString()).getAsJsonObject();
        assertEquals("syllabus.txt", file.get("name").getAsString());
        assertEquals("Course outline", download(file.get("url").getAsString()));
        // All three letters (picture, voice, file) must end with server message ids before the
        // test ends.
        awaitStored(chat, 3);
    }

    /** A light-app card received in a letter shows the title meant for this user; a tap opens its page in the web app screen. */
    @Test
    public void receivedCardOpensItsPage() throws Exception {
        SignIn.seedUser();
        // Every receiving test starts the IM side with Pushes.startIm before any push is
        // delivered.
        Pushes.startIm();
        // The card's title list is keyed by current_client_login_id; user 1001 must see "Leave
        // approved", not the entry for user 2.
        String card = "{\"title\":[{\"current_client_login_id\":2,\"content\":\"Leave request sent\"},"
                + "{\"current_client_login_id\":1001,\"content\":\"Leave approved\"}],"
                + "\"message\":[{\"current_client_login_id\":0,\"content\":\"Your leave on 12-20 is approved\"}],"
                + "\"app_type\":\"leave\",\"relevancy\":\"88\",\"style\":1,\"open_type\":0,"
                + "\"mobile_url\":\"" + hosts.backend().getBaseUrl() + "leave/88\"}";
        // The letter is posted from user 2 to user 1001 through the stub's "stub/letter" endpoint
        // as key and value pairs, and type_data carries the card as a JSON string.
        Pushes.post(hosts, "stub/letter", "from_uid", "2", "to_uid", "1001", "content", "[Card]",
                "type_data", "[{\"type\":\"light_app_card\",\"value\":" + card + "}]");
        // deliver returns how many pending pushes reached user 1001's topic, so exactly one letter
        // is expected here.
        assertEquals(1, Pushes.deliver(hosts, BackendStub.userIdTopic(1001), 0));
        // The local chat group appears only once the delivered letter has been stored.
        AppHosts.idleUntil(() -> group("Teacher Lin") != null);

        PersonalLetterListActivity chat = Robolectric.buildActivity(PersonalLetterListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PersonalLetterListActivity.class).putExtra("pl_group", group("Teacher Lin"))).setup().get();
        ListView lv = chat.findViewById(R.id.lv_pl);
        // The adapter fills asynchronously, so the card's row is waited for before its position is
        // looked up.
        AppHosts.idleUntil(() -> PersonalLetterSendErrorsTest.find(lv.getAdapter(), "[Card]") != null);
        // The position is found by identity against the item find returns, the same scan that
        // index() does.
        int at = 0;
        while (lv.getAdapter().getItem(at) != PersonalLetterSendErrorsTest.find(lv.getAdapter(), "[Card]")) at++;
        // The row view is built straight from the adapter, so it can be inspected without laying
        // out the ListView.
        View row = lv.getAdapter().getView(at, null, lv);
        assertEquals("Leave approved", ((TextView) row.findViewById(R.id.tv_light_app_card_title)).getText().toString());
        // A tap on the card's content area must open WebAppActivity with the card's mobile_url as
        // the "url" extra.
        row.findViewById(R.id.content).performClick();
        Intent page = shadowOf(chat).getNextStartedActivity();
        assertEquals(WebAppActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(hosts.backend().getBaseUrl() + "leave/88", page.getStringExtra("url"));
    }

    /** A received approval card whose state is changed for its chat reads back with the new state. */
    @Test
    public void approvalCardStateChangeIsReadBack() throws Exception {
        SignIn.seedUser();
        Pushes.startIm();
        Pushes.post(hosts, "stub/letter", "from_uid", "2", "to_uid", "1001", "content", "[Approval]", "type_data",
                "[{\"type\":\"workflow\",\"data\":{\"id\":31,\"creator\":2,\"template_title\":\"Leave\",\"state\":1,\"form_data\":[]}}]");
        assertEquals(1, Pushes.deliver(hosts, BackendStub.userIdTopic(1001), 0));
        AppHosts.idleUntil(() -> group("Teacher Lin") != null);
        // listId is the local id of the chat group, which the DAO calls below are keyed by.
        int listId = group("Teacher Lin").getGroupId();
        AppHosts.idleUntil(() -> PLMsgDao.getInstance().getLatestPersonalLetterByGroupId(listId) != null);
        // The stored card status is the workflow's "state" (1) as a string.
        assertEquals("1", PLMsgDao.getInstance().getLatestPersonalLetterByGroupId(listId).getCardStatus());

        // The state is changed directly in the DAO for workflow card 31 of this chat, from 1 to
        // "2", and the latest letter must read it back.
        PLMsgDao.getInstance().updateCardState(listId, PersonalLetter.CARD_TYPE_WORKFLOW, "31", "2");
        assertEquals("2", PLMsgDao.getInstance().getLatestPersonalLetterByGroupId(listId).getCardStatus());
    }

    /** A voice letter and a cloud file received from the other side show in the chat as a voice bubble with its length and a file card with its name and size. */
    @Test
    public void receivedVoiceAndCloudFileShow() throws Exception {
        SignIn.seedUser();
        Pushes.startIm();
        Pushes.post(hosts, "stub/letter", "from_uid", "2", "to_uid", "1001", "content", "[Voice]", "type_data",
                "[{\"type\":\"voice\",\"value\":{\"url\":\"" + hosts.backend().getBaseUrl() + "memo.amr\",\"duration\":7,\"file_name\":\"memo.amr\"}}]");
        // The cloud_file "data" is escaped JSON inside JSON: an id of 5, the name notes.pdf and
        // 2048 bytes.
        Pushes.post(hosts, "stub/letter", "from_uid", "2", "to_uid", "1001", "content", "[File]", "type_data",
                "[{\"type\":\"cloud_file\",\"data\":\"{\\\"id\\\":5,\\\"name\\\":\\\"notes.pdf\\\",\\\"size\\\":2048,\\\"is_dir\\\":false}\"}]");
        assertEquals(2, Pushes.deliver(hosts, BackendStub.userIdTopic(1001), 0));
        // Waiting for a new-message count of 2 makes sure both letters are stored before the chat
        // opens.
        AppHosts.idleUntil(() -> group("Teacher Lin") != null && group("Teacher Lin").getNewMessageCount() == 2);

        PersonalLetterListActivity chat = Robolectric.buildActivity(PersonalLetterListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PersonalLetterListActivity.class).putExtra("pl_group", group("Teacher Lin"))).setup().get();
        ListView lv = chat.findViewById(R.id.lv_pl);
        AppHosts.idleUntil(() -> PersonalLetterSendErrorsTest.find(lv.getAdapter(), "[File]") != null);
        // A duration of 7 is shown as 7 followed by a double quote.
        assertEquals("7\"", ((TextView) row(lv, "[Voice]").findViewById(R.id.tv_audio_durantion)).getText().toString());
        View file = row(lv, "[File]");
        assertEquals("notes.pdf", ((TextView) file.findViewById(R.id.tv_file_name)).getText().toString());
        // 2048 bytes are shown as 2048 / 1024 = 2, with two decimals and "KB".
        assertEquals("2.00KB", ((TextView) file.findViewById(R.id.tv_file_size)).getText().toString());
    }

    /** A received voice whose downloaded file the player cannot open goes back to idle and its chat is told, so a next tap tries it again. */
    @Test
    public void voiceThePlayerCannotOpenGoesBackToIdle() throws Exception {
        SignIn.seedUser();
        Pushes.startIm();
        // The stored file holds "not audio" under an audio/amr type, so the download succeeds but
        // the player cannot open it.
        String url = hosts.backend().getUploadUrl(hosts.store().keepFile("memo.amr", "audio/amr", "not audio".getBytes(StandardCharsets.UTF_8)));
        Pushes.post(hosts, "stub/letter", "from_uid", "2", "to_uid", "1001", "content", "[Voice]", "type_data",
                "[{\"type\":\"voice\",\"value\":{\"url\":\"" + url + "\",\"duration\":7,\"file_name\":\"memo.amr\"}}]");
        assertEquals(1, Pushes.deliver(hosts, BackendStub.userIdTopic(1001), 0));
        AppHosts.idleUntil(() -> group("Teacher Lin") != null);
        PersonalLetterListActivity chat = Robolectric.buildActivity(PersonalLetterListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PersonalLetterListActivity.class).putExtra("pl_group", group("Teacher Lin"))).setup().get();
        ListView lv = chat.findViewById(R.id.lv_pl);
        AppHosts.idleUntil(() -> PersonalLetterSendErrorsTest.find(lv.getAdapter(), "[Voice]") != null);
        ZYAudio audio = PersonalLetterSendErrorsTest.find(lv.getAdapter(), "[Voice]").getAudio();

        row(lv, "[Voice]").findViewById(R.id.content).performClick();
        // Right after the tap the voice is loading, because the download has started but not
        // finished.
        assertEquals(ZYAudio.AudioStatus.LOADING, audio.getStatus());
        int[] told = {0};
        // The observer is registered after the tap, so it counts only the notifications sent while
        // the voice falls back.
        lv.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                told[0]++;
            }
        });
        AppHosts.idleUntil(() -> audio.getStatus() == ZYAudio.AudioStatus.IDLE); // no media info for the file: setDataSource throws
        // At least one data change must have reached the list, which lets the row redraw as idle
        // and be tapped again.
        assertTrue(told[0] > 0);
    }

    /** A chat with nothing stored loads its history from the server: oldest first, the newest at the bottom. */
    @Test
    public void historyFromServerShowsNewestAtTheBottom() throws Exception {
        SignIn.seedUser();
        // sendLetter returns the server's list_id, from which retrievePLGroup builds the group.
        // With nothing stored locally, the chat must fetch its history from the server.
        PLMessage group = PersonalLetterBiz.retrievePLGroup(hosts.backend().sendLetter(2, 1001, "first", 1).get("list_id").getAsInt());
        hosts.backend().sendLetter(2, 1001, "second", 1);
        PersonalLetterListActivity chat = Robolectric.buildActivity(PersonalLetterListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PersonalLetterListActivity.class).putExtra("pl_group", group)).setup().get();
        ListView lv = chat.findViewById(R.id.lv_pl);
        AppHosts.idleUntil(() -> PersonalLetterSendErrorsTest.find(lv.getAdapter(), "second") != null);
        // A smaller index means nearer the top, so "first" above "second" means oldest first and
        // the newest at the bottom.
        assertTrue(index(lv, "first") < index(lv, "second"));
    }

    /** A letter in another chat arriving while this chat is open leaves this chat's history its own: pulling for older letters brings none of the other chat's. */
    @Test
    public void otherChatsLetterStaysOutOfHistory() throws Exception {
        SignIn.seedUser();
        // This registers user 3 with the backend so that a second chat, with user 3, exists.
        Pushes.addWangFang(hosts);
        Pushes.startIm();
        // The letter from user 3 is the only push pending for user 1001; the letter added below
        // through the store is not, which is why delivery later counts exactly one.
        hosts.backend().sendLetter(3, 1001, "from Wang", 1);
        PLMessage group = PersonalLetterBiz.retrievePLGroup(hosts.store().addLetter(2, 1001, "from Lin", 1).get("list_id").getAsInt());
        PersonalLetterListActivity chat = Robolectric.buildActivity(PersonalLetterListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PersonalLetterListActivity.class).putExtra("pl_group", group)).setup().get();
        ListView lv = chat.findViewById(R.id.lv_pl);
        AppHosts.idleUntil(() -> PersonalLetterSendErrorsTest.find(lv.getAdapter(), "from Lin") != null);

        // User 3's letter is delivered while this chat with user 2 is open.
        assertEquals(1, Pushes.deliver(hosts, BackendStub.userIdTopic(1001), 0));
        AppHosts.idleUntil(() -> group("Wang Fang") != null);
        int[] refreshed = {0};
        lv.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                refreshed[0]++;
            }
        });
        ((PersonalLetterListView) lv).refreshNew();
        // refreshNew asks for older letters; a data change on the adapter marks that the pull has
        // completed.
        AppHosts.idleUntil(() -> refreshed[0] > 0);
        // After the pull, nothing from user 3's chat may appear in this chat's list.
        assertNull(PersonalLetterSendErrorsTest.find(lv.getAdapter(), "from Wang"));
    }

    /**
     * This scans positions until the item is the very object find returns for the content. Callers
     * first wait until the content is present.
     */
    private static int index(ListView lv, String content) {
        int at = 0;
        while (lv.getAdapter().getItem(at) != PersonalLetterSendErrorsTest.find(lv.getAdapter(), content)) at++;
        return at;
    }

    /**
     * The view is built without a convertView, so each call gives a fresh row for the given
     * content.
     */
    private static View row(ListView lv, String content) {
        return lv.getAdapter().getView(index(lv, content), null, lv);
    }

    /**
     * This returns the first local group whose title matches, cast to PLMessage, or null, so it
     * can serve as an idleUntil condition.
     */
    private static PLMessage group(String title) {
        for (MessageGroup g : PLMsgGroupDao.getInstance().getPlMsgGroups()) {
            if (title.equals(g.getGroupTitle())) return (PLMessage) g;
        }
        return null;
    }

    /**
     * A throwaway activity calls sendPersonalLetter, and the chat is built from the intent that
     * call started, exactly as a user card opens it.
     */
    private static PersonalLetterListActivity open(User to) {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        CommonOperation.sendPersonalLetter(from, to);
        return Robolectric.buildActivity(PersonalLetterListActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    /** Waits until the chat shows n letters as the server stored them (the send job's last step, so that none of it outlives the test). */
    static void awaitStored(PersonalLetterListActivity chat, int n) throws Exception {
        ListView lv = chat.findViewById(R.id.lv_pl);
        AppHosts.idleUntil(() -> {
            int stored = 0;
            // The adapter can still be null while the chat loads; the loop then counts nothing and
            // the condition stays false.
            for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
                Object item = lv.getAdapter().getItem(i);
                // Only PersonalLetter items with a message id above 0 count, since that id comes
                // from the server once the letter is stored.
                if (item instanceof PersonalLetter && ((PersonalLetter) item).getMessageId() > 0) stored++;
            }
            return stored >= n;
        });
    }

    /** The type_data of the n-th letter pushed to the addressee. */
    private JsonArray typeData(int n) throws Exception {
        // n is 1-based; the wait makes sure at least n pushes exist before the n-th is read.
        AppHosts.idleUntil(() -> hosts.store().pushes().size() >= n);
        JsonObject push = hosts.store().pushes().get(n - 1);
        // Every letter in this chat must go to addressee 2's topic.
        assertEquals("talnetec/uid_2", push.get("topic").getAsString());
        // "type_data" is a JSON string inside the push's data, so it is parsed again into an
        // array.
        return JsonParser.parseString(push.getAsJsonObject("payload").getAsJsonObject("data").get("type_data").getAsString()).getAsJsonArray();
    }

    private static String download(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            // ISO-8859-1 maps each byte to one char, so any body converts without error and ASCII
            // text compares as written.
            return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }
}
