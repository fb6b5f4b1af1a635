/*
 * Drives the older teaching search and recommend screens under Robolectric, each started through
 * its intent extras, against the backend the AppHosts rule serves to a user who has a teaching
 * token. Each test waits with AppHosts.idleUntil until a list or card container that fills after
 * its request reaches the expected size. It then builds rows through DiscussionTest.rows and
 * clicks one. It checks the next started activity by class and, where shown, the course or column
 * the extra carries.
 */
package com.talnetec.ixvaren.ui.teaching;

import static com.talnetec.ixvaren.ui.teaching.DiscussionTest.next;
import static com.talnetec.ixvaren.ui.teaching.DiscussionTest.rows;
import static com.talnetec.ixvaren.ui.teaching.DiscussionTest.start;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import cn.ixvaren.android.view.banner.FlyBanner;
import cn.ixvaren.android.view.banner.adapter.BaseFlyBannerAdaper;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.testing.AppHosts;
import com.talnetec.ixvaren.testing.SignIn;
import com.talnetec.ixvaren.ui.teaching.course.CourseDetailActivity;
import com.talnetec.ixvaren.ui.teaching.course.CourseDetailActivity1;
import com.talnetec.ixvaren.ui.teaching.model.TColumn;
import com.talnetec.ixvaren.ui.teaching.model.TCourse;
import com.talnetec.ixvaren.ui.teaching.model.TCourse1;
import com.talnetec.ixvaren.ui.teaching.model.TUser;
import com.talnetec.ixvaren.ui.teaching.recomend.RecomendFragment;
import com.talnetec.ixvaren.ui.teaching.recomend.RecomendTeacherActivity;
import com.talnetec.ixvaren.ui.teaching.teacher.TeacherDetailActivity;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The older search screens, started by their intents (extra "search_key"). */
@RunWith(RobolectricTestRunner.class)
public class LegacyBrowseTest {

    /**
     * Every test shares this rule; the recommend-page test writes an extra user into its store()
     * before the page is created, so the page's request sees that user.
     */
    @Rule
    public final AppHosts hosts = new AppHosts();

    @Before
    public void signIn() throws Exception {
        // Runs before each test, so every screen starts with a signed-in user who holds a teaching
        // token.
        SignIn.seedUserWithTeachingToken();
    }

    @Test
    public void moreCoursesAndMoreTeachersSearchTheirKey() throws Exception {
        SearchMoreCourseActivity courses = start(SearchMoreCourseActivity.class, new Intent().putExtra("search_key", "Operating Sys"));
        ListView lvCourse = courses.findViewById(R.id.lv_course);
        ((TextView) courses.findViewById(R.id.edt_search)).setText("Operating Sys"); // the key is not searched by itself
        // Clicking tv_search runs the query with the typed text, and the wait below expects
        // exactly one matching course for this key.
        courses.findViewById(R.id.tv_search).performClick();
        // The adapter is empty until the search answers, so the test idles until its count reaches
        // 1 instead of asserting at once.
        AppHosts.idleUntil(() -> rows(lvCourse).getCount() == 1);

        // Unlike the courses screen, nothing is typed here, so reaching one row below shows the
        // teachers screen searches its extra on start.
        SearchMoreTeacherActivity teachers = start(SearchMoreTeacherActivity.class, new Intent().putExtra("search_key", "Lin Hao"));
        ListView lvTeacher = teachers.findViewById(R.id.lv_teacher);
        AppHosts.idleUntil(() -> rows(lvTeacher).getCount() == 1);
        // getView with a null convertView builds a fresh row for position 0, which carries both
        // the name field and the click handler checked next.
        android.view.View row = rows(lvTeacher).getView(0, null, lvTeacher);
        assertEquals("Lin Hao", ((TextView) row.findViewById(R.id.tv_recomend_teacher_name)).getText().toString());
        // The row's click must start TeacherDetailActivity from the teachers activity, which
        // next() checks.
        row.performClick();
        next(teachers, TeacherDetailActivity.class);
    }

    /** The older recommend page's "more" teachers of a column (extra "tcolumn_json"), a row opens the teacher. */
    @Test
    public void columnOfRecommendedTeachersListsTeachers() throws Exception {
        // The activity reads this column from its "tcolumn_json" extra, and its title becomes the
        // header text asserted below.
        String column = "{\"title\":\"Popular teachers\",\"type\":\"teacher\",\"categoryId\":0,\"orderType\":\"hot\",\"showCount\":4}";
        com.talnetec.ixvaren.ui.teaching.recomend.RecomendTeacherActivity teachers = start(
                com.talnetec.ixvaren.ui.teaching.recomend.RecomendTeacherActivity.class, new Intent().putExtra("tcolumn_json", column));
        assertEquals("Popular teachers", ((TextView) teachers.findViewById(R.id.header_center)).getText().toString());
        ListView lv = teachers.findViewById(R.id.lv_teacher);
        // The number of popular teachers is not fixed here, so the test waits for any rows and
        // then collects every name to find where "Lin Hao" is.
        AppHosts.idleUntil(() -> rows(lv).getCount() > 0);
        java.util.List<String> names = new java.util.ArrayList<>();
        for (int i = 0; i < rows(lv).getCount(); i++) {
            names.add(((TextView) rows(lv).getView(i, null, lv).findViewById(R.id.tv_recomend_teacher_name)).getText().toString());
        }
        assertEquals(true, names.contains("Lin Hao"));
        // indexOf would give -1 for a missing name, but the assertion above fails first, so the
        // position here is always a real row.
        rows(lv).getView(names.indexOf("Lin Hao"), null, lv).performClick();
        next(teachers, TeacherDetailActivity.class);
    }

    /**
     * The older recommend page (placed by nothing, hosted here): the banners, one card per
     * column, the promoted teachers without admins; each "more" and a course banner open their screen.
     */
    @Test
    public void olderRecommendPageShowsBannersAndColumns() throws Exception {
        // An administrator-coded user of type Teacher is added before the page loads, so the
        // teacher card's filter has something to drop; the card must still list only one teacher.
        JsonObject admin = new JsonObject();
        admin.addProperty("id", 3);
        admin.addProperty("code", "administrator");
        admin.addProperty("truename", "Admin");
        admin.addProperty("type", "Teacher");
        hosts.store().putUser(admin);
        RecomendFragment page = new RecomendFragment();
        // TeachingTabTest.host attaches the fragment to an activity, and the activities the page
        // starts are read from that host through shadowOf(host).
        FragmentActivity host = TeachingTabTest.host(page);
        LinearLayout cards = (LinearLayout) page.findViewById(R.id.ll_recomend_container);
        // Three cards are expected: two course columns followed by one teacher column, in the
        // order asserted below.
        AppHosts.idleUntil(() -> cards.getChildCount() == 3);
        // The banner's first child is taken as its ViewPager. getRealCount counts only the real
        // banners, because position 1, not 0, holds the first of them (see the click below).
        ViewPager banner = (ViewPager) ((FlyBanner) page.findViewById(R.id.fb_teaching_cycle_headerline)).getChildAt(0);
        assertEquals(2, ((BaseFlyBannerAdaper) banner.getAdapter()).getRealCount()); // the covers of the "hot" column
        assertEquals("Popular courses", ((TextView) cards.getChildAt(0).findViewById(R.id.tv_recomend_course)).getText().toString());
        assertEquals("New courses", ((TextView) cards.getChildAt(1).findViewById(R.id.tv_recomend_course)).getText().toString());
        View teachers = cards.getChildAt(2);
        assertEquals("Popular teachers", ((TextView) teachers.findViewById(R.id.tv_recomend_teacher)).getText().toString());
        ListView lv = teachers.findViewById(R.id.lv_recomend_teacher);
        assertEquals(1, lv.getAdapter().getCount()); // the admin is filtered out
        assertEquals("Lin Hao", ((TUser) lv.getAdapter().getItem(0)).getName());

        // The course card's "more" header starts TopicCourseActivity with the whole column as JSON
        // in "tcolumn_json"; the title read back identifies which column was sent.
        cards.getChildAt(0).findViewById(R.id.rl_recomend_course).performClick();
        Intent more = shadowOf(host).getNextStartedActivity();
        assertEquals(TopicCourseActivity.class.getName(), more.getComponent().getClassName());
        assertEquals("Popular courses", new Gson().fromJson(more.getStringExtra("tcolumn_json"), TColumn.class).getTitle());
        // The teacher card's "more" opens RecomendTeacherActivity; its extra is not checked here.
        teachers.findViewById(R.id.rl_recomend_teacher).performClick();
        assertEquals(RecomendTeacherActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        ((View) banner.getAdapter().instantiateItem(banner, 1)).performClick(); // the first real banner
        Intent course = shadowOf(host).getNextStartedActivity();
        assertEquals(CourseDetailActivity.class.getName(), course.getComponent().getClassName());
        // The banner's course travels as JSON in "tcourse" with a long id; 101 is the course
        // behind the first banner.
        assertEquals(101L, new Gson().fromJson(course.getStringExtra("tcourse"), TCourse.class).getId());
    }

    /** The topic course list of a column (extra "tcolumn_json"); its list is keyed by the column's orderType, so it lists the column's courses. */
    @Test
    public void topicCourseListShowsTheColumnTitleAndCourses() throws Exception {
        // The list is keyed by orderType "hot", so this column should list the same courses as the
        // "hot" column of the recommend page.
        String column = "{\"id\":1,\"title\":\"Popular courses\",\"type\":\"course\",\"categoryId\":1,\"orderType\":\"hot\",\"showCount\":4}";
        TopicCourseActivity topic = start(TopicCourseActivity.class, new Intent().putExtra("tcolumn_json", column));
        assertEquals("Popular courses", ((TextView) topic.findViewById(R.id.header_center)).getText().toString());
        ListView lv = topic.findViewById(R.id.lv_course);
        // The column has exactly two courses; row 0 is "Operating Systems".
        AppHosts.idleUntil(() -> rows(lv).getCount() == 2);
        View row = rows(lv).getView(0, null, lv);
        assertEquals("Operating Systems", ((TextView) row.findViewById(R.id.tv_course_title)).getText().toString());
        row.performClick();
        Intent detail = shadowOf(topic).getNextStartedActivity();
        assertEquals(CourseDetailActivity1.class.getName(), detail.getComponent().getClassName());
        // Unlike the banner, a row starts CourseDetailActivity1 with a Serializable TCourse1 whose
        // id is a String ("102"), not a JSON TCourse with a long id.
        assertEquals("102", ((TCourse1) detail.getSerializableExtra("tcourse")).getId());
    }
}
