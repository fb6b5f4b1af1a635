/*
 * Robolectric tests of the live create and edit forms against the apps stub. Helpers write a
 * solid-colour JPEG to the cache and answer the image picker by posting the selection event on the
 * default EventBus, using the requester id from the picker intent. They also set and confirm the
 * latest date dialog and compare the calendar day of a seconds timestamp. The create test goes
 * from the list's header button through the cover pick to TempLiveCreateActivity, checks the
 * short-title refusal, then the create request and the recorder it opens. The edit tests run
 * LiveCreateActivity and TempLiveCreateActivity on a stored live and check what LiveApi/update
 * receives.
 */
package com.talnetec.ixvaren.ui.home.app.live;

import static com.talnetec.ixvaren.testing.AppHosts.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.EditText;

import cn.ixvaren.android.utils.image.select.event.OnSelectImageSingleEvent;
import cn.ixvaren.android.utils.image.select.impl.LocalImage;

import com.google.gson.JsonObject;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.stub.AppsHandlers;
import com.talnetec.ixvaren.testing.AppHosts;
import com.talnetec.ixvaren.testing.SignIn;
import com.talnetec.ixvaren.ui.home.app.live.temp.TempLiveCreateActivity;
import com.talnetec.ixvaren.ui.home.app.live.temp.TempLiveListActivity;
import com.talnetec.ixvaren.ui.home.app.model.LiveVideoInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Create a live from the list's header button, and edit one. */
@RunWith(RobolectricTestRunner.class)
public class LiveCreateTest {

    @Rule
    public final AppHosts hosts = new AppHosts();

    /**
     * A 64 by 64 bitmap filled with one colour and written as JPEG at quality 90; the file name
     * lets a test find it later in the uploaded thumb path.
     */
    static File picture(String name, int color) throws Exception {
        Bitmap b = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }

    /** Stands for the image picker: answers the request it was started with. */
    static void pick(Intent pickerIntent, File file) {
        // The requester id read from the picker intent ties the answer to the screen that asked;
        // it falls back to 0 when the extra is absent.
        EventBus.getDefault().post(new OnSelectImageSingleEvent(pickerIntent.getLongExtra("requester_id", 0), new LocalImage(file.getPath())));
    }

    /**
     * month is zero-based, as DatePicker and Calendar use it; onClick with the positive button
     * runs the date listener as an OK tap would.
     */
    static void pickDate(int year, int month, int day) {
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        d.updateDate(year, month, day);
        d.onClick(d, DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Seconds are turned into milliseconds and read in the default time zone; year, zero-based
     * month and day are compared as one string so a failure shows all three.
     */
    static void assertDay(long epochSeconds, int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(epochSeconds * 1000);
        assertEquals(year + "-" + month + "-" + day, c.get(Calendar.YEAR) + "-" + c.get(Calendar.MONTH) + "-" + c.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void createSendsWhatTheFormShowsAndOpensTheRecorder() throws Exception {
        SignIn.seedUser();
        AppsHandlers apps = AppsHandlers.of(hosts.backend());
        TempLiveListActivity list = TempLiveListActivityTest.openLiveList();
        list.findViewById(R.id.header_right).performClick();
        // The header button started the picker; answering it makes the list start the create form,
        // which is the next started activity.
        pick(shadowOf(list).getNextStartedActivity(), picture("cover.jpg", Color.BLUE));
        TempLiveCreateActivity create = Robolectric.buildActivity(TempLiveCreateActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();

        EditText title = create.findViewById(R.id.edt_live_title);
        title.setText("Tree");  // fewer than 5 characters: refused before any call
        create.findViewById(R.id.tv_create).performClick();
        assertTrue(ShadowToast.showedToast(RuntimeEnvironment.getApplication().getString(R.string.live_title_word_less_then_five_prompt)));

        title.setText("Binary trees, part 1");
        ((EditText) create.findViewById(R.id.edt_live_desc)).setText("Traversals and balancing");
        create.findViewById(R.id.edt_live_start_date).performClick();
        // Month 2 is March, since months here are zero-based.
        pickDate(2027, 2, 15);
        create.findViewById(R.id.tv_create).performClick();
        // The form finishes after the create call, so waiting on it waits for the request.
        idleUntil(create::isFinishing);
        assertEquals(1, apps.received("LiveApi/create").size());

        JsonObject sent = apps.received("LiveApi/create").get(0);
        assertEquals("Binary trees, part 1", sent.get("title").getAsString());
        assertEquals("Traversals and balancing", sent.get("intro").getAsString());
        // start_time is sent in seconds and must fall on the picked day.
        assertDay(sent.get("start_time").getAsLong(), 2027, 2, 15);
        // thumb holds the server path of the cover uploaded before the create call.
        assertTrue(sent.get("thumb").getAsString().contains("/upload/"));
        Intent record = shadowOf(create).getNextStartedActivity();
        assertEquals(LiveVideoRecordActivity.class.getName(), record.getComponent().getClassName());
        LiveVideoInfo info = (LiveVideoInfo) record.getSerializableExtra("live_video_info");
        // The recorder is handed the push address from the create response.
        assertEquals("rtmp://127.0.0.1:1935/live", info.getBaseUrl());
        // The id in the recorder's info finds the live the stub stored from this request.
        assertEquals("Binary trees, part 1", apps.live(info.getId()).get("title").getAsString());
    }

    @Test
    public void editUploadsTheNewlyPickedPictureAndSendsTheDescription() throws Exception {
        SignIn.seedUser();
        AppsHandlers apps = AppsHandlers.of(hosts.backend());
        // putLive stores and returns the live's JSON; the same object becomes the info the form
        // opens with, and it later shows whether the stub saved the new title.
        JsonObject mine = apps.putLive(1001, "Old title of my live", 1, "");
        LiveVideoInfo info = new com.google.gson.Gson().fromJson(mine, LiveVideoInfo.class);
        LiveCreateActivity edit = Robolectric.buildActivity(LiveCreateActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LiveCreateActivity.class).putExtra("live_video_info", info)).setup().get();
        assertEquals("Old title of my live", ((EditText) edit.findViewById(R.id.edt_live_title)).getText().toString());

        edit.findViewById(R.id.iv_icon).performClick();
        // iv_icon starts the picker; the red picture named new replaces the cover.
        pick(shadowOf(edit).getNextStartedActivity(), picture("new.jpg", Color.RED));
        ((EditText) edit.findViewById(R.id.edt_live_title)).setText("New title of my live");
        ((EditText) edit.findViewById(R.id.edt_live_desc)).setText("Now with exercises");
        edit.findViewById(R.id.tv_create).performClick();
        idleUntil(edit::isFinishing);

        List<JsonObject> sent = apps.received("LiveApi/update");
        assertEquals("Now with exercises", sent.get(0).get("intro").getAsString());
        // The thumb path contains the new file's name, so the newly picked picture was uploaded
        // rather than the old one reused.
        assertTrue(sent.get(0).get("thumb").getAsString().contains("new"));
        // The stub applied the update to the stored live itself.
        assertEquals("New title of my live", mine.get("title").getAsString());
    }

    @Test
    public void editingOnlyTheTitleKeepsTheDescriptionAndStartTime() throws Exception {
        SignIn.seedUser();
        AppsHandlers apps = AppsHandlers.of(hosts.backend());
        JsonObject mine = apps.putLive(1001, "Old title of my live", 1, "");
        // Intro and start time are set before the JSON becomes the info, so the form opens with
        // them filled in; start_time is stored as a string.
        mine.addProperty("intro", "Traversals and balancing");
        mine.addProperty("start_time", "1805000000");
        LiveVideoInfo info = new com.google.gson.Gson().fromJson(mine, LiveVideoInfo.class);
        LiveCreateActivity edit = Robolectric.buildActivity(LiveCreateActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LiveCreateActivity.class).putExtra("live_video_info", info)).setup().get();
        ((EditText) edit.findViewById(R.id.edt_live_title)).setText("New title of my live");
        edit.findViewById(R.id.tv_create).performClick();
        idleUntil(edit::isFinishing);

        JsonObject sent = apps.received("LiveApi/update").get(0);
        assertEquals("Traversals and balancing", sent.get("intro").getAsString());
        // The untouched start time is sent back unchanged as a number of seconds.
        assertEquals(1805000000L, sent.get("start_time").getAsLong());

        // The temporary form is checked on the same live; its request is the second update
        // recorded.
        TempLiveCreateActivity temp = Robolectric.buildActivity(TempLiveCreateActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TempLiveCreateActivity.class).putExtra("live_video_info", info)).setup().get();
        ((EditText) temp.findViewById(R.id.edt_live_title)).setText("Newer title of my live");
        temp.findViewById(R.id.tv_create).performClick();
        idleUntil(temp::isFinishing);
        sent = apps.received("LiveApi/update").get(1);
        assertEquals("Traversals and balancing", sent.get("intro").getAsString());
        assertEquals(1805000000L, sent.get("start_time").getAsLong());
    }
}
