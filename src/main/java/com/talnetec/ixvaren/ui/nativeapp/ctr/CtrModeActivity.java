/*
 * Menu screen for one course's roll call, reached with a Course in the intent. Three buttons open
 * the automatic, random and history screens, each with the course passed on and a bottom-to-top
 * entry animation. A fourth opens a statistics web page whose URL is built from the course and the
 * current user. Cancel and the back key both close the screen with the matching top-to-bottom
 * exit.
 */
package com.talnetec.ixvaren.ui.nativeapp.ctr;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.AppConfig;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.local.AppLocalCache;
import com.talnetec.ixvaren.model.Course;
import com.talnetec.ixvaren.ui.BaseActivity;
import com.talnetec.ixvaren.ui.web.SCWebUtil;

public class CtrModeActivity extends BaseActivity {
	private Course course;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ctr_mode);
		llContentContainer.setBackgroundColor(0xf2ffffff);
		init();
	}

	private void init() {
		// Read with the key "course" and passed unchanged to every screen started from here.
		course = (Course) getIntent().getSerializableExtra("course");
		
		findViewById(R.id.btn_cancel).setOnClickListener(this);
		findViewById(R.id.ibtn_auto).setOnClickListener(this);
		findViewById(R.id.ibtn_random).setOnClickListener(this);
		findViewById(R.id.ibtn_history).setOnClickListener(this);
		findViewById(R.id.ibtn_count_up).setOnClickListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_cancel:
			back();
			break;
		case R.id.ibtn_auto:
			// Each target screen slides up from the bottom, which back() reverses when it closes.
			Intent auto = new Intent(this, AutoCtrActivity1.class);
			auto.putExtra("course", course);
			startActivity(auto);
			overridePendingTransition(R.anim.bottom_to_top, R.anim.none);
			break;
		case R.id.ibtn_random:
			Intent random = new Intent(this, ChooseRandomCtrCountActivity.class);
			random.putExtra("course", course);
			startActivity(random);
			overridePendingTransition(R.anim.bottom_to_top, R.anim.none);
			break;
		case R.id.ibtn_history:
			Intent history = new Intent(this, CtrHistoryActivity.class);
			history.putExtra("course", course);
			startActivity(history);
			overridePendingTransition(R.anim.bottom_to_top, R.anim.none);
			break;
		case R.id.ibtn_count_up:
			// Type 1 courses use the name alone; others add the weekday and lesson, for example
			// name "Math", day 3, lesson 2 gives "Math-3-第2节".
			String courseStr = (course.getType() == 1) ? 
					course.getName() : (course.getName() + "-" + course.getDayOfWeek() + "-第" + course.getLesson() + "节");
			
			// Every parameter goes into the URL as a path segment, including the access token and
			// the user code, and courseStr is percent-encoded.
			SCWebUtil.openWeb(CtrModeActivity.this,
					AppConfig.SERVER_ROOT_URL + "index.php/api/RollCallApi/statics/course_id/"
							+ course.getId() + "/course/" + Uri.encode(courseStr)
							+ "/access_token/" + AppLocalCache.getToken()
							+ "/code/" + App.getCurrentUser().getCode()
							+ "/course_type/" + course.getType(), null);
			
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
		back();
	}

	/**
	 * Finishing before overriding the transition gives the closing slide-down animation.
	 */
	private void back() {
		finish();
		overridePendingTransition(R.anim.none, R.anim.top_to_bottom);
	}
}
