/*
 * Shows one fixed drawable under a header titled with the my_portrait string. It keeps no state
 * and handles no interaction beyond what BaseHeaderActivity supplies.
 */
package com.talnetec.ixvaren.ui.my;

import android.os.Bundle;
import android.widget.ImageView;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.ui.BaseHeaderActivity;

public class MyPortraitActivity extends BaseHeaderActivity {

	private ImageView ivMyPortrait;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myportrait);
		setHeaderCenterTextRes(R.string.my_portrait);

		ivMyPortrait = (ImageView) findViewById(R.id.iv_myportrait);
		ivMyPortrait.setImageResource(R.drawable.my_portrait);

	}
}
