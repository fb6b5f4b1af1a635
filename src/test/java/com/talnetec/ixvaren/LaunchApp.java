/*
 * Drives one first start of the app under Robolectric and prints each screen: the launcher
 * activity, the sign-in web activity, then the screen that follows. No activity starts another on
 * its own here: each started intent is taken from the Robolectric shadow and built by hand, and
 * the sign-in result is delivered back explicitly. The main looper is idled between steps because
 * the app posts its work there. show dumps the view tree and renders it to a PNG, so a person can
 * read each screen.
 */
package com.talnetec.ixvaren;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import cn.ixvaren.centerplatform.web.OPWebActivity;
import cn.ixvaren.centerplatform.web.OPWebFragment;

import com.talnetec.ixvaren.testing.AppHosts;
import com.talnetec.ixvaren.testing.SignIn;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Not a test: starts the app for a person. Starts the stand-ins on their res addresses (backend
 * 8080, open platform 8090, MQTT broker 1883), then the manifest's launcher activity under
 * Robolectric, and goes the way a first start goes: the permission prompt, the open-platform
 * sign-in page (the seed user student01 signs in there), the token exchange and the checks, to
 * the main screen, whose signature check shows its exit prompt (this copy is not the publisher's).
 * Prints each screen's views and writes the last one to target/screen.png.
 * Run: mvn -q test -Dtest=LaunchApp   (the name does not match surefire's includes, so `mvn test` skips it).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    /**
     * withIm adds the MQTT broker to what the rule starts before the launch.
     */
    @Rule
    public final AppHosts hosts = new AppHosts().withIm();

    @Test
    public void launch() throws Exception {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
        if (launch == null) throw new AssertionError("no MAIN/LAUNCHER activity in the manifest");
        // The launcher class is taken from the manifest's launch intent rather than named, and
        // narrowed so buildActivity accepts it.
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity welcome = Robolectric.buildActivity(cls, launch).setup().get();
        // Runs what the launcher posted during setup, so a prompt it opened is the latest dialog
        // by the next line; getLatestDialog gives null if none opened.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        show(welcome, dialog);

        if (dialog != null && dialog.isShowing()) { // the permission prompt: "not now"
            dialog.findViewById(R.id.tv_close).performClick();
        }
        // Moves the looper clock on 1.5 s so that delayed work runs, such as the start of the
        // sign-in that the next line looks for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));

        ShadowActivity.IntentForResult opened = shadowOf(welcome).getNextStartedActivityForResult();
        if (opened == null) throw new AssertionError("the open-platform sign-in did not open");
        // The same start also sits in the plain started-activity queue; taking it out here keeps
        // the later getNextStartedActivity from returning the sign-in instead of the next screen.
        shadowOf(welcome).getNextStartedActivity(); // the same start
        OPWebActivity web = Robolectric.buildActivity(OPWebActivity.class, opened.intent).setup().get();
        // The sign-in page lives in the fragment with the library R's id sc_web_fragment; its
        // WebView holds the URL the app loaded.
        WebView page = ((OPWebFragment) web.getSupportFragmentManager()
                .findFragmentById(cn.ixvaren.centerplatform.R.id.sc_web_fragment)).getWebView();
        String url = shadowOf(page).getLastLoadedUrl();
        show(web, null);
        System.out.println("=== sign-in page " + url + ": " + SignIn.SEED_ACCOUNT + " signs in");
        // The form is posted outside the WebView, and what postSignInForm returns is handed to the
        // page's own WebViewClient as a navigation would be, so the app's own handling of the
        // result runs.
        page.getWebViewClient().shouldOverrideUrlLoading(page, SignIn.postSignInForm(url, SignIn.SEED_ACCOUNT, SignIn.SEED_PASSWORD));
        AppHosts.idleUntil(web::isFinishing);
        // Robolectric passes no result between activities built separately, so the web activity's
        // result code and intent are given to welcome by hand.
        shadowOf(welcome).receiveResult(opened.intent, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
        // The token exchange and the checks run in the background; welcome has passed them once it
        // starts another activity.
        AppHosts.idleUntil(() -> shadowOf(welcome).peekNextStartedActivity() != null);
        System.out.println("=== signed in as " + App.getCurrentUser().getUserName() + " (" + App.getCurrentUser().getCode() + ")");

        Intent next = shadowOf(welcome).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog prompt = ShadowDialog.getLatestDialog();
        // If no newer dialog opened, getLatestDialog still returns the closed permission prompt,
        // so null is passed to draw no dialog.
        show(screen, prompt == dialog ? null : prompt);
    }

    /** Prints the activity's views (and a dialog's on top) and writes them to target/screen.png. */
    private static void show(Activity activity, Dialog dialog) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("=== " + activity.getClass().getName() + " (" + root.getWidth() + "x" + root.getHeight() + ") ===");
        dump(root, 0);
        // The bitmap takes the decor view's laid-out size; a width or height of 0 would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        if (dialog != null && dialog.isShowing()) {
            View d = dialog.getWindow().getDecorView();
            System.out.println("=== dialog " + dialog.getClass().getName() + " (" + d.getWidth() + "x" + d.getHeight() + ") ===");
            dump(d, 1);
            // A translucent dark layer goes over the screen, then the dialog is drawn centred: a
            // 1080x1920 screen and an 800x600 dialog move the canvas by 140 and 660.
            canvas.drawColor(0x99000000);
            canvas.translate((root.getWidth() - d.getWidth()) / 2f, (root.getHeight() - d.getHeight()) / 2f);
            d.draw(canvas);
        }
        // The system property "screenshot" overrides the path; every call writes the same file, so
        // the last screen shown is the one that stays.
        File out = new File(System.getProperty("screenshot", "target/screen.png"));
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("=== screenshot: " + out.getAbsolutePath());
    }

    /**
     * Views that are not VISIBLE are skipped along with their whole subtree. Each line has two
     * spaces per depth, then the class name, the id's entry name, any text, and position and size,
     * e.g.  TextView #title "OK" [0,48 320x96].
     */
    private static void dump(View v, int depth) {
        if (v.getVisibility() != View.VISIBLE) return;
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < depth; i++) line.append("  ");
        line.append(v.getClass().getSimpleName());
        if (v.getId() != View.NO_ID) {
            // An id with no resource entry, such as one generated at runtime, makes
            // getResourceEntryName throw; the name is then left out and the line still prints.
            try { line.append(" #").append(v.getResources().getResourceEntryName(v.getId())); }
            catch (RuntimeException ignored) { }
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            line.append(" \"").append(((TextView) v).getText()).append('"');
        }
        line.append(" [").append(v.getLeft()).append(',').append(v.getTop())
            .append(' ').append(v.getWidth()).append('x').append(v.getHeight()).append(']');
        System.out.println(line);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), depth + 1);
        }
    }
}
