/*
 * Drives the elective-course flow end to end under Robolectric, against a backend seeded through
 * AppsHandlers with one notice, one course category and one class. The test launches the elective
 * app from a bare host activity and follows each started intent into the next screen. Three static
 * helpers carry that path: row waits for a list's first data row, next waits for and builds
 * whatever the previous screen started, and adapter strips header wrapping. A second test shows
 * that when the education sign-in rejects the stored password, nothing is started and no education
 * token is stored.
 */
package com.talnetec.ixvaren.ui.home.app.education;

import static com.talnetec.ixvaren.testing.AppHosts.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.local.AppLocalCache;
import com.talnetec.ixvaren.model.ZyApp;
import com.talnetec.ixvaren.stub.AppsHandlers;
import com.talnetec.ixvaren.testing.AppHosts;
import com.talnetec.ixvaren.testing.SignIn;
import com.talnetec.ixvaren.ui.home.app.education.course.ChooseCourseActivity;
import com.talnetec.ixvaren.ui.home.app.education.course.ChooseCourseClauseActivity;
import com.talnetec.ixvaren.ui.home.app.education.course.ChooseCourseOutlineActivity;
import com.talnetec.ixvaren.ui.home.app.education.course.ChooseCourseTermActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Elective course selection, from the elective_course app to a chosen class. */
@RunWith(RobolectricTestRunner.class)
public class ChooseCourseTest {

    /**
     * The rule provides the backend that AppsHandlers.of wraps, and each test seeds it before
     * opening any screen.
     */
    @Rule
    public final AppHosts hosts = new AppHosts();

    /**
     * ListView wraps its adapter in a HeaderViewListAdapter once headers or footers exist, so
     * unwrapping makes counts and positions refer to data rows only. A plain adapter passes
     * through, and a null adapter (before the screen sets one) comes back as null.
     */
    static ListAdapter adapter(ListView list) {
        ListAdapter a = list.getAdapter();
        return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
    }

    /**
     * Polls because the screens fill their lists from asynchronous requests. It then builds row 0
     * with a null convertView, so each call returns a freshly made view of the current first item.
     */
    static View row(Activity activity, int listId) throws Exception {
        ListView list = activity.findViewById(listId);
        idleUntil(() -> adapter(list) != null && adapter(list).getCount() > 0);
        return adapter(list).getView(0, null, list);
    }

    /**
     * getNextStartedActivity consumes the intent, so a later call sees the following start. The
     * assert fails the test if another screen was opened, and the activity is built with the same
     * intent so its extras arrive.
     */
    static <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
        idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void aStudentReadsTheNoticeAgreesAndChoosesAClass() throws Exception {
        SignIn.seedUser();
        AppLocalCache.savePassword(SignIn.SEED_PASSWORD); // as the password sign-in keeps it
        // What is put here is what the term list, the outline list and the course list will show.
        AppsHandlers apps = AppsHandlers.of(hosts.backend());
        apps.putNotice(JsonParser.parseString("{id:62, title:'Electives, spring 2027', summary:'Choose by Friday',"
                + " content:'<p>One class per category.</p>', publishTime:'2026-12-01', createdTime:'2026-12-01 09:00'}").getAsJsonObject());
        apps.putOutline(JsonParser.parseString("{courseCategoryCode:'PE', courseCategoryName:'Physical education', periodId:3,"
                + " startTime:'2026-12-10', endTime:'2026-12-20', minCredits:'1', maxCredits:'4', minCourses:'1', maxCourses:'2'}").getAsJsonObject());
        // The class carries the outline's category code 'PE' and period 3, and chosenBy starts
        // empty.
        apps.putClass(JsonParser.parseString("{classeId:'C-11', courseCode:'PE101', courseName:'Swimming', categoryName:'Physical education',"
                + " credits:'1.5', teacherName:'Lin Hao', capacity:'30', arrangeInfo:'Mon 3-4', isConflict:false,"
                + " courseCategoryCode:'PE', periodId:'3', chosenBy:[]}").getAsJsonObject());

        ZyApp app = new ZyApp("9");
        app.setType(ZyApp.TYPE_NATIVE);
        app.setAppAlias(ZyApp.ALIAS_ELECTIVE_COURSE);
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        // A native app with the elective alias, clicked on the bare host, must start the term
        // screen; next asserts that class.
        app.onClickApp(home);
        ChooseCourseTermActivity terms = next(home, ChooseCourseTermActivity.class);

        View notice = row(terms, R.id.lv_choose_course_term);
        assertEquals("Electives, spring 2027", ((TextView) notice.findViewById(R.id.tv_term_title)).getText().toString());
        notice.performClick();
        ChooseCourseClauseActivity clause = next(terms, ChooseCourseClauseActivity.class);
        // Waits for the clause page to load before pressing its header button. The first press,
        // with the box unchecked, only shows the choose_course_toast; the press after checking it
        // opens the outline.
        idleUntil(() -> ((TextView) clause.findViewById(R.id.tv_clause_title)).getText().length() > 0);
        clause.findViewById(R.id.header_right).performClick();
        assertTrue(ShadowToast.showedToast(RuntimeEnvironment.getApplication().getString(R.string.choose_course_toast)));
        ((CheckBox) clause.findViewById(R.id.cb_clause)).setChecked(true);
        clause.findViewById(R.id.header_right).performClick();

        ChooseCourseOutlineActivity outline = next(clause, ChooseCourseOutlineActivity.class);
        View category = row(outline, R.id.lv_choose_course_outline);
        assertEquals("Physical education", ((TextView) category.findViewById(R.id.tv_outline_title)).getText().toString());
        category.performClick();

        ChooseCourseActivity courses = next(outline, ChooseCourseActivity.class);
        // Clicking the only class opens a dialog, and choosing item 0 sends a classe/add request
        // whose classeId is read back as C-11.
        row(courses, R.id.lv_choose_course).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog).clickOnItem(0);
        idleUntil(() -> !apps.received("classe/add").isEmpty());
        assertEquals("C-11", apps.received("classe/add").get(0).get("classeId").getAsString());

        idleUntil(() -> { // the tab does not switch while the list reloads
            courses.findViewById(R.id.tv_chose_course).performClick();
            return courses.findViewById(R.id.tv_chose_course).isSelected();
        });
        // After the switch, the list must hold exactly one row whose state text is the confirmed
        // status. row runs inside the condition, so each poll inflates a fresh first row.
        idleUntil(() -> adapter(courses.findViewById(R.id.lv_choose_course)).getCount() == 1
                && courses.getString(R.string.choose_course_status_confirmed).equals(((TextView) row(courses, R.id.lv_choose_course)
                .findViewById(R.id.tv_choose_course_state)).getText().toString()));
    }

    @Test
    public void aRefusedEducationSignInOpensNothing() throws Exception {
        SignIn.seedUser();
        // A wrong password saved where sign-in keeps it makes the education sign-in fail. Any
        // toast is taken as the end of that attempt, after which no activity may have started and
        // no token may be stored.
        AppLocalCache.savePassword("not-the-password");
        ZyApp app = new ZyApp("9");
        app.setType(ZyApp.TYPE_NATIVE);
        app.setAppAlias(ZyApp.ALIAS_ELECTIVE_COURSE);
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        app.onClickApp(home);
        idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(null, shadowOf(home).getNextStartedActivity());
        assertEquals(null, AppLocalCache.getEducationToken());
    }
}
