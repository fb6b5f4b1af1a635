/*
 * Renders text into a watermark tile. genContextTextBitmap lays out an off-screen TextView and
 * draws it into a bitmap. genWatermaskBitmap rotates that bitmap by -45 degrees and places it on a
 * transparent square whose side is measureWidth.
 */
package com.talnetec.ixvaren.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import cn.ixvaren.android.utils.DensityUtil;

public class AppWatermaskUtil {
    /**
     * create a real watermask
     *
     * @param context
     * @param text
     * @param measureWidth
     * @return
     */
    public static Bitmap genWatermaskBitmap(Context context, String text, int measureWidth) {
        Bitmap bitmap = genContextTextBitmap(context, measureWidth, text);
        bitmap = PayCodeImageUtil.rotate(bitmap, -45);

        int txtH = bitmap.getHeight();
        int txtW = bitmap.getWidth();

        Bitmap newBitmap = Bitmap.createBitmap(measureWidth, measureWidth,
                Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(newBitmap);
        Paint paint = new Paint();
        paint.setColor(Color.TRANSPARENT);
        paint.setStyle(Paint.Style.FILL);
        cv.drawRect(0, 0, measureWidth, measureWidth, paint);
        // The rotated text is centered horizontally and pinned to the top: with measureWidth 300
        // and a rotated width of 280 it is drawn at x = 10, while a rotated width above
        // measureWidth gives a negative x that crops both sides.
        cv.drawBitmap(bitmap, (measureWidth - txtW) / 2, 0, null);
        // Freed only after drawBitmap has copied its pixels into newBitmap.
        bitmap.recycle();

        return newBitmap;
    }

    private static Bitmap genContextTextBitmap(Context context, int measureWidth, String text) {
        TextView tv = new TextView(context);
        tv.setWidth(measureWidth);
        tv.setTextColor(0x228B8787);
        tv.setMaxLines(2);
        tv.setGravity(Gravity.CENTER);

        // Text size follows the tile width: measureWidth 500 gives 100 px, converted to sp, minus
        // 1.
        tv.setTextSize(DensityUtil.px2sp(context, measureWidth / 5) - 1);
        tv.setText(text);

        // UNSPECIFIED lets the view choose its own height for up to two lines; layout must follow
        // measure so that draw has bounds to paint into.
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        tv.measure(spec, spec);

        int w = tv.getMeasuredWidth();
        int h = tv.getMeasuredHeight();
        tv.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        tv.draw(canvas);

        return bitmap;
    }
}
