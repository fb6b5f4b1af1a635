/*
 * Renders three custom views into bitmaps and checks single pixels, so each test asserts on what
 * is actually drawn rather than on view state. Native graphics mode is needed because
 * Robolectric's default mode does not produce real pixels. Each test builds an activity for a
 * context, creates the view in code and passes it through render at a fixed size.
 */
package cn.ixvaren.android.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * What RoundImageView, SwitchButton and TextViewJustify draw (real rendering).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibsViewsDrawingTest {

    /**
     * Measures with EXACTLY specs so the view takes the given size whatever its own wrap rules,
     * lays it out at the origin and draws it onto a fresh ARGB_8888 bitmap. Pixels the view leaves
     * untouched keep alpha 0, which is what the corner checks rely on.
     */
    private static Bitmap render(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void roundImageViewClipsTheImageToACircle() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RoundImageView view = new RoundImageView(activity);
        // FIT_XY stretches the solid red drawable over the whole 100x100 view, so any pixel that
        // is not red comes from the view's own clipping.
        view.setScaleType(android.widget.ImageView.ScaleType.FIT_XY);
        view.setImageDrawable(new ColorDrawable(Color.RED));
        Bitmap bitmap = render(view, 100, 100);
        assertEquals(Color.RED, bitmap.getPixel(50, 50));
        // Point (50, 3) is 47 px from the centre (50, 50), inside the radius of 50, so it must
        // still be red.
        assertEquals(Color.RED, bitmap.getPixel(50, 3));
        // Point (3, 3) is about 66 px from the centre (the square root of 47² + 47²), which is
        // beyond the radius of 50.
        assertEquals(0, Color.alpha(bitmap.getPixel(3, 3)));       // a corner lies outside the circle
    }

    /**
     * The first render fills the drawing cache with "first words". The view is then compared pixel
     * for pixel with a fresh view that only ever had "other text" in red, so any stale cached
     * image would make sameAs fail.
     */
    @Test
    public void textViewJustifyWithItsCacheShowsTheTextSetAfterItsFirstDraw() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TextViewJustify shown = new TextViewJustify(activity);
        shown.setLayoutParams(new ViewGroup.LayoutParams(200, 60));
        shown.setDrawingCacheEnabled(true);
        shown.setText("first words", true);
        render(shown, 200, 60);
        shown.setText("other text", true);
        shown.setTextColor(Color.RED);
        TextViewJustify expected = new TextViewJustify(activity);
        expected.setDrawingCacheEnabled(true);
        expected.setText("other text", true);
        expected.setTextColor(Color.RED);
        assertTrue(render(expected, 200, 60).sameAs(render(shown, 200, 60)));
    }

    @Test
    public void switchButtonShowsItsState() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SwitchButton button = new SwitchButton(activity);
        // While unchecked, the sample at x = 80 falls on track, not thumb; its colour is kept to
        // compare with the checked state.
        int offTrack = render(button, 100, 60).getPixel(80, 30);   // right half: track when off
        button.setChecked(true);
        Bitmap on = render(button, 100, 60);
        assertNotEquals(offTrack, on.getPixel(20, 30));            // left half shows the "on" track
        assertEquals(Color.WHITE, on.getPixel(70, 30));            // the thumb moved right
    }
}
