/*
 * Course detail screen: it reads either a JSON course or a teacher code and course code from the
 * launching intent, then loads course details and lessons on a background task. On success it
 * fills the header, cover and action button and checks the lesson tab. Tab content lives in
 * fragments created by reflection from the CourseTab map on first selection and later hidden or
 * shown, so each tab keeps one instance. The action button opens the lesson player for a joined
 * course, and the message icon opens the problem list with the course as JSON.
 */
package com.talnetec.ixvaren.ui.teaching.course;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ixvaren.android.utils.image.load.LoadImageUtil;
import cn.ixvaren.android.view.loadingview.OnReloadListener;
import cn.ixvaren.android.view.loadingview.impl.LoadingView;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.ui.BaseHeaderActivity;
import com.talnetec.ixvaren.ui.teaching.biz.TeachingBiz;
import com.talnetec.ixvaren.ui.teaching.biz.TeachingBiz1;
import com.talnetec.ixvaren.ui.teaching.learn.LearnLessonActivity;
import com.talnetec.ixvaren.ui.teaching.model.CourseTab;
import com.talnetec.ixvaren.ui.teaching.model.TCourse1;
import com.talnetec.ixvaren.ui.teaching.model.TCourseResult;
import com.talnetec.ixvaren.ui.teaching.model.TLesson;
import com.talnetec.ixvaren.ui.teaching.model.TLessonsResult;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * 课程详情界面
 */
public class CourseDetailActivity extends BaseHeaderActivity {
	/**
	 * 获取课程信息实体
	 */
	private TCourseResult courseResult;

	/**
	 * 课程信息实体
	 */
	private TCourse1 tCourse;

	/**
	 * Lesson list and learning progress, filled by the background load and read for the action
	 * button label and the lesson player intent.
	 */
	private TLessonsResult lessonData;

	/**
	 * 获取课程信息异步任务
	 */
	private BizDataAsyncTask<Void> loadOrUpdateCourseDataTask;

	/**
	 * 加入课程异步任务
	 */
	private BizDataAsyncTask<Void> joinCourseTask;

	/**
	 * 课程详情导航
	 */
	private HashMap<Integer, CourseTab> courseTabsCache;

	/**
	 * 课程封面
	 */
	private ImageView ivCourseCover;

	/**
	 * Covers the content while loading, switches to an error state on failure, and calls back for
	 * a reload.
	 */
	private LoadingView promptView;

	// 课程详情导航
	private RadioGroup rpTabs;

	private ImageView ivTeahingCourseMsg;

	private LinearLayout llAction;

	private ImageView ivAction;

	private TextView tvAction;

	/**
	 * Radio button id of the tab now shown; 0 means no tab has been opened yet, since generated
	 * view ids are non-zero.
	 */
	private int currentTabId;

	/**
	 * One fragment per tab id, created on first selection and reused on later switches.
	 */
	private HashMap<Integer, BaseCourseTabFragment> tabFragmentCache = new HashMap<Integer, BaseCourseTabFragment>();

	/**
	 * Set only when the screen is opened with a teacher code; its presence decides whether the
	 * background load first looks the course up by code.
	 */
	private String teacherCode;

	/**
	 * Must hold a number, since the lesson query runs Long.parseLong on it.
	 */
	private String courseId;

	private String courseCode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tcourse_detail);

		init();
	}

	private void init() {
		// 取出内容
		Intent intent = getIntent();
		// With no teacher code the intent must carry the course as JSON under "tcourse", which
		// gives the id and the title at once; otherwise only "course_code" is kept and the id
		// comes from the background load.
		teacherCode = intent.getStringExtra("tteacher_code");
		if (teacherCode == null) {
			tCourse = new GsonBuilder().create().fromJson(
					intent.getStringExtra("tcourse"), TCourse1.class);
			courseId = tCourse.getId();

			setHeaderCenterTextStr(tCourse.getName());
		} else {
			courseCode = intent.getStringExtra("course_code");
		}

		ivCourseCover = (ImageView) findViewById(R.id.iv_course_cover);

		ivTeahingCourseMsg = (ImageView) findViewById(R.id.iv_teahing_course_msg);
		ivTeahingCourseMsg.setOnClickListener(this);

		// 根据手机屏幕宽度调整封面比例为75:26
		int cover_width = App.getScreenWidth();
		// Integer division rounds down: a 1080-pixel-wide screen gives 1080 * 26 / 75 = 374 pixels
		// of height.
		int cover_height = cover_width * 26 / 75;

		ivCourseCover.setLayoutParams(new RelativeLayout.LayoutParams(
				cover_width, cover_height));

		promptView = (LoadingView) findViewById(R.id.prompt_view);
		promptView.setOnReloadListener(new OnReloadListener() {

			@Override
			public void onReload() {
				// Runs the whole load again, which also rebuilds the tab map and checks the lesson
				// tab.
				loadOrUpdateCourseData();
			}
		});

		llAction = (LinearLayout) findViewById(R.id.ll_action);
		tvAction = (TextView) findViewById(R.id.tv_action);
		ivAction = (ImageView) findViewById(R.id.iv_action);

		rpTabs = (RadioGroup) findViewById(R.id.rp_tabs);
		// Only the lesson tab has a fragment here (see initCourseTabsCache), so the shared layout's
		// other tabs stay hidden.
		findViewById(R.id.rb_introduction).setVisibility(View.GONE);
		findViewById(R.id.rb_comment).setVisibility(View.GONE);
		findViewById(R.id.rb_note).setVisibility(View.GONE);
		rpTabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				try {
					// 开启一个Fragment事务
					FragmentTransaction fragmentTransaction = getSupportFragmentManager()
							.beginTransaction();

					// The action button shows only while the group's first radio button is
					// checked.
					if (group.indexOfChild(group.findViewById(checkedId)) == 0) {
						// 显示操作按钮
						llAction.setVisibility(View.VISIBLE);
					} else {
						// 隐藏操作按钮
						llAction.setVisibility(View.GONE);
					}

					// 第一次选中Tab的时候，当前currentTabId为0
					if (currentTabId == 0) {
						// First selection: the fragment is created from the class registered for
						// this id, given the loaded data and the tab group, and added to the
						// container.
						CourseTab courseTab = courseTabsCache.get(checkedId);
						BaseCourseTabFragment tabFragment = (BaseCourseTabFragment) courseTab
								.getFragmentClass().newInstance();
						tabFragment.setCourseResult(courseResult);
						tabFragment.setLessonData(lessonData);
						tabFragment.setRpTabs(rpTabs);

						tabFragmentCache.put(checkedId, tabFragment);

						// 记录当前的Fragment的id
						currentTabId = checkedId;

						// 将Fragment添加到事务中
						fragmentTransaction.add(R.id.ll_course_tabs_container,
								tabFragment);
						fragmentTransaction.commitAllowingStateLoss();
					}

					// 否则切换fragment
					else {
						BaseCourseTabFragment lastTabFragment = tabFragmentCache
								.get(currentTabId);
						// A missing entry means this tab has never been shown, so it is created
						// and added while the previous one is hidden; otherwise the two are
						// swapped with hide and show, keeping the cached fragment's views.
						BaseCourseTabFragment newTabFragment = tabFragmentCache
								.get(checkedId);

						// 如果新Fragment为空的话就创建该实例，否则显示
						if (newTabFragment == null) {
							CourseTab courseTab = courseTabsCache
									.get(checkedId);
							newTabFragment = (BaseCourseTabFragment) courseTab.getFragmentClass()
									.newInstance();
							newTabFragment.setCourseResult(courseResult);
							newTabFragment.setLessonData(lessonData);
							newTabFragment.setRpTabs(rpTabs);

							tabFragmentCache.put(checkedId, newTabFragment);

							// 隐藏上一个Fragment
							fragmentTransaction.hide(lastTabFragment);
							// 将Fragment添加到事务中
							fragmentTransaction.add(
									R.id.ll_course_tabs_container,
									newTabFragment);
							fragmentTransaction.commitAllowingStateLoss();
						} else {
							fragmentTransaction.hide(lastTabFragment);
							fragmentTransaction.show(newTabFragment);
							fragmentTransaction.commitAllowingStateLoss();
						}

						// 记录当前的Fragment的id
						currentTabId = checkedId;
					}
				} catch (InstantiationException e) {
				} catch (IllegalAccessException e) {
				}

			}
		});

		llAction.setOnClickListener(this);

		loadOrUpdateCourseData();
	}

	/**
	 * 初始化课程Tab缓存
	 */
	private void initCourseTabsCache() {
		// Rebuilt on each successful load, so the CourseTab carries the course id known at that
		// moment.
		courseTabsCache = new HashMap<Integer, CourseTab>();
		courseTabsCache.put(R.id.rb_lesson, new CourseTab(courseId,
				TabFragmentLesson.class));
	}

	/**
	 * 初始化或更新界面
	 */
	private void initOrUpdateView(boolean initViewStatus) {
		// Needs tCourse and lessonData from the background load; it is reached from the task's
		// success callback.
		setHeaderCenterTextStr(tCourse.getName());
		
		// 初始化课程封面
		LoadImageUtil.loadImage(this, tCourse.getImgUrl(),
				R.drawable.default_attach_image,
				R.drawable.default_attach_image, ivCourseCover);

		// Not joined shows the join label; joined with progress shows the continue label with the
		// current lesson's number; joined without progress shows the begin label.
		if (!tCourse.hasJoined()) { // 没有参与课程
			llAction.setBackgroundResource(R.drawable.course_action_unlearning_selector);
			ivAction.setVisibility(View.GONE);
			tvAction.setText(R.string.join_tcourse);
		} else if (lessonData.hasBeganLearning()) { // 正在学习中
			llAction.setBackgroundResource(R.drawable.course_action_learning);
			ivAction.setVisibility(View.VISIBLE);
			tvAction.setText(getString(R.string.continue_learning_format,
					lessonData.getCurrentLesson().getNumber()));
		} else { // 未开始学习
			llAction.setBackgroundResource(R.drawable.course_action_unlearning_selector);
			ivAction.setVisibility(View.GONE);
			tvAction.setText(R.string.begin_learning);
		}
		// True checks the lesson tab, which fires the tab listener and creates the first fragment;
		// false instead hands the current data to every fragment already created.
		if (initViewStatus) {
			rpTabs.check(R.id.rb_lesson);
		} else {
			Set<Integer> tabTags = tabFragmentCache.keySet();

			for (Integer i : tabTags) {
				BaseCourseTabFragment fragment = tabFragmentCache.get(i);
				if (fragment != null)
					fragment.updateCourseData(courseResult, lessonData);
			}
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);

		switch (v.getId()) {
		case R.id.iv_teahing_course_msg:
			Intent intent = new Intent(CourseDetailActivity.this,
					TProblemListActivity.class);
			intent.putExtra("tcourse", new GsonBuilder().create().toJson(
					tCourse));
			startActivity(intent);
			break;
		case R.id.ll_action:
			// Nothing happens unless the course result says joined, and an empty lesson list only
			// shows a message.
			if (courseResult.hasJoined()) {
				List<TLesson> lessons = lessonData.getLessons();
				if (lessons.size() == 0) {
					App.Logger.t(CourseDetailActivity.this, R.string.empty_lesson);
				} else {
					Gson gson = new GsonBuilder().create();
					Intent intent1 = new Intent(CourseDetailActivity.this,
							LearnLessonActivity.class);
					intent1.putExtra("tcourse_id", courseResult.getCourse()
							.getId());
					intent1.putExtra("tlesson_list_json",
							gson.toJson(lessons));
					
					// 有已经开始学习课程
					if (lessonData.hasBeganLearning()) {
						// The current lesson is added only once learning has begun.
						intent1.putExtra("tlesson_json",
								gson.toJson(lessonData.getCurrentLesson()));
					}
					startActivity(intent1);
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 获取课程信息
	 */
	private void loadOrUpdateCourseData() {
		loadOrUpdateCourseDataTask = new BizDataAsyncTask<Void>(true,
				getSimpleLoadingView()) {

			@Override
			protected void onPreExecute() {
				promptView.showForLoading();
			}

			@Override
			protected Void doExecute() throws ZYException, BizFailure {
				try {
					// Pauses the background work for 700 ms before the requests.
					Thread.sleep(700);
				} catch (InterruptedException e) {
				}
				if (teacherCode != null) {
					// In the teacher-code path the course id comes from this result, and this is
					// the only place in the screen where courseResult is assigned.
					courseResult = TeachingBiz.getCourseDetail(teacherCode, courseCode);
					courseId = String.valueOf(courseResult.getCourse().getId());
				}
				// Both later calls depend on courseId, so they run after it is settled.
				tCourse = TeachingBiz1.getCourseInfo(courseId);
				lessonData = TeachingBiz.getLessonsByCourseId(Long.parseLong(courseId));
				return null;
			}

			@Override
			protected void onPostExecute(Boolean succeeded) {
				super.onPostExecute(succeeded);
				// On failure the prompt view shows its error state, from which its reload listener
				// can retry.
				if (!succeeded) {
					promptView.showForError();
				} else {
					promptView.hide();
				}
			}

			@Override
			protected void onExecuteSucceeded(Void result) {
				// The tab map is built before initOrUpdateView checks the lesson tab, because the
				// tab listener looks the checked id up in it.
				initCourseTabsCache();
				initOrUpdateView(true);
			}

		};
		loadOrUpdateCourseDataTask.execute();
	}

	@Override
	protected void onDestroy() {
		// Cancels tasks still referenced so their work ends with the screen.
		if (loadOrUpdateCourseDataTask != null)
			loadOrUpdateCourseDataTask.cancel(true);
		if (joinCourseTask != null)
			joinCourseTask.cancel(true);
		super.onDestroy();
	}
}
