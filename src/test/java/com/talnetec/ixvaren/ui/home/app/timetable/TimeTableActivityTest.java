/*
 * Exercises the timetable screens against seeded calendar and timetable answers. putTerm builds a
 * term relative to today so the shown week number is predictable, and cells reads the texts of the
 * course grid. The tests check the term label, the week, the cells and which code each request
 * carried. The own-timetable test also stops the backend and rebuilds the screen to show the kept
 * copy. A plain unit test checks how SchoolCalendar aligns a class start to the start of its week.
 */
package com.talnetec.ixvaren.ui.home.app.timetable;

import static com.talnetec.ixvaren.testing.AppHosts.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.model.ZyApp;
import com.talnetec.ixvaren.stub.AppsHandlers;
import com.talnetec.ixvaren.testing.AppHosts;
import com.talnetec.ixvaren.testing.SignIn;
import com.talnetec.ixvaren.ui.home.app.timetable.model.SchoolCalendar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The own timetable (time_table app) and another person's (JS openTimetable). */
@RunWith(RobolectricTestRunner.class)
public class TimeTableActivityTest {

    /**
     * JUnit rule that provides the backend the calendar and timetable answers are seeded into.
     */
    @Rule
    public final AppHosts hosts = new AppHosts();

    /** A term whose classes began on the Monday two weeks back, so this is week 3. */
    static void putTerm(AppsHandlers apps, String code, String course, String room) {
        // Going back 14 days and then setting the weekday picks the Monday of that earlier week,
        // as the default locale defines weeks. Counting that week as week 1 makes today week 3.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -14);
        c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        String start = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.getTime());
        // The term start and the class start are the same date. The answer holds currentSemester
        // plus a schoolCalendars list with that one term.
        JsonObject term = JsonParser.parseString("{id:'7', year:'2026-2027', term:'1', termStartDate:'" + start
                + "', classStartDate:'" + start + "', termEndDate:'2027-01-31', weeks:20, yearTerm:'2026-2027 Autumn'}").getAsJsonObject();
        JsonObject result = new JsonObject();
        result.add("currentSemester", term);
        JsonArray all = new JsonArray();
        all.add(term);
        result.add("schoolCalendars", all);
        apps.putCalendar(code, result);
        // One course on weekday 2 running in weeks 1 to 5, which covers week 3. Its expected cell
        // text joins the course name and the room with @.
        apps.putTimetable(code, "2026-2027", "1", JsonParser.parseString("[{id:1, courseCode:'CS201', name:'" + course
                + "', weekday:2, clazzNames:'CS 2026-1', roomName:'" + room + "', classNums:'3-4', weeks:'1,2,3,4,5',"
                + " sectionNum:2, teachers:[{name:'Lin Hao', code:'T0002'}]}]").getAsJsonArray());
    }

    /**
     * Collects the tv_cell text of each rl_course child in child order. Every child is assumed to
     * hold such a view.
     */
    static List<String> cells(Activity activity) {
        List<String> texts = new ArrayList<>();
        ViewGroup course = activity.findViewById(R.id.rl_course);
        for (int i = 0; i < course.getChildCount(); i++) {
            texts.add(((TextView) course.getChildAt(i).findViewById(R.id.tv_cell)).getText().toString());
        }
        return texts;
    }

    @Test
    public void ownTimetableShowsTheTermAndItsCoursesAndKeepsThemForNextTime() throws Exception {
        SignIn.seedUser();
        AppsHandlers apps = AppsHandlers.of(hosts.backend());
        putTerm(apps, "20260001", "Data Structures", "B-201");
        // The id and the time_table alias go through onClickApp as a home tap would, so the intent
        // under test is the one the app builds itself.
        ZyApp app = new ZyApp("5");
        app.setType(ZyApp.TYPE_NATIVE);
        app.setAppAlias(ZyApp.ALIAS_TIME_TABLE);
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        app.onClickApp(home);
        Intent intent = shadowOf(home).getNextStartedActivity();

        TimeTableActivity activity = Robolectric.buildActivity(TimeTableActivity.class, intent).setup().get();
        // The cells appear only after the calendar and timetable answers arrive, so the test waits
        // for them.
        idleUntil(() -> !cells(activity).isEmpty());
        assertEquals("2026-2027 Autumn", ((TextView) activity.findViewById(R.id.tv_course_year_term)).getText().toString());
        // The week label is course_week formatted with 3, which matches putTerm's start two weeks
        // back.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.course_week, 3),
                ((TextView) activity.findViewById(R.id.tv_course_week)).getText().toString());
        assertEquals("[Data Structures@B-201]", cells(activity).toString());
        // The own timetable is asked for by studentCode, here the code the term was seeded under.
        assertEquals("20260001", apps.received("EducationApi/timetable").get(0).get("studentCode").getAsString());

        // no server: the kept timetable is shown all the same
        hosts.backend().stop();
        // With the backend stopped, a new screen built from the same intent must still fill its
        // cells from what the first run stored.
        TimeTableActivity again = Robolectric.buildActivity(TimeTableActivity.class, intent).setup().get();
        idleUntil(() -> !cells(again).isEmpty());
        assertEquals("[Data Structures@B-201]", cells(again).toString());
    }

    /** A school that lists no terms (only the current one): the term picker still opens. */
    @Test
    public void theTermPickerOpensWhenTheSchoolListsNoTerms() throws Exception {
        SignIn.seedUser();
        // Here currentSemester has no termStartDate and schoolCalendars is empty.
        AppsHandlers.of(hosts.backend()).putCalendar("20260001", JsonParser.parseString("{currentSemester:{id:'7',"
                + " year:'2026-2027', term:'1', classStartDate:'2026-09-07', weeks:20, yearTerm:'2026-2027 Autumn'},"
                + " schoolCalendars:[]}").getAsJsonObject());
        // Built without an intent, the screen must still load the calendar seeded under this code
        // and show the current term's label.
        TimeTableActivity activity = Robolectric.buildActivity(TimeTableActivity.class).setup().get();
        TextView term = activity.findViewById(R.id.tv_course_year_term);
        idleUntil(() -> "2026-2027 Autumn".equals(term.getText().toString()));
        activity.findViewById(R.id.tv_course_cell_header_right).performClick();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
    }

    @Test
    public void anotherPersonsTimetableIsAskedForByTheirCode() throws Exception {
        SignIn.seedUser();
        AppsHandlers apps = AppsHandlers.of(hosts.backend());
        putTerm(apps, "T0002", "Compilers", "A-105");
        // The staff_code extra selects whose timetable is asked for, and the request carries it as
        // staffCode rather than studentCode.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OtherTimeTableActivity.class).putExtra("staff_code", "T0002");
        OtherTimeTableActivity activity = Robolectric.buildActivity(OtherTimeTableActivity.class, intent).setup().get();
        idleUntil(() -> !cells(activity).isEmpty());
        assertEquals("[Compilers@A-105]", cells(activity).toString());
        assertEquals("T0002", apps.received("EducationApi/timetable").get(0).get("staffCode").getAsString());
    }

    @Test
    public void classesStartingOnASundayCountFromTheMondayBefore() {
        // With the US default locale, weeks start on Sunday, so a Sunday class start is the first
        // day of its calendar week. getClassStartDateValue must still move it back six days to the
        // Monday before it.
        Locale.setDefault(Locale.US); // weeks begin on Sunday
        SchoolCalendar term = new Gson().fromJson("{classStartDate:'2026-09-06'}", SchoolCalendar.class);
        assertEquals("2026-08-31", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(term.getClassStartDateValue())));
    }
}
