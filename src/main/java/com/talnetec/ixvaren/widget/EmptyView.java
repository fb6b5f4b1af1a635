/*
 * A centred, white-text TextView for empty-content messages. The text constructors make it full
 * width, pad it, set its text and leave it GONE so the caller decides when to show it; the attrs
 * constructor applies none of this.
 */
package com.talnetec.ixvaren.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.ixvaren.android.utils.DensityUtil;

import com.talnetec.ixvaren.App;

public class EmptyView extends TextView {

	public static final int COMMON_TEXT_SIZE = 14;
	/**
	 * 10 dp converted to pixels with the application context once, when the class loads, so App's
	 * context must already exist at that point.
	 */
	public static final int COMMON_PADDING = DensityUtil.dip2px(App.getAppContext(), 10);
	
	public EmptyView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public EmptyView(Context context, String text) {
		super(context);
		
		setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT));
		setPadding(COMMON_PADDING, COMMON_PADDING, COMMON_PADDING, COMMON_PADDING);
		setGravity(Gravity.CENTER);
		setTextColor(0xffffffff);
		setTextSize(COMMON_TEXT_SIZE);
		setText(text);
		setVisibility(View.GONE);
	}
	
	public EmptyView(Context context, int stringRes) {
		// Resolves the string resource first and then uses the text constructor.
		this(context, context.getString(stringRes));
	}
	
}
