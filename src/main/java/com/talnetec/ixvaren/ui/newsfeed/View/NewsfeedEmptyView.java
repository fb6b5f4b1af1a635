/*
 * A full-screen placeholder for a newsfeed list with no items. It shows a centered icon above a
 * "no data" message on a white background. Both constructors build the children in code through
 * init, so the view needs no layout XML.
 */
package com.talnetec.ixvaren.ui.newsfeed.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ixvaren.android.utils.DensityUtil;

import com.talnetec.ixvaren.R;

public class NewsfeedEmptyView extends LinearLayout {
	
	public NewsfeedEmptyView(Context context) {
		super(context);
		init(context);
	}

	public NewsfeedEmptyView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
		
		setBackgroundColor(context.getResources().getColor(R.color.white));
		
		// The 150 dp top padding is turned into pixels for the current screen density, which keeps
		// the icon at the same physical height on any device.
		setPadding(0, DensityUtil.dip2px(context, 150), 0, 0);
		
		ImageView iconIv = new ImageView(context);
		iconIv.setImageResource(R.drawable.nf_no_data_icon);
		
		addView(iconIv);
		
		TextView textView = new TextView(context);
		textView.setGravity(Gravity.CENTER);
		textView.setText(R.string.msg_no_data);
		textView.setTextColor(context.getResources().getColor(R.color.c4));
		textView.setTextSize(16);
		LinearLayout.LayoutParams tvLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// A 15 dp top margin puts a gap between the icon and the message text below it.
		tvLP.setMargins(0, DensityUtil.dip2px(context, 15), 0, 0);
		
		addView(textView, tvLP);
	}
}
