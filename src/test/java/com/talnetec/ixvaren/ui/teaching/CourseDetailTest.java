/*
 * Robolectric tests of CourseDetailActivity, started either by teacher and course codes or by a
 * TCourse sent as JSON, and of TabFragmentTestPaper hosted on its own. Before each test a user
 * with a teaching token is seeded. TeachingHandlers on the backend then adds courses and
 * memberships before a screen starts. Screens are started through DiscussionTest.start and lists
 * read through DiscussionTest.rows. The checks cover the header, the action button text, and the
 * extras of the LearnLessonActivity intent: tcourse_id, plus lessons as Gson JSON in tlesson_json
 * and tlesson_list_json.
 */
package com.talnetec.ixvaren.ui.teaching;

import static com.talnetec.ixvaren.ui.teaching.CourseTest.text;
import static com.talnetec.ixvaren.ui.teaching.DiscussionTest.rows;
import static com.talnetec.ixvaren.ui.teaching.DiscussionTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.ListView;
import android.widget.TextView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.stub.TeachingHandlers;
import com.talnetec.ixvaren.testing.AppHosts;
import com.talnetec.ixvaren.testing.SignIn;
import com.talnetec.ixvaren.ui.teaching.biz.TeachingBiz;
import com.talnetec.ixvaren.ui.teaching.course.CourseDetailActivity;
import com.talnetec.ixvaren.ui.teaching.course.TabFragmentTestPaper;
import com.talnetec.ixvaren.ui.teaching.learn.LearnLessonActivity;
import com.talnetec.ixvaren.ui.teaching.model.TCourse;
import com.talnetec.ixvaren.ui.teaching.model.TCourseResult;
import com.talnetec.ixvaren.ui.teaching.model.TLesson;
import java.util.List;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The older course detail (CourseDetailActivity), started by its intents: by codes, or with a TeachingBiz course. */
@RunWith(RobolectricTestRunner.class)
public class CourseDetailTest {

    /**
     * A new AppHosts for each test instance; TeachingHandlers reads and changes its backend.
     */
    @Rule
    public final AppHosts hosts = new AppHosts();

    @Before
    public void signIn() throws Exception {
        // Runs before each test, so every screen starts signed in with a teaching token.
        SignIn.seedUserWithTeachingToken();
    }

    /** Starts the screen by the teacher's code (Lin Hao, T0002) and the course code; waits for the lesson tab. */
    private static CourseDetailActivity byCodes(String courseCode, int lessons) throws Exception {
        // "T0002" is the teacher's code in every call; only the course code and the expected
        // lesson count vary.
        CourseDetailActivity detail = start(CourseDetailActivity.class, new Intent()
                .putExtra("tteacher_code", "T0002").putExtra("course_code", courseCode));
        // The lesson list is null until its tab is inflated, so it is checked first. The count
        // must match exactly, so 0 waits for a present but empty list.
        AppHosts.idleUntil(() -> detail.findViewById(R.id.lv_lesson) != null
                && rows((ListView) detail.findViewById(R.id.lv_lesson)).getCount() == lessons);
        return detail;
    }

    @Test
    public void joinedLearnerSeesTheLessonsAndContinuesWhereTheyLeftOff() throws Exception {
        TeachingHandlers t = TeachingHandlers.of(hosts.backend());
        // The third argument names the lesson last studied; the action text later expects lesson
        // 3.
        t.study(1001, "101", "1015"); // the signed-in user learnt "Quiz 1" (lesson 3)
        t.study(2, "101", null); // getCourse tells the member of the user its userCode names: the screen sends the teacher's
        // Course C101 is expected to have five lessons.
        CourseDetailActivity detail = byCodes("C101", 5);
        assertEquals("Data Structures", text(detail, R.id.header_center));
        ListView lv = detail.findViewById(R.id.lv_lesson);
        assertEquals("Lesson 1 Arrays explained",
                ((TextView) rows(lv).getView(0, null, lv).findViewById(R.id.tv_title)).getText().toString());
        // The continue text takes the position 3 of the lesson last learnt.
        assertEquals(detail.getString(R.string.continue_learning_format, 3), text(detail, R.id.tv_action));

        detail.findViewById(R.id.ll_action).performClick();
        Intent learn = shadowOf(detail).getNextStartedActivity();
        assertEquals(LearnLessonActivity.class.getName(), learn.getComponent().getClassName());
        // The course id is a long extra, and 0 is only the default when it is missing.
        assertEquals(101L, learn.getLongExtra("tcourse_id", 0));
        // The TypeToken keeps the generic List<TLesson> type, which Gson needs to parse the whole
        // lesson list.
        List<TLesson> sent = new Gson().fromJson(learn.getStringExtra("tlesson_list_json"), new TypeToken<List<TLesson>>() {
        }.getType());
        assertEquals(5, sent.size());
        assertEquals("Quiz 1", new Gson().fromJson(learn.getStringExtra("tlesson_json"), TLesson.class).getTitle());
    }

    /** Every tab the screen shows can be tapped; the lessons stay in view. */
    @Test
    public void everyShownTabOpens() throws Exception {
        CourseDetailActivity detail = byCodes("C101", 5);
        RadioGroup tabs = detail.findViewById(R.id.rp_tabs);
        // Only shown tabs are clicked, since hidden ones may have no content behind them.
        for (int i = 0; i < tabs.getChildCount(); i++) {
            if (tabs.getChildAt(i).isShown()) {
                tabs.getChildAt(i).performClick();
            }
        }
        assertTrue(detail.findViewById(R.id.lv_lesson).isShown());
    }

    /** As TeachingAllCourseAdapter (a teacher's courses) sends it: the TCourse as JSON under "tcourse". */
    @Test
    public void courseFromATeachersListShowsItsLessonsAndAsksToJoin() throws Exception {
        // Index 2 of teacher 2's list is the course that has a single lesson.
        TCourse course = TeachingBiz.getCourseListByTeacherId(2).get(2);
        CourseDetailActivity detail = start(CourseDetailActivity.class, new Intent().putExtra("tcourse", new Gson().toJson(course)));
        AppHosts.idleUntil(() -> detail.findViewById(R.id.lv_lesson) != null
                && rows((ListView) detail.findViewById(R.id.lv_lesson)).getCount() == 1);
        assertEquals("Computer Networks", text(detail, R.id.header_center));
        // The user is not a member of this course, so the button offers to join.
        assertEquals(detail.getString(R.string.join_tcourse), text(detail, R.id.tv_action));
    }

    /** The button opens nothing before the course is joined; a joined course without lessons says so. */
    @Test
    public void buttonWaitsForJoiningAndTellsOfAnEmptyCourse() throws Exception {
        TeachingHandlers t = TeachingHandlers.of(hosts.backend());
        t.addCourse("106", "Compilers", 2, "", "new");
        // Records user 1001 as studying; the membership check that follows still sees no member.
        t.study(1001, "106", null);
        CourseDetailActivity notMember = byCodes("C106", 0);
        // Without membership the button reads begin_learning, and a click starts nothing and shows
        // no toast.
        assertEquals(notMember.getString(R.string.begin_learning), text(notMember, R.id.tv_action));
        notMember.findViewById(R.id.ll_action).performClick();
        assertNull(shadowOf(notMember).getNextStartedActivity());
        assertNull(ShadowToast.getTextOfLatestToast());

        // Membership under id 2 makes the screen treat the user as joined.
        t.study(2, "106", null);
        CourseDetailActivity member = byCodes("C106", 0);
        member.findViewById(R.id.ll_action).performClick();
        // A joined course with no lessons shows the empty_lesson toast instead of opening the
        // learn screen.
        assertEquals(member.getString(R.string.empty_lesson), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(member).getNextStartedActivity());
    }

    /**
     * The test paper tab (placed by nothing, hosted here as CourseDetailActivity feeds a tab): only the course's test
     * papers are listed, and a row opens the learn screen with that paper and the listed papers.
     */
    @Test
    public void testPaperTabListsOnlyTestPapersAndOpensOne() throws Exception {
        TCourseResult courseResult = TeachingBiz.getCourseDetail("T0002", "C101");
        // The fragment is created through its public no-argument constructor and fed the course,
        // lessons and tab group that CourseDetailActivity would give it.
        TabFragmentTestPaper tab = TabFragmentTestPaper.class.newInstance();
        tab.setCourseResult(courseResult);
        tab.setLessonData(TeachingBiz.getLessonsByCourseId(courseResult.getCourse().getId()));
        // A detached RadioGroup stands in for the host's tab group, which the fragment expects to
        // be set.
        tab.setRpTabs(new RadioGroup(RuntimeEnvironment.getApplication()));
        // Adds the fragment to a FragmentActivity so getView() is available; clicks are read from
        // that host.
        FragmentActivity host = TeachingTabTest.host(tab);
        ListView lv = (ListView) tab.getView().findViewById(R.id.lv_lesson);
        assertEquals(1, lv.getAdapter().getCount()); // of the five lessons, "Quiz 1" (xlsx, type 3)
        View row = lv.getAdapter().getView(0, null, lv);
        assertEquals("Quiz 1", ((TextView) row.findViewById(R.id.tv_file_title)).getText().toString());

        row.performClick();
        Intent learn = shadowOf(host).getNextStartedActivity();
        assertEquals(LearnLessonActivity.class.getName(), learn.getComponent().getClassName());
        assertEquals(101L, learn.getLongExtra("tcourse_id", 0));
        assertEquals("Quiz 1", new Gson().fromJson(learn.getStringExtra("tlesson_json"), TLesson.class).getTitle());
        List<TLesson> sent = new Gson().fromJson(learn.getStringExtra("tlesson_list_json"), new TypeToken<List<TLesson>>() {
        }.getType());
        // Only the listed test papers are sent as the lesson list, not all five lessons.
        assertEquals(1, sent.size());
        assertEquals("Quiz 1", sent.get(0).getTitle());
    }

    /** Updated course data reaches the test paper tab: course 102 has no test paper. */
    @Test
    public void testPaperTabShowsUpdatedLessons() throws Exception {
        TCourseResult courseResult = TeachingBiz.getCourseDetail("T0002", "C101");
        TabFragmentTestPaper tab = TabFragmentTestPaper.class.newInstance();
        tab.setCourseResult(courseResult);
        // Lessons of course 101 come first, so the list starts non-empty.
        tab.setLessonData(TeachingBiz.getLessonsByCourseId(101));
        tab.setRpTabs(new RadioGroup(RuntimeEnvironment.getApplication()));
        TeachingTabTest.host(tab);
        // Replaces the lessons with those of course 102; the adapter is read again afterwards and
        // must drop to zero rows.
        tab.updateCourseData(courseResult, TeachingBiz.getLessonsByCourseId(102));
        assertEquals(0, ((ListView) tab.getView().findViewById(R.id.lv_lesson)).getAdapter().getCount());
    }
}
