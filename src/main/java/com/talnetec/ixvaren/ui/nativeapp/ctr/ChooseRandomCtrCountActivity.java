/*
 * Lets the user choose how many students a random check should pick, then opens RandomCtrActivity
 * with that "count" and the same "course" extra. The chooser then finishes, so going back does not
 * return to it. Cancel and back close the screen with a slide-down animation.
 */
package com.talnetec.ixvaren.ui.nativeapp.ctr;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.model.Course;
import com.talnetec.ixvaren.ui.BaseActivity;

public class ChooseRandomCtrCountActivity extends BaseActivity {

	private Course course;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_choose_random_ctr_count);
		llContentContainer.setBackgroundColor(0xf2ffffff);
		init();
	}

	private void init() {
		course = (Course) getIntent().getSerializableExtra("course");
		// Clicks from all eight buttons reach onClick, which branches on the view id.
		findViewById(R.id.btn_cancel).setOnClickListener(this);
		findViewById(R.id.btn_random_10).setOnClickListener(this);
		findViewById(R.id.btn_random_20).setOnClickListener(this);
		findViewById(R.id.btn_random_30).setOnClickListener(this);
		findViewById(R.id.btn_random_40).setOnClickListener(this);
		findViewById(R.id.btn_random_50).setOnClickListener(this);
		findViewById(R.id.btn_random_60).setOnClickListener(this);
		findViewById(R.id.btn_random_all).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_cancel) {
			back();
			return;
		}

		Intent intent = new Intent(this, RandomCtrActivity.class);
		intent.putExtra("course", course);
		// The "all" button and any unmatched id both send 0; for example, btn_random_30 sends 30.
		int count = 0;
		switch (v.getId()) {
		case R.id.btn_random_10:
			count = 10;
			break;
		case R.id.btn_random_20:
			count = 20;
			break;
		case R.id.btn_random_30:
			count = 30;
			break;
		case R.id.btn_random_40:
			count = 40;
			break;
		case R.id.btn_random_50:
			count = 50;
			break;
		case R.id.btn_random_60:
			count = 60;
			break;
		case R.id.btn_random_all:
			count = 0;
			break;

		default:
			break;
		}
		intent.putExtra("count", count);
		startActivity(intent);
		overridePendingTransition(R.anim.bottom_to_top, R.anim.none);
		// Finishing after starting the next screen takes this chooser off the back stack.
		finish();
	}

	@Override
	public void onBackPressed() {
		back();
	}

	private void back() {
		ChooseRandomCtrCountActivity.this.finish();
		ChooseRandomCtrCountActivity.this.overridePendingTransition(R.anim.none, R.anim.top_to_bottom);
	}
}
