/*
 * Exercises the custom views of the library under Robolectric: each test creates a view, often
 * with attributes built as a layout would supply them, places it in the activity, drives it by
 * clicks, synthetic touches or by advancing the main looper's clock, and checks children, text,
 * colours and callbacks. setUp gives every test a fresh activity whose content is a FrameLayout
 * root. The show helper swaps the view under test into that root and idles the looper, so layout
 * and posted work have run before any assertion. Listener callbacks are recorded as strings in
 * calls and checked through its toString form.
 */
package cn.ixvaren.android.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.ixvaren.R;
import cn.ixvaren.android.LibsTestSupport;
import cn.ixvaren.android.view.anim.character.CharacterAnimationView;
import cn.ixvaren.android.view.banner.FlyBanner;
import cn.ixvaren.android.view.banner.adapter.BaseFlyBannerAdaper;
import cn.ixvaren.android.view.banner.adapter.impl.FlyBannerAdapter;
import cn.ixvaren.android.view.listview.pulltorefresh.enums.State;
import cn.ixvaren.android.view.listview.pulltorefresh.headerview.impl.RollingAnimationHeaderView;
import cn.ixvaren.android.view.loadingview.impl.CommonLoadingView;
import cn.ixvaren.android.view.loadingview.impl.LoadingView;
import cn.ixvaren.android.view.ninegrid.NineGridView;
import cn.ixvaren.android.view.ninegrid.NineGridViewAdapter;
import cn.ixvaren.android.view.pulltorefresh.PullToRefreshBase;
import cn.ixvaren.android.view.pulltorefresh.PullToRefreshScrollView;
import cn.ixvaren.android.view.zx.SignResultPromptView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The custom views of cn.ixvaren.android.view, each built with its styleable attributes (as a
 * layout would pass them), laid out in an activity and driven once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LibsViewsTest {

    /**
     * Replaced for every test, because JUnit creates a new instance of the class for each test
     * method, so calls always starts empty.
     */
    private Activity activity;
    private FrameLayout root;
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() {
        LibsTestSupport.initConfig();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new FrameLayout(activity);
        activity.setContentView(root);
    }

    /**
     * Clears the root first, so the root holds just this one view, then idles so measure, layout
     * and any runnables posted during attach have run before the caller asserts.
     */
    private <T extends View> T show(T view, int width, int height) {
        root.removeAllViews();
        root.addView(view, new FrameLayout.LayoutParams(width, height));
        idle();
        return view;
    }

    /**
     * Runs the tasks already due on the main looper without moving its clock; tests that need
     * delayed work use idleFor instead.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Takes name, value pairs; for example attrs("maxLines", "3") adds one attribute. An odd count
     * of arguments fails with an index error when nameValues[i + 1] is read.
     */
    private static AttributeSet attrs(String... nameValues) {
        org.robolectric.android.AttributeSetBuilder builder = Robolectric.buildAttributeSet();
        for (int i = 0; i < nameValues.length; i += 2) {
            builder.addAttribute(attr(nameValues[i]), nameValues[i + 1]);
        }
        return builder.build();
    }

    /**
     * Resolves an attribute name to its id by reading the static field of R.attr through
     * reflection; an unknown name fails the test with an AssertionError carrying that name.
     */
    private static int attr(String name) {
        try {
            return R.attr.class.getField(name).getInt(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(name, e);
        }
    }

    /**
     * Forty lines against a maxLines of 3 make the text long enough for the switch. While
     * collapsed, the switch shows the collapsed_switch_text value "Less"; a click lifts the limit
     * to Integer.MAX_VALUE and switches the label to "More". New short text then hides the switch.
     */
    @Test
    public void collapsableTextViewSwitchesBetweenShortAndFullText() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 40; i++) {
            text.append("line ").append(i).append('\n');
        }
        CollapsableTextView view = show(new CollapsableTextView(activity, attrs("content_text", text.toString(), "maxLines", "3",
                "collapsed_switch_text", "Less", "uncollapsed_switch_text", "More", "content_text_color", "#FF112233")), 300,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Children are read by index: 0 is the content text and 1 the switch label.
        TextView content = (TextView) view.getChildAt(0);
        TextView operation = (TextView) view.getChildAt(1);
        // The colour attribute "#FF112233" parses to the int 0xFF112233.
        assertEquals(0xFF112233, content.getCurrentTextColor());
        assertEquals(3, content.getMaxLines());
        assertEquals("Less", operation.getText().toString());

        operation.performClick();
        idle();
        assertEquals(Integer.MAX_VALUE, content.getMaxLines());
        assertEquals("More", operation.getText().toString());

        // Five words fit within three lines, so no switch is needed.
        view.setText("short");
        idle();
        assertEquals(View.GONE, operation.getVisibility());
    }

    /**
     * Starts with text that needs no switch, then sets five lines against a limit of 3, checking
     * that the switch is re-evaluated on setText and not only at construction.
     */
    @Test
    public void collapsableTextViewShowsTheSwitchForLongTextSetAfterShortText() {
        CollapsableTextView view = show(new CollapsableTextView(activity, attrs("content_text", "short", "maxLines", "3",
                "collapsed_switch_text", "Less", "uncollapsed_switch_text", "More")), 300, ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setText("1\n2\n3\n4\n5");
        idle();
        assertEquals(View.VISIBLE, view.getChildAt(1).getVisibility());
    }

    @Test
    public void characterAnimationViewStepsThroughTheCharactersThenTheWholeText() throws Exception {
        // "Hey" yields one TextView per character, three in the row. "fast" speed sets the timing
        // that the 300 ms steps below depend on.
        CharacterAnimationView view = new CharacterAnimationView(activity, attrs("text", "Hey", "textAnimation", "jump",
                "loopAnimation", "shake", "animationSpeed", "fast", "textColor", "#FF00AA00", "loopAnimIteration", "2"));
        show(view, 300, 100);
        // initView is called again after the view is attached, before its children are read.
        view.initView();
        LinearLayout row = (LinearLayout) view.getChildAt(0);
        assertEquals(3, row.getChildCount());
        assertEquals("H", ((TextView) row.getChildAt(0)).getText().toString());
        assertEquals(0xFF00AA00, ((TextView) row.getChildAt(0)).getCurrentTextColor());
        // During its turn each character takes a colour from this array; the check after the loop
        // shows it returns to the textColor attribute afterwards.
        view.setColorAnimationArray(new int[]{0xFFFF0000});

        // currentIndex is private, so reflection reads it after each step of the clock.
        java.lang.reflect.Field index = CharacterAnimationView.class.getDeclaredField("currentIndex");
        index.setAccessible(true);
        // Expected trace: 0, 1, 2 while each of the three characters animates, -1 while the whole
        // text plays its loop animation, then 0 and 1 as the per-character cycle starts again.
        view.startAnimation();
        idle();
        List<Integer> steps = new ArrayList<>();
        steps.add((Integer) index.get(view));
        for (int i = 0; i < 4; i++) {
            // Each 300 ms advance lets one character animation finish and moves the index one
            // step.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));    // one "fast" character animation
            steps.add((Integer) index.get(view));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));        // the whole-text shake ran twice (600 ms)
        steps.add((Integer) index.get(view));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        steps.add((Integer) index.get(view));
        assertEquals("[0, 1, 2, -1, -1, 0, 1]", steps.toString());
        assertEquals(0xFF00AA00, ((TextView) row.getChildAt(0)).getCurrentTextColor()); // colour back after its turn

        // After stopping, a further second of clock time leaves currentIndex at 1, where it stood
        // when the animation was stopped.
        view.stopAnimation();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(1, (int) (Integer) index.get(view));
    }

    @Test
    public void flyBannerLoopsThroughItsPagesAndReportsClicks() {
        // Three images are given, but the pager adapter reports 5 pages: one extra at each end so
        // paging can wrap around, which puts the first real image at index 1.
        List<BaseFlyBannerAdaper.ImageInfo> images = Arrays.asList(
                new BaseFlyBannerAdaper.ImageInfo(R.drawable.mike_1, "one", null),
                new BaseFlyBannerAdaper.ImageInfo(R.drawable.mike_2, "two", null),
                new BaseFlyBannerAdaper.ImageInfo(R.drawable.mike_3, "three", null));
        FlyBanner banner = show(new FlyBanner(activity, attrs("needIndicator", "true", "indicatorTitleTextColor", "#FF123456")), 300, 150);
        banner.setup(new FlyBannerAdapter(activity, images, R.drawable.transparent) {
            @Override
            protected void onItemClick(int position) {
                calls.add("click:" + position);
            }
        });
        idle();
        ViewPager pager = (ViewPager) banner.getChildAt(0);
        assertEquals(5, pager.getAdapter().getCount());
        // findText skips the ViewPager, so the match is the indicator's title, outside the pages.
        TextView title = findText(banner);
        assertEquals("one", title.getText().toString());
        assertEquals(0xFF123456, title.getCurrentTextColor());
        assertEquals(1, pager.getCurrentItem());

        // 3100 ms of clock time is enough for one automatic page turn, from 1 to 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals(2, pager.getCurrentItem());
        // Every laid-out page is clicked, not only the current one, so the check is for contains
        // rather than for an exact list.
        for (int i = 0; i < pager.getChildCount(); i++) {
            pager.getChildAt(i).performClick();
        }
        assertTrue(calls.toString(), calls.contains("click:1"));
        // After stopAutoPlay the same advance leaves the pager on page 2.
        banner.stopAutoPlay();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void flyBannerPlacesItsIndicatorBarByItsOwnAttributeNotTheDotPosition() {
        // Cases 0 and 1 change only indicatorPointPosition, and the bar stays at the bottom; case
        // 2 also sets indicatorPosition to 0, and the bar moves to the top.
        String[][] cases = {{"indicatorPointPosition", "0"}, {"indicatorPointPosition", "2"}, {"indicatorPointPosition", "2", "indicatorPosition", "0"}};
        for (int i = 0; i < cases.length; i++) {
            FlyBanner banner = show(new FlyBanner(activity, attrs(cases[i])), 300, 150);
            // Child 1 of the banner is the indicator bar; its RelativeLayout rules show where it
            // is pinned.
            int[] rules = ((RelativeLayout.LayoutParams) banner.getChildAt(1).getLayoutParams()).getRules();
            // The case index i is passed as the message, so a failure names which case went wrong.
            assertEquals(i + "", i < 2 ? 0 : RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_TOP]);
            assertEquals(i + "", i < 2 ? RelativeLayout.TRUE : 0, rules[RelativeLayout.ALIGN_PARENT_BOTTOM]);
        }
    }

    /**
     * Depth-first search for the first TextView, stepping over ViewPager subtrees so that text
     * inside the pages is never returned.
     */
    private static TextView findText(View view) {
        if (view instanceof TextView) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup && !(view instanceof ViewPager)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void pullToRefreshScrollViewRefreshesOnAPullFromTheTop() {
        // addView on the wrapper puts the content into the inner refreshable ScrollView, which the
        // next assertion checks through the content's parent.
        PullToRefreshScrollView ptr = new PullToRefreshScrollView(activity, null);
        TextView content = new TextView(activity);
        content.setText("content");
        ptr.addView(content);
        assertEquals(ptr.getRefreshableView(), content.getParent());
        show(ptr, 300, 400);
        ptr.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                calls.add("down");
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                calls.add("up");
            }
        });

        // A 40 px pull is below the refresh threshold, so no callback fires and the scroll returns
        // to 0.
        drag(ptr, 20, 60);                      // a short pull springs back
        assertTrue(calls.isEmpty());
        assertEquals(0, ptr.getScrollY());
        // A 360 px pull from the top fires onPullDownToRefresh once; the negative scrollY shows
        // the header held open.
        drag(ptr, 20, 380);                     // far enough: refresh
        assertEquals("[down]", calls.toString());
        assertTrue(ptr.getScrollY() < 0);                      // the header stays shown while refreshing
        // While a refresh is running, another full pull does not call the listener again.
        drag(ptr, 20, 380);                     // no second refresh while one runs
        assertEquals("[down]", calls.toString());
        ptr.onRefreshComplete();
        assertEquals(0, ptr.getScrollY());

        // Starting a refresh from code goes through the same listener, adding a second "down".
        ptr.setRefreshingFromStart();
        assertEquals("[down, down]", calls.toString());
        ptr.onRefreshComplete();
    }

    /**
     * Sends a down, ten evenly spaced moves 10 ms apart, and an up at 120 ms. For example, 20 to
     * 380 moves 36 px per step, ending at 380. Idling afterwards lets any spring-back or posted
     * scroll finish.
     */
    private static void drag(View view, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 50, fromY + (toY - fromY) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 50, toY, 0));
        idle();
    }

    @Test
    public void rollingHeaderSpinsWhileRefreshing() {
        RollingAnimationHeaderView header = show(new RollingAnimationHeaderView(activity), 300, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The image sits three levels deep: header, its first child, that child's first child,
        // then the image.
        ImageView image = (ImageView) ((ViewGroup) ((ViewGroup) header.getChildAt(0)).getChildAt(0)).getChildAt(0);
        // Opened to the suspend height, the height the header keeps while refreshing.
        header.setVisiableHeight(header.getHeaderViewSuspendHeight());
        idle();
        assertEquals(header.getHeaderViewSuspendHeight(), header.getVisiableHeight());
        header.onPull(150);
        // REFRESHING starts an animation on the image; NORMAL clears it and puts the image matrix
        // back to identity, undoing whatever the earlier onPull set.
        header.setState(State.REFRESHING);
        assertEquals(State.REFRESHING, header.getState());
        assertNotNull(image.getAnimation());
        header.setState(State.NORMAL);
        assertNull(image.getAnimation());
        assertTrue(image.getImageMatrix().isIdentity());
    }

    @Test
    public void loadingViewsShowLoadingAndErrorAndReloadOnTap() {
        LoadingView loading = show(new LoadingView(activity), 300, 400);
        loading.setReloadEnable(true);
        loading.setOnReloadListener(() -> calls.add("reload"));
        // showForLoading makes the view visible and starts the spinner frame animation found below
        // as the first child of child 0.
        loading.showForLoading();
        assertEquals(View.VISIBLE, loading.getVisibility());
        AnimationDrawable spinner = (AnimationDrawable) ((ImageView) ((ViewGroup) loading.getChildAt(0)).getChildAt(0)).getDrawable();
        assertTrue(spinner.isRunning());
        // Taps while loading are ignored; only the error state reloads.
        loading.performClick();
        assertTrue(calls.isEmpty());            // no reload while loading

        // The cast chooses the String overload, because showForError also takes a string resource
        // id, as used below. A null message shows the default retry text.
        loading.showForError((String) null);
        assertFalse(spinner.isRunning());
        TextView message = (TextView) ((ViewGroup) loading.getChildAt(1)).getChildAt(1);
        assertEquals("Loading failed, tap to retry", message.getText().toString());
        // A given message replaces the default in the same TextView, child 1 of child 1.
        loading.showForError("Server busy");
        assertEquals("Server busy", message.getText().toString());
        loading.performClick();
        assertEquals("[reload]", calls.toString());
        loading.hide();
        assertEquals(View.GONE, loading.getVisibility());

        // CommonLoadingView is checked only for becoming visible on an error given as a resource
        // id and going away on hide.
        CommonLoadingView common = show(new CommonLoadingView(activity, null), 300, 400);
        common.showForError(R.string.network_not_available);
        assertEquals(View.VISIBLE, common.getVisibility());
        common.hide();
        assertEquals(View.GONE, common.getVisibility());
    }

    @Test
    public void signResultPromptShowsTheOutcomeAndItsActionClosesTheScreen() {
        // The prompt starts hidden and carries the fixed id SignResultPromptView.ID once created.
        SignResultPromptView prompt = show(new SignResultPromptView(activity), 300, 400);
        assertEquals(View.GONE, prompt.getVisibility());
        assertEquals(SignResultPromptView.ID, prompt.getId());
        prompt.showSuccess();
        assertEquals(View.VISIBLE, prompt.getVisibility());
        assertEquals("Signed in", ((TextView) prompt.findViewById(R.id.tv_result)).getText().toString());
        assertEquals(View.VISIBLE, prompt.findViewById(R.id.iv_sign_result_success).getVisibility());
        // A failure shows the given reason in the same result text and hides the success icon.
        prompt.showFailure("Too far away");
        assertEquals("Too far away", ((TextView) prompt.findViewById(R.id.tv_result)).getText().toString());
        assertEquals(View.GONE, prompt.findViewById(R.id.iv_sign_result_success).getVisibility());
        // The action label hides the prompt and finishes the hosting activity.
        prompt.findViewById(R.id.tv_action).performClick();
        assertEquals(View.GONE, prompt.getVisibility());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void nineGridViewLaysOutCellsAndReportsTheTappedItem() {
        // The adapter creates each cell as a plain ImageView, records each displayed item with the
        // cell width, and records the tapped item through calls.
        NineGridView<String> grid = new NineGridView<>(activity);
        List<String> shown = new ArrayList<>();
        grid.setAdapter(new NineGridViewAdapter<String>() {
            @Override
            protected View genItemView(Context context) {
                return new ImageView(context);
            }

            @Override
            protected void onDisplayItem(Context context, View itemView, String item) {
                shown.add(item + "@" + itemView.getWidth());
            }

            @Override
            protected void onItemClick(Context context, View itemView, int index, List<String> list) {
                calls.add(list.get(index));
            }
        });
        // Width 304 with a 4 dp gap: at density 1 the gap is 4, each cell is (304 - 2 × 4) / 3 =
        // 98 px, and four items take two rows, so the grid is 2 × 98 + 4 = 200 px high.
        show(grid, 304, ViewGroup.LayoutParams.WRAP_CONTENT);
        grid.setData(Arrays.asList("a", "b", "c", "d"));
        idle();
        int gap = Math.round(4 * activity.getResources().getDisplayMetrics().density);
        int cell = (304 - 2 * gap) / 3;
        assertEquals(4, grid.getChildCount());
        // contains is used because onDisplayItem may run more than once, for example before the
        // cells have their final width.
        assertTrue(shown.toString(), shown.contains("d@" + cell));
        // Four items are laid out two per row, so item 2 starts the second row at the same left as
        // item 0.
        assertEquals(grid.getChildAt(0).getLeft(), grid.getChildAt(2).getLeft());   // two columns for four
        assertEquals(2 * cell + gap, grid.getHeight());
        grid.getChildAt(3).performClick();
        assertEquals("[d]", calls.toString());

        // Ten items give only nine children, and an empty list hides the grid.
        grid.setData(Arrays.asList("1", "2", "3", "4", "5", "6", "7", "8", "9", "10"));
        idle();
        assertEquals(9, grid.getChildCount());
        grid.setData(new ArrayList<String>());
        assertEquals(View.GONE, grid.getVisibility());
    }

    @Test
    public void layoutHelpersMeasureAsTheirNamesSay() {
        SquareRelativeLayout square = show(new SquareRelativeLayout(activity), 120, ViewGroup.LayoutParams.WRAP_CONTENT);
        assertEquals(square.getWidth(), square.getHeight());

        // Thirty rows inside a 200 px ScrollView: this list lays out every row and grows taller
        // than the scroll view, rather than recycling rows itself.
        UnScrollableListView list = new UnScrollableListView(activity, null);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 30; i++) {
            rows.add("row " + i);
        }
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, rows));
        android.widget.ScrollView scroll = new android.widget.ScrollView(activity);
        scroll.addView(list);
        show(scroll, 300, 200);
        assertEquals(30, list.getChildCount());         // every row laid out: the list does not scroll itself
        assertTrue(list.getHeight() > 200);

        UnScrollableGridView gridView = new UnScrollableGridView(activity, null);
        gridView.setNumColumns(3);
        gridView.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, rows));
        android.widget.ScrollView scroll2 = new android.widget.ScrollView(activity);
        scroll2.addView(gridView);
        show(scroll2, 300, 200);
        assertEquals(30, gridView.getChildCount());

        // Checks only that drawing wrapped text runs, and that createWrappedLine with a width of
        // 60 returns a first element that is not null.
        TextViewJustify justify = show(new TextViewJustify(activity), 200, 300);
        justify.setText("a justified paragraph of several words that wraps over more than one line", true);
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(200, 300, android.graphics.Bitmap.Config.ARGB_8888);
        justify.draw(new android.graphics.Canvas(bitmap));
        Object[] wrapped = justify.createWrappedLine("several words here", justify.getPaint(), 0, 60);
        assertNotNull(wrapped[0]);
    }

    @Test
    public void switchButtonTogglesAndNotifies() {
        // Under WRAP_CONTENT the switch sizes itself to 50 dp, compared here in pixels at the
        // current density.
        SwitchButton sb = show(new SwitchButton(activity), ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        assertEquals(Math.round(50 * activity.getResources().getDisplayMetrics().density), sb.getWidth());
        // Both the click and the later setChecked(false) reach the listener, so it sees true then
        // false.
        sb.setOnCheckedChangeListener((button, checked) -> calls.add("checked:" + checked));
        sb.performClick();
        assertTrue(sb.isChecked());
        sb.setChecked(false);
        assertEquals("[checked:true, checked:false]", calls.toString());
    }
}
