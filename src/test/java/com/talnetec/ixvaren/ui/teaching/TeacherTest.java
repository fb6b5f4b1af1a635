/*
 * Drives the teacher detail screen and the talk screens. The teacher is opened by code, and its
 * file list and follow state are checked against the backend stub. Questions and talks published
 * from the discuss tab's popup are then read back both from the stub and from the tab's list.
 * Every test signs in with a teaching token and reuses the DiscussionTest helpers, so each publish
 * waits until its form finishes. A talk is typed as a question or a discussion and addresses
 * either a teacher or a course, and the tests pin which id fields each one sets.
 */
package com.talnetec.ixvaren.ui.teaching;

import static com.talnetec.ixvaren.ui.teaching.CourseTest.text;
import static com.talnetec.ixvaren.ui.teaching.DiscussionTest.next;
import static com.talnetec.ixvaren.ui.teaching.DiscussionTest.publish;
import static com.talnetec.ixvaren.ui.teaching.DiscussionTest.rows;
import static com.talnetec.ixvaren.ui.teaching.DiscussionTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import com.google.gson.JsonObject;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.stub.TeachingHandlers;
import com.talnetec.ixvaren.testing.AppHosts;
import com.talnetec.ixvaren.testing.SignIn;
import com.talnetec.ixvaren.ui.teaching.biz.TeachingBiz;
import com.talnetec.ixvaren.ui.teaching.course.AskTeacherQuastionActivity;
import com.talnetec.ixvaren.ui.teaching.teacher.TeacherDetailActivity;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Teacher detail, material, following, and asking a teacher from the discuss tab. */
@RunWith(RobolectricTestRunner.class)
public class TeacherTest {

    @Rule
    public final AppHosts hosts = new AppHosts();

    @Before
    public void signIn() throws Exception {
        SignIn.seedUserWithTeachingToken();
    }

    @Test
    public void teacherDetailFollowAndAskAQuestion() throws Exception {
        TeachingHandlers teaching = TeachingHandlers.of(hosts.backend());
        // The file is added before the screen starts so it is part of the first load. It is added
        // for teacher id 2, the id the follow check below also uses for code T0002.
        teaching.addTeacherFile(2, "Syllabus", "pdf");

        TeacherDetailActivity detail = start(TeacherDetailActivity.class, new Intent().putExtra("tteacher_code", "T0002"));
        // lv_file can be absent until the detail loads, so it is checked for null before rows()
        // reads it.
        AppHosts.idleUntil(() -> detail.findViewById(R.id.lv_file) != null && rows(detail.findViewById(R.id.lv_file)).getCount() == 1);
        assertEquals("Lin Hao", text(detail, R.id.tv_teacher_name));
        ListView files = detail.findViewById(R.id.lv_file);
        assertEquals("Syllabus", ((TextView) rows(files).getView(0, null, files).findViewById(R.id.tv_file_title)).getText().toString());

        detail.findViewById(R.id.iv_user_follow).performClick();
        // The follow icon turning selected marks that the follow request returned.
        AppHosts.idleUntil(() -> detail.findViewById(R.id.iv_user_follow).isSelected());
        // The follow is also checked outside the UI, through TeachingBiz, for teacher 2 and user
        // 1001.
        assertEquals(1, TeachingBiz.getFollowStatus(2, 1001));

        detail.findViewById(R.id.rb_discuss).performClick();
        AppHosts.idleUntil(() -> detail.findViewById(R.id.ll_talk_add) != null);
        detail.findViewById(R.id.ll_talk_add).performClick();
        // The add button shows a popup window instead of starting a screen, so the latest popup is
        // taken from the application's shadow.
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        pop.getContentView().findViewById(R.id.ll_ask_quastion).performClick();
        AskTeacherQuastionActivity ask = next(detail, AskTeacherQuastionActivity.class);
        ((EditText) ask.findViewById(R.id.et_question_title)).setText("Office hours?");
        publish(ask, R.id.et_question_content, "When can we meet?");
        // The stub can be read immediately, since publish has already waited for the form to
        // finish.
        JsonObject talk = teaching.talks().get(0);
        assertEquals(2, talk.get("teacherId").getAsInt());
        assertEquals("question", talk.get("type").getAsString());
        ListView talks = detail.findViewById(R.id.lv_talk);
        AppHosts.idleUntil(() -> rows(talks).getCount() == 1);
        // The row's creator line includes the question title.
        assertTrue(((TextView) rows(talks).getView(0, null, talks).findViewById(R.id.tv_comment_creator)).getText().toString().contains("Office hours?"));
    }

    /** A follower publishes a talk to the teacher from the discuss tab; its row opens the talk's page. */
    @Test
    public void followerPublishesATalkThatOpensItsPage() throws Exception {
        TeacherDetailActivity detail = start(TeacherDetailActivity.class, new Intent().putExtra("tteacher_code", "T0002"));
        AppHosts.idleUntil(() -> "Lin Hao".equals(text(detail, R.id.tv_teacher_name)));
        // The follow is completed before publishing, since this test covers a follower's talk.
        detail.findViewById(R.id.iv_user_follow).performClick();
        AppHosts.idleUntil(() -> detail.findViewById(R.id.iv_user_follow).isSelected());
        detail.findViewById(R.id.rb_discuss).performClick();
        AppHosts.idleUntil(() -> detail.findViewById(R.id.ll_talk_add) != null);
        detail.findViewById(R.id.ll_talk_add).performClick();
        // This time the popup's publish-talk entry is chosen, opening PublishTeacherTalkActivity
        // instead of the question form.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.ll_publish_talk).performClick();
        com.talnetec.ixvaren.ui.teaching.course.PublishTeacherTalkActivity publish =
                next(detail, com.talnetec.ixvaren.ui.teaching.course.PublishTeacherTalkActivity.class);
        ((EditText) publish.findViewById(R.id.et_talk_title)).setText("Reading list");
        publish(publish, R.id.et_talk_content, "Which chapters first?");
        JsonObject talk = TeachingHandlers.of(hosts.backend()).talks().get(0);
        assertEquals(2, talk.get("teacherId").getAsInt()); // to the teacher, not as a course discussion
        // Here the type is "discussion", where the question test above stored "question".
        assertEquals("discussion", talk.get("type").getAsString());

        ListView talks = detail.findViewById(R.id.lv_talk);
        AppHosts.idleUntil(() -> rows(talks).getCount() == 1);
        // A talk row opens a web page by URL rather than a native screen. The URL is the base URL
        // followed by the teacher, talk and user ids; for example, talk id 5 gives base +
        // "/teacher/2/thread3/5/user/1001".
        rows(talks).getView(0, null, talks).performClick();
        Intent web = shadowOf(detail).getNextStartedActivity();
        assertEquals(com.talnetec.ixvaren.AppConfig.TEACHING_BIZ_BASE_URL + "/teacher/2/thread3/" + talk.get("id").getAsString()
                + "/user/1001", web.getStringExtra("url"));
    }

    /** A teacher without an introduction shows an empty one on the profile tab. */
    @Test
    public void profileTabOfATeacherWithoutIntroduction() throws Exception {
        // The stored teacher loses its mood field, which the profile tab shows as the
        // introduction. The assertion below shows a missing field becomes empty text.
        JsonObject lin = hosts.store().user(2);
        lin.remove("mood");
        hosts.store().putUser(lin);
        TeacherDetailActivity detail = start(TeacherDetailActivity.class, new Intent().putExtra("tteacher_code", "T0002"));
        AppHosts.idleUntil(() -> "Lin Hao".equals(text(detail, R.id.tv_teacher_name)));
        detail.findViewById(R.id.rb_profile).performClick();
        // lv_all_source exists only once the profile tab is shown, so its presence is waited on.
        AppHosts.idleUntil(() -> detail.findViewById(R.id.lv_all_source) != null);
        ListView lv = detail.findViewById(R.id.lv_all_source);
        // Row 0 of the profile list holds the about text, and the adapter is read directly without
        // rows().
        assertEquals("", ((TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.tv_teacher_about)).getText().toString());
    }

    /** The course discussion screen (no launcher: started by its intent, extra "tcourse_id") publishes to the course. */
    @Test
    public void courseDiscussionIsPublishedToTheCourse() throws Exception {
        // Only the course id is passed, as a long, yet the stub keeps it as the text "101".
        com.talnetec.ixvaren.ui.teaching.course.PublishTalkActivity publish = start(
                com.talnetec.ixvaren.ui.teaching.course.PublishTalkActivity.class, new Intent().putExtra("tcourse_id", 101L));
        ((EditText) publish.findViewById(R.id.et_talk_title)).setText("Study group");
        publish(publish, R.id.et_talk_content, "Thursdays at six?");
        JsonObject talk = TeachingHandlers.of(hosts.backend()).talks().get(0);
        assertEquals("101", talk.get("courseId").getAsString());
        // A course talk leaves teacherId at zero, unlike the teacher talks above, which set it to
        // 2.
        assertEquals(0, talk.get("teacherId").getAsInt());
    }
}
