/*
 * Gathers shared helpers for the account-area tests: signing the seed user in and setting the
 * screen size, reaching the backend's account handlers, reading private fields, and decoding QR
 * codes from image files. openProfileItem hosts MyFragment in a BaseActivity, finds an item by its
 * visible name, taps it, and starts the screen from the recorded intent through start. rows and
 * row both skip the header views, so row index 0 is the first real row.
 */
package com.talnetec.ixvaren.ui.my;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.model.User;
import com.talnetec.ixvaren.stub.AccountHandlers;
import com.talnetec.ixvaren.testing.AppHosts;
import com.talnetec.ixvaren.testing.SignIn;
import com.talnetec.ixvaren.ui.BaseActivity;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;

/** The account area's start: the seed student signed in, and what MainActivity records on its way up. */
public final class AccountHosts {

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private AccountHosts() {
    }

    /** Signs the seed user in (SignIn) and records the screen size as MainActivity does (it stays behind its signature check here). */
    public static User signIn() throws Exception {
        // seedUser signs the user in; the user of that session is returned to callers.
        User me = SignIn.seedUser().getUser();
        DisplayMetrics dm = App.getAppContext().getResources().getDisplayMetrics();
        // Takes the width and height from Robolectric's display metrics.
        App.setScreenWidth(dm.widthPixels);
        App.setScreenHeight(dm.heightPixels);
        return me;
    }

    /** What the backend stand-in kept of the account area's calls. */
    public static AccountHandlers account(AppHosts hosts) {
        return AccountHandlers.of(hosts.backend());
    }

    /** A private field of a screen (the paths of the images it wrote). */
    public static Object field(Object o, String name) {
        try {
            // getDeclaredField looks only at the object's own class and not at its superclasses,
            // so the field must be declared there. A missing field or failed access becomes an
            // AssertionError that fails the test.
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The text of the QR code in an image file. */
    public static String qr(String path) throws Exception {
        // Reads the file with javax.imageio on the JVM. ImageIO.read returns null when no reader
        // accepts the file, which is reported here as no image.
        java.awt.image.BufferedImage b = javax.imageio.ImageIO.read(new java.io.File(path));
        if (b == null) throw new AssertionError("no image at " + path);
        // Packs every pixel row by row into one ARGB array, with the scan width equal to the image
        // width, as RGBLuminanceSource expects.
        int[] px = b.getRGB(0, 0, b.getWidth(), b.getHeight(), null, 0, b.getWidth());
        // MultiFormatReader tries the formats it supports and throws when no code is found, which
        // fails the test.
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText();
    }

    /**
     * Taps the item named nameRes on the "me" tab (MyFragment, hosted by a plain BaseActivity: MainActivity stays
     * behind its signature check); the screen it starts, started with that intent.
     */
    public static Activity openProfileItem(int nameRes) throws Exception {
        BaseActivity host = Robolectric.buildActivity(BaseActivity.class).setup().get();
        // commitNow attaches the fragment synchronously, so the item rows exist when they are
        // looked up.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MyFragment()).commitNow();
        LinearLayout items = host.findViewById(R.id.ll_container);
        String name = host.getString(nameRes);
        // Matches on the displayed text of tv_item_name, with nameRes resolved through the host's
        // resources.
        for (int i = 0; i < items.getChildCount(); i++) {
            View row = items.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.tv_item_name)).getText().toString())) {
                row.performClick();
                // Only the first matching row is tapped, and the screen it started is returned.
                return start(shadowOf(host).getNextStartedActivity());
            }
        }
        throw new AssertionError("no profile item " + name);
    }

    /** Starts the screen an intent names. */
    public static Activity start(Intent intent) throws Exception {
        // Loads the class named by the intent's component. asSubclass throws a ClassCastException
        // if that class is not an Activity.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
                intent).setup().get();
    }

    /** Waits until the list shows rows of its own (beyond header and footer); their count. */
    public static int rows(ListView lv, int atLeast) throws Exception {
        // Real rows are the count minus headers and footers; for example, a count of 5 with one
        // header and one footer gives 3.
        AppHosts.idleUntil(() -> lv.getAdapter() != null
                && lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount() >= atLeast);
        // Counted again after the wait, so the result can be larger than atLeast.
        return lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
    }

    /** The row's model (after the header rows). */
    public static Object row(ListView lv, int i) {
        // i counts from the first real row: with one header, row(lv, 0) reads adapter item 1.
        return lv.getAdapter().getItem(lv.getHeaderViewsCount() + i);
    }
}
