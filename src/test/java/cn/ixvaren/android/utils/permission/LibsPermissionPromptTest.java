/*
 * Checks permission checks and the permission prompt dialog under Robolectric. Each test grants
 * permissions on the application's shadow and starts from a fresh activity with nothing granted.
 * checkPermissions is checked one grant at a time, to show that every permission of every prompter
 * is needed. The dialog from PermissionPromptUtil.prompt is clicked through, and the shared
 * callBack records each callback name in calls in order, so the tests can check exactly which
 * callback fired. The last test shows that the image picker, opened without storage permission,
 * shows the dialog and closes when it is cancelled.
 */
package cn.ixvaren.android.utils.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixvaren.R;
import cn.ixvaren.android.LibsTestSupport;
import cn.ixvaren.android.utils.image.select.ImageSelectActivity;
import cn.ixvaren.android.utils.permission.prompt.PermissionPromptDialog;
import cn.ixvaren.android.utils.permission.prompt.PermissionPromptUtil;
import cn.ixvaren.android.utils.permission.prompt.model.BasePermissionPrompter;
import cn.ixvaren.android.utils.permission.prompt.model.CameraPermissionPrompter;
import cn.ixvaren.android.utils.permission.prompt.model.FileSystemPermissionPrompter;
import cn.ixvaren.android.utils.permission.prompt.model.MicPermissionPrompter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * PermissionUtil.checkPermissions with the prompters, and PermissionPromptUtil /
 * PermissionPromptDialog: the listed prompters, cancel, and "go to app info".
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LibsPermissionPromptTest {

    private Activity activity;
    /**
     * Records the callbacks in the order they fire; the string form "[cancel]" or "[appInfo]"
     * shows exactly one call and which one.
     */
    private final List<String> calls = new ArrayList<>();

    private final PermissionPromptDialog.PermissionPromptDialogCallBack callBack = new PermissionPromptDialog.PermissionPromptDialogCallBack() {
        @Override
        public void onCancel() {
            calls.add("cancel");
        }

        @Override
        public void onPreGotoAppInfo() {
            calls.add("appInfo");
        }
    };

    @Before
    public void setUp() {
        LibsTestSupport.initConfig();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void checkPermissionsNeedsEveryPermissionOfEveryPrompter() {
        FileSystemPermissionPrompter files = new FileSystemPermissionPrompter();
        CameraPermissionPrompter camera = new CameraPermissionPrompter();
        // Nothing is granted yet in this test, so even the file-system prompter fails.
        assertFalse(PermissionUtil.checkPermissions(activity, files));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Read permission alone is not enough; the file-system prompter also needs write
        // permission.
        assertFalse(PermissionUtil.checkPermissions(activity, files));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(PermissionUtil.checkPermissions(activity, files));
        // A list passes only when every prompter in it passes, and the camera permission is still
        // missing.
        assertFalse(PermissionUtil.checkPermissions(activity, Arrays.<BasePermissionPrompter>asList(files, camera)));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(PermissionUtil.checkPermissions(activity, Arrays.<BasePermissionPrompter>asList(files, camera)));
        // A plain permission string is also accepted in place of a prompter.
        assertTrue(PermissionUtil.checkPermissions(activity, Manifest.permission.CAMERA));
    }

    @Test
    public void dialogListsThePromptersAndCancels() {
        // prompt shows the dialog before returning it. The camera prompter gets an explicit title
        // and message, while the mic prompter uses its defaults.
        PermissionPromptDialog dialog = PermissionPromptUtil.prompt(activity, "Permissions needed",
                Arrays.<BasePermissionPrompter>asList(new CameraPermissionPrompter("Camera", "to take photos"),
                        new MicPermissionPrompter()), callBack);
        assertTrue(dialog.isShowing());
        assertEquals("Permissions needed", ((TextView) dialog.findViewById(R.id.tv_dialog_title)).getText().toString());
        ListView list = dialog.findViewById(R.id.lv);
        // One row per prompter, in the order given; row 0 shows the camera prompter's title and
        // message.
        assertEquals(2, list.getAdapter().getCount());
        android.view.View row = list.getAdapter().getView(0, null, list);
        assertEquals("Camera", ((TextView) row.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("to take photos", ((TextView) row.findViewById(R.id.tv_message)).getText().toString());

        dialog.findViewById(R.id.tv_close).performClick();
        // Runs the work posted by the click, such as dismissing the dialog, before the callback
        // and the dialog state are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[cancel]", calls.toString());
        assertFalse(dialog.isShowing());
        // Closing must not open any other screen.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void goToAppInfoOpensTheSettingsPageOfThisApp() {
        PermissionPromptDialog dialog = PermissionPromptUtil.prompt(activity, "Storage", new FileSystemPermissionPrompter(), callBack);
        dialog.findViewById(R.id.tv_goto_app_info).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[appInfo]", calls.toString());
        // The settings screen is started through the application context, so the intent is read
        // from the application's shadow, not the activity's.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        // The data URI names this app's package, so settings opens the details page of this app.
        assertEquals("package:" + activity.getPackageName(), intent.getDataString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void pickerWithoutStoragePermissionPromptsAndClosesOnCancel() {
        // Storage permission is never granted in this class, so the picker shows the prompt
        // instead of loading images; mode 1 is passed as it stands.
        ImageSelectActivity picker = Robolectric.buildActivity(ImageSelectActivity.class,
                new Intent(activity, ImageSelectActivity.class).putExtra("select_image_mode", 1)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The picker creates the dialog itself, so it is taken from the last dialog shown.
        PermissionPromptDialog dialog = (PermissionPromptDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.tv_close).performClick();
        // Cancelling the prompt finishes the picker, as there is nothing it can show without the
        // permission.
        assertTrue(picker.isFinishing());
    }
}
