/*
 * Exercises PasswordEditText with its SecureKeyboardDialog inside a Robolectric Activity. Focusing
 * the field opens the dialog, and the tests find keys in the dialog's view tree and click or touch
 * them the way a user would. Input keys are visible leaf views tagged "input" whose content
 * description is their label, so keys and labels read the panel that is currently shown, in
 * view-tree order. Mode and control keys such as shift, number, sign, delete and hide are reached
 * by view id. The tests check the typed buffer, the masked display, the encrypted form, key popups
 * and sound, shuffled layouts and logging.
 */
package com.misarel.safekb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.misarel.safekb.keyboard.KeyPopupDialog;
import com.misarel.safekb.keyboard.SecureKeyboardDialog;
import com.misarel.safekb.keyboard.ViewAttr;
import com.misarel.safekb.log.SafeKBLog;
import com.misarel.safekb.log.SdkProperties;
import com.misarel.safekb.sec.SafeKBCrypter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Secure password entry: PasswordEditText with the letter, number and sign keyboards of SecureKeyboardDialog. */
@RunWith(RobolectricTestRunner.class)
public class PasswordEditTextTest {
    private Activity activity;
    private PasswordEditText field;

    @Before
    public void setUp() {
        // setup() brings the activity to the resumed state before the field is attached.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // maxLength 6 later refuses the seventh typed character, and the hint becomes the dialog
        // title.
        field = new PasswordEditText(activity, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.maxLength, "6").addAttribute(android.R.attr.hint, "Password").build());
        FrameLayout root = new FrameLayout(activity);
        root.addView(field);
        activity.setContentView(root);
        // Runs posted work so the field is laid out and attached before any test touches it.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The visible key of the shown panel whose label is text (input keys carry it as content description). */
    private static View key(Dialog dialog, String text) {
        // Searches only the dialog frame and returns the first match; if no key matches, it throws
        // an AssertionError that names the missing label.
        for (View v : keys(dialog.findViewById(R.id.misarel_kb_id_dialog_frame))) {
            // contentEquals compares against a CharSequence, and a null description is treated as
            // empty rather than throwing.
            if (text.contentEquals(v.getContentDescription() == null ? "" : v.getContentDescription())
                    && v.getVisibility() == View.VISIBLE) return v;
        }
        throw new AssertionError("no key " + text);
    }

    /**
     * Depth-first walk that collects only visible leaves tagged "input", so keys of hidden panels
     * and control keys without the tag are left out.
     */
    private static List<View> keys(View view) {
        List<View> out = new ArrayList<>();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(keys(((ViewGroup) view).getChildAt(i)));
        } else if ("input".equals(view.getTag()) && view.getVisibility() == View.VISIBLE) {
            out.add(view);
        }
        return out;
    }

    private static String labels(Dialog dialog) {
        StringBuilder sb = new StringBuilder();
        // Joins the labels in view-tree order; the letter panel gives its three rows and then the
        // space key's " ".
        for (View v : keys(dialog.findViewById(R.id.misarel_kb_id_dialog_frame))) sb.append(v.getContentDescription());
        return sb.toString();
    }

    private static void tap(Dialog dialog, String text) {
        key(dialog, text).performClick();
    }

    private static void tapId(Dialog dialog, int id) {
        // For control keys, which have no "input" tag and so are found by id rather than by label.
        dialog.findViewById(id).performClick();
    }

    @Test
    public void typesWithTheThreeKeyboardsAndKeepsTheBufferEncrypted() {
        field.requestFocus();
        idle();
        assertTrue(field.isKeyboardShowing());
        SecureKeyboardDialog dialog = (SecureKeyboardDialog) ShadowDialog.getLatestDialog();
        assertEquals("Password", ((TextView) dialog.findViewById(R.id.misarel_kb_id_dialog_title)).getText().toString());
        // Without a shuffle setting, the letters come in qwerty row order followed by space.
        assertEquals("qwertyuiopasdfghjklzxcvbnm ", labels(dialog)); // not shuffled unless the config asks

        // Trace of the taps: a, then shift and B, then 1 and 2 on the number panel, then back to
        // letters and on to the sign panel for @, which delete removes. Then $ and % make the six
        // characters "aB12$%".
        tap(dialog, "a");
        tapId(dialog, R.id.misarel_kb_id_key_switch_shift);
        tap(dialog, "B");
        tapId(dialog, R.id.misarel_kb_id_key_switch_kb_num);
        tap(dialog, "1");
        tap(dialog, "2");
        tapId(dialog, R.id.misarel_kb_id_key_switch_kb_letter);
        tapId(dialog, R.id.misarel_kb_id_key_switch_kb_sign);
        tap(dialog, "@");
        tapId(dialog, R.id.misarel_kb_id_key_delete);
        tap(dialog, "$");
        tap(dialog, "%");
        tap(dialog, "^"); // a seventh character is refused: android:maxLength="6"

        assertEquals("aB12$%", field.getString());
        // One bullet per character in the default echo mode, so the plain text never appears in
        // getText.
        assertEquals("\u2022\u2022\u2022\u2022\u2022\u2022", field.getText().toString());
        String enc = field.getEncString();
        assertFalse(enc.contains("aB12"));
        // The encrypted string decrypts back to the plain text only with the field's own security
        // value.
        assertEquals("aB12$%", SafeKBCrypter.decrypt(enc, field.getSecurity()));
        field.setRawText("xyz");
        // Replacing the buffer with setRawText also replaces its encrypted form.
        assertNotEquals(enc, field.getEncString());
        assertEquals("xyz", field.getString());

        // Echo mode 2 shows the buffer as plain text in the field.
        field.setEcho(2); // clear-text echo
        assertEquals("xyz", field.getText().toString());

        tapId(dialog, R.id.misarel_kb_id_dialog_hide); // done
        // The hide key closes the keyboard but leaves the buffer untouched.
        assertFalse(field.isKeyboardShowing());
        assertEquals("xyz", field.getString());
    }

    @Test
    public void keyPressShowsThePopupAndPlaysTheKeySound() throws Exception {
        try (InputStream in = activity.getResources().openRawResource(R.raw.misarel_kb_voice_key_press)) {
            byte[] head = new byte[4];
            assertEquals(4, in.read(head));
            // The key sound resource must start with a RIFF header.
            assertEquals("RIFF", new String(head, "US-ASCII"));
        }
        field.showKeyboard();
        idle();
        SecureKeyboardDialog dialog = (SecureKeyboardDialog) ShadowDialog.getLatestDialog();
        // The same timestamp is used as both down time and event time for every synthetic touch
        // below.
        long until = SystemClock.uptimeMillis();
        // The sound pool is created off the main thread, so this waits up to about five seconds
        // for it to appear.
        for (int i = 0; i < 500 && dialog.soundPlayer.soundPool == null; i++) Thread.sleep(10); // loads off the main thread
        // Reports the key sound as loaded successfully, so that the play on key down can be
        // recorded by the shadow.
        shadowOf(dialog.soundPlayer.soundPool).notifyResourceLoaded(R.raw.misarel_kb_voice_key_press, true);

        View q = key(dialog, "q");
        // A touch down at (1,1), inside the key's bounds, must both play the sound and show the
        // popup.
        q.dispatchTouchEvent(MotionEvent.obtain(until, until, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(shadowOf(dialog.soundPlayer.soundPool).wasResourcePlayed(R.raw.misarel_kb_voice_key_press));
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup instanceof KeyPopupDialog);
        assertTrue(popup.isShowing());
        ViewGroup content = (ViewGroup) popup.getWindow().getDecorView().findViewById(android.R.id.content);
        assertEquals("q", ((TextView) content.getChildAt(0)).getText().toString());
        q.dispatchTouchEvent(MotionEvent.obtain(until, until, MotionEvent.ACTION_UP, 1, 1, 0));
        // Advances the main looper by 100 ms so the popup's delayed dismissal after key up can
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(popup.isShowing());

        // digits show no popup; the number key carries its letters as a second line
        tapId(dialog, R.id.misarel_kb_id_key_switch_kb_num);
        // A number key shows its digit and, on a second line, its letters.
        assertEquals("2\nABC", ((TextView) key(dialog, "2")).getText().toString());
        key(dialog, "2").dispatchTouchEvent(MotionEvent.obtain(until, until, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // A touch down on a digit must not bring the earlier letter popup back.
        assertFalse(popup.isShowing());
    }

    @Test
    public void shuffledKeyboardsWhenTheConfigAsksForThem() {
        ViewAttr config = new ViewAttr();
        // Asks the dialog to shuffle its key layouts.
        config.random = true;
        SecureKeyboardDialog dialog = new SecureKeyboardDialog(activity, field, config);
        dialog.show();
        idle();
        String letters = labels(dialog);
        // The shuffled order must differ from qwerty order while, once sorted, still holding
        // exactly the 26 letters and the space.
        assertNotEquals("qwertyuiopasdfghjklzxcvbnm ", letters);
        char[] sorted = letters.toCharArray();
        Arrays.sort(sorted);
        assertEquals(" abcdefghijklmnopqrstuvwxyz", new String(sorted));

        key(dialog, letters.substring(0, 1)).performClick();
        // Clicking the first key in the shuffled order types that key's own label, so labels and
        // input stay matched after shuffling.
        assertEquals(letters.substring(0, 1), dialog.getPlainText());
    }

    @Test
    public void logRecordsWhatItIsGivenWhenDebugIsOn() throws Exception {
        // Waits up to about five seconds for the DEBUG property to read "true", because logging
        // depends on it.
        for (int i = 0; i < 500 && !"true".equals(SdkProperties.getProperty("DEBUG", "")); i++) Thread.sleep(10);
        // Clears earlier entries so that only the two calls below are counted.
        ShadowLog.clear();
        SafeKBLog.info("opened");
        SafeKBLog.error("failed", new RuntimeException("x"));
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("SafeKB");
        assertEquals(2, logs.size());
        assertEquals(Log.INFO, logs.get(0).type);
        assertEquals("opened", logs.get(0).msg);
        assertEquals(Log.ERROR, logs.get(1).type);
        // The error entry's message is only the text given; the exception does not change it.
        assertEquals("failed", logs.get(1).msg);
    }
}
