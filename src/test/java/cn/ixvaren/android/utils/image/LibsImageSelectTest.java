/*
 * Checks the image picker started by SelectImageUtil against a fake media provider, Media, which
 * always returns the four rows in PATHS. The picker groups them into folders and skips the
 * thumbnail row. In a folder's grid, cell 0 is the camera tile and the images follow in provider
 * order. Each test calls SelectImageUtil from a plain caller activity, builds ImageSelectActivity
 * by hand from the started intent, and clicks through it. Results come back as select events on
 * the default EventBus with the caller's requester id, and the registered Receiver collects them.
 * PATHS is static and shared, so any test that changes it must restore it.
 */
package cn.ixvaren.android.utils.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixvaren.R;
import cn.ixvaren.android.LibsTestSupport;
import cn.ixvaren.android.utils.image.crop.CropImageActivity;
import cn.ixvaren.android.utils.image.crop.event.OnCropImageOkEvent;
import cn.ixvaren.android.utils.image.select.IImage;
import cn.ixvaren.android.utils.image.select.ImageSelectActivity;
import cn.ixvaren.android.utils.image.select.SelectImageUtil;
import cn.ixvaren.android.utils.image.select.event.OnSelectImageCancelEvent;
import cn.ixvaren.android.utils.image.select.event.OnSelectImageMultipleEvent;
import cn.ixvaren.android.utils.image.select.event.OnSelectImageSingleEvent;
import cn.ixvaren.android.utils.image.select.impl.LocalImage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * ImageSelectActivity started by SelectImageUtil over images from the MediaStore: single and
 * multiple choice, folders, the count limit, cancel, and crop in single mode.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LibsImageSelectTest {

    /**
     * Two images share the Camera folder (a.jpg and b.jpg), one is in Pictures, and the last is
     * under a thumbnail folder, which the picker must leave out of the folder list.
     */
    static final String[] PATHS = {"/sdcard/DCIM/Camera/a.jpg", "/sdcard/Pictures/c.jpg",
            "/sdcard/DCIM/Camera/b.jpg", "/sdcard/x/thumbnail/t.jpg"};

    /** The media provider, holding the images above. */
    public static class Media extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Only the _ID and DATA columns are provided. The query ignores projection, selection
            // and sort order, so every query returns all four rows with ids 1 to 4 in PATHS order.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA});
            for (int i = 0; i < PATHS.length; i++) {
                cursor.addRow(new Object[]{i + 1, PATHS[i]});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Collects the events the picker posts. */
    public static class Receiver {
        final List<Object> events = new ArrayList<>();

        @Subscribe
        public void onSingle(OnSelectImageSingleEvent e) {
            events.add(e);
        }

        @Subscribe
        public void onMultiple(OnSelectImageMultipleEvent e) {
            events.add(e);
        }

        @Subscribe
        public void onCancel(OnSelectImageCancelEvent e) {
            events.add(e);
        }
    }

    private final Receiver receiver = new Receiver();
    private Activity caller;

    @Before
    public void setUp() {
        LibsTestSupport.initConfig();
        // Registered under the MediaStore authority, so the picker's MediaStore image queries are
        // answered by Media instead of the real provider.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        // Both storage permissions are granted up front; without them the picker shows the
        // permission prompt instead of the grid, as the permission tests show.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        EventBus.getDefault().register(receiver);
        caller = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(receiver);
    }

    private ImageSelectActivity startPicker() {
        Intent intent = shadowOf(caller).getNextStartedActivity();
        // Fails early if the util started something other than the picker, before building an
        // activity from the intent.
        assertEquals(ImageSelectActivity.class.getName(), intent.getComponent().getClassName());
        ImageSelectActivity picker = Robolectric.buildActivity(ImageSelectActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return picker;
    }

    private static void clickCell(ImageSelectActivity picker, int position) {
        GridView grid = picker.findViewById(R.id.gv_images);
        // getView builds a fresh cell for the position, and performItemClick passes that position
        // as the id as well. Idling afterwards runs any work the click posted.
        View cell = grid.getAdapter().getView(position, null, grid);
        grid.performItemClick(cell, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void singleChoiceOpensTheCameraFolderAndPostsThePickedImage() {
        long id = SelectImageUtil.selectImageSingle(caller);
        ImageSelectActivity picker = startPicker();

        // Opening the Camera folder first shows the picker chose it over Pictures; its header
        // shows the folder name.
        assertEquals("Camera", ((TextView) picker.findViewById(R.id.tv_header_center_text)).getText().toString());
        // Single choice has no confirm footer; one click on an image is the whole selection.
        assertEquals(View.GONE, picker.findViewById(R.id.ll_footer).getVisibility());
        assertEquals(2 + 5, ((GridView) picker.findViewById(R.id.gv_images)).getAdapter().getCount());

        // Cell 0 is the camera tile, so cell 2 is the second Camera image, b.jpg.
        clickCell(picker, 2);
        assertEquals(1, receiver.events.size());
        OnSelectImageSingleEvent event = (OnSelectImageSingleEvent) receiver.events.get(0);
        assertEquals(id, event.getRequesterId());
        assertEquals("/sdcard/DCIM/Camera/b.jpg", event.getImage().getRealPath());
        // After posting the single result, the picker finishes itself.
        assertTrue(picker.isFinishing());
    }

    @Test
    public void multipleChoiceKeepsToTheLimitAcrossFolders() {
        // c.jpg is passed in as already chosen and the limit is 2, so the count starts at "1/2"
        // before any click.
        ArrayList<IImage> already = new ArrayList<>();
        already.add(new LocalImage("/sdcard/Pictures/c.jpg"));
        long id = SelectImageUtil.selectImageMultiple(caller, already, 2);
        ImageSelectActivity picker = startPicker();
        TextView count = picker.findViewById(R.id.tv_image_count);
        assertEquals("1/2", count.getText().toString());

        clickCell(picker, 1);                       // a.jpg: second of two
        assertEquals("2/2", count.getText().toString());
        clickCell(picker, 2);                       // b.jpg: over the limit, refused
        assertEquals("2/2", count.getText().toString());

        // Leaves the grid for the folder list; the selection so far must survive the folder
        // change.
        picker.findViewById(R.id.tv_header_left).performClick();   // back to the folder list
        ListView folders = picker.findViewById(R.id.lv_image_folders);
        assertEquals(View.VISIBLE, folders.getVisibility());
        // Footer views are subtracted so that only folders are counted: Camera and Pictures. The
        // thumbnail row never becomes a folder.
        assertEquals(2, folders.getAdapter().getCount() - folders.getFooterViewsCount()); // thumbnail skipped
        // No view is needed for the click; position 1 in the folder list is Pictures.
        folders.performItemClick(null, 1, 1);                      // Pictures
        assertEquals("Pictures", ((TextView) picker.findViewById(R.id.tv_header_center_text)).getText().toString());
        // In Pictures, cell 1 is c.jpg. It was chosen before the picker opened, so clicking it
        // removes it and frees one place under the limit.
        clickCell(picker, 1);                                      // c.jpg again: deselected
        assertEquals("1/2", count.getText().toString());

        // Confirming posts one multiple event holding only a.jpg, because c.jpg was removed and
        // b.jpg was refused.
        picker.findViewById(R.id.ll_ok).performClick();
        OnSelectImageMultipleEvent event = (OnSelectImageMultipleEvent) receiver.events.get(0);
        assertEquals(id, event.getRequesterId());
        assertEquals(1, event.getImageList().size());
        assertEquals("/sdcard/DCIM/Camera/a.jpg", event.getImageList().get(0).getRealPath());
    }

    @Test
    public void theCameraTileTakesAPhotoThatBecomesTheResult() {
        long id = SelectImageUtil.selectImageSingle(caller);
        ImageSelectActivity picker = startPicker();
        // Clicking the camera tile starts an image-capture activity for result instead of choosing
        // an image.
        clickCell(picker, 0);
        org.robolectric.shadows.ShadowActivity.IntentForResult shot = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera is told to write to the file held in curCameraImage, so that file is where
        // the photo will be.
        assertEquals(picker.curCameraImage.getAbsolutePath(), output.getPath());

        // The result data is null, so the path in the event can only come from curCameraImage, not
        // from the returned intent.
        shadowOf(picker).receiveResult(shot.intent, Activity.RESULT_OK, null);
        OnSelectImageSingleEvent event = (OnSelectImageSingleEvent) receiver.events.get(0);
        assertEquals(id, event.getRequesterId());
        assertEquals(picker.curCameraImage.getAbsolutePath(), event.getImage().getRealPath());
        assertTrue(picker.isFinishing());
    }

    @Test
    public void aPhotoTakenWhileThePickerIsRecreatedStillBecomesTheResult() {
        SelectImageUtil.selectImageSingle(caller);
        ActivityController<ImageSelectActivity> controller =
                Robolectric.buildActivity(ImageSelectActivity.class, shadowOf(caller).getNextStartedActivity()).setup();
        clickCell(controller.get(), 0);
        // Taken before recreation, because the recreated instance has never clicked the tile
        // itself.
        String photo = controller.get().curCameraImage.getAbsolutePath();
        ImageSelectActivity picker = controller.recreate().get();   // e.g. rotated while the camera app is open
        // onActivityResult is called by reflection with the picker's own request code and null
        // data. The event must still name the photo, so the path has to carry over to the new
        // instance.
        ReflectionHelpers.callInstanceMethod(picker, "onActivityResult",
                ClassParameter.from(int.class, ImageSelectActivity.SELECT_PIC_FROM_CAMERA),
                ClassParameter.from(int.class, Activity.RESULT_OK),
                ClassParameter.from(Intent.class, null));
        assertEquals(photo, ((OnSelectImageSingleEvent) receiver.events.get(0)).getImage().getRealPath());
    }

    @Test
    public void aMediaRowWithoutAPathIsSkipped() {
        // PATHS is static and shared with every other test, so the old value is kept and put back
        // in finally even if the assertion fails.
        String thumbnail = PATHS[3];
        PATHS[3] = null;
        try {
            SelectImageUtil.selectImageSingle(caller);
            // The row with no path must be skipped instead of breaking the scan, leaving the
            // Camera grid at the same count as in the single-choice test.
            assertEquals(2 + 5, ((GridView) startPicker().findViewById(R.id.gv_images)).getAdapter().getCount());
        } finally {
            PATHS[3] = thumbnail;
        }
    }

    @Test
    public void cancelPostsTheCancelEvent() {
        // A null list means nothing is chosen yet; only the cancel path matters here.
        long id = SelectImageUtil.selectImageMultiple(caller, null);
        ImageSelectActivity picker = startPicker();
        // The right header button cancels; the cancel event carries the requester id, and the
        // picker finishes.
        picker.findViewById(R.id.tv_header_right).performClick();
        OnSelectImageCancelEvent event = (OnSelectImageCancelEvent) receiver.events.get(0);
        assertEquals(id, event.getRequesterId());
        assertTrue(picker.isFinishing());
    }

    @Test
    public void singleChoiceWithCropReturnsTheCroppedFile() {
        long id = SelectImageUtil.selectImageSingle(caller, true);
        ImageSelectActivity picker = startPicker();
        // With crop on, choosing a.jpg starts CropImageActivity with the chosen path instead of
        // posting a result.
        clickCell(picker, 1);
        Intent crop = shadowOf(picker).getNextStartedActivity();
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        assertEquals("/sdcard/DCIM/Camera/a.jpg", crop.getStringExtra("crop_image_source_path"));
        assertTrue(receiver.events.isEmpty());

        File cropped = new File("/tmp/cropped.jpg");
        // The crop event's requester id is the picker's own, not the caller's. A different id must
        // be ignored, so the picker only reacts to the crop it started.
        EventBus.getDefault().post(new OnCropImageOkEvent(crop.getLongExtra("requester_id", 0) + 1, cropped)); // someone else's crop
        assertTrue(receiver.events.isEmpty());
        // With the matching id, the picker turns the cropped file into a single event under the
        // caller's id, then finishes.
        EventBus.getDefault().post(new OnCropImageOkEvent(crop.getLongExtra("requester_id", 0), cropped));
        OnSelectImageSingleEvent event = (OnSelectImageSingleEvent) receiver.events.get(0);
        assertEquals(id, event.getRequesterId());
        assertEquals(cropped.getAbsolutePath(), event.getImage().getRealPath());
        assertNotNull(picker);
        assertTrue(picker.isFinishing());
    }
}
