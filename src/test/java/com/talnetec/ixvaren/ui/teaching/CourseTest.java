package com.talnetec.ixvaren.ui.teaching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.stub.TeachingHandlers;
import com.talnetec.ixvaren.testing.AppHosts;
import com.talnetec.ixvaren.testing.SignIn;
import com.talnetec.ixvaren.ui.teaching.biz.TeachingBiz1;
import com.talnetec.ixvaren.ui.teaching.course.CourseDetailActivity1;
import com.talnetec.ixvaren.ui.teaching.learn.LearnLessonActivity1;
import com.talnetec.ixvaren.ui.teaching.model.TCourse1;
import com.talnetec.ixvaren.ui.teaching.pref.TeachingPreference;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J3 (search), J4 (course detail), J5 (joining by learning) and J6 (learning a lesson). */
@RunWith(RobolectricTestRunner.class)
public class CourseTest {

    @Rule
    public final AppHosts hosts = new AppHosts();

    @Before
    public void signIn() throws Exception {
        SignIn.seedUser();
        TeachingPreference.saveToken(TeachingBiz1.login().getToken()); // as the teaching tab does
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void searchFromTimetableFindsTheCourseWithItsKeywordIntact() throws Exception {
        TeachingHandlers.of(hosts.backend()).addCourse("104", "C# Basics", 2, "", "new");
        Intent intent = new Intent(Intent.ACTION_VIEW).putExtra("key_string", "C#"); // the timetable cell's course name
        intent.setClassName("com.talnetec.ixvaren", SearchTeachingActivity.class.getName());
        SearchTeachingActivity search = Robolectric.buildActivity(SearchTeachingActivity.class, intent).setup().get();
        ListView list = search.findViewById(R.id.lv_course);
        android.widget.ListAdapter rows = ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        assertEquals("C#", ((TextView) search.findViewById(R.id.edt_search)).getText().toString());
        search.findViewById(R.id.tv_search).performClick();
        AppHosts.idleUntil(() -> rows.getCount() > 0);
        assertEquals(1, rows.getCount()); // "C#" whole, not "C" cut at the '#'
        rows.getView(0, null, list).performClick();
        Intent next = shadowOf(search).getNextStartedActivity();
        assertEquals("C# Basics", ((TCourse1) next.getSerializableExtra("tcourse")).getName());
    }

    @Test
    public void courseDetailShowsCatalogueAndLearningALessonJoinsTheCourse() throws Exception {
        TCourse1 course = TeachingBiz1.searchCourses("Data", 1, 10).get(0); // as the search list hands it on
        Intent intent = new Intent().putExtra("tcourse", course);
        intent.setClassName("com.talnetec.ixvaren", CourseDetailActivity1.class.getName());
        CourseDetailActivity1 detail = Robolectric.buildActivity(CourseDetailActivity1.class, intent).setup().get();
        AppHosts.idleUntil(() -> detail.findViewById(R.id.lv_lesson) != null
                && ((ListView) detail.findViewById(R.id.lv_lesson)).getCount() == 7);
        assertEquals("Data Structures", text(detail, R.id.header_center));
        assertEquals(detail.getString(R.string.begin_learning), text(detail, R.id.tv_action));

        detail.findViewById(R.id.ll_action).performClick();
        Intent learn = shadowOf(detail).getNextStartedActivity();
        assertEquals(LearnLessonActivity1.class.getName(), learn.getComponent().getClassName());
        LearnLessonActivity1 lesson = Robolectric.buildActivity(LearnLessonActivity1.class, learn).setup().get();
        assertEquals("Arrays explained", text(lesson, R.id.header_center)); // not joined: the first lesson
        AppHosts.idleUntil(() -> detail.getString(R.string.continue_learning).equals(text(detail, R.id.tv_action)));
        assertEquals("1013", TeachingHandlers.of(hosts.backend()).studiesOf(1001).get("101"));
    }
}
