/*
 * Publishes weibos with attachments through CreateWeiboActivity and reads what reached the stub
 * backend. Each attachment source is answered the way the app receives it: the member chooser and
 * the video chooser through receiveResult, the gallery through an EventBus event that carries its
 * requester id, and the cloud disk through a real ChooseCloudFileActivity. A voice is recorded by
 * driving touch events on the hold-to-talk button while the test writes the recorder's file
 * itself. The sent weibo's type_data array is keyed by type to check each attachment, and a last
 * test checks the nine-attachment limit.
 */
package com.talnetec.ixvaren.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.model.Employee;
import com.talnetec.ixvaren.stub.AppsHandlers;
import com.talnetec.ixvaren.stub.HomeHandlers;
import com.talnetec.ixvaren.testing.AppHosts;
import com.talnetec.ixvaren.testing.SignIn;
import com.talnetec.ixvaren.ui.home.app.cloud_disk.ChooseCloudFileActivity;
import com.talnetec.ixvaren.ui.model.MemberItem;
import com.talnetec.ixvaren.util.ui.video.VideoInFolder;

import org.greenrobot.eventbus.EventBus;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import cn.ixvaren.android.utils.StorageUtil;
import cn.ixvaren.android.utils.image.select.IImage;
import cn.ixvaren.android.utils.image.select.ImageSelectActivity;
import cn.ixvaren.android.utils.image.select.event.OnSelectImageMultipleEvent;
import cn.ixvaren.android.utils.image.select.impl.LocalImage;

/** A weibo with a picture, a video, a cloud file and an @mention, or with a voice: each reaches the server with the weibo. */
@RunWith(RobolectricTestRunner.class)
public class PublishWeiboAttachmentsTest {

    @Rule
    public final AppHosts hosts = new AppHosts();

    /** A small picture (a few hundred bytes) as the gallery would hold it. */
    private static File picture() throws Exception {
        // A 64x48 bitmap filled with green, written as PNG. PNG is lossless, so the quality
        // argument has no effect.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(Color.GREEN);
        // The file name is fixed, and the image's sent name is checked against it. Repeated calls
        // overwrite the same file.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "poster.png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Item which of the add-picture dialog (0 pictures, 2 choose a video): the screen it starts. */
    private static Intent addPicMenu(CreateWeiboActivity publisher, int which) {
        publisher.findViewById(R.id.ll_add_pic).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
        // Returns null when the publisher starts nothing, as it does once the limit is reached.
        return shadowOf(publisher).getNextStartedActivity();
    }

    private static Map<String, JsonObject> byType(JsonObject weibo) {
        Map<String, JsonObject> m = new HashMap<>();
        // Each attachment is keyed by its type string, so of several attachments with the same
        // type only the last one is kept.
        for (JsonElement e : weibo.getAsJsonArray("type_data")) m.put(e.getAsJsonObject().get("type").getAsString(), e.getAsJsonObject());
        return m;
    }

    /** The picker's row of slides.pdf (null until listed). */
    private static android.view.View slides(ListView files) {
        // The picker's list has header or footer views, so the data rows are read from the wrapped
        // adapter.
        android.widget.ListAdapter a = ((android.widget.HeaderViewListAdapter) files.getAdapter()).getWrappedAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            android.view.View row = a.getView(i, null, files);
            if ("slides.pdf".equals(((android.widget.TextView) row.findViewById(R.id.tv_name)).getText().toString())) return row;
        }
        return null;
    }

    @Test
    public void pictureVideoCloudFileAndMentionGoOutWithTheWeibo() throws Exception {
        SignIn.seedUser();
        AppsHandlers apps = AppsHandlers.of(hosts.backend());
        // Puts slides.pdf on the stub cloud disk so the picker can list it.
        apps.putCloudNode(1001, 0, "slides.pdf", false, "Slides");
        HomeActivity feed = WeiboFeedTest.openFeed(hosts);
        feed.findViewById(R.id.header_right).performClick();
        ActivityController<CreateWeiboActivity> screen = Robolectric.buildActivity(CreateWeiboActivity.class,
                shadowOf(feed).getNextStartedActivity()).setup();
        CreateWeiboActivity publisher = screen.get();
        EditText text = (EditText) publisher.findViewById(R.id.edt_weibo_content);
        text.setText("Poster for ");
        // The cursor is placed at the end, so the mention is appended after the text.
        text.setSelection(text.length());

        // @mention: the member chooser answers with the members, written in at the cursor
        publisher.findViewById(R.id.ll_add_mention).performClick();
        Intent mention = shadowOf(publisher).getNextStartedActivity();
        Employee lin = new Employee(1002);
        lin.setName("Teacher Lin");
        ArrayList<MemberItem> members = new ArrayList<>();
        members.add(new MemberItem(lin));
        // The chooser's answer is delivered straight to the publisher, with one member in the
        // members extra.
        shadowOf(publisher).receiveResult(mention, 33, new Intent().putExtra("members", members));
        // A mention is written as @name(id) followed by a space.
        assertEquals("Poster for @Teacher Lin(1002) ", text.getText().toString());

        // a picture: the gallery answers the requester id it was given
        Intent gallery = addPicMenu(publisher, 0);
        assertEquals(ImageSelectActivity.class.getName(), gallery.getComponent().getClassName());
        File poster = picture();
        ArrayList<IImage> images = new ArrayList<>();
        images.add(new LocalImage(poster.getAbsolutePath()));
        EventBus.getDefault().post(new OnSelectImageMultipleEvent(gallery.getLongExtra("requester_id", -1), images));
        // The picture has been handled once the preview container holds one child.
        AppHosts.idleUntil(() -> ((android.view.ViewGroup) publisher.findViewById(R.id.ll_added_pic_container)).getChildCount() == 1);

        // a video from the phone: uploaded at once, shown before the picture
        Intent chooseVideo = addPicMenu(publisher, 2);
        File clip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
        Files.write(clip.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        shadowOf(publisher).receiveResult(chooseVideo, Activity.RESULT_OK,
                new Intent().putExtra("video_in_folder", new VideoInFolder(1, clip.getAbsolutePath(), 1000, "clip.mp4")));
        // A second child appears once the chosen video has been taken.
        AppHosts.idleUntil(() -> ((android.view.ViewGroup) publisher.findViewById(R.id.ll_added_pic_container)).getChildCount() == 2);

        // a cloud file: the cloud disk picker answers the request id it was given
        publisher.findViewById(R.id.rl_add_cloud_file).performClick();
        Intent cloud = shadowOf(publisher).getNextStartedActivity();
        ChooseCloudFileActivity picker = Robolectric.buildActivity(ChooseCloudFileActivity.class, cloud).setup().get();
        ListView files = picker.findViewById(R.id.lv);
        // The picker's rows come from the stub cloud disk asynchronously, so the test waits until
        // slides.pdf is listed.
        AppHosts.idleUntil(() -> files.getAdapter() != null && slides(files) != null);
        slides(files).performClick();
        picker.findViewById(R.id.tv_ok).performClick();
        // The publisher's count label reads 1 once the picker's choice has come back.
        AppHosts.idleUntil(() -> "1".equals(((android.widget.TextView) publisher.findViewById(R.id.tv_cloud_file_count)).getText().toString()));
        // back on the publisher the chosen files show in the bottom panel; the emoji button swaps in the emoji panel
        screen.pause().resume();
        assertEquals(android.view.View.VISIBLE, publisher.findViewById(R.id.ll_cloud_file_container).getVisibility());
        publisher.findViewById(R.id.ll_add_emoji).performClick();
        assertEquals(android.view.View.VISIBLE, publisher.findViewById(R.id.ll_emoji_container).getVisibility());
        // The emoji and cloud-file panels share the bottom area, so showing one hides the other.
        assertEquals(android.view.View.GONE, publisher.findViewById(R.id.ll_cloud_file_container).getVisibility());

        publisher.findViewById(R.id.header_right).performClick();
        assertTrue(publisher.isFinishing());
        HomeHandlers home = HomeHandlers.of(hosts.backend());
        AppHosts.idleUntil(() -> home.weibos().size() == 1);
        JsonObject sent = home.weibos().get(0);
        // The trailing space left by the mention is trimmed before sending.
        assertEquals("Poster for @Teacher Lin(1002)", sent.get("content").getAsString()); // sent trimmed
        Map<String, JsonObject> attached = byType(sent);
        assertEquals("poster.png", attached.get("image").get("name").getAsString());
        assertEquals("clip.mp4", attached.get("video").get("file_name").getAsString());
        assertTrue(attached.get("cloud_file").get("data").getAsString().contains("slides.pdf"));
        // Only three attachment types are sent. The mention travels inside the content, not in
        // type_data.
        assertEquals(3, attached.size());
    }

    private static void touch(View view, int action, float rawY) {
        long now = SystemClock.uptimeMillis();
        // x is fixed at 10 and rawY is used as y. The looper is then drained so that whatever the
        // event posted runs before the next step.
        MotionEvent event = MotionEvent.obtain(now, now, action, 10, rawY, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aHeldVoiceIsUploadedAndSentWithTheWeibo() throws Exception {
        SignIn.seedUser();
        // The recording needs RECORD_AUDIO, which is granted on the shadow application before the
        // press.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        HomeActivity feed = WeiboFeedTest.openFeed(hosts);
        feed.findViewById(R.id.header_right).performClick();
        CreateWeiboActivity publisher = Robolectric.buildActivity(CreateWeiboActivity.class,
                shadowOf(feed).getNextStartedActivity()).setup().get();
        ((EditText) publisher.findViewById(R.id.edt_weibo_content)).setText("Listen");
        publisher.findViewById(R.id.ll_mic).performClick();
        View talk = publisher.findViewById(R.id.btn_record);
        shadowOf(Looper.getMainLooper()).idle();
        int[] at = new int[2];
        // Screen coordinates are used, so the press and the release both land one pixel inside the
        // button's top edge.
        talk.getLocationOnScreen(at);

        // hold the button, speak (the microphone's bytes land in the recorder's file), let go on it
        touch(talk, MotionEvent.ACTION_DOWN, at[1] + 1);
        // 600 ms of looper time lets the recorder create its file before the test looks for it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        File recording = null;
        // Takes the .amr file in the app's temp cache directory. If none exists, recording stays
        // null and the next line throws.
        for (File f : StorageUtil.getChildDirOfAppRootCache("temp").listFiles()) if (f.getName().endsWith(".amr")) recording = f;
        // With no microphone, the test writes the recording's bytes itself.
        Files.write(recording.toPath(), "#!AMR\n0123456789".getBytes());
        // About 1.1 s of real time passes while the main looper is drained. This matches the
        // one-second duration asserted at the end.
        long end = System.currentTimeMillis() + 1100;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            SystemClock.sleep(10);
        }
        touch(talk, MotionEvent.ACTION_UP, at[1] + 1);
        // Releasing on the button keeps the recording, and the audio module becomes visible.
        assertEquals(View.VISIBLE, publisher.findViewById(R.id.ll_audio_module).getVisibility());

        publisher.findViewById(R.id.header_right).performClick();
        HomeHandlers home = HomeHandlers.of(hosts.backend());
        AppHosts.idleUntil(() -> home.weibos().size() == 1);
        JsonObject voice = byType(home.weibos().get(0)).get("voice").getAsJsonObject("value");
        // The voice was uploaded to the stub first, so its URL lies under the stub's upload/ path.
        assertTrue(voice.get("url").getAsString(), voice.get("url").getAsString().startsWith(hosts.backend().getBaseUrl() + "upload/"));
        assertEquals(recording.getName(), voice.get("file_name").getAsString());
        assertEquals(1, voice.get("duration").getAsInt());
    }

    @Test
    public void nineAttachmentsAreTheMost() throws Exception {
        SignIn.seedUser();
        // Opened directly with organization_id 1, without going through the feed.
        CreateWeiboActivity publisher = Robolectric.buildActivity(CreateWeiboActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CreateWeiboActivity.class).putExtra("organization_id", 1)).setup().get();
        Intent gallery = addPicMenu(publisher, 0);
        // The gallery is told that nine pictures is the most.
        assertEquals(9, gallery.getIntExtra("select_image_max_count", 0));
        File poster = picture();
        ArrayList<IImage> images = new ArrayList<>();
        // The same file is used nine times, filling the limit with pictures alone.
        for (int i = 0; i < 9; i++) images.add(new LocalImage(poster.getAbsolutePath()));
        EventBus.getDefault().post(new OnSelectImageMultipleEvent(gallery.getLongExtra("requester_id", -1), images));
        shadowOf(Looper.getMainLooper()).idle();

        // nine pictures: no more pictures, and no video either
        assertEquals(null, addPicMenu(publisher, 0));
        assertEquals(publisher.getString(R.string.pic_count_out_range), ShadowToast.getTextOfLatestToast());
        assertEquals(null, addPicMenu(publisher, 2));
        assertEquals(publisher.getString(R.string.attach_count_out_range), ShadowToast.getTextOfLatestToast());
    }
}
