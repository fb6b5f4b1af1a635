/*
 * Runs the course chat flow under Robolectric: the message-group list, sending in a course chat,
 * resending after a refused send, chat settings and member list, and cards arriving by push.
 * Before each test the user is signed in and recorded on course 101 along with user 2, so the
 * group list holds one course and the chat has a second party. Messages move two ways: the chat
 * screen sends them to the stub backend, where teaching.messages() keeps what it accepted.
 * Otherwise user 2 publishes them there and Pushes delivers them, after which the local DAOs hold
 * them for the group and chat screens. Screens are reached by clicking through and picking up the
 * started activity with next.
 */
package com.talnetec.ixvaren.ui.teaching;

import static com.talnetec.ixvaren.ui.teaching.DiscussionTest.next;
import static com.talnetec.ixvaren.ui.teaching.DiscussionTest.rows;
import static com.talnetec.ixvaren.ui.teaching.DiscussionTest.start;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.CheckBox;
import com.talnetec.ixvaren.local.data.TCourseMessageDao;
import com.talnetec.ixvaren.ui.teaching.course.CourseMemberActivity;
import com.talnetec.ixvaren.ui.teaching.course.CourseMessageSettingActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import static org.junit.Assert.assertFalse;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.google.gson.JsonObject;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.local.data.TCourseMessageGroupDao;
import com.talnetec.ixvaren.stub.TeachingHandlers;
import com.talnetec.ixvaren.testing.AppHosts;
import com.talnetec.ixvaren.testing.SignIn;
import com.talnetec.ixvaren.ui.message.Pushes;
import com.talnetec.ixvaren.ui.teaching.biz.TeachingBiz1;
import com.talnetec.ixvaren.ui.teaching.course.CourseMessageListActivity;
import com.talnetec.ixvaren.ui.teaching.model.TCourseMessage;
import com.talnetec.ixvaren.ui.teaching.view.CourseMessageAdapter;
import com.talnetec.ixvaren.ui.teaching.pref.TeachingPreference;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import android.media.MediaPlayer;
import android.webkit.WebView;
import com.talnetec.ixvaren.AppConfig;
import com.talnetec.ixvaren.ui.teaching.learn.LearnLessonActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import tv.danmaku.ijk.media.player.videoview.IjkVideoView;
import org.robolectric.RobolectricTestRunner;

/** Course message groups, publishing in a course chat (and its failure), a pushed card, the chat settings and members. */
@RunWith(RobolectricTestRunner.class)
public class CourseMessageTest {

    @Rule
    public final AppHosts hosts = new AppHosts();

    /**
     * Set in signIn, so every test seeds and reads the same stub backend.
     */
    private TeachingHandlers teaching;

    @Before
    public void signIn() throws Exception {
        SignIn.seedUserWithTeachingToken();
        teaching = TeachingHandlers.of(hosts.backend());
        // User 1001, the signed-in learner, is on course 101 at lesson 1013; user 2 is added so
        // that messages have a recipient besides their sender.
        teaching.study(1001, "101", "1013");
        teaching.study(2, "101", null);
    }

    @Test
    public void groupOpensItsChatAndAMessageIsPublished() throws Exception {
        TeachingMessageGroupActivity groups = start(TeachingMessageGroupActivity.class, new Intent()); // TeachingFragment's header_right
        ListView lv = groups.findViewById(R.id.lv_teaching_msg_group);
        // One joined course, so one group row.
        AppHosts.idleUntil(() -> rows(lv).getCount() == 1);
        View row = rows(lv).getView(0, null, lv);
        assertEquals("Data Structures", ((TextView) row.findViewById(R.id.tv_pl_msg_name)).getText().toString());
        row.performClick();

        CourseMessageListActivity chat = next(groups, CourseMessageListActivity.class);
        ((EditText) chat.findViewById(R.id.edt_content)).setText("Is the lab on Friday?");
        chat.findViewById(R.id.btn_send).performClick();
        // Checks the server side first: the stored content and the sender id 1001 show that the
        // chat sent what was typed, as the signed-in user.
        AppHosts.idleUntil(() -> teaching.messages().size() == 1);
        JsonObject kept = teaching.messages().get(0);
        assertEquals("Is the lab on Friday?", kept.get("content").getAsString());
        assertEquals(1001, kept.getAsJsonObject("sender").get("id").getAsInt());
        ListView msgs = chat.findViewById(R.id.lv_course);
        // The row shows up at once while sending; the wait also needs its progress spinner hidden,
        // which happens only once the send has finished.
        AppHosts.idleUntil(() -> rows(msgs).getCount() == 1
                && rows(msgs).getView(0, null, msgs).findViewById(R.id.pb_sending).getVisibility() != View.VISIBLE);
        assertEquals("Is the lab on Friday?", ((TextView) rows(msgs).getView(0, null, msgs).findViewById(R.id.tv_content)).getText().toString());
        assertEquals(1, hosts.store().pushes().size()); // to the teacher, the course's other learner
    }

    @Test
    public void messageThatFailsShowsFailedAndIsResentOnTap() throws Exception {
        hosts.store().revokeToken(TeachingPreference.getToken()); // the session is gone: the server refuses
        String course = "{\"id\":101,\"title\":\"Data Structures\"}"; // as the group row hands it on
        // Started straight from an intent, skipping the group list.
        CourseMessageListActivity chat = start(CourseMessageListActivity.class, new Intent().putExtra("tcourse", course));
        ((EditText) chat.findViewById(R.id.edt_content)).setText("Anyone there?");
        chat.findViewById(R.id.btn_send).performClick();
        ListView msgs = chat.findViewById(R.id.lv_course);
        // The refused send leaves its row in place with the failure icon, and the server has
        // stored nothing.
        AppHosts.idleUntil(() -> rows(msgs).getCount() == 1
                && rows(msgs).getView(0, null, msgs).findViewById(R.id.iv_send_ng).getVisibility() == View.VISIBLE);
        assertEquals(0, teaching.messages().size());

        // A fresh token from login is saved so that the retry is accepted.
        TeachingPreference.saveToken(TeachingBiz1.login().getToken());
        // Tapping the failed row asks whether to resend, and the positive button confirms.
        rows(msgs).getView(0, null, msgs).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHosts.idleUntil(() -> teaching.messages().size() == 1
                && rows(msgs).getView(0, null, msgs).findViewById(R.id.iv_send_ng).getVisibility() != View.VISIBLE);
        assertEquals("Anyone there?", teaching.messages().get(0).get("content").getAsString());
        // Still one row: the resent message takes over its failed row and adds no new one.
        assertEquals(1, rows(msgs).getCount());
    }

    @Test
    public void settingsMuteClearHistoryAndListMembers() throws Exception {
        // User 2 publishes on the server; nothing reaches the device until a push is delivered.
        teaching.publish(2, "101", "Welcome");
        // The IM client is started before deliver, and the unread count of 1 shows that the
        // message was stored locally.
        Pushes.startIm();
        Pushes.deliver(hosts, "immu/mooc/code/20260001", 0);
        AppHosts.idleUntil(() -> TCourseMessageGroupDao.getInstance().getAllUnreadMsgCount() == 1);
        TeachingMessageGroupActivity groups = start(TeachingMessageGroupActivity.class, new Intent());
        ListView lv = groups.findViewById(R.id.lv_teaching_msg_group);
        AppHosts.idleUntil(() -> rows(lv).getCount() == 1);
        // Opening the group's chat; the group list stays alive behind it and is checked again
        // after muting.
        rows(lv).getView(0, null, lv).performClick();
        CourseMessageListActivity chat = next(groups, CourseMessageListActivity.class);
        ListView msgs = chat.findViewById(R.id.lv_course);
        AppHosts.idleUntil(() -> rows(msgs).getCount() == 1);

        chat.findViewById(R.id.header_right).performClick();
        CourseMessageSettingActivity settings = next(chat, CourseMessageSettingActivity.class);
        ((CheckBox) settings.findViewById(R.id.cb_course_message_notify)).setChecked(false);
        assertFalse(TeachingPreference.getCourseMessageIfNotify(101));
        // The group list, still behind the chat and settings, shows the muted icon on its row.
        AppHosts.idleUntil(() -> rows(lv).getView(0, null, lv).findViewById(R.id.iv_notify_off).getVisibility() == View.VISIBLE);

        settings.findViewById(R.id.tv_clear_course_message).performClick();
        // Confirming the clear empties both the open chat's list and what the DAO holds for course
        // 101.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHosts.idleUntil(() -> rows(msgs).getCount() == 0);
        assertEquals(0, TCourseMessageDao.getInstance().getCourseMessageList(101, Long.MAX_VALUE).size());

        settings.findViewById(R.id.tv_course_members).performClick();
        CourseMemberActivity members = next(settings, CourseMemberActivity.class);
        ListView lvMembers = members.findViewById(R.id.lv_course_member);
        // Two members, matching the two users recorded in signIn.
        AppHosts.idleUntil(() -> rows(lvMembers).getCount() == 2);
        assertEquals("Chen Yu", ((TextView) rows(lvMembers).getView(0, null, lvMembers)
                .findViewById(R.id.tv_course_member_name)).getText().toString());
    }

    @Test
    public void pushedCardOpensItsPageFromTheChat() throws Exception {
        Pushes.startIm();
        // A non-native card (isNative 0) whose relevancy is a URL on the stub backend, so a tap
        // opens a page and not a lesson.
        JsonObject card = new JsonObject();
        card.addProperty("position", "center");
        card.addProperty("title", "Lab sheet");
        card.addProperty("isNative", 0);
        card.addProperty("relevancy", hosts.backend().getBaseUrl() + "teaching/cover/101.png");
        teaching.publish(2, "101", "See the lab sheet", card);
        Pushes.deliver(hosts, "immu/mooc/code/20260001", 0);
        AppHosts.idleUntil(() -> TCourseMessageGroupDao.getInstance().getAllUnreadMsgCount() == 1);
        CourseMessageListActivity chat = start(CourseMessageListActivity.class, new Intent()
                .putExtra("tcourse", new com.google.gson.Gson().toJson(TCourseMessageGroupDao.getInstance().getJoinedCourseList().get(0))));
        ListView msgs = chat.findViewById(R.id.lv_course);
        AppHosts.idleUntil(() -> rows(msgs).getCount() == 1);
        View row = rows(msgs).getView(0, null, msgs);
        assertEquals("Lab sheet", ((TextView) row.findViewById(R.id.tv_card_title)).getText().toString());
        row.performClick();
        Intent web = shadowOf(chat).getNextStartedActivity();
        // The started activity gets the card's relevancy unchanged as its url extra.
        assertEquals(hosts.backend().getBaseUrl() + "teaching/cover/101.png", web.getStringExtra("url"));
    }

    /** A card placed left (or right) by its sender gets the card row. */
    @Test
    public void sideCardGetsTheCardRow() throws Exception {
        // Only a course id is needed to build the chat screen, which then serves as the adapter's
        // context.
        CourseMessageListActivity chat = start(CourseMessageListActivity.class, new Intent().putExtra("tcourse", "{\"id\":101}"));
        // A type 1 message with a commonCard placed left; the adapter must still pick the card
        // layout for it.
        TCourseMessage card = new com.google.gson.Gson().fromJson(
                "{\"type\":1,\"sender\":{\"id\":2},\"commonCard\":{\"position\":\"left\",\"title\":\"Lab sheet\"}}", TCourseMessage.class);
        // getView with a null parent builds the row straight from the adapter, with no push or
        // send involved.
        View row = new CourseMessageAdapter(new java.util.ArrayList<>(java.util.Collections.singletonList(card)), chat).getView(0, null, null);
        assertEquals("Lab sheet", ((TextView) row.findViewById(R.id.tv_card_title)).getText().toString());
    }

    /** A pushed lesson card opens the lesson (a lesson not in the course is refused); its file is played or shown, and next/previous step through the course. */
    @Test
    public void pushedLessonCardOpensTheLessonFromTheChat() throws Exception {
        Pushes.startIm();
        // Lesson 1099 is not in course 101 while 1013 is, so one card is refused and the other
        // opens.
        teaching.publish(2, "101", "Gone", lessonCard("Old lesson", "1099"));
        teaching.publish(2, "101", "Watch this first", lessonCard("Arrays", "1013"));
        Pushes.deliver(hosts, "immu/mooc/code/20260001", 0);
        // Both cards have arrived once the unread count is 2.
        AppHosts.idleUntil(() -> TCourseMessageGroupDao.getInstance().getAllUnreadMsgCount() == 2);
        CourseMessageListActivity chat = start(CourseMessageListActivity.class, new Intent()
                .putExtra("tcourse", new com.google.gson.Gson().toJson(TCourseMessageGroupDao.getInstance().getJoinedCourseList().get(0))));
        ListView msgs = chat.findViewById(R.id.lv_course);
        AppHosts.idleUntil(() -> rows(msgs).getCount() == 2);
        cardRow(msgs, "Old lesson").performClick();
        AppHosts.idleUntil(() -> ShadowToast.getLatestToast() != null);
        // The refused card only shows lesson_not_exist, and no activity is started.
        assertEquals(chat.getString(R.string.lesson_not_exist), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(chat).getNextStartedActivity());

        cardRow(msgs, "Arrays").performClick();
        // peek leaves the intent queued, so that next below can still take it.
        AppHosts.idleUntil(() -> shadowOf(chat).peekNextStartedActivity() != null);
        String file = AppConfig.CLOUD_DISK_DOWNLOAD_SERVER_ROOT_URL + "?sk=lesson"; // the key comes from getFile
        // The fake media info for lesson 1013's file must be registered before the lesson screen
        // prepares the player.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file + "1013"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        LearnLessonActivity learn = next(chat, LearnLessonActivity.class);
        // The card's title is "Arrays" but the header shows the lesson's own title, which shows
        // the screen loaded the lesson by id.
        assertEquals("Arrays explained", CourseTest.text(learn, R.id.header_center));
        IjkVideoView video = learn.findViewById(R.id.videoview);
        AppHosts.idleUntil(() -> video.getMediaPlayer() != null && video.isPlaying());
        // The video view's player keeps an Android MediaPlayer in a field named "player", read
        // reflectively to check its data source.
        MediaPlayer mp = ReflectionHelpers.getField(video.getMediaPlayer(), "player");
        assertEquals(DataSource.toDataSource(file + "1013"), shadowOf(mp).getDataSource());
        // Lesson 1013 is the first of the course, so previous is disabled.
        assertFalse(learn.findViewById(R.id.iv_previous_section).isEnabled());

        learn.findViewById(R.id.iv_next_section).performClick(); // the slides, in the web view
        assertEquals("Lecture slides", CourseTest.text(learn, R.id.header_center));
        AppHosts.idleUntil(() -> learn.findViewById(R.id.webview) != null
                && (file + "1014").equals(shadowOf((WebView) learn.findViewById(R.id.webview)).getLastLoadedUrl()));
        // Three more steps reach the last lesson, where next is disabled and previous stays
        // enabled.
        for (int i = 0; i < 3; i++) learn.findViewById(R.id.iv_next_section).performClick();
        assertEquals("Sample code", CourseTest.text(learn, R.id.header_center));
        assertFalse(learn.findViewById(R.id.iv_next_section).isEnabled());
        assertTrue(learn.findViewById(R.id.iv_previous_section).isEnabled());
    }

    /**
     * Builds a native card whose target is a lesson and whose relevancy is that lesson's id,
     * placed center.
     */
    private static JsonObject lessonCard(String title, String lessonId) {
        JsonObject card = new JsonObject();
        card.addProperty("position", "center");
        card.addProperty("title", title);
        card.addProperty("isNative", 1);
        card.addProperty("nativeTarget", "lesson");
        card.addProperty("relevancy", lessonId);
        return card;
    }

    /**
     * Rebuilds each row from the adapter and returns the first whose card title matches; fails the
     * test if none does.
     */
    private static View cardRow(ListView msgs, String title) {
        for (int i = 0; i < rows(msgs).getCount(); i++) {
            View row = rows(msgs).getView(i, null, msgs);
            if (title.equals(((TextView) row.findViewById(R.id.tv_card_title)).getText().toString())) return row;
        }
        throw new AssertionError("no card " + title);
    }
}
