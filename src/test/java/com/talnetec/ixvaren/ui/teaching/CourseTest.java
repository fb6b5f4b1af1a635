/*
 * Covers the newer search, course detail and lesson screens (the classes ending in 1) under
 * Robolectric, against the stub backend. Courses travel between these screens as Serializable
 * TCourse1 extras. Each test either starts a screen from the intent the previous one produced, or
 * builds that intent itself from TeachingBiz1 calls. Study progress is read back from the stub by
 * user id and course id, to show that opening or stepping through a lesson records it. The last
 * test steps through one course's lessons in order to reach each kind of file viewer.
 */
package com.talnetec.ixvaren.ui.teaching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import com.talnetec.ixvaren.AppConfig;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import tv.danmaku.ijk.media.player.videoview.IjkVideoView;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.stub.TeachingHandlers;
import com.talnetec.ixvaren.testing.AppHosts;
import com.talnetec.ixvaren.testing.SignIn;
import com.talnetec.ixvaren.ui.teaching.biz.TeachingBiz1;
import com.talnetec.ixvaren.ui.teaching.course.CourseDetailActivity1;
import com.talnetec.ixvaren.ui.teaching.learn.BaseLearnLessonFragment;
import com.talnetec.ixvaren.ui.teaching.learn.LearnLessonActivity1;
import com.talnetec.ixvaren.ui.teaching.model.TCourse1;
import com.talnetec.ixvaren.ui.teaching.model.TLesson1;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Search, course detail, joining by learning and learning a lesson. */
@RunWith(RobolectricTestRunner.class)
public class CourseTest {

    @Rule
    public final AppHosts hosts = new AppHosts();

    @Before
    public void signIn() throws Exception {
        SignIn.seedUserWithTeachingToken();
    }

    /**
     * Shared with the other teaching tests; throws if the id is missing or is not a TextView.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void searchFromTimetableFindsTheCourseWithItsKeywordIntact() throws Exception {
        // Course 104's name holds a '#', which in a URL starts the fragment unless it is
        // percent-encoded.
        TeachingHandlers.of(hosts.backend()).addCourse("104", "C# Basics", 2, "", "new");
        Intent intent = new Intent(Intent.ACTION_VIEW).putExtra("key_string", "C#"); // the timetable cell's course name
        intent.setClassName("com.talnetec.ixvaren", SearchTeachingActivity.class.getName());
        // setup() takes the activity through create, start and resume, so the keyword extra is
        // already in the search box.
        SearchTeachingActivity search = Robolectric.buildActivity(SearchTeachingActivity.class, intent).setup().get();
        ListView list = search.findViewById(R.id.lv_course);
        // The list carries header or footer views, so its adapter is a HeaderViewListAdapter; the
        // wrapped adapter holds only the result rows.
        android.widget.ListAdapter rows = ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        assertEquals("C#", ((TextView) search.findViewById(R.id.edt_search)).getText().toString());
        search.findViewById(R.id.tv_search).performClick();
        AppHosts.idleUntil(() -> rows.getCount() > 0);
        assertEquals(1, rows.getCount()); // "C#" whole, not "C" cut at the '#'
        rows.getView(0, null, list).performClick();
        Intent next = shadowOf(search).getNextStartedActivity();
        // The chosen row starts the next screen with the course as a Serializable TCourse1 under
        // "tcourse".
        assertEquals("C# Basics", ((TCourse1) next.getSerializableExtra("tcourse")).getName());
    }

    @Test
    public void courseDetailShowsCatalogueAndLearningALessonJoinsTheCourse() throws Exception {
        TCourse1 course = TeachingBiz1.searchCourses("Data", 1, 10).get(0); // as the search list hands it on
        Intent intent = new Intent().putExtra("tcourse", course);
        intent.setClassName("com.talnetec.ixvaren", CourseDetailActivity1.class.getName());
        CourseDetailActivity1 detail = Robolectric.buildActivity(CourseDetailActivity1.class, intent).setup().get();
        // This screen's catalogue for course 101 has seven rows.
        AppHosts.idleUntil(() -> detail.findViewById(R.id.lv_lesson) != null
                && ((ListView) detail.findViewById(R.id.lv_lesson)).getCount() == 7);
        assertEquals("Data Structures", text(detail, R.id.header_center));
        // Nothing is recorded for this user on course 101 yet, so the action offers to begin.
        assertEquals(detail.getString(R.string.begin_learning), text(detail, R.id.tv_action));
        android.widget.RadioGroup tabs = detail.findViewById(R.id.rp_tabs);
        tabs.check(R.id.rb_note);
        // Idling the main looper lets the tab switch run before the note view is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        View joinFirst = detail.findViewById(R.id.tv_note_empty);
        assertEquals(View.VISIBLE, joinFirst.getVisibility());
        // The lesson tab is restored before using the action button.
        tabs.check(R.id.rb_lesson);

        detail.findViewById(R.id.ll_action).performClick();
        Intent learn = shadowOf(detail).getNextStartedActivity();
        assertEquals(LearnLessonActivity1.class.getName(), learn.getComponent().getClassName());
        // Building the learn activity from that intent is what records the study, so the detail
        // screen has to relabel its action afterwards.
        LearnLessonActivity1 lesson = Robolectric.buildActivity(LearnLessonActivity1.class, learn).setup().get();
        assertEquals("Arrays explained", text(lesson, R.id.header_center)); // not joined: the first lesson
        AppHosts.idleUntil(() -> detail.getString(R.string.continue_learning).equals(text(detail, R.id.tv_action)));
        // Progress for user 1001 on course 101 is now lesson 1013, the first lesson.
        assertEquals("1013", TeachingHandlers.of(hosts.backend()).studiesOf(1001).get("101"));
        // The same note view, found before joining, is now hidden, so the tab reacts to the join
        // in place.
        assertEquals(View.GONE, joinFirst.getVisibility()); // the note tab drops its "join first"
    }

    @Test
    public void courseThatFailsToLoadShowsTheErrorAndReloadsOnTap() throws Exception {
        // A course id the stub does not know, parsed from JSON with the id given as a string.
        TCourse1 gone = new com.google.gson.Gson().fromJson("{\"id\":\"105\",\"name\":\"Compilers\"}", TCourse1.class);
        Intent intent = new Intent().putExtra("tcourse", gone);
        intent.setClassName("com.talnetec.ixvaren", CourseDetailActivity1.class.getName());
        CourseDetailActivity1 detail = Robolectric.buildActivity(CourseDetailActivity1.class, intent).setup().get();
        cn.ixvaren.android.view.loadingview.impl.LoadingView prompt = detail.findViewById(R.id.prompt_view);
        // Loading finished, prompt visible and no lesson list together make up the error state.
        AppHosts.idleUntil(() -> !prompt.isLoading() && prompt.getVisibility() == android.view.View.VISIBLE
                && detail.findViewById(R.id.lv_lesson) == null); // "no such course": the error, no tabs

        TeachingHandlers.of(hosts.backend()).addCourse("105", "Compilers", 2, "", "new"); // the course comes back
        TeachingHandlers.of(hosts.backend()).addLesson("105", null, TeachingHandlers.file("1051", 2, "Parsing", "pdf"));
        // Once the stub has course 105 with one lesson, tapping the prompt loads it again and the
        // list shows that lesson.
        prompt.performClick();
        AppHosts.idleUntil(() -> detail.findViewById(R.id.lv_lesson) != null
                && ((ListView) detail.findViewById(R.id.lv_lesson)).getCount() == 1);
    }

    @Test
    public void joinedCourseResumesAtTheLastLessonAndStepsOn() throws Exception {
        TeachingHandlers.of(hosts.backend()).study(1001, "101", "1015");
        TCourse1 course = TeachingBiz1.getCourseInfo("101"); // as CourseDetailActivity1 loads it
        // The course carries its full lesson list, as the detail screen passes it; no lesson is
        // named, so the screen picks one itself.
        course.setLessonList(TeachingBiz1.getAllLessonsByCourseId("101"));
        Intent intent = new Intent().putExtra("tcourse", course);
        intent.setClassName("com.talnetec.ixvaren", LearnLessonActivity1.class.getName());
        LearnLessonActivity1 learn = Robolectric.buildActivity(LearnLessonActivity1.class, intent).setup().get();
        // Opens at lesson 1015, the lesson recorded for this user.
        assertEquals("Quiz 1", text(learn, R.id.header_center));
        learn.findViewById(R.id.iv_next_section).performClick();
        assertEquals("Memory diagram", text(learn, R.id.header_center));
        // Stepping on also updates the stub's record to the new lesson 1016.
        AppHosts.idleUntil(() -> "1016".equals(TeachingHandlers.of(hosts.backend()).studiesOf(1001).get("101")));
        learn.findViewById(R.id.iv_add_comment).performClick();
        Intent comment = shadowOf(learn).getNextStartedActivity();
        // The comment screen gets the current lesson's id, so it follows each step.
        assertEquals("1016", comment.getStringExtra("tlesson_id"));
    }

    /** A video plays, a document and a test paper open in the web view, a picture shows, another file is downloaded and opened. */
    @Test
    public void eachKindOfLessonOpensInItsViewer() throws Exception {
        TCourse1 course = TeachingBiz1.getCourseInfo("101");
        course.setLessonList(TeachingBiz1.getAllLessonsByCourseId("101"));
        // Lesson file URLs are the download root, this key prefix and the lesson id.
        String file = AppConfig.CLOUD_DISK_DOWNLOAD_SERVER_ROOT_URL + "?sk=lesson";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file + "1013"),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        LearnLessonActivity1 learn = DiscussionTest.start(LearnLessonActivity1.class, new Intent()
                .putExtra("tcourse", course).putExtra("tlesson", course.getLessonList().get(2))); // as a catalogue row opens it
        IjkVideoView video = learn.findViewById(R.id.videoview);
        AppHosts.idleUntil(() -> video.getMediaPlayer() != null && video.isPlaying());
        MediaPlayer mp = ReflectionHelpers.getField(video.getMediaPlayer(), "player");
        assertEquals(DataSource.toDataSource(file + "1013"), shadowOf(mp).getDataSource());

        learn.findViewById(R.id.iv_next_section).performClick(); // the pdf, through the online viewer
        // The pdf's URL is percent-encoded inside the viewer's URL, which is why the key shows as
        // sk%3Dlesson1014.
        AppHosts.idleUntil(() -> webUrl(learn) != null && webUrl(learn).contains("sk%3Dlesson1014"));
        learn.findViewById(R.id.iv_next_section).performClick(); // the test paper, for this course
        // The test paper is loaded by its lesson id and the course id, passed as query parameters.
        AppHosts.idleUntil(() -> webUrl(learn) != null && webUrl(learn).endsWith("mappingId=1015&courseId=101"));

        learn.findViewById(R.id.iv_next_section).performClick(); // the picture, from the download host
        AppHosts.idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // frames: laid out, sized
            return learn.findViewById(R.id.photo_view) != null
                    && shadowOf((View) learn.findViewById(R.id.photo_view)).getOnLongClickListener() != null; // set once it shows
        });

        learn.findViewById(R.id.iv_next_section).performClick(); // a zip: downloaded, then opened by another app
        AppHosts.idleUntil(() -> learn.findViewById(R.id.iv_lesson_file_download) != null && lessonKeyFetched(learn)); // the key comes with the file's data
        learn.findViewById(R.id.iv_lesson_file_download).performClick();
        // The download waits for this dialog to be confirmed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHosts.idleUntil(() -> shadowOf(learn).peekNextStartedActivity() != null);
        Intent open = shadowOf(learn).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The file opened is the downloaded one; its name ends with the lesson title and
        // extension, and it holds the stub's bytes.
        File zip = new File(open.getData().getPath());
        assertTrue(zip.getName().endsWith("_Sample code.zip"));
        assertEquals("Sample code", new String(Files.readAllBytes(zip.toPath()), "UTF-8"));
    }

    /**
     * Looks for the added lesson fragment and reads its private "lesson" field reflectively; a
     * null key means the file's data has not arrived. Returns false while no such fragment is
     * added.
     */
    private static boolean lessonKeyFetched(LearnLessonActivity1 learn) {
        for (Object f : learn.getSupportFragmentManager().getFragments()) {
            if (f instanceof BaseLearnLessonFragment && ((BaseLearnLessonFragment) f).isAdded()) return ((TLesson1) ReflectionHelpers.getField(f, "lesson")).getKey() != null;
        }
        return false;
    }

    private static String webUrl(Activity a) {
        // Null when the current lesson shows no web view, so callers check for null before
        // matching the URL.
        WebView wv = a.findViewById(R.id.webview);
        return wv == null ? null : shadowOf(wv).getLastLoadedUrl();
    }
}
