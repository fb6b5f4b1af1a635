/*
 * Drives the teaching discussion screens end to end under Robolectric. Each test starts an
 * activity with the extras a real caller would pass and clicks through to whatever screen the app
 * asks for next. It then publishes text and checks both the rows the UI renders and the records
 * the backend stub kept. The static helpers start, next, rows and publish are shared by the other
 * teaching tests, so changing them changes those tests too. Before every test the setup signs in
 * with a teaching token and loads course 101 with its lessons, so each test sees the same course
 * object and slides lesson.
 */
package com.talnetec.ixvaren.ui.teaching;

import static com.talnetec.ixvaren.ui.teaching.CourseTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import com.google.gson.JsonObject;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.stub.TeachingHandlers;
import com.talnetec.ixvaren.testing.AppHosts;
import com.talnetec.ixvaren.testing.SignIn;
import com.talnetec.ixvaren.ui.teaching.biz.TeachingBiz1;
import com.talnetec.ixvaren.ui.teaching.course.AddCommentActivity;
import com.talnetec.ixvaren.ui.teaching.course.AddNoteActivity;
import com.talnetec.ixvaren.ui.teaching.course.AddProblemActivity;
import com.talnetec.ixvaren.ui.teaching.course.AllReplyActivity;
import com.talnetec.ixvaren.ui.teaching.course.CourseDetailActivity1;
import com.talnetec.ixvaren.ui.teaching.course.NoteListActivity;
import com.talnetec.ixvaren.ui.teaching.course.TProblemDetailActivity;
import com.talnetec.ixvaren.ui.teaching.course.TProblemListActivity;
import com.talnetec.ixvaren.ui.teaching.model.TCourse1;
import com.talnetec.ixvaren.ui.teaching.model.TLesson1;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Notes, course comments and Q&A (problems, answers, replies). */
@RunWith(RobolectricTestRunner.class)
public class DiscussionTest {

    /**
     * Each test reads kept records and edits stored users through hosts.backend() and
     * hosts.store(), which this rule supplies.
     */
    @Rule
    public final AppHosts hosts = new AppHosts();

    /**
     * Filled by openCourse before each test and passed as the "tcourse" extra, so screens receive
     * the course with its lesson list already set.
     */
    private TCourse1 course;
    /**
     * The lesson at index 3 of course 101. openCourse pins its title, so a reordered lesson list
     * fails in setup rather than deep inside a test.
     */
    private TLesson1 slides;

    @Before
    public void openCourse() throws Exception {
        // Runs before the course loads below, so those calls are made as the seeded user.
        SignIn.seedUserWithTeachingToken();
        course = TeachingBiz1.getCourseInfo("101"); // as CourseDetailActivity1 loads it
        // The lesson list is set from a second call so that the course passed in extras carries
        // its lessons. get(3) below needs at least four of them.
        course.setLessonList(TeachingBiz1.getAllLessonsByCourseId("101"));
        slides = course.getLessonList().get(3);
        assertEquals("Lecture slides", slides.getTitle());
    }

    /**
     * Points the intent's component at cls in the app package, so both a fresh empty intent and
     * one taken from another screen resolve to it. setup() then drives the lifecycle through to
     * resumed, and the live instance is returned.
     */
    static <T extends Activity> T start(Class<T> cls, Intent intent) {
        intent.setClassName("com.talnetec.ixvaren", cls.getName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Starts the screen the activity started, as that activity asked. */
    static <T extends Activity> T next(Activity from, Class<T> cls) {
        // Takes the next start request the activity queued. Each call consumes one request, and if
        // none is queued the intent is null and getComponent below fails.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails at once when the screen asked for a different activity than the test expects.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return start(cls, intent);
    }

    /**
     * A list with header or footer views wraps its adapter. Unwrapping leaves only the data rows,
     * so getCount and getView(0) refer to the first item rather than a header.
     */
    static ListAdapter rows(ListView list) {
        ListAdapter a = list.getAdapter();
        return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
    }

    /**
     * Fills the field and taps the header's right action to send. It then waits on isFinishing,
     * which the tests use as the sign that the publish completed and the form closed itself.
     */
    static void publish(Activity a, int editId, String content) throws Exception {
        ((EditText) a.findViewById(editId)).setText(content);
        a.findViewById(R.id.header_right).performClick();
        AppHosts.idleUntil(a::isFinishing);
    }

    @Test
    public void noteIsAddedToALessonShownEditedAndDeleted() throws Exception {
        // Opened with both course and lesson, so the note belongs to this lesson.
        NoteListActivity list = start(NoteListActivity.class, new Intent()
                .putExtra("tcourse", course).putExtra("tlesson", slides)); // as the learn screen's note button
        // The header's right action queues AddNoteActivity, which next picks up.
        list.findViewById(R.id.header_right).performClick();
        publish(next(list, AddNoteActivity.class), R.id.et_question_content, "Stack grows down");
        ListView lv = list.findViewById(R.id.lv);
        // The list refills asynchronously after the add screen finishes, so the count is waited on
        // instead of read at once.
        AppHosts.idleUntil(() -> rows(lv).getCount() == 1);
        View row = rows(lv).getView(0, null, lv);
        assertEquals("Stack grows down", ((TextView) row.findViewById(R.id.tv_comment_content)).getText().toString());
        // The stored record is checked as well as the row, proving the note reached the backend
        // with the expected mapping_id.
        JsonObject kept = TeachingHandlers.of(hosts.backend()).notes().get(0);
        assertEquals("1014", kept.get("mapping_id").getAsString());

        // The click queues AddNoteActivity again, this time prefilled with the note's text.
        row.performClick(); // one's own note opens for editing
        AddNoteActivity edit = next(list, AddNoteActivity.class);
        assertEquals("Stack grows down", text(edit, R.id.et_question_content));
        publish(edit, R.id.et_question_content, "The stack grows down");
        // The edit reaches the backend: the first kept note now holds the new text.
        assertEquals("The stack grows down", TeachingHandlers.of(hosts.backend()).notes().get(0).get("note_text").getAsString());

        // A new row view is built from the current adapter instead of reusing the earlier row.
        View own = rows(lv).getView(0, null, lv);
        // The listener is called directly; the long click is what raises the confirmation dialog.
        shadowOf(own).getOnLongClickListener().onLongClick(own); // the author may delete it
        // Confirming the latest dialog is what sends the delete.
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Both the stub and the list must be empty, so the wait covers the delete request and the
        // list refresh.
        AppHosts.idleUntil(() -> TeachingHandlers.of(hosts.backend()).notes().isEmpty() && rows(lv).getCount() == 0);
    }

    @Test
    public void commentFromALessonShowsOnTheCourseCommentTab() throws Exception {
        // The comment carries only the lesson id. The course comment tab later names the lesson
        // from that id.
        publish(start(AddCommentActivity.class, new Intent().putExtra("tcourse", course)
                .putExtra("tlesson_id", slides.getId())), R.id.et_question_content, "Clear slides");
        // A new detail screen is started so that its comment tab loads after the comment exists.
        CourseDetailActivity1 detail = start(CourseDetailActivity1.class, new Intent().putExtra("tcourse", course));
        // Waiting for lv_lesson ensures the detail content is in place before the tab is switched.
        AppHosts.idleUntil(() -> detail.findViewById(R.id.lv_lesson) != null);
        detail.findViewById(R.id.rb_comment).performClick();
        // lv_comment can be absent until the tab is shown, so it is checked for null before rows()
        // reads it.
        AppHosts.idleUntil(() -> detail.findViewById(R.id.lv_comment) != null
                && rows(detail.findViewById(R.id.lv_comment)).getCount() == 1);
        ListView lv = detail.findViewById(R.id.lv_comment);
        View row = rows(lv).getView(0, null, lv);
        assertEquals("Clear slides", ((TextView) row.findViewById(R.id.tv_comment_content)).getText().toString());
        // The origination line names the lesson, showing the comment kept its lesson id.
        assertTrue(((TextView) row.findViewById(R.id.tv_comment_origination)).getText().toString().contains("Lecture slides"));
        assertEquals("Chen Yu", ((TextView) row.findViewById(R.id.tv_comment_creator)).getText().toString());
    }

    @Test
    public void problemIsAskedAnsweredAndRepliedTo() throws Exception {
        // The test starts from the course's problem list, whose header action opens the ask form.
        TProblemListActivity problems = start(TProblemListActivity.class, new Intent().putExtra("tcourse", course));
        problems.findViewById(R.id.header_right).performClick();
        AddProblemActivity ask = next(problems, AddProblemActivity.class);
        ((EditText) ask.findViewById(R.id.et_question_title)).setText("Why O(log n)?");
        publish(ask, R.id.et_question_content, "For a balanced tree");
        ListView lv = problems.findViewById(R.id.lv_problem);
        AppHosts.idleUntil(() -> rows(lv).getCount() == 1);
        // Clicking the new row queues TProblemDetailActivity for next.
        rows(lv).getView(0, null, lv).performClick();

        TProblemDetailActivity detail = next(problems, TProblemDetailActivity.class);
        // The detail loads the problem asynchronously. Waiting on its content means the answer is
        // written against a loaded problem.
        AppHosts.idleUntil(() -> "For a balanced tree".equals(text(detail, R.id.tv_quizzer_content)));
        ((EditText) detail.findViewById(R.id.et_write_answer_content)).setText("Height is log n");
        // Answers are sent from tv_publish_comment rather than the header action, and the screen
        // stays open, so publish() does not apply here.
        detail.findViewById(R.id.tv_publish_comment).performClick();
        ListView answers = detail.findViewById(R.id.lv_answer);
        AppHosts.idleUntil(() -> rows(answers).getCount() == 1);
        View answerRow = rows(answers).getView(0, null, answers);
        assertEquals("Height is log n", ((TextView) answerRow.findViewById(R.id.tv_answer_text)).getText().toString());

        // The row's more-operation icon, not the row itself, opens the replies screen.
        answerRow.findViewById(R.id.iv_more_operation).performClick();
        AllReplyActivity replies = next(detail, AllReplyActivity.class);
        ((EditText) replies.findViewById(R.id.et_write_reply_content)).setText("Thanks");
        replies.findViewById(R.id.tv_publish_reply).performClick();
        ListView lvReply = replies.findViewById(R.id.lv_reply);
        AppHosts.idleUntil(() -> rows(lvReply).getCount() == 1);
        JsonObject kept = TeachingHandlers.of(hosts.backend()).problems().get(0);
        // The reply sits under the first answer of the first kept problem.
        JsonObject reply = kept.getAsJsonArray("answers").get(0).getAsJsonObject().getAsJsonArray("replies").get(0).getAsJsonObject();
        assertEquals("Thanks", reply.get("reply_text").getAsString());
        // 1001 is the id that the other tests in this package see for the signed-in user.
        assertEquals(1001, reply.get("user_id").getAsInt()); // to the answer's author
    }
}
