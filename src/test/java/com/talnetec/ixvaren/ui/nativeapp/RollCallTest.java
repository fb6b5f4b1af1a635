package com.talnetec.ixvaren.ui.nativeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.model.Course;
import com.talnetec.ixvaren.stub.HomeHandlers;
import com.talnetec.ixvaren.testing.AppHosts;
import com.talnetec.ixvaren.testing.SignIn;
import com.talnetec.ixvaren.ui.BaseActivity;
import com.talnetec.ixvaren.ui.home.HomeTabTest;
import com.talnetec.ixvaren.ui.nativeapp.ctr.CourseActivity;
import com.talnetec.ixvaren.ui.nativeapp.ctr.CtrModeActivity;
import com.talnetec.ixvaren.ui.nativeapp.ctr.SignActivity1;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J15, J16: the Roll call app opens the teacher's courses, and a student's sign-in. */
@RunWith(RobolectricTestRunner.class)
public class RollCallTest {

    @Rule
    public final AppHosts hosts = new AppHosts();

    private static Intent openRollCall() throws Exception {
        BaseActivity host = HomeTabTest.host();
        GridView pinned = HomeTabTest.showHomeTab(host);
        int i = HomeTabTest.names(pinned).indexOf("Roll call");
        pinned.performItemClick(null, i, i);
        return shadowOf(host).getNextStartedActivity();
    }

    @Test
    public void teacherSeesCoursesAndPicksOneForRollCall() throws Exception {
        SignIn.as("teacher02", "teacher02pw");
        Intent intent = openRollCall();
        assertEquals(CourseActivity.class.getName(), intent.getComponent().getClassName());
        CourseActivity courses = Robolectric.buildActivity(CourseActivity.class, intent).setup().get();
        ListView list = (ListView) courses.findViewById(R.id.lv_course);
        AppHosts.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        Course first = null;
        for (int i = 0; i < 2; i++) {
            Course c = (Course) list.getAdapter().getItem(i);
            if (c.getName().equals("Data Structures")) first = c;
        }
        assertTrue(first != null);

        int row = ((Course) list.getAdapter().getItem(0)) == first ? 0 : 1;
        list.getAdapter().getView(row, null, list).performClick();
        Intent mode = shadowOf(courses).getNextStartedActivity();
        assertEquals(CtrModeActivity.class.getName(), mode.getComponent().getClassName());
        assertEquals("Data Structures", ((Course) mode.getSerializableExtra("course")).getName());
    }

    @Test
    public void studentSignsIn() throws Exception {
        SignIn.seedUser();
        Intent intent = openRollCall();
        assertEquals(SignActivity1.class.getName(), intent.getComponent().getClassName());
        SignActivity1 sign = Robolectric.buildActivity(SignActivity1.class, intent).setup().get();
        sign.findViewById(R.id.iv_sign).performClick();
        HomeHandlers home = HomeHandlers.of(hosts.backend());
        AppHosts.idleUntil(() -> home.rollCalls().size() == 1);
        assertEquals(1001, home.rollCalls().get(0).get("student_id").getAsInt());
        AppHosts.idleUntil(() -> sign.getString(R.string.sign_success).equals(ShadowToast.getTextOfLatestToast()));
    }
}
