/*
 * Lets the user choose male or female and returns the choice to the caller. The current value
 * arrives under KEY_USER_SEX: 1 marks male, 0 marks female, and any other value, including the
 * default -1, marks neither. Tapping a row moves the check mark, stores the new value and
 * finishes. onPreFinish puts sex back under the same key with RESULT_OK.
 */
package com.talnetec.ixvaren.ui.my;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.ui.BaseHeaderActivity;

public class MySexSettingActivity extends BaseHeaderActivity {
	public static final String KEY_USER_SEX = "key_user_sex";
	private int sex;

	private ImageView ivMale;
	private ImageView ivFemale;
	private LinearLayout llMale;
	private LinearLayout llFemale;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_sex_setting);
		setHeaderCenterTextRes(R.string.my_sex);

		// -1 means the caller passed no value and falls to the neither-marked branch below.
		sex = getIntent().getIntExtra(KEY_USER_SEX, -1);

		llMale = (LinearLayout) findViewById(R.id.ll_male);
		llFemale = (LinearLayout) findViewById(R.id.ll_female);
		ivMale = (ImageView) findViewById(R.id.iv_male);
		ivFemale = (ImageView) findViewById(R.id.iv_female);
		llMale.setOnClickListener(this);
		llFemale.setOnClickListener(this);

		if (sex == 1) {
			ivMale.setVisibility(View.VISIBLE);
			ivFemale.setVisibility(View.GONE);
		} else if (sex == 0) {
			ivMale.setVisibility(View.GONE);
			ivFemale.setVisibility(View.VISIBLE);
		} else {// 保密
			ivMale.setVisibility(View.GONE);
			ivFemale.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.ll_male:
			ivFemale.setVisibility(View.GONE);
			ivMale.setVisibility(View.VISIBLE);
			sex = 1;
			finish();
			break;
		case R.id.ll_female:
			ivMale.setVisibility(View.GONE);
			ivFemale.setVisibility(View.VISIBLE);
			sex = 0;
			finish();
			break;
		}
	}

	@Override
	protected void onPreFinish() {
		super.onPreFinish();
		// The result carries whatever the field holds, so if no row was tapped it is the value
		// that came in through the intent.
		Intent data = new Intent();
		data.putExtra(KEY_USER_SEX, sex);
		setResult(RESULT_OK, data);
	}
}
