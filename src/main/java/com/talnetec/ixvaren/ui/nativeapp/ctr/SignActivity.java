/*
 * Signs a student in for a course after comparing the device location with the position held in
 * SignInfo. On create it fetches SignInfo and shows the course and teacher names, or shows an
 * error with retry. onResume builds the location listener and provider once. On a final fix the
 * listener stops updates and either sends the sign request or dismisses the progress dialog and
 * reports that the user is too far away. A successful sign shows a toast and closes the screen.
 */
package com.talnetec.ixvaren.ui.nativeapp.ctr;

import android.app.ProgressDialog;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ixvaren.android.utils.Installation;
import cn.ixvaren.android.utils.PromptOk;
import cn.ixvaren.android.utils.ZLocationListener;
import cn.ixvaren.android.utils.ZLocationProvider;
import cn.ixvaren.android.view.loadingview.OnReloadListener;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.CtrBiz;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.model.SignInfo;
import com.talnetec.ixvaren.ui.BaseActivity;
import com.talnetec.ixvaren.widget.CtrLoadingView;

public class SignActivity extends BaseActivity {
	private TextView tvTeacheName;
	private TextView tvCouseName;
	private LinearLayout llCourse;
	private CtrLoadingView loadingView;
	private SignInfo signInfo;
	/**
	 * Created in onLocationStart and dismissed either when the user is too far away or when the
	 * sign task finishes.
	 */
	private ProgressDialog pd;
	private ZLocationListener locationListener;
	private ZLocationProvider locationProvider;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign);
		llContentContainer.setBackgroundColor(0xF2FFFFFF);

		init();
	}

	private void init() {
		tvTeacheName = (TextView) findViewById(R.id.tv_teacher_name);
		tvCouseName = (TextView) findViewById(R.id.tv_course_name);
		llCourse = (LinearLayout) findViewById(R.id.ll_course);
		loadingView = (CtrLoadingView) findViewById(R.id.ctr_loading_view_id);
		loadingView.setOnReloadListener(new OnReloadListener() {

			@Override
			public void onReload() {
				getSignInfo();
			}
		});

		findViewById(R.id.btn_sign).setOnClickListener(this);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
		getSignInfo();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Both guards create their objects only once, so later resumes reuse the same listener and
		// provider.
		if (locationListener == null) {
			locationListener = new ZLocationListener() {
				@Override
				public void onStatusChanged(String provider, int status,
						Bundle extras) {

				}

				@Override
				public void onProviderEnabled(String provider) {

				}

				@Override
				public void onProviderDisabled(String provider) {

				}

				@Override
				public void onLocationUpdate(Location location,
						ZLocationProvider.LocationType provider, boolean isFinal) {
					double latitude = location.getLatitude();
					double longtitude = location.getLongitude();
					// Intermediate fixes are ignored; only a final fix stops updates and leads to
					// a decision.
					if (isFinal) {
						locationProvider.stopLocationUpdates();
						// Reads signInfo's coordinates, so a non-null signInfo is required by the
						// time a final fix arrives.
						if (isNearByTeacher(signInfo.getLatitude(),
								signInfo.getLongitude(), latitude, longtitude)) {
							sign();
						} else {
							pd.dismiss();
							new PromptOk(SignActivity.this) {
								@Override
								protected void onOk() {
									
								}
							}.show(R.string.prompt,
									R.string.prompt_not_near_by_teacher);
						}
					}
				}

				@Override
				public void onLocationStart() {
					pd = new ProgressDialog(SignActivity.this);
					pd.setMessage(getString(R.string.prompt_signning));
					pd.setCancelable(false);
					pd.show();
				}
			};
		}
		if (locationProvider == null) {
			locationProvider = new ZLocationProvider(SignActivity.this, true,
					true, 200L, 0.0F);
		}
	}

	private boolean isNearByTeacher(double teacherLat, double teacherLon,
			double studentLat, double studentLon) {
		// distanceBetween writes the distance in meters into results[0].
		float[] results = new float[1];
		Location.distanceBetween(teacherLat, teacherLon, studentLat,
				studentLon, results);
		// A student counts as nearby only under 200 meters: for example, 150 m signs in, while
		// exactly 200 m shows the not-nearby prompt.
		if (Math.abs(results[0]) < 200) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Updates stop whenever the screen leaves the foreground; locationProvider exists here
		// because onResume always runs before onPause.
		locationProvider.stopLocationUpdates();		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_sign:
			// The sign button does nothing until SignInfo has loaded.
			if (signInfo == null)
				return;
			break;
		case R.id.btn_cancel:
			back();
			break;
		}
	}

	private void getSignInfo() {
		new BizDataAsyncTask<SignInfo>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				loadingView.showForLoading();
				llCourse.setVisibility(View.GONE);
			}

			@Override
			protected SignInfo doExecute() throws ZYException, BizFailure {
				return CtrBiz.getSignInfo(44020402);
			}

			@Override
			protected void onExecuteSucceeded(SignInfo result) {
				// A null result means there is no course to sign for, so the error view shows that
				// specific message.
				if (result == null) {
					loadingView.showForError(R.string.no_course_need_sign);
				} else {
					SignActivity.this.signInfo = result;
					loadingView.hide();
					llCourse.setVisibility(View.VISIBLE);
					tvCouseName.setText(signInfo.getCourseName());
					tvTeacheName.setText(signInfo.getTeacherName());
				}
			}

			@Override
			protected void onExecuteException(ZYException e) {
				super.onExecuteException(e);
				loadingView.showForError();
			}

			@Override
			protected void onExecuteFailure(BizFailure failure) {
				super.onExecuteFailure(failure);
				loadingView.showForError();
			}
		}.execute();
	}

	private void sign() {
		new BizDataAsyncTask<Void>() {
			@Override
			protected void onPostExecute(Boolean success) {
				super.onPostExecute(success);
				pd.dismiss();
			}
			
			@Override
			protected Void doExecute() throws ZYException, BizFailure {
				// Sends the sign id from SignInfo together with the identifier returned by
				// Installation.id for this install.
				CtrBiz.sign(44020402, signInfo.getCtrId(),
						Installation.id(SignActivity.this));
				return null;
			}

			@Override
			protected void onExecuteSucceeded(Void result) {
				App.Logger.t(SignActivity.this, R.string.sign_success);
				back();
			}
		}.execute();
	}

	@Override
	public void onBackPressed() {
		back();
	}

	/**
	 * Closes without a custom transition, unlike the roll call screens.
	 */
	private void back() {
		finish();
	}
}
