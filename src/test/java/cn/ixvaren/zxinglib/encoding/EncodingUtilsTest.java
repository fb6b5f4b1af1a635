/*
 * Generates QR bitmaps with EncodingUtils and decodes them again with zxing core's QRCodeReader,
 * checking the bitmap size, the centred logo and the result for empty text.
 */
package cn.ixvaren.zxinglib.encoding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** QR encode: the bitmaps EncodingUtils makes decode back to the text with zxing core. */
@RunWith(RobolectricTestRunner.class)
public class EncodingUtilsTest {

    /**
     * Copies the ARGB pixels into an RGBLuminanceSource, binarizes them with HybridBinarizer and
     * decodes. The reader throws if it finds no QR code, which fails the test.
     */
    static String decode(Bitmap bitmap) throws Exception {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText();
    }

    @Test
    public void qrCodeWithAndWithoutLogoDecodesBackToTheText() throws Exception {
        // Mixes ASCII query text with non-ASCII characters, and both must survive the round trip
        // unchanged.
        String text = "https://127.0.0.1/sign?meeting=42&name=签到";
        Bitmap plain = EncodingUtils.createQRCode(text, 240, 240, null);
        assertEquals(240, plain.getWidth());
        assertEquals(text, decode(plain));

        Bitmap logo = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        logo.eraseColor(Color.RED);
        Bitmap withLogo = EncodingUtils.createQRCode(text, 240, 240, logo);
        // 120 is half of the 240-pixel width and height, so this pixel lies at the centre, inside
        // the 40x40 logo.
        assertEquals(Color.RED, withLogo.getPixel(120, 120)); // the logo sits in the middle
        assertEquals(text, decode(withLogo));                 // level H error correction reads past it

        // Empty text produces null rather than a bitmap.
        assertNull(EncodingUtils.createQRCode("", 240, 240, null));
    }
}
