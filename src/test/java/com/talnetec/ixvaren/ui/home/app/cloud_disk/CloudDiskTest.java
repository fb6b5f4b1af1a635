/*
 * Checks the cloud disk screens against the stub's node store, where `putCloudNode` takes an
 * owner, a parent id (0 for top level), a name, a folder flag and the file's text. `row` finds a
 * row by its shown name and returns a freshly built view to click. Nested folders and search are
 * pushed as fragments into the activity's private `fragmentCache`, so the newest one is reached by
 * reflection. Opening a file asks first, then downloads it and starts an `ACTION_VIEW` intent on
 * the local copy, whose contents are compared with the stored text. The picker test collects its
 * result through a registered `Receiver`.
 */
package com.talnetec.ixvaren.ui.home.app.cloud_disk;

import static com.talnetec.ixvaren.testing.AppHosts.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.stub.AppsHandlers;
import com.talnetec.ixvaren.testing.AppHosts;
import com.talnetec.ixvaren.testing.SignIn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import com.talnetec.ixvaren.ui.home.app.cloud_disk.event.OnSelectedCloudFileOkEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** My cloud disk (My tab): browse into a folder, open a file by downloading it; pick files for another screen. */
@RunWith(RobolectricTestRunner.class)
public class CloudDiskTest {

    @Rule
    public final AppHosts hosts = new AppHosts();

    static ListAdapter adapter(ListView list) {
        // Returns null while the list has no adapter, or else the adapter inside the header
        // wrapper.
        return list.getAdapter() == null ? null : ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    /**
     * Waits for at least one row, then builds each row with no recycled view and matches its
     * `tv_name`. It throws `AssertionError` if no row has the name.
     */
    static View row(ListView list, String name) throws Exception {
        idleUntil(() -> adapter(list) != null && adapter(list).getCount() > 0);
        for (int i = 0; i < adapter(list).getCount(); i++) {
            View row = adapter(list).getView(i, null, list);
            if (name.equals(((TextView) row.findViewById(R.id.tv_name)).getText().toString())) return row;
        }
        throw new AssertionError("no row " + name);
    }

    @Test
    public void browseIntoAFolderAndOpenAFileByDownloadingIt() throws Exception {
        SignIn.seedUser();
        AppsHandlers apps = AppsHandlers.of(hosts.backend());
        // The folder's id is used below as the parent of `notes.txt`.
        JsonObject folder = apps.putCloudNode(1001, 0, "Lectures", true, null);
        apps.putCloudNode(1001, 0, "syllabus.txt", false, "Course outline");
        JsonObject notes = apps.putCloudNode(1001, folder.get("id").getAsLong(), "notes.txt", false, "Week 1: arrays");

        MyCloudFileActivity activity = Robolectric.buildActivity(MyCloudFileActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MyCloudFileActivity.class)).setup().get();
        ListView root = activity.findViewById(R.id.lv);
        // Looking up this top-level file first makes sure the root listing has loaded before the
        // folder is clicked.
        row(root, "syllabus.txt");
        row(root, "Lectures").performClick();
        // Idling the main looper lets the fragment for the folder be pushed before it is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // The last entry in `fragmentCache` is the folder just opened, and its private `lv` field
        // is its list.
        List<?> pushed = ReflectionHelpers.getField(activity, "fragmentCache");
        ListView inFolder = ReflectionHelpers.getField(pushed.get(pushed.size() - 1), "lv");
        row(inFolder, "notes.txt").performClick();
        // Opening a file first raises a prompt, and confirming it starts the download.
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        File downloaded = new File(view.getData().getPath());
        assertEquals("Week 1: arrays", new String(Files.readAllBytes(downloaded.toPath()), StandardCharsets.UTF_8));
        // The stub recorded `nodeId` as a bracketed list, e.g. "[" followed by the id and "]".
        assertEquals("[" + notes.get("id") + "]", apps.received("file/download").get(0).get("nodeId").getAsString());
    }

    /**
     * `EventBus` calls `on` for each posted event, and `got` keeps only the latest one.
     */
    public static class Receiver {
        OnSelectedCloudFileOkEvent got;

        @Subscribe
        public void on(OnSelectedCloudFileOkEvent event) {
            got = event;
        }
    }

    @Test
    public void thePickerHandsTheChosenFilesToTheScreenThatAsked() throws Exception {
        SignIn.seedUser();
        AppsHandlers apps = AppsHandlers.of(hosts.backend());
        apps.putCloudNode(1001, 0, "a.pdf", false, "A");
        apps.putCloudNode(1001, 0, "b.txt", false, "B");
        Receiver receiver = new Receiver();
        // The receiver is registered before the picker opens, so the event is not missed.
        EventBus.getDefault().register(receiver);
        // what CreateWeiboActivity opens: its request id under key_string
        ChooseCloudFileActivity picker = Robolectric.buildActivity(ChooseCloudFileActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChooseCloudFileActivity.class).putExtra("key_string", 77L)).setup().get();
        ListView list = picker.findViewById(R.id.lv);
        row(list, "a.pdf");

        picker.findViewById(R.id.tv_ok).performClick(); // nothing chosen: stays open
        assertEquals(null, receiver.got);
        row(list, "a.pdf").performClick();
        row(list, "b.txt").performClick();
        row(list, "b.txt").performClick(); // a second tap takes it back
        picker.findViewById(R.id.tv_ok).performClick();
        // The looper is idled before `got` is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // The request id passed in as `key_string` comes back unchanged, and only `a.pdf` remains
        // chosen after the double tap on `b.txt`.
        assertEquals(77L, receiver.got.getRequestId());
        assertEquals(1, receiver.got.getSelectedCloudFileList().size());
        assertEquals("a.pdf", receiver.got.getSelectedCloudFileList().get(0).getName());
    }

    @Test
    public void aTeachersFilesFromTheirProfileAreSearchedAndOneIsOpened() throws Exception {
        // This user holds a teaching token, and the teacher's files are fetched through course
        // APIs.
        SignIn.seedUserWithTeachingToken();
        AppsHandlers apps = AppsHandlers.of(hosts.backend());
        JsonObject folder = apps.putCloudNode(2, 0, "Lectures", true, null);
        apps.putCloudNode(2, 0, "syllabus.txt", false, "Outline");
        apps.putCloudNode(2, folder.get("id").getAsLong(), "graphs.txt", false, "BFS and DFS");
        // This file belongs to the signed-in user and must not show up among the teacher's files.
        apps.putCloudNode(1001, 0, "mine.txt", false, "Not the teacher's");
        // what UserInfoActivity opens from a teacher's profile
        MyCloudFileActivity activity = Robolectric.buildActivity(MyCloudFileActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MyCloudFileActivity.class).putExtra("key_int", 2)).setup().get();
        // Passing the teacher's id as `key_int` switches the title to the teacher-files string.
        assertEquals(activity.getString(R.string.ta_file), ((TextView) activity.findViewById(R.id.header_center)).getText().toString());
        ListView root = activity.findViewById(R.id.lv);
        row(root, "syllabus.txt");
        // The teacher's root holds only `Lectures` and `syllabus.txt`.
        assertEquals(2, adapter(root).getCount());

        activity.findViewById(R.id.ll_search).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        List<?> pushed = ReflectionHelpers.getField(activity, "fragmentCache");
        // The search fragment is the newest entry in `fragmentCache`.
        View search = ((android.support.v4.app.Fragment) pushed.get(pushed.size() - 1)).getView();
        search.findViewById(R.id.tv_search).performClick(); // no word: nothing is asked
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Requests are counted before the real search, so the one at index `asked` is the search;
        // the empty search sends none.
        int asked = apps.received("course/teachingCourseList").size();
        ((android.widget.EditText) search.findViewById(R.id.edt_search)).setText("graph");
        search.findViewById(R.id.tv_search).performClick();
        // `graphs.txt` lives inside `Lectures`, yet the search finds it.
        row(search.findViewById(R.id.lv), "graphs.txt").performClick();
        JsonObject sent = apps.received("course/teachingCourseList").get(asked);
        // The search word, list type and teacher id are joined into one string, so a single assert
        // checks all three.
        assertEquals("graph|file|2", sent.get("search").getAsString() + "|" + sent.get("listType").getAsString() + "|" + sent.get("teacherId").getAsString());

        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals("BFS and DFS", new String(Files.readAllBytes(new File(view.getData().getPath()).toPath()), StandardCharsets.UTF_8));
        // The teacher's file is fetched once through `course/download` rather than
        // `file/download`.
        assertEquals(1, apps.received("course/download").size());
    }
}
