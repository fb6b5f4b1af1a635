/*
 * Exercises the viewer's live-room screen against the backend and the IM broker enabled by withIm.
 * Each test seeds rooms, streams, messages or files, then opens the screen from a LiveRoom parsed
 * from JSON. It polls with idleUntil until the asynchronous loads land. The helpers read the
 * screen's private fragment cache, message lists, list adapters and danmaku queues by reflection.
 * They flatten what they find into pipe-terminated strings, so a whole ordered list is checked in
 * one assertion. Renaming those private fields breaks these helpers.
 */
package com.talnetec.ixvaren.ui.home.app.live;

import static com.talnetec.ixvaren.testing.AppHosts.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.TeachingBiz;
import com.talnetec.ixvaren.model.LiveInteractionMessage;
import com.talnetec.ixvaren.model.LiveRoom;
import com.talnetec.ixvaren.stub.AppsHandlers;
import com.talnetec.ixvaren.testing.AppHosts;
import com.talnetec.ixvaren.testing.SignIn;
import com.talnetec.ixvaren.widget.video.LiveRoomPromptView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.android.Danmakus;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.videoview.IjkVideoView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * A viewer in a live room (LiveVideoPlayActivity2, which no screen of the app reaches: started
 * by its intent with the room, as LiveRoomAdapter gives it). The chat tab shows the room's
 * messages and the host's tab the host's, the stream list decides whether the player starts, other
 * members' messages arrive over MQTT (in the tabs and as danmaku), and a text the viewer sends is
 * kept in the room and shown. A course room's other tabs list its videos, its courseware (opened by
 * downloading it) and its members.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveRoomTest {

    @Rule
    public final AppHosts hosts = new AppHosts().withIm();

    /** The room's living stream, as the player stand-in plays it (it opens nothing). */
    static String playable(String url) {
        // One hour of media with no preparation delay. The rendering-start info arrives 5 ms into
        // playback, which is why the first test idles 10 ms before checking that the prompt is
        // hidden.
        ShadowMediaPlayer.MediaInfo media = new ShadowMediaPlayer.MediaInfo(3600000, 0);
        media.scheduleInfoAtOffset(5, IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        // Registering the URL gives the shadow player media for it. The first test's data-source
        // check then shows which of the room's streams the screen chose.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), media);
        return url;
    }

    static LiveVideoPlayActivity2 open(String roomJson) {
        // Rooms are written with their JSON field names and parsed by Gson, so tests set is_course
        // and creator exactly as those names spell them.
        LiveRoom room = new Gson().fromJson(roomJson, LiveRoom.class);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LiveVideoPlayActivity2.class).putExtra("live_room", room);
        // setup runs create through resume, so the screen's initial loads have been started by the
        // time it returns.
        return Robolectric.buildActivity(LiveVideoPlayActivity2.class, intent).setup().get();
    }

    /** The messages a tab shows (0: the chat, 1: the host's). */
    static String tab(LiveVideoPlayActivity2 activity, int index) {
        // Tabs are looked up by index in the screen's fragment cache. A tab that has not been
        // created has no entry and yields an empty string.
        Map<Integer, Object> tabs = ReflectionHelpers.getField(activity, "fragmentCache");
        List<LiveInteractionMessage> shown = tabs.get(index) == null ? null : ReflectionHelpers.getField(tabs.get(index), "weiboList");
        StringBuilder texts = new StringBuilder();
        // Each text ends with a pipe, so an empty result means nothing is shown. The order is the
        // list's own, which the assertions show to be newest first.
        if (shown != null) for (LiveInteractionMessage m : shown) texts.append(m.getContent()).append('|');
        return texts.toString();
    }

    /** What the danmaku overlay was given (still to come or on screen). */
    static String danmaku(LiveVideoPlayActivity2 activity) {
        Object view = activity.findViewById(R.id.sv_danmaku);
        StringBuilder texts = new StringBuilder();
        // Queued and visible items are both collected, since a pushed message may still be waiting
        // for its slot on screen when the check runs. The pending items are copied so that adding
        // onScreen leaves the overlay's collection untouched.
        List<BaseDanmaku> all = new ArrayList<>(ReflectionHelpers.<Danmakus>getField(view, "pending").getItems());
        all.addAll(ReflectionHelpers.getField(view, "onScreen"));
        for (BaseDanmaku d : all) texts.append(d.text).append('|');
        return texts.toString();
    }

    @Test
    public void aViewerSeesTheRoomsMessagesAndTheLiveAndGetsOtherMembersMessagesPushed() throws Exception {
        SignIn.seedUser();
        AppsHandlers apps = AppsHandlers.of(hosts.backend());
        // Two streams exist but only the camera one is made playable. The host is user 2, so its
        // welcome belongs to both tabs, while user 1001's question belongs only to the chat.
        apps.putRoomStream("31", "screen", 1);
        String stream = playable(apps.putRoomStream("31", "camera", 3).get("url").getAsString());
        apps.putRoomHost("31", 2);
        apps.postRoomMessage(2, "31", "Welcome to the algorithms class");
        apps.postRoomMessage(1001, "31", "Will the slides be shared?");

        LiveVideoPlayActivity2 activity = open("{\"id\":\"31\",\"name\":\"Algorithms live class\",\"is_course\":0,\"creator\":{\"id\":2}}");
        IjkVideoView video = activity.findViewById(R.id.videoview);
        // Both tab loads and the player start arrive asynchronously, so the wait covers all of
        // them together.
        idleUntil(() -> !tab(activity, 0).isEmpty() && !tab(activity, 1).isEmpty() && video.getMediaPlayer() != null
                && shadowOf(PlayVideoTest.player(video)).getState() == ShadowMediaPlayer.State.STARTED);
        assertEquals(DataSource.toDataSource(stream), shadowOf(PlayVideoTest.player(video)).getDataSource());
        // Advancing 10 ms passes the 5 ms rendering-start info scheduled in playable, which is
        // what hides the prompt.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); // the first frame
        assertEquals(View.GONE, activity.findViewById(R.id.prompt_view).getVisibility());
        assertEquals("Algorithms live class", ((TextView) activity.findViewById(R.id.tv_header_center)).getText().toString());
        // The question was posted after the welcome, so with newest first it leads.
        assertEquals("Will the slides be shared?|Welcome to the algorithms class|", tab(activity, 0));
        assertEquals("Welcome to the algorithms class|", tab(activity, 1));

        // pushed: the user's own message is dropped, another member's goes on top
        idleUntil(() -> ReflectionHelpers.<Boolean>getField(ReflectionHelpers.getField(activity, "helper"), "mqttConnected"));
        // 1001 is the signed-in user, so this push must be dropped. It is posted before the other
        // member's, so waiting for that second message also gives this one time to arrive.
        apps.postRoomMessage(1001, "31", "My own question");
        apps.postRoomMessage(2, "31", "Any questions?");
        idleUntil(() -> tab(activity, 0).startsWith("Any questions?|"));
        assertEquals("Any questions?|Will the slides be shared?|Welcome to the algorithms class|", tab(activity, 0));
        assertEquals("Any questions?|Welcome to the algorithms class|", tab(activity, 1));
        // Only the other member's push becomes danmaku; neither the earlier room messages nor the
        // user's own push do.
        assertEquals("Any questions?|", danmaku(activity));

        // the viewer sends a text: the stand-in keeps it in the room, the chat shows the sent copy, the input is cleared
        EditText input = activity.findViewById(R.id.edt_live_input_content);
        input.setText("Is the recursion on the exam?");
        activity.findViewById(R.id.btn_live_input_send).performClick();
        // The following reads depend on the send having finished; the cleared input is the sign
        // the test waits for.
        idleUntil(() -> input.length() == 0);
        // Reading the room's newest message through TeachingBiz confirms the backend stored it
        // under the signed-in user.
        LiveInteractionMessage stored = (LiveInteractionMessage) TeachingBiz.retrieveWeibos("31", 0, 20, 0).get(0);
        assertEquals("Is the recursion on the exam?", stored.getContent());
        assertEquals(1001, stored.getUid());
        assertEquals("Is the recursion on the exam?|Any questions?|Will the slides be shared?|Welcome to the algorithms class|", tab(activity, 0));
        Map<Integer, Object> tabs = ReflectionHelpers.getField(activity, "fragmentCache");
        // Matching ids show the chat's top entry carries the server's id for the message, not one
        // built only on the device.
        assertEquals(stored.getWeiboId(), ReflectionHelpers.<List<LiveInteractionMessage>>getField(tabs.get(0), "weiboList").get(0).getWeiboId());
    }

    @Test
    public void aCourseRoomNotLiveYetOffersToBeginAndThenSaysItHasNotStarted() throws Exception {
        SignIn.seedUser();
        AppsHandlers apps = AppsHandlers.of(hosts.backend());
        apps.putRoomStream("32", "screen", 1);
        LiveVideoPlayActivity2 activity = open("{\"id\":\"32\",\"name\":\"Networks lab\",\"is_course\":1}");
        // One stream-list request is made on opening; the later count of 2 shows that tapping
        // begin asks again.
        idleUntil(() -> apps.received("StreamApi/getStreamList").size() == 1);
        // a course room has five tabs
        assertEquals(5, ((ViewGroup) activity.findViewById(R.id.ll_indicator_container)).getChildCount());
        LiveRoomPromptView prompt = activity.findViewById(R.id.prompt_view);
        TextView begin = ReflectionHelpers.getField(prompt, "tvBegin");
        assertEquals(View.VISIBLE, begin.getVisibility());

        begin.performClick();
        TextView info = ReflectionHelpers.getField(prompt, "tvPromptInfo");
        // The text sits in a container whose visibility is checked separately, because the text
        // can be set while its parent stays hidden.
        idleUntil(() -> activity.getString(R.string.live_not_start).equals(info.getText().toString()));
        assertEquals(View.VISIBLE, ((View) info.getParent()).getVisibility());
        assertEquals(View.VISIBLE, ReflectionHelpers.<View>getField(prompt, "tvRetry").getVisibility());
        assertEquals(2, apps.received("StreamApi/getStreamList").size());
        // No player was created at all, not merely left unstarted.
        assertNull(((IjkVideoView) activity.findViewById(R.id.videoview)).getMediaPlayer()); // nothing is played
    }

    /** The rows a tab's list shows (2: videos, 3: courseware, 4: members), by one text view of each. */
    static List<View> rows(LiveVideoPlayActivity2 activity, int index, int textId, StringBuilder texts) {
        // Support-library fragments are used because their views are needed. A tab never opened,
        // or whose view does not exist yet, yields no rows.
        Map<Integer, android.support.v4.app.Fragment> tabs = ReflectionHelpers.getField(activity, "fragmentCache");
        List<View> views = new ArrayList<>();
        if (tabs.get(index) == null || tabs.get(index).getView() == null) return views;
        ListView lv = tabs.get(index).getView().findViewById(R.id.lv);
        // A list with header or footer views wraps its adapter, and unwrapping keeps indexes on
        // data rows only.
        ListAdapter a = lv.getAdapter() instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter() : lv.getAdapter();
        for (int i = 0; a != null && i < a.getCount(); i++) {
            // Each call builds a fresh row with no convertView, so these are not the on-screen
            // views. Clicking one reaches only listeners the adapter put on the row itself, not
            // the ListView's item click listener.
            View row = a.getView(i, null, lv);
            views.add(row);
            // textId must name a TextView present in every row of that tab.
            texts.append(((TextView) row.findViewById(textId)).getText()).append('|');
        }
        return views;
    }

    static String tabTexts(LiveVideoPlayActivity2 activity, int index, int textId) {
        StringBuilder texts = new StringBuilder();
        rows(activity, index, textId, texts);
        return texts.toString();
    }

    @Test
    public void aCourseRoomsTabsListItsVideosCoursewareAndMembersAndACoursewareOpens() throws Exception {
        SignIn.seedUser();
        AppsHandlers apps = AppsHandlers.of(hosts.backend());
        apps.putRoomStream("32", "screen", 1);
        apps.putRoomVideo("32", "Lab 1: static routes", 2700, 12);
        // A video in room 31 checks that the tab lists only room 32's videos.
        apps.putRoomVideo("31", "Sorting, recorded", 3000, 4);
        apps.putRoomCourseware("32", "lab1.txt", "Connect two routers");
        // Joining makes user 1001 a member, the single name the members tab is expected to show.
        TeachingBiz.joinCourse("32"); // as the teaching space's join button does
        LiveVideoPlayActivity2 activity = open("{\"id\":\"32\",\"name\":\"Networks lab\",\"is_course\":1}");
        ViewGroup indicators = activity.findViewById(R.id.ll_indicator_container);

        // Indicator children follow tab order: 2 videos, 3 courseware, 4 members.
        indicators.getChildAt(2).performClick();
        idleUntil(() -> !tabTexts(activity, 2, R.id.tv_title).isEmpty());
        assertEquals("Lab 1: static routes|", tabTexts(activity, 2, R.id.tv_title));
        // The request carries the room id, so the tab asked for this room's videos.
        assertEquals("32", apps.received("TeachingApi/getVideoList").get(0).get("id").getAsString());

        indicators.getChildAt(4).performClick();
        idleUntil(() -> !tabTexts(activity, 4, R.id.tv_name).isEmpty());
        // The expected name comes from the backend's user store rather than a fixed string.
        assertEquals(hosts.store().user(1001).get("username").getAsString() + "|", tabTexts(activity, 4, R.id.tv_name));

        indicators.getChildAt(3).performClick();
        idleUntil(() -> !tabTexts(activity, 3, R.id.tv_name).isEmpty());
        assertEquals("lab1.txt|", tabTexts(activity, 3, R.id.tv_name));
        // The current dialog is kept so the wait below can tell a newly shown dialog from an old
        // one.
        Dialog before = ShadowDialog.getLatestDialog();
        rows(activity, 3, R.id.tv_name, new StringBuilder()).get(0).performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The view intent points at a file path; reading it as UTF-8 shows the downloaded bytes
        // equal the courseware content seeded above.
        assertEquals("Connect two routers", new String(Files.readAllBytes(new File(view.getData().getPath()).toPath()), StandardCharsets.UTF_8));
    }
}
