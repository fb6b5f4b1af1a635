/*
 * Draws a lesson grid as a small bitmap of dots, one column per x index and one row per y index.
 * An entry of 1 gets the first paint, and any other value gets the second.
 */
package com.talnetec.ixvaren.ui.home.app.timetable.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import cn.ixvaren.android.utils.DensityUtil;

public class WeekCellUtil {
	public static Bitmap getSyllabusBitmap(Context context, int[][] datas) {
		//(横坐标为星期，纵坐标为第几节)
		//每个圆的直径
		int circleD = DensityUtil.dip2px(context, 4);
		//圆的半径
		int distance = circleD/2;
		//圆与圆之间的间距
		int padding = DensityUtil.dip2px(context, 1.5f);
		
		// The width covers every dot plus the gaps between them: with circleD at 8 px and padding
		// at 3 px, seven columns give 7*8 + 6*3 = 74 px.
		int bmpWidth = circleD * datas.length + padding * (datas.length - 1);
		// The row count is taken from the first column only, so datas needs at least one column.
		int bmpHeight = circleD * datas[0].length + padding * (datas[0].length - 1);
		
		Bitmap bitmap = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		
		/**
		 * 需要课的周次圆画笔属性
		 */
		Paint needClassPaint = new Paint();
		needClassPaint.setARGB(255, 18, 221, 212);
		needClassPaint.setAntiAlias(true);
		needClassPaint.setStyle(Paint.Style.FILL_AND_STROKE); 
		
		/**
		 * 不需要课的周次圆画笔属性
		 */
		Paint notClassPaint = new Paint();
		notClassPaint.setARGB(255, 207, 219, 219);
		notClassPaint.setAntiAlias(true);
		notClassPaint.setStyle(Paint.Style.FILL_AND_STROKE); 
		
		for (int x = 0; x < datas.length; x++) {
			for (int y = 0; y < datas[x].length; y++) {
				// Dot centers step by one diameter plus padding. Since distance is circleD/2
				// rounded down, an odd circleD leaves one spare pixel per dot.
				if (datas[x][y] == 1) {
					//需要上课，绿色
					canvas.drawCircle(x * (distance * 2 + padding) + distance, y * (distance * 2 + padding) + distance, distance, needClassPaint);
				}else {
					//不需要上课，灰色
					canvas.drawCircle(x * (distance * 2 + padding) + distance, y * (distance * 2 + padding) + distance, distance, notClassPaint);
				}
			}
		}
		
		return bitmap;
	}
}
