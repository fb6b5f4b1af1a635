package com.talnetec.ixvaren.ui.my;

import android.util.DisplayMetrics;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.model.User;
import com.talnetec.ixvaren.stub.AccountHandlers;
import com.talnetec.ixvaren.testing.AppHosts;
import com.talnetec.ixvaren.testing.SignIn;

import java.lang.reflect.Field;

/** The account area's start: the seed student signed in, and what MainActivity records on its way up. */
public final class AccountHosts {

    private AccountHosts() {
    }

    /** Signs the seed user in (SignIn) and records the screen size as MainActivity does (it stays behind its signature check here). */
    public static User signIn() throws Exception {
        User me = SignIn.seedUser().getUser();
        DisplayMetrics dm = App.getAppContext().getResources().getDisplayMetrics();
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
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The text of the QR code in an image file. */
    public static String qr(String path) throws Exception {
        java.awt.image.BufferedImage b = javax.imageio.ImageIO.read(new java.io.File(path));
        if (b == null) throw new AssertionError("no image at " + path);
        int[] px = b.getRGB(0, 0, b.getWidth(), b.getHeight(), null, 0, b.getWidth());
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText();
    }
}
