/*
 * Checks image cropping and image loading through real activities and views under Robolectric with
 * native graphics. For cropping, cropImage is called from a plain caller activity. The test then
 * takes the intent it started, runs CropImageActivity by hand and clicks save or cancel. The
 * result comes back as an OnCropImageOkEvent on the default EventBus, and the Receiver registered
 * for each test collects it. For loading, a 100×100 ImageView is attached to the caller, and the
 * test waits on the main looper until a real image or the error image appears.
 */
package cn.ixvaren.android.utils.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.ixvaren.R;
import cn.ixvaren.android.LibsTestSupport;
import cn.ixvaren.android.utils.StorageUtil;
import cn.ixvaren.android.utils.image.crop.CropImageActivity;
import cn.ixvaren.android.utils.image.crop.CropImageUtil;
import cn.ixvaren.android.utils.image.crop.event.OnCropImageOkEvent;
import cn.ixvaren.android.utils.image.load.LoadImageUtil;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * CropImageUtil / CropImageActivity cutting the framed square out of a picture file, and
 * LoadImageUtil putting a file or a URL into an ImageView through Glide.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibsCropAndLoadImageTest {

    /** Collects crop results. */
    public static class Receiver {
        /**
         * Filled by EventBus on the posting thread; the clicks below happen on the test thread, so
         * the events can be read right after the click.
         */
        final List<OnCropImageOkEvent> events = new ArrayList<>();

        @Subscribe
        public void onCrop(OnCropImageOkEvent e) {
            events.add(e);
        }
    }

    private final Receiver receiver = new Receiver();
    private Activity caller;
    private File picture;

    @Before
    public void setUp() throws Exception {
        LibsTestSupport.initConfig();
        // Registered before each test and unregistered in tearDown, because the default bus is
        // global. Otherwise receivers from earlier tests would stay subscribed and collect the
        // same events.
        EventBus.getDefault().register(receiver);
        caller = Robolectric.buildActivity(Activity.class).setup().get();
        // 400x200: red left half, blue right half
        Bitmap bitmap = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        // The red half ends at x 200 and the blue half starts there, so the centre of the picture
        // is exactly on the colour boundary.
        canvas.drawRect(0, 0, 200, 200, paint);
        paint.setColor(Color.BLUE);
        canvas.drawRect(200, 0, 400, 200, paint);
        // PNG at quality 100 keeps the colours exact, so the pixel checks after cropping can use
        // firm thresholds.
        picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picture.png");
        try (OutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(receiver);
    }

    private CropImageActivity startCrop() {
        // Robolectric does not launch started activities on its own, so the intent that cropImage
        // sent is taken here and the crop activity is built from it.
        Intent intent = shadowOf(caller).getNextStartedActivity();
        CropImageActivity activity = Robolectric.buildActivity(CropImageActivity.class, intent).setup().get();
        // Runs the main-looper work the activity posted during setup, so the crop view is ready
        // before any button is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void saveCropsTheCentredSquareToTheGivenPath() throws Exception {
        File target = new File(RuntimeEnvironment.getApplication().getCacheDir(), "out/cropped.jpg");
        // The returned id must come back as the event's requester id; this is how a caller tells
        // its own crop result apart.
        long id = CropImageUtil.cropImage(caller, picture.getAbsolutePath(), target.getAbsolutePath());
        CropImageActivity crop = startCrop();
        crop.findViewById(R.id.btn_save).performClick();

        assertEquals(1, receiver.events.size());
        assertEquals(id, receiver.events.get(0).getRequesterId());
        assertEquals(target, receiver.events.get(0).getCropedImage());
        Bitmap result;
        try (java.io.InputStream in = new java.io.FileInputStream(target)) {
            result = BitmapFactory.decodeStream(in);
        }
        assertEquals(160, result.getWidth());     // four fifths of the shorter side
        assertEquals(160, result.getHeight());
        // A 160-pixel square centred on the 400×200 picture covers source x 120 to 280 and y 20 to
        // 180, so result x 20 maps to source x 140 and result x 140 maps to source x 260.
        assertTrue(Color.red(result.getPixel(20, 80)) > 200);   // x 140 of the source: red
        assertTrue(Color.blue(result.getPixel(140, 80)) > 200); // x 260 of the source: blue
        assertTrue(crop.isFinishing());
    }

    @Test
    public void withoutASavePathTheCropGoesToThePictureCache_andCancelPostsNothing() {
        CropImageUtil.cropImage(caller, picture.getAbsolutePath());
        startCrop().findViewById(R.id.btn_save).performClick();
        File file = receiver.events.get(0).getCropedImage();
        // Without a save path, the result goes into the "crop" child folder of the picture cache
        // and must not be empty.
        assertEquals(StorageUtil.getChildDirOfPicCache("crop"), file.getParentFile());
        assertTrue(file.length() > 0);

        CropImageUtil.cropImage(caller, picture.getAbsolutePath());
        CropImageActivity crop = startCrop();
        crop.findViewById(R.id.btn_cancel).performClick();
        // Cancel finishes the activity without posting, so the count stays at the one event from
        // the save above.
        assertEquals(1, receiver.events.size());
        assertTrue(crop.isFinishing());

        CropImageUtil.cropImage(caller, "/no/such/picture.jpg");
        // A source file that does not exist makes the crop activity finish by itself, without any
        // click.
        assertTrue(startCrop().isFinishing());
    }

    private ImageView attachedImageView() {
        ImageView imageView = new ImageView(caller);
        FrameLayout root = new FrameLayout(caller);
        // Fixed 100×100 layout params give the view a real size once it is laid out; idling the
        // main looper then runs that layout.
        root.addView(imageView, new ViewGroup.LayoutParams(100, 100));
        caller.setContentView(root);
        shadowOf(Looper.getMainLooper()).idle();
        return imageView;
    }

    private static Drawable loaded(ImageView view) {
        // Polls until the drawable is neither null nor a GradientDrawable. The missing-file case
        // below shows that GradientDrawable is what the error image turns into, so this waits for
        // the decoded image itself.
        LibsTestSupport.idleUntil(() -> view.getDrawable() != null && !(view.getDrawable() instanceof GradientDrawable));
        return view.getDrawable();
    }

    @Test
    public void loadImageShowsAUrl_andTheErrorImageForAMissingFile() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap square = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
        square.eraseColor(Color.GREEN);
        square.compress(Bitmap.CompressFormat.PNG, 100, png);
        // A separate server for this test only, on a free loopback port, serving the 30×30 green
        // PNG.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/face.png", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png.toByteArray());
            }
        });
        server.start();
        try {
            ImageView fromUrl = attachedImageView();
            LoadImageUtil.loadImage(caller, "http://127.0.0.1:" + server.getAddress().getPort() + "/face.png",
                    R.drawable.transparent, R.drawable.cancel_record, fromUrl);
            Drawable face = loaded(fromUrl);
            // The source is square, so the drawable shown must keep equal width and height
            // whatever scaling is applied.
            assertEquals(face.getIntrinsicWidth(), face.getIntrinsicHeight());
        } finally {
            // Stopped in finally, so a failed assertion does not leave the server running for the
            // other tests.
            server.stop(0);
        }

        ImageView missing = attachedImageView();
        LoadImageUtil.loadImage(caller, LoadImageUtil.PREFIX_FILE + "/no/such.png",
                R.drawable.transparent, R.drawable.cancel_record, missing);
        // Waits for a drawable with a positive intrinsic width, so a drawable with no size does
        // not count, and then requires the GradientDrawable that the missing file produces.
        LibsTestSupport.idleUntil(() -> missing.getDrawable() != null && missing.getDrawable().getIntrinsicWidth() > 0);
        assertTrue(missing.getDrawable() instanceof GradientDrawable);
    }
}
