/*
 * Tests ZYVoiceRecorder and RecordVoiceView against a shared callback that appends each event as a
 * string to calls, so a test can compare whole event sequences. microphoneWrites fills the newest
 * temp recording with a few bytes, standing in for audio. runFor lets real time pass while pumping
 * the main looper, because the recorder counts time on a timer thread. The view test places a
 * button in a layout under a full-size RecordVoiceView overlay and feeds it touch events at screen
 * positions taken from getLocationOnScreen.
 */
package cn.ixvaren.android.utils.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import cn.ixvaren.android.LibsTestSupport;
import cn.ixvaren.android.utils.StorageUtil;
import cn.ixvaren.android.utils.voice.record.ZYVoiceRecorder;
import cn.ixvaren.android.view.voice.RecordVoiceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * ZYVoiceRecorder recording to a temp .amr file (Robolectric's MediaRecorder stands in for the
 * microphone and writes nothing, so the test writes the encoder output into the file), its
 * too-short and maximum-time rules, and RecordVoiceView's hold-to-talk gestures.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LibsVoiceRecordTest {

    /**
     * Events in arrival order. Each test gets a new instance, so the list starts empty.
     */
    private final List<String> calls = new ArrayList<>();
    private File finishedFile;

    private final ZYVoiceRecorder.ZYVoiceRecorderCallback callback = new ZYVoiceRecorder.ZYVoiceRecorderCallback() {
        @Override
        public void onRecordFinished(int recordTime, File audioFile) {
            // Also keeps the delivered file, so a test can check it is the one the fake microphone
            // wrote.
            calls.add("finished:" + recordTime);
            finishedFile = audioFile;
        }

        @Override
        public void onRecordFailure() {
            calls.add("failure");
        }

        @Override
        public void onRemindLeftTime(int leftTime) {
            calls.add("left:" + leftTime);
        }

        // Level updates are ignored so calls can be compared as exact sequences.
        @Override
        public void onUpdateMike(int mikeValue) {
        }
    };

    @Before
    public void setUp() {
        LibsTestSupport.initConfig();
        // Cleared so the "too short" assertions only see toasts from the current test.
        ShadowToast.reset();
    }

    /** The newest recording file, with some audio bytes as the encoder would write them. */
    private static File microphoneWrites() throws IOException {
        // The .amr file with the greatest name in lexicographic order counts as the newest, that
        // is, the one the running recording opened.
        File newest = null;
        for (File f : StorageUtil.getChildDirOfAppRootCache("temp").listFiles()) {
            if (f.getName().endsWith(".amr") && (newest == null || f.getName().compareTo(newest.getName()) > 0)) {
                newest = f;
            }
        }
        // Overwrites the file with a short header and digits. A recording never given these bytes
        // stays empty, which the too-short test relies on for its failure case.
        try (FileOutputStream out = new FileOutputStream(newest)) {
            out.write("#!AMR\n0123456789".getBytes());
        }
        return newest;
    }

    /**
     * Polls the wall clock instead of advancing the looper's fake clock, idling the main looper
     * every 10 ms so callbacks posted by the timer thread run.
     */
    private static void runFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            SystemClock.sleep(10);
        }
    }

    @Test
    public void recordingStopsAtTheMaximumTimeWithRemindersOfTheTimeLeft() throws Exception {
        // With these arguments the recorder stops by itself; the last event must be finished:1,
        // after at least one left:0 reminder.
        ZYVoiceRecorder recorder = new ZYVoiceRecorder(null, 1, 0, 0.4f);
        recorder.setCallback(callback);
        recorder.startRecord();
        assertTrue(recorder.isRecording());
        File audio = microphoneWrites();

        // The recording ends without stopRecord, so the test waits until isRecording turns false.
        LibsTestSupport.idleUntil(() -> !recorder.isRecording());
        assertEquals("finished:1", calls.get(calls.size() - 1));
        assertTrue(calls.contains("left:0"));
        assertEquals(audio, finishedFile);
    }

    @Test
    public void tooShortRecordingOnlyWarns_andAnEmptyFileFails() throws Exception {
        ZYVoiceRecorder recorder = new ZYVoiceRecorder(null, 60, 50, 0.4f);
        recorder.setCallback(callback);
        recorder.startRecord();
        // Stopping at once only shows a toast. No callback fires and the recorder is idle again.
        recorder.stopRecord();
        assertEquals("The recording is too short", ShadowToast.getTextOfLatestToast());
        assertTrue(calls.isEmpty());
        assertFalse(recorder.isRecording());

        // This time no bytes are written into the file. Even after 1.5 s of recording, stopping
        // reports a single failure instead of finished.
        recorder.startRecord();
        runFor(1500); // the recorder counts time on a real timer thread: room for a loaded machine
        recorder.stopRecord();
        assertEquals("[failure]", calls.toString());
    }

    @Test
    public void cancelDeletesTheRecording() throws Exception {
        ZYVoiceRecorder recorder = new ZYVoiceRecorder(null, 60, 50, 0.4f);
        recorder.setCallback(callback);
        recorder.startRecord();
        File audio = microphoneWrites();
        // Cancelling removes the file and, as the 300 ms wait shows, no late callback arrives.
        recorder.cancelRecord();
        assertFalse(audio.exists());
        assertFalse(recorder.isRecording());
        runFor(300);
        assertTrue(calls.isEmpty());
    }

    @Test
    public void holdToTalkRecordsAndSlidingUpDiscards() throws Exception {
        // With RECORD_AUDIO granted a touch starts the hold-to-talk flow instead of the permission
        // prompt of the last test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        Button talk = new Button(activity);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(200, 100);
        // The margin keeps the button 300 px down, so a release 80 px above its top is still on
        // screen but outside the button.
        lp.topMargin = 300;
        root.addView(talk, lp);
        // The overlay fills the root and is added after the button, so it draws on top of it.
        RecordVoiceView overlay = new RecordVoiceView(activity, null);
        root.addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        activity.setContentView(root);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> viewCalls = new ArrayList<>();
        overlay.setup(talk);
        overlay.setCallback(new RecordVoiceView.RecordVoiceViewCallback() {
            @Override
            public void onPreRecord() {
                viewCalls.add("pre");
            }

            @Override
            public void onRecordFinshed(int duration, File audio) {
                viewCalls.add("finished:" + duration);
            }

            @Override
            public void onPostRecord() {
                viewCalls.add("post");
            }
        });
        // Screen position of the button. location[1] + 50 is the vertical middle of its 100 px
        // height.
        int[] location = new int[2];
        talk.getLocationOnScreen(location);

        // a quick tap: released before the 500 ms hold, nothing is recorded
        touch(talk, MotionEvent.ACTION_DOWN, location[1] + 50);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        touch(talk, MotionEvent.ACTION_UP, location[1] + 50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("The recording is too short", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, overlay.getVisibility());

        // hold, talk, release on the button: delivered
        touch(talk, MotionEvent.ACTION_DOWN, location[1] + 50);
        // Holding past the delay starts a recording, and its file can then be given fake audio.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        microphoneWrites();
        runFor(800);
        touch(talk, MotionEvent.ACTION_UP, location[1] + 50);
        // The quick tap gave pre, post with no result. The held recording gave pre, post,
        // finished:1, so post comes before the result.
        assertEquals("[pre, post, pre, post, finished:1]", viewCalls.toString());

        // hold, slide above the button, release: discarded
        touch(talk, MotionEvent.ACTION_DOWN, location[1] + 50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        File discarded = microphoneWrites();
        runFor(600);
        touch(talk, MotionEvent.ACTION_MOVE, location[1] - 80);
        touch(talk, MotionEvent.ACTION_UP, location[1] - 80);
        assertFalse(discarded.exists());
        // The discarded recording adds pre and post but no finished entry.
        assertEquals("[pre, post, pre, post, finished:1, pre, post]", viewCalls.toString());
    }

    @Test
    public void withoutMicPermissionATouchPromptsInsteadOfRecording() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Button talk = new Button(activity);
        RecordVoiceView overlay = new RecordVoiceView(activity, null);
        overlay.setup(talk);
        touch(talk, MotionEvent.ACTION_DOWN, 10);
        // Without the permission the first touch shows a dialog and no toast.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /**
     * MotionEvent.obtain sets the raw coordinates equal to the given ones, so a screen y from
     * getLocationOnScreen can be passed directly. The event is recycled after dispatch, and the
     * looper idled so posted work runs.
     */
    private static void touch(View view, int action, float rawY) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, 10, rawY, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
