/*
 * Checks the rules that the TeachingBiz1 calls and PermissionDetector follow, against the AppHosts
 * backend with a seeded teaching token. It covers which exception each failing call carries as its
 * cause and how a course catalogue is flattened or kept as a tree. It also covers which browse
 * mode and address each lesson file gets and who may delete. Failing calls pass through r and
 * failure, which turn the cause into one comparable "Kind:message" string.
 */
package com.talnetec.ixvaren.ui.teaching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.NetWorkNotAvailableException;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.testing.AppHosts;
import com.talnetec.ixvaren.testing.SignIn;
import com.talnetec.ixvaren.ui.teaching.biz.TeachingBiz1;
import com.talnetec.ixvaren.ui.teaching.model.TLesson1;
import com.talnetec.ixvaren.ui.teaching.pref.TeachingPreference;
import com.talnetec.ixvaren.ui.teaching.util.PermissionDetector;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the teaching jobs rest on: the server envelope and its failures, the catalogue, lesson modes, delete rights. */
@RunWith(RobolectricTestRunner.class)
public class TeachingRulesTest {

    @Rule
    public final AppHosts hosts = new AppHosts();

    @Before
    public void signIn() throws Exception {
        SignIn.seedUserWithTeachingToken();
    }

    /**
     * Runs the call and turns the RuntimeException it throws into the cause's simple class name, a
     * colon and its message, or the exception's own toString when it has no cause. For example, a
     * BizFailure cause with "no such course: 999" gives "BizFailure:no such course: 999". A call
     * that returns normally fails the test.
     */
    private static String failure(Runnable call) {
        try {
            call.run();
        } catch (RuntimeException e) {
            return e.getCause() == null ? e.toString() : e.getCause().getClass().getSimpleName() + ":" + e.getCause().getMessage();
        }
        fail("no failure");
        return null;
    }

    /**
     * Like a Callable, so biz calls that declare checked exceptions can be written as lambdas.
     */
    interface Call {
        Object run() throws Exception;
    }

    /**
     * Every exception is caught and wrapped, runtime ones included, so failure() always finds the
     * exception the biz call threw as getCause().
     */
    private static Runnable r(Call c) {
        return () -> {
            try {
                c.run();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        };
    }

    @Test
    public void serverRefusalsSessionErrorsAndNoNetworkFailAsTheirKinds() throws Exception {
        // An unknown course id is refused by the server, and its message reaches the app unchanged
        // inside a BizFailure.
        assertEquals("BizFailure:no such course: 999", failure(r(() -> TeachingBiz1.getCourseInfo("999"))));
        TeachingPreference.saveToken("not-a-session");
        String authFailure = RuntimeEnvironment.getApplication().getString(R.string.auth_failure);
        assertEquals("BizFailure:" + authFailure, failure(r(() -> TeachingBiz1.studydCourse()))); // HTTP 401, code 10011
        TeachingPreference.saveToken("");
        assertEquals("BizFailure:" + authFailure, failure(r(() -> TeachingBiz1.getCourseInfo("101")))); // no header at all

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the call's cause must be NetWorkNotAvailableException;
        // startsWith checks only the kind, not the message.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertTrue(failure(r(() -> TeachingBiz1.searchCourses("Data", 1, 10))).startsWith(NetWorkNotAvailableException.class.getSimpleName()));
    }

    @Test
    public void catalogueFlattensToChaptersUnitsLessonsAndEachFileOpensByItsKind() throws Exception {
        List<TLesson1> lessons = TeachingBiz1.getAllLessonsByCourseId("101");
        List<Integer> types = new ArrayList<>();
        List<Integer> modes = new ArrayList<>();
        // Only type-2 items are files with a browse mode, so modes are collected from those alone:
        // five files give five modes.
        for (TLesson1 l : lessons) {
            types.add(l.getItemType());
            if (l.getItemType() == 2) modes.add(l.getBrowseMode());
        }
        assertEquals("[0, 1, 2, 2, 2, 2, 2]", types.toString()); // chapter, unit in it, its lessons, then the chapter's own
        assertEquals("[1, 2, 2, 3, 4]", modes.toString()); // mp4, pdf, xlsx, png, zip
        // Index 4 is the chapter's first own file, after the chapter (0), the unit (1) and the
        // unit's two lessons (2, 3); it is the xlsx, third in mode order.
        assertTrue(lessons.get(4).getBrowseUrl().endsWith("mappingId=1015&courseId=")); // a type-3 spreadsheet is a test paper
        assertTrue(TeachingBiz1.getFile("1014", "101").getBrowseUrl().contains("sk%3Dlesson1014")); // the pdf viewer gets the download address
    }

    @Test
    public void catalogueAsServedKeepsItsTree() throws Exception {
        // getCourseCatalog keeps the server's tree. It has one chapter whose children are the unit
        // and then three files, and the unit holds two lessons, which gives the same seven items
        // as the flat list.
        List<TLesson1> top = TeachingBiz1.getCourseCatalog("101");
        assertEquals(1, top.size());
        assertEquals("Chapter 1 Basics", top.get(0).getTitle());
        assertEquals(4, top.get(0).getChildrenList().size()); // the unit, then the chapter's own three files
        assertEquals(2, top.get(0).getChildrenList().get(0).getChildrenList().size());
    }

    @Test
    public void onlyTheAuthorOrTheCourseCreatorMayDelete() {
        // Id 1001 as either the first or the second argument is enough to grant the right; when
        // neither argument is 1001 the answer is false.
        assertTrue(PermissionDetector.detectDeletePermission(1001, 2));  // one's own note
        assertTrue(PermissionDetector.detectDeletePermission(7, 1001));  // in one's own course
        assertFalse(PermissionDetector.detectDeletePermission(7, 2));
    }
}
