/*
 * Robolectric tests for the picture viewer and the video record and select screens. Each test
 * builds a real activity, drives it by clicks and waits with AppHosts.idleUntil until asynchronous
 * work shows in the views before asserting. Native graphics mode makes bitmaps real, so the QR
 * pictures written by picture() hold actual pixels for the long-press path to decode. The video
 * tests fake the camera, the camcorder profile, the metadata retriever and the media store through
 * Robolectric shadows and a small ContentProvider. They register these fakes before the activity
 * is built, because the activities read them while starting.
 */
package com.talnetec.ixvaren.ui.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.GridView;
import android.widget.ListView;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.model.AttachPic;
import com.talnetec.ixvaren.testing.AppHosts;
import com.talnetec.ixvaren.ui.web.NewWebActivity;
import cn.ixvaren.android.utils.image.load.LoadImageUtil;
import com.talnetec.ixvaren.util.PayCodeImageUtil;
import com.talnetec.ixvaren.util.ui.ImageBrowserActivity;
import com.talnetec.ixvaren.util.ui.video.VideoInFolder;
import com.talnetec.ixvaren.util.ui.video.VideoRecordActivity;
import com.talnetec.ixvaren.util.ui.video.VideoRecordingManager;
import com.talnetec.ixvaren.util.ui.video.VideoSelectActivity;
import cn.ixvaren.android.utils.StorageUtil;
import android.graphics.BitmapFactory;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;

/** The image browser pages through pictures, a long press finds the QR code in one and opens its address; video record and select. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageBrowserTest {

    /**
     * Set up fresh for every test; the backend base address used below comes from it.
     */
    @Rule
    public final AppHosts hosts = new AppHosts();

    @Before
    public void setUp() throws Exception {
        // Every screen here runs as a signed-in account.
        AccountHosts.signIn();
    }

    /**
     * Writes a 300 px QR code of qrText into the app cache directory and returns its path with
     * LoadImageUtil.PREFIX_FILE in front, which is the form the AttachPic list is given.
     */
    private String picture(String name, String qrText) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Bitmap b = PayCodeImageUtil.createQRImage(qrText, 300);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // PNG is lossless and Android ignores the quality for it, so the QR modules keep their
            // exact pixels for decoding later.
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return LoadImageUtil.PREFIX_FILE + f.getAbsolutePath();
    }

    @Test
    public void longPressOnAQrPictureOpensItsAddress() throws Exception {
        // The encoded text is an address on the test backend, so the browser's handling of a
        // decoded address can be checked end to end.
        String page = hosts.backend().getBaseUrl() + "notice/7.html";
        ArrayList<AttachPic> pics = new ArrayList<>();
        // Only the second picture holds the address; the first holds plain text, so a long press
        // on the wrong page would give a different result.
        pics.add(new AttachPic(picture("a.png", "first")));
        pics.add(new AttachPic(picture("b.png", page)));
        ImageBrowserActivity browser = Robolectric.buildActivity(ImageBrowserActivity.class,
                new Intent().putExtra("pics", pics).putExtra("index", 1)).setup().get();
        // Index 1 out of two pictures is shown one-based, giving "2/2".
        assertEquals("2/2", ((TextView) browser.findViewById(R.id.tv_num_indicator)).getText().toString());

        ViewPager pager = browser.findViewById(R.id.viewpager);
        // The long press is taken once the picture has loaded (the viewer tags it with its address).
        AppHosts.idleUntil(() -> {
            // The pager keeps only some pages as children, so each child is searched; returning
            // false makes idleUntil idle again and retry.
            for (int i = 0; i < pager.getChildCount(); i++) {
                View photo = pager.getChildAt(i).findViewById(R.id.photo_view);
                Object url = photo.getTag(R.string.convertview_clicklistener_tag);
                if (url != null && url.toString().endsWith("b.png")) {
                    // The press happens inside the check so it fires exactly once, on the first
                    // pass where b.png's view carries its tag.
                    photo.performLongClick();
                    return true;
                }
            }
            return false;
        });
        AppHosts.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // The long-press menu has two entries; entry 1 is the one that opens the decoded address.
        assertEquals(2, menu.getListView().getAdapter().getCount());
        shadowOf(menu).clickOnItem(1);
        Intent web = shadowOf(browser).getNextStartedActivity();
        assertEquals(NewWebActivity.class.getName(), web.getComponent().getClassName());
        // The url extra must equal the encoded text exactly, which proves that encoding and
        // decoding round-trip.
        assertEquals(page, web.getStringExtra("url"));
    }

    /**
     * Grants on the application shadow, so the activities' permission checks pass without any
     * prompt.
     */
    private static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /**
     * Creates the directory if needed and a file of exactly length bytes; only the size matters to
     * these tests, for example MAX_VIDEO_SIZE + 1 gives a file one byte over the limit.
     */
    private static File file(File dir, String name, long length) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        try (RandomAccessFile out = new RandomAccessFile(f, "rw")) {
            out.setLength(length);
        }
        return f;
    }

    @Test
    public void recordedVideoComesBackWithItsThumbnailAndACancelledTakeIsDropped() throws Exception {
        // The recorder needs the camera and audio; storage lets it write the take into the media
        // cache directory.
        grant(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // A single back-facing camera at id 0; with only one camera the switch-camera button is
        // hidden, as asserted below.
        ShadowCamera.addCameraInfo(0, back);
        // The recorder's settings for camera 0 at QUALITY_HIGH come from this profile; without one
        // it has nothing to configure from.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH,
                ShadowCamcorderProfile.createProfile(60, CamcorderProfile.QUALITY_HIGH, 2, 2, 2000000, 30, 320, 240, 3, 96000, 44100, 1));

        // As CreateWeiboActivity opens it (for result 34); the preview starts once the surface is there.
        VideoRecordActivity rec = Robolectric.buildActivity(VideoRecordActivity.class).setup().get();
        SurfaceView surface = rec.findViewById(R.id.video_view);
        // Robolectric never creates the surface itself, so each registered callback is told
        // directly; the camera preview starts in that callback.
        for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) c.surfaceCreated(surface.getHolder());
        // Reads the activity's recordingManager field to reach the camera it opened, so the test
        // can check that the preview really started.
        Camera camera = ((VideoRecordingManager) AccountHosts.field(rec, "recordingManager")).getCameraManager().getCamera();
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(View.GONE, rec.findViewById(R.id.iv_reverse_camera).getVisibility());

        View startStop = rec.findViewById(R.id.iv_start_or_stop);
        TextView time = rec.findViewById(R.id.tv_record_time);
        // The first tap starts recording; the timer reaching "00:59" shows that recording is under
        // way.
        startStop.performClick();
        AppHosts.idleUntil(() -> "00:59".equals(time.getText().toString()));
        // The current take's path is kept in a static field; it must sit in the media cache
        // directory.
        File take = new File((String) ReflectionHelpers.getStaticField(VideoRecordActivity.class, "videoPath"));
        assertEquals(StorageUtil.getMediaCacheDir(), take.getParentFile());
        file(take.getParentFile(), take.getName(), 4096);  // what the recorder writes
        // The second tap stops recording; the play button appears once the take can be reviewed.
        startStop.performClick();
        AppHosts.idleUntil(() -> rec.findViewById(R.id.iv_play).getVisibility() == View.VISIBLE);
        // Cancelling after a take deletes that take's file and brings back the start button for a
        // new attempt.
        rec.findViewById(R.id.iv_cancel).performClick();
        assertFalse(take.exists());
        assertEquals(View.VISIBLE, startStop.getVisibility());

        // A second take; its path is read again because the field is set anew for each take.
        startStop.performClick();
        AppHosts.idleUntil(() -> "00:59".equals(time.getText().toString()));
        String path = ReflectionHelpers.getStaticField(VideoRecordActivity.class, "videoPath");
        file(take.getParentFile(), new File(path).getName(), 4096);
        // Metadata and a 64x48 frame are registered for the take's path, so the thumbnail made on
        // stopping can be recognised by its width.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        ShadowMediaMetadataRetriever.addFrame(path, 1000000, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        startStop.performClick();
        AppHosts.idleUntil(() -> rec.findViewById(R.id.iv_ok).getVisibility() == View.VISIBLE
                && rec.findViewById(R.id.iv_play).getVisibility() == View.VISIBLE);
        // OK finishes with RESULT_OK and a VideoInFolder extra holding the take's path and a
        // thumbnail file decoded from the registered frame (width 64).
        rec.findViewById(R.id.iv_ok).performClick();
        AppHosts.idleUntil(rec::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(rec).getResultCode());
        VideoInFolder video = (VideoInFolder) shadowOf(rec).getResultIntent().getSerializableExtra("video_in_folder");
        assertEquals(path, video.getPath());
        assertEquals(64, BitmapFactory.decodeFile(video.getThumbImagePathForDisplay()).getWidth());

        // Opened again and cancelled before recording: the saved clip stays and the screen closes.
        VideoRecordActivity next = Robolectric.buildActivity(VideoRecordActivity.class).setup().get();
        // Cancelling with no take of its own leaves the clip saved earlier untouched and closes
        // the screen.
        next.findViewById(R.id.iv_cancel).performClick();
        assertTrue(new File(path).exists());
        assertTrue(next.isFinishing());
    }

    /** The media store's video table (the rows a device's scanner keeps), newest first as the query asks. */
    public static class MediaStoreVideos extends ContentProvider {
        /**
         * Each row is id, display name, absolute path and a 2000 ms duration, in the same order as
         * the column list in query. The test that clears this list is simulating deletion.
         */
        final java.util.List<Object[]> rows = new ArrayList<>();

        /**
         * The file need not exist; a missing file is listed as well, which is how the deleted-file
         * case is built.
         */
        void add(int id, File file) {
            rows.add(new Object[]{id, file.getName(), file.getAbsolutePath(), 2000L});
        }

        /**
         * Ignores the uri, selection, arguments and sort order, and returns all rows in insertion
         * order. Every projected column is mapped to its index in the fixed list, so the
         * projection may only name those four columns.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            java.util.List<String> columns = java.util.Arrays.asList(MediaStore.Video.VideoColumns._ID,
                    MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.DATA, MediaStore.Video.VideoColumns.DURATION);
            MatrixCursor c = new MatrixCursor(projection);
            for (Object[] row : rows) {
                Object[] out = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) out[i] = row[columns.indexOf(projection[i])];
                c.addRow(out);
            }
            return c;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Everything except query is a no-op; the screens under test only read from the media
         * store.
         */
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

    @Test
    public void videoSelectShowsTheOwnRecordingsFirstSkipsMissingAndOversizedFilesAndReturnsTheChosenOne() throws Exception {
        grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The external Movies folder forms a second folder apart from the app's own recordings.
        File movies = new File(Environment.getExternalStorageDirectory(), "Movies");
        MediaStoreVideos store = new MediaStoreVideos();
        // Four rows: a normal file, one a byte over MAX_VIDEO_SIZE, one missing on disk, and one
        // in the media cache directory where recordings go.
        store.add(1, file(movies, "trip.mp4", 4096));
        store.add(2, file(movies, "huge.mp4", VideoSelectActivity.MAX_VIDEO_SIZE + 1));
        store.add(3, new File(movies, "deleted.mp4"));
        store.add(4, file(StorageUtil.getMediaCacheDir(), "rec.mp4", 4096));
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, store);

        // The screen opens on the cache folder, showing its one recording first.
        VideoSelectActivity select = Robolectric.buildActivity(VideoSelectActivity.class).setup().get();
        TextView header = select.findViewById(R.id.tv_header_center_text);
        GridView videos = select.findViewById(R.id.gv_videos);
        assertEquals(StorageUtil.getMediaCacheDir().getName(), header.getText().toString());
        assertEquals(1, videos.getAdapter().getCount());

        // Back shows the folder list: the cache folder and Movies. The oversized and missing files
        // are not counted, so Movies holds only trip.mp4.
        select.findViewById(R.id.btn_back).performClick();
        ListView folders = select.findViewById(R.id.lv_video_folders);
        assertEquals(View.VISIBLE, folders.getVisibility());
        assertEquals(2, folders.getAdapter().getCount());
        // Position 1 is Movies, the second folder after the recordings folder.
        folders.performItemClick(null, 1, 1);
        assertEquals("Movies", header.getText().toString());
        assertEquals(1, videos.getAdapter().getCount());
        videos.performItemClick(null, 0, 0);
        // Choosing a video asks for confirmation; the positive button returns it as the result.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHosts.idleUntil(select::isFinishing);
        VideoInFolder chosen = (VideoInFolder) shadowOf(select).getResultIntent().getSerializableExtra("video_in_folder");
        assertEquals(new File(movies, "trip.mp4").getAbsolutePath(), chosen.getPath());
    }

    @Test
    public void theFolderListDropsFoldersWhoseVideosWereDeletedWhileAway() throws Exception {
        grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MediaStoreVideos store = new MediaStoreVideos();
        store.add(1, file(new File(Environment.getExternalStorageDirectory(), "Movies"), "trip.mp4", 4096));
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, store);

        // The user goes back to the folder list, leaves, deletes the videos elsewhere and returns.
        ActivityController<VideoSelectActivity> screen = Robolectric.buildActivity(VideoSelectActivity.class).setup();
        // Idling lets the list view lay out its rows; getChildCount counts only rows that have
        // been laid out.
        screen.get().findViewById(R.id.btn_back).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView folders = screen.get().findViewById(R.id.lv_video_folders);
        assertEquals(1, folders.getChildCount());
        // Emptying the rows makes the media store report that the videos were deleted while the
        // screen was away.
        store.rows.clear();
        // Going through the whole lifecycle back to resume makes the screen query again; the
        // Movies folder, now empty, is dropped.
        screen.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, folders.getChildCount());
    }
}
