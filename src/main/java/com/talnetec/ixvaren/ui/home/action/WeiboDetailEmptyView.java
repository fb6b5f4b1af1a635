/*
 * Builds the empty-state block for a weibo detail tab: an image above centered text, with 70dp
 * padding top and bottom, hidden until the caller shows it. The int constructor resolves a string
 * resource and delegates to the String constructor, while the AttributeSet constructor adds no
 * children.
 */
package com.talnetec.ixvaren.ui.home.action;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ixvaren.android.utils.DensityUtil;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;

@SuppressLint("ResourceAsColor")
public class WeiboDetailEmptyView extends LinearLayout {
	/**
	 * The single-argument setTextSize reads this value as sp.
	 */
	public static final int COMMON_TEXT_SIZE = 14; //sp
	/**
	 * Converted from 70dp to pixels once, when the class loads, using the application context's
	 * density.
	 */
	public static final int COMMON_PADDING_SIZE = DensityUtil.dip2px(App.getAppContext(), 70);
	
	public WeiboDetailEmptyView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public WeiboDetailEmptyView(Context context, int detal, int imageResId) {
		this(context, context.getString(detal), imageResId);
	}
	
	public WeiboDetailEmptyView(Context context, String detal, int imageResId) {
		super(context);
		ImageView iv = new ImageView(context);
		iv.setImageResource(imageResId);
		TextView tv = new TextView(context);
		tv.setText(detal);
		tv.setTextSize(COMMON_TEXT_SIZE);
		tv.setTextColor(getResources().getColor(R.color.weibo_detail_action_tab_common_color));
		tv.setGravity(Gravity.CENTER);
		
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		this.setLayoutParams(lp);
		this.setPadding(0, COMMON_PADDING_SIZE, 0, COMMON_PADDING_SIZE);
		this.setGravity(Gravity.CENTER);
		this.setOrientation(VERTICAL);
		lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// The bottom margin on the image separates it from the text below.
		lp.setMargins(0, 0, 0, context.getResources().getDimensionPixelSize(R.dimen.double_common_margin));
		this.addView(iv, lp);
		this.addView(tv);
		
		// Starts hidden, so the owner must make it visible when its list has no data.
		this.setVisibility(View.GONE);
	}

}
