package com.talnetec.ixvaren.ui.teaching;

import static com.talnetec.ixvaren.ui.teaching.DiscussionTest.next;
import static com.talnetec.ixvaren.ui.teaching.DiscussionTest.rows;
import static com.talnetec.ixvaren.ui.teaching.DiscussionTest.start;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.testing.AppHosts;
import com.talnetec.ixvaren.testing.SignIn;
import com.talnetec.ixvaren.ui.teaching.biz.TeachingBiz1;
import com.talnetec.ixvaren.ui.teaching.pref.TeachingPreference;
import com.talnetec.ixvaren.ui.teaching.teacher.TeacherDetailActivity;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J14: the older search screens, started by their intents (extra "search_key"). */
@RunWith(RobolectricTestRunner.class)
public class LegacyBrowseTest {

    @Rule
    public final AppHosts hosts = new AppHosts();

    @Test
    public void moreCoursesAndMoreTeachersSearchTheirKey() throws Exception {
        SignIn.seedUser();
        TeachingPreference.saveToken(TeachingBiz1.login().getToken());
        SearchMoreCourseActivity courses = start(SearchMoreCourseActivity.class, new Intent().putExtra("search_key", "Operating Sys"));
        ListView lvCourse = courses.findViewById(R.id.lv_course);
        ((TextView) courses.findViewById(R.id.edt_search)).setText("Operating Sys"); // the key is not searched by itself
        courses.findViewById(R.id.tv_search).performClick();
        AppHosts.idleUntil(() -> rows(lvCourse).getCount() == 1);

        SearchMoreTeacherActivity teachers = start(SearchMoreTeacherActivity.class, new Intent().putExtra("search_key", "Lin Hao"));
        ListView lvTeacher = teachers.findViewById(R.id.lv_teacher);
        AppHosts.idleUntil(() -> rows(lvTeacher).getCount() == 1);
        android.view.View row = rows(lvTeacher).getView(0, null, lvTeacher);
        assertEquals("Lin Hao", ((TextView) row.findViewById(R.id.tv_recomend_teacher_name)).getText().toString());
        row.performClick();
        next(teachers, TeacherDetailActivity.class);
    }

    /** J14: the older recommend page's "more" teachers of a column (extra "tcolumn_json"), a row opens the teacher. */
    @Test
    public void columnOfRecommendedTeachersListsTeachers() throws Exception {
        SignIn.seedUser();
        TeachingPreference.saveToken(TeachingBiz1.login().getToken());
        String column = "{\"title\":\"Popular teachers\",\"type\":\"teacher\",\"categoryId\":0,\"orderType\":\"hot\",\"showCount\":4}";
        com.talnetec.ixvaren.ui.teaching.recomend.RecomendTeacherActivity teachers = start(
                com.talnetec.ixvaren.ui.teaching.recomend.RecomendTeacherActivity.class, new Intent().putExtra("tcolumn_json", column));
        assertEquals("Popular teachers", ((TextView) teachers.findViewById(R.id.header_center)).getText().toString());
        ListView lv = teachers.findViewById(R.id.lv_teacher);
        AppHosts.idleUntil(() -> rows(lv).getCount() > 0);
        java.util.List<String> names = new java.util.ArrayList<>();
        for (int i = 0; i < rows(lv).getCount(); i++) {
            names.add(((TextView) rows(lv).getView(i, null, lv).findViewById(R.id.tv_recomend_teacher_name)).getText().toString());
        }
        assertEquals(true, names.contains("Lin Hao"));
        rows(lv).getView(names.indexOf("Lin Hao"), null, lv).performClick();
        next(teachers, TeacherDetailActivity.class);
    }
}
