/*
 * Loads the course list for the "app_id" extra and shows it in a ListView; tapping a course opens
 * CtrModeActivity with that course. getCourseList runs from init and again from the loading view's
 * reload callback. Before the request it shows the loading state and hides the list, and on
 * success it installs a new CourseAdapter. On an exception, a business failure, no network or a
 * timeout it shows the error state, from which reload retries. Cancel and back simply finish.
 */
package com.talnetec.ixvaren.ui.nativeapp.ctr;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixvaren.android.view.loadingview.OnReloadListener;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.adapter.ZYAdapter;
import com.talnetec.ixvaren.api.biz.CtrBiz;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.Course;
import com.talnetec.ixvaren.ui.BaseActivity;
import com.talnetec.ixvaren.widget.CtrLoadingView;

import java.util.ArrayList;
import java.util.List;

public class CourseActivity extends BaseActivity {

	private CtrLoadingView loadingView;
	private ListView lvCourse;
	private TextView tvEmptyView;
	private String appId;
	/**
	 * Starts empty so it is never null, and is replaced wholesale by each successful load.
	 */
	private List<BaseModel> courseList = new ArrayList<BaseModel>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_course);
		llContentContainer.setBackgroundColor(0xf2ffffff);
		appId = getIntent().getStringExtra("app_id");
		init();
	}

	private void init() {
		findViewById(R.id.btn_cancel).setOnClickListener(this);
		lvCourse = (ListView) findViewById(R.id.lv_course);
		tvEmptyView = (TextView) findViewById(R.id.tv_emptey_view);

		loadingView = (CtrLoadingView) findViewById(R.id.ctr_loading_view_id);
		loadingView.setOnReloadListener(new OnReloadListener() {
			@Override
			public void onReload() {
				// Reload from the error state is the only retry path.
				getCourseList();
			}
		});
		getCourseList();
	}

	private void getCourseList() {
		new BizDataAsyncTask<List<BaseModel>>() {

			@Override
			protected List<BaseModel> doExecute() throws ZYException,
					BizFailure {
				return CtrBiz.retrieveCourses(appId);
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				loadingView.showForLoading();
				lvCourse.setVisibility(View.GONE);
			}

			@Override
			protected void onExecuteSucceeded(List<BaseModel> courseList) {
				loadingView.hide();
				lvCourse.setVisibility(View.VISIBLE);
				// Set only after success, so the empty text appears only for an empty result, not
				// while loading or after an error.
				lvCourse.setEmptyView(tvEmptyView);
				CourseActivity.this.courseList = courseList;
				lvCourse.setAdapter(new CourseAdapter(courseList,
						CourseActivity.this));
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

			@Override
			protected void onNetworkNotAvailable() {
				super.onNetworkNotAvailable();
				loadingView.showForError();
			}

			@Override
			protected void onOperationTimeout() {
				super.onOperationTimeout();
				loadingView.showForError();
			}

		}.execute();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_cancel) {
			back();
		}
	}

	@Override
	public void onBackPressed() {
		back();
	}

	private void back() {
		CourseActivity.this.finish();
	}

	/**
	 * Rows reuse recycled views through a ViewHolder stored under a resource-id tag key.
	 */
	private class CourseAdapter extends ZYAdapter {

		public CourseAdapter(List<BaseModel> baseModelList, Context context) {
			super(baseModelList, context);
		}

		@SuppressLint("ViewTag")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = View.inflate(CourseActivity.this,
						R.layout.item_course, null);
				holder.tvName = (TextView) convertView
						.findViewById(R.id.tv_course_name);
				holder.tvDesc = (TextView) convertView
						.findViewById(R.id.tv_course_desc);
				// Keyed setTag requires a resource id, hence the string resource used as the key;
				// the row also carries its Course under a second key.
				convertView.setTag(R.string.convertview_viewholder_tag, holder);
			} else {
				holder = (ViewHolder) convertView
						.getTag(R.string.convertview_viewholder_tag);
			}
			Course course = (Course) baseModelList.get(position);
			holder.tvName.setText(course.getName());
			// Type 1 courses hide the description but keep its space. Other types show it,
			// highlighted when the course's day of week equals the one Course.getDayOfWeek gives
			// for the current time.
			if (course.getType() == 1) {
				holder.tvDesc.setVisibility(View.INVISIBLE);


			} else {
				holder.tvDesc.setVisibility(View.VISIBLE);
				if (course.getDayOfWeek().equals(
						Course.getDayOfWeek(System.currentTimeMillis()))) {
					holder.tvDesc
							.setText(course.getDescriptionWithHeightLightStyle());
				} else {
					holder.tvDesc.setText(course.getDescription());
				}
			}
			// The course is re-tagged on every bind, so a recycled row opens the course it now
			// shows rather than the one it was first inflated for.
			convertView.setTag(R.string.convertview_clicklistener_tag, course);
			convertView.setOnClickListener(clickLis);
			return convertView;
		}

		/**
		 * One listener instance serves every row and reads the course from the clicked view's tag.
		 */
		private View.OnClickListener clickLis = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Course course = (Course) v
						.getTag(R.string.convertview_clicklistener_tag);
				Intent intent = new Intent(CourseActivity.this,
						CtrModeActivity.class);
				intent.putExtra("course", course);
				startActivity(intent);
				overridePendingTransition(R.anim.bottom_to_top,R.anim.none);
			}
		};

		private class ViewHolder {
			TextView tvName, tvDesc;
		}
	}
}
