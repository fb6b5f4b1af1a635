/*
 * Renders a string as a black-and-white QR code bitmap, with an optional logo laid over its
 * centre. createQRCode has ZXing's QRCodeWriter build a BitMatrix using UTF-8 and the highest
 * error-correction level, then copies it into an ARGB pixel array. When a logo is given, it passes
 * the bitmap to addLogo. Both methods report failure by returning null.
 */
package cn.ixvaren.zxinglib.encoding;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.HashMap;
import java.util.Map;

public class EncodingUtils {

    public static Bitmap createQRCode(String str, int width, int height ,Bitmap mLogoBitmap) {
        try {

            if (str == null || "".equals(str)) {
                return null;
            }

            Map<EncodeHintType, Object> hints = new HashMap<>();
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");

            // Level H keeps a code readable with roughly 30% of it damaged, which leaves room for
            // the logo covering its centre.
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);


            BitMatrix matrix = new QRCodeWriter().encode(str,BarcodeFormat.QR_CODE, width, height, hints);
            int[] pixels = new int[width * height];

            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (matrix.get(x, y)) {
                        // The matrix is copied row by row, so pixel (x, y) sits at y * width + x;
                        // set modules become opaque black and the rest opaque white.
                        pixels[y * width + x] = 0xff000000;
                    }else {
                        pixels[y * width + x] = 0xffffffff;
                    }
                }
            }

            Bitmap bitmap = Bitmap.createBitmap(width, height,Bitmap.Config.ARGB_8888);

            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            if(mLogoBitmap != null){
                return addLogo(bitmap, mLogoBitmap);
            }else
                return bitmap;

        } catch (WriterException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static Bitmap addLogo(Bitmap bitmap, Bitmap mLogoBitmap) {
        if(null == bitmap){
            return null;
        }

        if(null == mLogoBitmap){
            return bitmap;
        }

        //获取图片的宽高
        int srcWidth = bitmap.getWidth();
        int srcHeight = bitmap.getHeight();

        int logoWidth = mLogoBitmap.getWidth();
        int logoHeight = mLogoBitmap.getHeight();

        if(srcWidth == 0 || srcHeight == 0){
            return null;
        }

        if(logoWidth ==0 || logoHeight ==0){
            return bitmap;
        }

        //logo大小为二维码整体大小的1/5
        float scaleFactor = srcWidth * 1.0f / 5 / logoWidth;
        Bitmap bmp = Bitmap.createBitmap(srcWidth, srcHeight, Bitmap.Config.ARGB_8888);
        try{
            Canvas canvas = new Canvas(bmp);
            canvas.drawBitmap(bitmap, 0, 0, null);
            // The logo is positioned centred before scaling, and scaling about the centre keeps it
            // centred.
            canvas.scale(scaleFactor, scaleFactor, srcWidth/2, srcHeight/2);
            canvas.drawBitmap(mLogoBitmap, (srcWidth-logoWidth)/2, (srcHeight-logoHeight)/2, null);
            canvas.save();
            canvas.restore();
        }catch (Exception e){
            bmp = null;
            e.getStackTrace();
        }

        return bmp;
    }
}
