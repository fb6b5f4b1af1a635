/*
 * Hosts TeachingFragment in a bare FragmentActivity and drives it against the rule's backend:
 * signing in, building space tabs, the recommend page's columns, and opening course details and
 * topic lists. Several tests seed or check the state the tab shares across loads, namely the
 * spaces saved by TSpaceDao and the unread groups kept by TCourseMessageGroupDao. The space editor
 * tests send raw touch gestures to the editor's flow layout; centerX and centerY give the target
 * points. Because loading happens asynchronously, every wait goes through AppHosts.idleUntil
 * rather than a single idle. host is package-visible because TeachingPushTest also uses it.
 */
package com.talnetec.ixvaren.ui.teaching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.google.gson.Gson;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.local.data.TCourseMessageGroupDao;
import com.talnetec.ixvaren.local.data.TSpaceDao;
import com.talnetec.ixvaren.ui.teaching.model.TCourse;
import com.talnetec.ixvaren.ui.teaching.model.TSpace1;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import com.talnetec.ixvaren.stub.TeachingHandlers;
import com.talnetec.ixvaren.testing.AppHosts;
import com.talnetec.ixvaren.testing.SignIn;
import com.talnetec.ixvaren.ui.teaching.biz.TeachingBiz1;
import com.talnetec.ixvaren.ui.teaching.course.CourseDetailActivity1;
import com.talnetec.ixvaren.ui.teaching.model.TCourse1;
import com.talnetec.ixvaren.ui.teaching.pref.TeachingPreference;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The teaching tab (sign-in, space tabs) and the recommend page's columns. */
@RunWith(RobolectricTestRunner.class)
public class TeachingTabTest {

    @Rule
    public final AppHosts hosts = new AppHosts();

    /**
     * Returns the host activity once the fragment is attached and its view is created.
     */
    static FragmentActivity host(android.support.v4.app.Fragment fragment) {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow runs the transaction immediately, so callers can look up the fragment's views
        // as soon as host returns; a plain commit would only post it.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return activity;
    }

    @Test
    public void tabSignsInAndShowsRecommendAndStudiedCourses() throws Exception {
        SignIn.seedUser();
        // User 1001 studies course 102, with lesson 1021 as the last one.
        TeachingHandlers.of(hosts.backend()).study(1001, "102", "1021");
        TeachingFragment fragment = new TeachingFragment();
        host(fragment);
        TabLayout tabs = (TabLayout) fragment.findViewById(R.id.tablayout_space);
        // Two tabs means the recommend page plus the one studied course.
        AppHosts.idleUntil(() -> tabs.getTabCount() == 2);
        // Hosting the tab signs in to teaching by itself, which leaves a token saved.
        assertNotNull(TeachingPreference.getToken());
        assertEquals("推荐", tabs.getTabAt(0).getText().toString());
        assertTrue(tabs.getTabAt(1).getText().toString().startsWith("Operatin")); // the title is shortened

        // The recommend page lists the columns; a course opens its detail with the TCourse1.
        LinearLayout columns = (LinearLayout) fragment.getView().findViewById(R.id.ll_recomend_container);
        // The recommend page shows two columns, and the first one is read as the popular courses.
        AppHosts.idleUntil(() -> columns.getChildCount() == 2);
        assertEquals("Popular courses", ((TextView) columns.getChildAt(0).findViewById(R.id.tv_recomend_course)).getText().toString());
        RecyclerView rv = (RecyclerView) columns.getChildAt(0).findViewById(R.id.rv_topic_course);
        // A RecyclerView creates item views only during layout, so it is measured and laid out by
        // hand; the raw 1000 is passed as a measure spec with no mode bits.
        rv.measure(1000, 1000);
        rv.layout(0, 0, 1000, 1000);
        AppHosts.idleUntil(() -> rv.getChildCount() > 0);
        rv.getChildAt(0).performClick();
        // getNextStartedActivity removes the intent it returns, so each started activity is
        // checked once.
        Intent next = shadowOf(fragment.getActivity()).getNextStartedActivity();
        assertEquals(CourseDetailActivity1.class.getName(), next.getComponent().getClassName());
        assertEquals("Data Structures", ((TCourse1) next.getSerializableExtra("tcourse")).getName());

        // "More" opens the column's topic list, which lists the column's courses by its key.
        columns.getChildAt(1).findViewById(R.id.rl_recomend_course).performClick();
        TopicCourseActivity1 topic = DiscussionTest.next(fragment.getActivity(), TopicCourseActivity1.class);
        android.widget.ListView lv = topic.findViewById(R.id.lv_course);
        // The second column's key lists a single course.
        AppHosts.idleUntil(() -> DiscussionTest.rows(lv).getCount() == 1);
        assertEquals("Computer Networks", ((TCourse1) DiscussionTest.rows(lv).getItem(0)).getName());
    }

    /** A column's "more" cell bound to a holder recycled from a course cell shows no course and opens the topic list. */
    @Test
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void moreCellOnARecycledCourseHolderOpensTheTopicList() throws Exception {
        // No course is studied here, so only the recommend page and its columns load.
        SignIn.seedUser();
        TeachingFragment fragment = new TeachingFragment();
        host(fragment);
        AppHosts.idleUntil(() -> fragment.getView().findViewById(R.id.rv_topic_course) != null);
        RecyclerView rv = (RecyclerView) fragment.getView().findViewById(R.id.rv_topic_course);
        RecyclerView.Adapter adapter = rv.getAdapter();
        // View type 0 is the course cell; this holder gets reused below.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(rv, 0);
        // Binding as a course cell first leaves a title and a click handler on the holder.
        adapter.bindViewHolder(holder, 0);
        // The later bind as the "more" cell must reset both: the title ends up empty, and the
        // click opens the topic list instead of a course detail.
        adapter.bindViewHolder(holder, adapter.getItemCount() - 1); // recycled for the "more" cell
        holder.itemView.performClick();
        assertEquals(TopicCourseActivity1.class.getName(),
                shadowOf(fragment.getActivity()).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", ((TextView) holder.itemView.findViewById(R.id.tv_recommend_course_title)).getText().toString());
    }

    @Test
    public void laterLoadKeepsSavedSpacesDropsGoneCoursesAndShowsTheUnreadBadge() throws Exception {
        SignIn.seedUser();
        // On the backend, only 102 is studied now.
        TeachingHandlers.of(hosts.backend()).study(1001, "102", "1021");
        List<TSpace1> saved = new ArrayList<>(); // what an earlier load saved: 103 is no longer studied
        saved.add(new TSpace1("0", "推荐", "recommend", 1, true));
        saved.add(new TSpace1("103", "Computer Networks", "course", 0, true));
        saved.add(new TSpace1("102", "Operating Systems", "course", 0, true));
        // Seeds three saved spaces, as an earlier session would have left them: recommend, 103 and
        // 102.
        TSpaceDao.getInstance().insertOrUpdatetspaces(saved);
        // The message group is keyed by course 102 and carries 3 unread messages, which the badge
        // shows.
        TCourse group = new Gson().fromJson("{\"id\":102,\"title\":\"Operating Systems\"}", TCourse.class);
        group.setUnReadMessageCount(3);
        TCourseMessageGroupDao.getInstance().insertOrUpdateOneCourse(group);

        TeachingFragment fragment = new TeachingFragment();
        host(fragment);
        TextView badge = (TextView) fragment.findViewById(R.id.tv_new_msg_count);
        AppHosts.idleUntil(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals("3", badge.getText().toString());
        TabLayout tabs = (TabLayout) fragment.findViewById(R.id.tablayout_space);
        // 103 is no longer studied, so the load drops it: recommend plus 102 gives two tabs.
        assertEquals(2, tabs.getTabCount());
        assertTrue(tabs.getTabAt(1).getText().toString().startsWith("Operatin"));
        // The dropped course is also removed from the saved spaces, not only from the tabs.
        assertEquals(2, TSpaceDao.getInstance().getAddedTspaces().size());

        // The editor lists the added spaces; closing it leaves them as they are.
        fragment.findViewById(R.id.iv_edit_space).performClick();
        View editor = fragment.findViewById(R.id.edit_space);
        assertEquals(View.VISIBLE, editor.getVisibility());
        android.view.ViewGroup added = (android.view.ViewGroup) editor.findViewById(R.id.drag_flowLayout);
        // Child 0 is the recommend space, so child 1 is the first course.
        assertEquals("Operating Systems", ((TextView) added.getChildAt(1).findViewById(R.id.tv_name)).getText().toString());
        editor.findViewById(R.id.iv_close).performClick();
        assertEquals(View.GONE, editor.getVisibility());
        assertEquals(2, tabs.getTabCount());
        assertEquals(2, TSpaceDao.getInstance().getAddedTspaces().size());
    }

    /** Signs in with courses 102 and 103 studied, hosts the tab until it shows their space tabs, and opens the space editor (laid out). */
    private TeachingFragment tabWithTwoStudiedCoursesInTheSpaceEditor() throws Exception {
        SignIn.seedUser();
        TeachingHandlers teaching = TeachingHandlers.of(hosts.backend());
        teaching.study(1001, "102", "1021");
        // A second studied course, 103, with no last lesson, so the editor has two course chips to
        // reorder.
        teaching.study(1001, "103", null);
        TeachingFragment fragment = new TeachingFragment();
        host(fragment);
        TabLayout tabs = (TabLayout) fragment.findViewById(R.id.tablayout_space);
        // Three tabs: recommend, 102, 103.
        AppHosts.idleUntil(() -> tabs.getTabCount() == 3);
        fragment.findViewById(R.id.iv_edit_space).performClick();
        // Idling for a second lets the editor show and lay out its chips, so getLeft and getTop
        // give real positions to aim touches at.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // shown and laid out
        return fragment;
    }

    /** The space editor: a long press and a drag put a course before another; closing it reorders the tabs and the saved spaces. */
    @Test
    public void draggingASpaceInTheEditorReordersTabsAndSavedSpaces() throws Exception {
        TeachingFragment fragment = tabWithTwoStudiedCoursesInTheSpaceEditor();
        TabLayout tabs = (TabLayout) fragment.findViewById(R.id.tablayout_space);
        View editor = fragment.findViewById(R.id.edit_space);
        android.view.ViewGroup added = (android.view.ViewGroup) editor.findViewById(R.id.drag_flowLayout);
        assertTrue(tabs.getTabAt(1).getText().toString().startsWith("Operatin"));
        // Chip order is recommend, Operating Systems, Computer Networks, so the last course is
        // dragged onto the one before it.
        View networks = added.getChildAt(2);
        View systems = added.getChildAt(1);
        // All three events share the same down time so the layout treats them as one gesture.
        long down = SystemClock.uptimeMillis();
        added.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, centerX(networks), centerY(networks), 0));
        // Holding the press for a second lasts past the long-press timeout, which starts the drag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the long press
        long t = SystemClock.uptimeMillis();
        added.dispatchTouchEvent(MotionEvent.obtain(down, t, MotionEvent.ACTION_MOVE, centerX(systems), centerY(systems), 0));
        added.dispatchTouchEvent(MotionEvent.obtain(down, t, MotionEvent.ACTION_UP, centerX(systems), centerY(systems), 0));
        assertEquals(View.VISIBLE, editor.findViewById(R.id.tv_done).getVisibility()); // still editing
        // The new order is applied to the tabs and saved only when the editor closes.
        editor.findViewById(R.id.iv_close).performClick();

        assertTrue(tabs.getTabAt(1).getText().toString().startsWith("Computer"));
        assertTrue(tabs.getTabAt(2).getText().toString().startsWith("Operatin"));
        // The save can finish after the click returns, so it is polled. Saved ids read back as
        // course id plus type, for example "103course".
        AppHosts.idleUntil(() -> "103course".equals(TSpaceDao.getInstance().getAddedTspaces().get(1).getId()));
        assertEquals("102course", TSpaceDao.getInstance().getAddedTspaces().get(2).getId());
    }

    /** The space editor: in edit state a tap on a course's delete mark puts it back among the spaces to add; closing drops it from the tabs and the saved spaces. */
    @Test
    public void removingASpaceInTheEditorDropsItFromTabsAndSavedSpaces() throws Exception {
        TeachingFragment fragment = tabWithTwoStudiedCoursesInTheSpaceEditor();
        TabLayout tabs = (TabLayout) fragment.findViewById(R.id.tablayout_space);
        View editor = fragment.findViewById(R.id.edit_space);
        android.view.ViewGroup added = (android.view.ViewGroup) editor.findViewById(R.id.drag_flowLayout);
        View systems = added.getChildAt(1);
        // Before the long press, the delete mark is INVISIBLE, not GONE, so the chip's layout
        // stays the same.
        assertEquals(View.INVISIBLE, systems.findViewById(R.id.iv_del).getVisibility()); // no delete mark before editing
        long down = SystemClock.uptimeMillis();
        added.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, centerX(systems), centerY(systems), 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the long press enters edit state
        // Releasing at the same point, with no move, leaves the editor in edit state without
        // reordering.
        added.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, centerX(systems), centerY(systems), 0));
        assertEquals(View.VISIBLE, systems.findViewById(R.id.iv_del).getVisibility());
        long tap = SystemClock.uptimeMillis();
        added.dispatchTouchEvent(MotionEvent.obtain(tap, tap, MotionEvent.ACTION_DOWN, centerX(systems), centerY(systems), 0));
        // A second, 50 ms tap on the same chip now hits its delete mark: the flow layout goes from
        // three chips to two.
        added.dispatchTouchEvent(MotionEvent.obtain(tap, tap + 50, MotionEvent.ACTION_UP, centerX(systems), centerY(systems), 0));
        assertEquals(2, added.getChildCount());
        editor.findViewById(R.id.iv_close).performClick();

        // After close, recommend and Computer Networks are left.
        assertEquals(2, tabs.getTabCount());
        assertTrue(tabs.getTabAt(1).getText().toString().startsWith("Computer"));
        AppHosts.idleUntil(() -> TSpaceDao.getInstance().getAddedTspaces().size() == 2);
        assertEquals("103course", TSpaceDao.getInstance().getAddedTspaces().get(1).getId());
    }

    /** With the tab open, a new user's "Start learning" on a course's detail adds its tab and saves its space. */
    @Test
    public void learningACourseWithTheTabOpenAddsItsTab() throws Exception {
        // A new user with nothing studied.
        SignIn.seedUser();
        TeachingFragment fragment = new TeachingFragment();
        host(fragment);
        TabLayout tabs = (TabLayout) fragment.findViewById(R.id.tablayout_space);
        AppHosts.idleUntil(() -> tabs.getTabCount() == 1); // only the recommend page

        // Page 1 with page size 10; the first match for "Data" is opened.
        TCourse1 course = TeachingBiz1.searchCourses("Data", 1, 10).get(0);
        CourseDetailActivity1 detail = DiscussionTest.start(CourseDetailActivity1.class, new Intent().putExtra("tcourse", course));
        AppHosts.idleUntil(() -> detail.findViewById(R.id.lv_lesson) != null);
        // The action row starts learning, which opens the lesson.
        detail.findViewById(R.id.ll_action).performClick();
        DiscussionTest.next(detail, com.talnetec.ixvaren.ui.teaching.learn.LearnLessonActivity1.class);
        // The already hosted tab picks up the new course without being hosted again.
        AppHosts.idleUntil(() -> tabs.getTabCount() == 2);
        assertTrue(tabs.getTabAt(1).getText().toString().startsWith("Data"));
        AppHosts.idleUntil(() -> TSpaceDao.getInstance().getAddedTspaces().size() == 2);
    }

    /** The course space: a studied course's tab loads the course and its catalogue; its action resumes the last lesson. */
    @Test
    public void courseSpaceShowsTheCatalogueAndResumesLearning() throws Exception {
        SignIn.seedUser();
        // Course 101, with lesson 1015 recorded as the last studied.
        TeachingHandlers.of(hosts.backend()).study(1001, "101", "1015");
        TeachingFragment fragment = new TeachingFragment();
        host(fragment);
        TabLayout tabs = (TabLayout) fragment.findViewById(R.id.tablayout_space);
        AppHosts.idleUntil(() -> tabs.getTabCount() == 2);
        tabs.getTabAt(1).select();
        // The child fragment for a course space is tagged with the course id plus "course".
        android.support.v4.app.Fragment space = fragment.getChildFragmentManager().findFragmentByTag("101course");
        // Seven rows is the same flattened catalogue of course 101 that TeachingRulesTest counts.
        AppHosts.idleUntil(() -> space.getView().findViewById(R.id.lv_lesson) != null
                && ((android.widget.ListView) space.getView().findViewById(R.id.lv_lesson)).getCount() == 7);
        // With a last lesson on record, the action reads continue rather than start.
        assertEquals(fragment.getString(R.string.continue_learning),
                ((TextView) space.getView().findViewById(R.id.tv_action)).getText().toString());

        space.getView().findViewById(R.id.ll_action).performClick();
        Intent learn = shadowOf(fragment.getActivity()).getNextStartedActivity();
        assertEquals(com.talnetec.ixvaren.ui.teaching.learn.LearnLessonActivity1.class.getName(), learn.getComponent().getClassName());
        // The started intent is built into a real activity to check which lesson it resumes:
        // 1015's title.
        com.talnetec.ixvaren.ui.teaching.learn.LearnLessonActivity1 lesson = Robolectric.buildActivity(
                com.talnetec.ixvaren.ui.teaching.learn.LearnLessonActivity1.class, learn).setup().get();
        assertEquals("Quiz 1", ((TextView) lesson.findViewById(R.id.header_center)).getText().toString());
    }

    /**
     * Uses parent coordinates, since the events are sent to the flow layout that holds the chip;
     * for example left 100 and right 300 give 200.
     */
    private static float centerX(View v) {
        return (v.getLeft() + v.getRight()) / 2f;
    }

    private static float centerY(View v) {
        return (v.getTop() + v.getBottom()) / 2f;
    }
}
