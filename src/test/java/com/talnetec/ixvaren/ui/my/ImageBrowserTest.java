package com.talnetec.ixvaren.ui.my;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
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

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/** J16: the image browser pages through pictures; a long press finds the QR code in one and opens its address. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageBrowserTest {

    @Rule
    public final AppHosts hosts = new AppHosts();

    @Before
    public void setUp() throws Exception {
        AccountHosts.signIn();
    }

    private String picture(String name, String qrText) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Bitmap b = PayCodeImageUtil.createQRImage(qrText, 300);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return LoadImageUtil.PREFIX_FILE + f.getAbsolutePath();
    }

    @Test
    public void longPressOnAQrPictureOpensItsAddress() throws Exception {
        String page = hosts.backend().getBaseUrl() + "notice/7.html";
        ArrayList<AttachPic> pics = new ArrayList<>();
        pics.add(new AttachPic(picture("a.png", "first")));
        pics.add(new AttachPic(picture("b.png", page)));
        ImageBrowserActivity browser = Robolectric.buildActivity(ImageBrowserActivity.class,
                new Intent().putExtra("pics", pics).putExtra("index", 1)).setup().get();
        assertEquals("2/2", ((TextView) browser.findViewById(R.id.tv_num_indicator)).getText().toString());

        ViewPager pager = browser.findViewById(R.id.viewpager);
        // The long press is taken once the picture has loaded (the viewer tags it with its address).
        AppHosts.idleUntil(() -> {
            for (int i = 0; i < pager.getChildCount(); i++) {
                View photo = pager.getChildAt(i).findViewById(R.id.photo_view);
                Object url = photo.getTag(R.string.convertview_clicklistener_tag);
                if (url != null && url.toString().endsWith("b.png")) {
                    photo.performLongClick();
                    return true;
                }
            }
            return false;
        });
        AppHosts.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, menu.getListView().getAdapter().getCount());
        shadowOf(menu).clickOnItem(1);
        Intent web = shadowOf(browser).getNextStartedActivity();
        assertEquals(NewWebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(page, web.getStringExtra("url"));
    }
}
