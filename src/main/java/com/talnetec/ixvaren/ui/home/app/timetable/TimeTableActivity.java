/*
 * Shows a weekly course timetable laid out as a grid of weekday columns and lesson rows.
 * loadTimeTableData first reads the term calendar and courses from local storage and falls back to
 * the server if they are unusable. When the local data was used, it then refreshes from the
 * server. Courses are kept as seven per-weekday lists in allCourseList, and switchWeek redraws the
 * header, the date row and the course cells for one selected week. A horizontal week strip picks
 * the week and a popup window switches terms. timeTableDataEnable keeps the header controls inert
 * until the first render.
 */
package com.talnetec.ixvaren.ui.home.app.timetable;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ixvaren.android.utils.DensityUtil;
import cn.ixvaren.android.utils.PromptOk;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.NetWorkNotAvailableException;
import cn.ixvaren.exceptions.ZYException;
import cn.ixvaren.java.utils.DatetimeUtil;
import cn.ixvaren.java.utils.StringUtil;

import com.google.gson.GsonBuilder;
import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.TimeTableBiz;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.local.AppLocalCache;
import com.talnetec.ixvaren.local.data.TimeTableDao;
import com.talnetec.ixvaren.model.User;
import com.talnetec.ixvaren.ui.BaseActivity;
import com.talnetec.ixvaren.ui.home.app.timetable.model.Course;
import com.talnetec.ixvaren.ui.home.app.timetable.model.CourseCell;
import com.talnetec.ixvaren.ui.home.app.timetable.model.SchoolCalendar;
import com.talnetec.ixvaren.ui.home.app.timetable.model.SchoolCalendarResult;
import com.talnetec.ixvaren.ui.home.app.timetable.model.WeekCell;
import com.talnetec.ixvaren.ui.home.app.timetable.util.TimeTableUtil;
import com.talnetec.ixvaren.ui.home.app.timetable.util.view.CourseCellDetailView;
import com.talnetec.ixvaren.ui.home.app.timetable.view.WeekAdapter;
import com.talnetec.ixvaren.widget.window.ActionItem;
import com.talnetec.ixvaren.widget.window.CommonCategoryWindow;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

@SuppressLint("SimpleDateFormat")
public class TimeTableActivity extends BaseActivity {

	private TextView tvCourseWeek, tvCourseYearTerm;
	private ImageView ivCourseCellArrow;
	private RelativeLayout rlCourseCellContainer;
	private LinearLayout llCourseCellContainer, llLessonIndicatorContainer,
			llDateIndicatorContainer;
	private RecyclerView rvWeeks;
	private CourseCellDetailView cellDetailView;
	private View view;

	/**
	 * Reused as a scratch calendar by updateDateIndicatorView to turn millisecond values into
	 * month and day numbers.
	 */
	private Calendar calendar = Calendar.getInstance();
	private WeekAdapter weeksAdapter;
	/**
	 * The same list instance is handed to weeksAdapter, so it is cleared and refilled in place
	 * rather than replaced.
	 */
	private List<WeekCell> weekcells = new ArrayList<WeekCell>();
	private boolean isWeedListIndicatorExpanded = false;

	/**
	 * Number of lesson rows drawn in the indicator column; course cells are placed on this same
	 * row grid.
	 */
	public static final int MAX_LESSON_NUM = 12;
	/**
	 * Both sizes are computed once in onCreate and used for every cell layout and indicator row.
	 */
	private int cellHeight;
	private int cellWidth;

	/**
	 * Parallel to allCourseList: entry i holds the grouped cells for weekday i + 1, rebuilt on
	 * every week switch.
	 */
	private List<List<CourseCell>> allCourseCellList = new ArrayList<List<CourseCell>>();

	private List<SchoolCalendar> allSchoolCalendarList;
	/**
	 * Index 0..6 corresponds to weekday 1..7, as built by genCourseListCategoryByWeekDay or the
	 * term-switch task.
	 */
	private List<List<Course>> allCourseList;
	/**
	 * The term the server reports as current, while selectedSchoolCalendar is the term being
	 * viewed; they differ after switching terms in the popup.
	 */
	private SchoolCalendar currentSchoolClendar;
	private SchoolCalendar selectedSchoolCalendar;
	/**
	 * One-based week being displayed; currentWeekNum is the week that contains today for the
	 * selected term.
	 */
	private int currentSelectedWeekNum;
	private int currentWeekNum;
	/**
	 * Set only in initOrUpdateTimeTableView, so the week strip and term popup ignore taps until
	 * data has been shown once.
	 */
	private boolean timeTableDataEnable;

	/**
	 * Sorts in descending priority for the displayed week: with lhs 5 and rhs 8 it returns 3,
	 * which puts rhs first. It reads currentSelectedWeekNum, so that field must be set before
	 * sorting, as switchWeek does.
	 */
	private Comparator<Course> courseComparator = new Comparator<Course>() {
		@Override
		public int compare(Course lhs, Course rhs) {
			return TimeTableUtil.calculateCoursePriorityValue(rhs,
					currentSelectedWeekNum)
					- TimeTableUtil.calculateCoursePriorityValue(lhs,
							currentSelectedWeekNum);
		}
	};

	private View.OnClickListener onClickCourseCellLis = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The tag is the CourseCell attached when the cell view was inflated in
			// initOrUpdateCourseView.
			CourseCell cell = (CourseCell) v.getTag();
			cellDetailView.showCellDetailView(cell, currentSelectedWeekNum);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_timetable);

		// Seven equal columns share the width left beside the label column. For example, a 1080 px
		// screen with an 80 px label gives 1000 / 7 = 142 px by integer division, and a height of
		// 142 * 1.2 = 170 px.
		cellWidth = (App.getScreenWidth() - getResources()
				.getDimensionPixelSize(R.dimen.timetable_left_label_width)) / 7;
		cellHeight = (int) (cellWidth * 1.2f);

		initView();
		// Must run after cellHeight is known, because each indicator row uses it as its height.
		initOrUpdateLessonIndicatorView();

		loadTimeTableData();
	}

	private void initView() {
		// The header controls route to this activity's onClick below.
		findViewById(R.id.tv_course_cell_header_left).setOnClickListener(this);
		findViewById(R.id.ll_course_cell_header_center).setOnClickListener(
				this);
		findViewById(R.id.tv_course_cell_header_right).setOnClickListener(this);
		findViewById(R.id.iv_question).setOnClickListener(this);
		ivCourseCellArrow = (ImageView) findViewById(R.id.iv_course_cell_arrow);

		// Setting even a null listener makes the header clickable, so taps on it are consumed
		// instead of reaching views underneath.
		findViewById(R.id.re_course_cell_header).setOnClickListener(null);

		tvCourseWeek = (TextView) findViewById(R.id.tv_course_week);
		tvCourseYearTerm = (TextView) findViewById(R.id.tv_course_year_term);

		// Overlays the whole container and is filled in when a course cell is tapped.
		cellDetailView = new CourseCellDetailView(this);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		((FrameLayout) findViewById(R.id.fl_continer)).addView(cellDetailView,
				params);

		llLessonIndicatorContainer = (LinearLayout) findViewById(R.id.ll_lesson);
		llDateIndicatorContainer = (LinearLayout) findViewById(R.id.ll_timetable_date_indicator_container);
		rlCourseCellContainer = (RelativeLayout) findViewById(R.id.rl_course);

		rvWeeks = (RecyclerView) findViewById(R.id.rv_weeks);

		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
		linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		rvWeeks.setLayoutManager(linearLayoutManager);

		llCourseCellContainer = (LinearLayout) findViewById(R.id.ll_course_cell_container);
		view = findViewById(R.id.view);
	}

	/**
	 * Regroups the courses and rebuilds every cell view from scratch, using currentSelectedWeekNum
	 * for text, background and colour.
	 */
	private void initOrUpdateCourseView() {
		int verticalLabelPadding = DensityUtil.dip2px(this, 4);
		int horizontalLabelPadding = DensityUtil.dip2px(this, 3);

		initOrUpdateCourseCellData();

		rlCourseCellContainer.removeAllViews();
		for (int i = 0; i < allCourseCellList.size(); i++) {
			List<CourseCell> dayCellList = allCourseCellList.get(i);
			for (int j = 0; j < dayCellList.size(); j++) {
				CourseCell cell = dayCellList.get(j);

				View courseCellView = View.inflate(this,
						R.layout.item_timetable_course_cell, null);
				courseCellView.setTag(cell);

				TextView tvCell = (TextView) courseCellView
						.findViewById(R.id.tv_cell);
				tvCell.setText(cell.getCellName(currentSelectedWeekNum));
				courseCellView.setOnClickListener(onClickCourseCellLis);
				tvCell.setBackgroundResource(cell
						.getCellBgRes(currentSelectedWeekNum));
				tvCell.setTextColor(cell.getTextColor(currentSelectedWeekNum));
				tvCell.setPadding(horizontalLabelPadding, verticalLabelPadding,
						horizontalLabelPadding, verticalLabelPadding);

				// Height spans the cell's lessons and the margins place it on the grid. A cell on
				// weekday index 2 covering lessons 3 to 4 is 2 * cellHeight tall, with its left
				// edge at 2 * cellWidth and its top at 2 * cellHeight.
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						cellWidth, (cell.getEndLesson() - cell.getStrtLesson()
								+ 1)
								* cellHeight);
				params.setMargins(cellWidth * i, cellHeight
						* (cell.getStrtLesson() - 1), 0, 0);

				rlCourseCellContainer.addView(courseCellView, params);
			}

		}
	}

	/**
	 * Rebuilds one WeekCell per week of the selected term. The adapter is created only on the
	 * first call, with the current week as both current and selected; later calls only notify it.
	 */
	private void initOrUpdateWeekCellData() {
		weekcells.clear();
		for (int i = 1; i <= selectedSchoolCalendar.getWeeks(); i++) {
			weekcells.add(new WeekCell(i, buildWeekData(i)));
		}

		if (weeksAdapter == null) {
			weeksAdapter = new WeekAdapter(this, weekcells, currentWeekNum,
					currentWeekNum);
			rvWeeks.setAdapter(weeksAdapter);
			weeksAdapter.setOnItemClickListener(new WeekAdapter.OnItemClickListener() {

				@Override
				public void itemClickLstener(View view, int position) {
					// Adapter positions are zero-based and week numbers one-based, so position 0
					// is week 1.
					weeksAdapter.setSelectedWeek(position + 1);
					weeksAdapter.notifyDataSetChanged();
					switchWeek(position + 1);
				}
			});
		} else {
			weeksAdapter.notifyDataSetChanged();
		}
	}

	// Marks, per weekday, each two-lesson block that has a course in the given week
	private int[][] buildWeekData(int weekNum) {
		// Seven weekdays by six two-lesson blocks; a 1 means the mini grid for that week shows the
		// block as occupied.
		int[][] data = new int[7][6];
		for (int i = 0; i < data.length; i++) {
			// Each step tests lessons j + 1 and j + 2 and writes block j / 2. For example, j = 2
			// checks lessons 3 and 4 and sets data[i][1].
			for (int j = 0; j < MAX_LESSON_NUM - 2; j += 2) {
				List<Course> dayCourseList = allCourseList.get(i);

				for (Course course : dayCourseList) {
					if (course.isNeedLearnAtSelectedWeek(weekNum)
							&& (course
									.isNeedlearnAtSelectedLesson(j + 1) || course
									.isNeedlearnAtSelectedLesson(j + 2))) {
						data[i][j / 2] = 1;
						// One matching course is enough to mark the block, so the rest of that
						// day's list is skipped.
						break;
					}
				}
			}
		}
		return data;
	}

	/**
	 * Loads another term's courses in the background and, on success, makes that term the selected
	 * one and jumps to its current week.
	 */
	private void switchSchoolCanendar(final SchoolCalendar schoolCalendar) {
		new BizDataAsyncTask<List<List<Course>>>(getSimpleLoadingView()) {

			@Override
			protected List<List<Course>> doExecute() throws ZYException,
					BizFailure {
				List<Course> courseList;

				// Only the current term's courses are stored locally; any other term is fetched
				// from the server using the user's student or teacher code.
				if (currentSchoolClendar.equals(schoolCalendar)) {
					courseList = TimeTableDao.getInstance().getCourseList(
							schoolCalendar.getYear(), schoolCalendar.getTerm());
				} else {
					User user = App.getCurrentUser();
					boolean isStudent = user.isStudent();
					String stuCode = isStudent ? user.getCode() : null;
					String teaCode = !isStudent ? user.getCode() : null;

					courseList = TimeTableBiz.getCourseList(
							schoolCalendar.getYear(), schoolCalendar.getTerm(),
							stuCode, teaCode);
				}

				List<List<Course>> lists = new ArrayList<List<Course>>();
				// Buckets the courses by weekday 1..7, removing each match from courseList so
				// later passes scan fewer items; a course with a weekday outside 1..7 lands in no
				// bucket.
				for (int i = 0; i < 7; i++) {
					List<Course> list = new ArrayList<Course>();
					Iterator<Course> iterator = courseList.iterator();
					while (iterator.hasNext()) {
						Course c = iterator.next();
						if (c.getWeekday() == i + 1) {
							list.add(c);
							iterator.remove();
						}
					}
					lists.add(list);
				}
				return lists;
			}

			@Override
			protected void onPostExecute(Boolean value) {
				super.onPostExecute(value);
			}

			@Override
			protected void onExecuteSucceeded(List<List<Course>> value) {
				// State changes only here, so a failed load leaves the previously viewed term and
				// courses in place.
				selectedSchoolCalendar = schoolCalendar;
				allCourseList = value;
				currentWeekNum = TimeTableUtil.calculateCurrentWeek(
						selectedSchoolCalendar.getClassStartDateValue(),
						selectedSchoolCalendar.getWeeks());
				// The adapter's current and selected weeks are reset before the strip data is
				// rebuilt for the new term's week count.
				weeksAdapter.setCurrentWeek(currentWeekNum);
				weeksAdapter.setSelectedWeek(currentWeekNum);
				weeksAdapter.notifyDataSetChanged();
				initOrUpdateWeekCellData();

				switchWeek(currentWeekNum);
			}
		}.execute();
	}

	/**
	 * The selected week is stored first because the date row, the comparator and the cell getters
	 * all read it.
	 */
	private void switchWeek(int weekNum) {
		currentSelectedWeekNum = weekNum;
		setHeaderText(weekNum);
		updateDateIndicatorView();
		initOrUpdateCourseView();
	}

	private void setHeaderText(int weekNum) {
		// The selected state switches the header styling. When viewing a week other than the
		// current one, the year-term line becomes a prompt to go back, with a different message
		// depending on whether the viewed term is the current term.
		if (currentWeekNum == weekNum) {
			tvCourseWeek.setSelected(false);
			tvCourseYearTerm.setSelected(false);
			tvCourseYearTerm.setText(selectedSchoolCalendar.getYearTerm());
			tvCourseWeek.setText(getString(R.string.course_week, weekNum));
		} else {
			tvCourseWeek.setSelected(true);
			tvCourseYearTerm.setSelected(true);
			tvCourseWeek.setText(getString(R.string.course_week, weekNum));
			if (currentSchoolClendar.equals(selectedSchoolCalendar))
				tvCourseYearTerm
						.setText(getString(R.string.course_back_current_week));
			else
				tvCourseYearTerm.setText(getString(
						R.string.course_back_to_which_week, currentWeekNum));
		}
	}

	/**
	 * Adds one numbered row per lesson, each cellHeight tall, so the labels line up with the
	 * course cells beside them.
	 */
	private void initOrUpdateLessonIndicatorView() {

		llLessonIndicatorContainer.removeAllViews();

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, cellHeight);

		for (int i = 1; i <= MAX_LESSON_NUM; i++) {
			TextView textView = new TextView(TimeTableActivity.this);
			textView.setGravity(Gravity.CENTER);
			textView.setText(i + "");
			llLessonIndicatorContainer.addView(textView, params);
		}
	}

	private void updateDateIndicatorView() {
		// Week start is the class start plus whole weeks in milliseconds; week 3 starts 14 days
		// after class start. The 1000L keeps the product in long arithmetic.
		long weekStartDateVal = selectedSchoolCalendar.getClassStartDateValue()
				+ (currentSelectedWeekNum - 1) * (1000L * 60 * 60 * 24 * 7);

		calendar.setTimeInMillis(weekStartDateVal);
		((TextView) llDateIndicatorContainer.getChildAt(0))
				.setText((calendar.get(Calendar.MONTH) + 1) + "\n月");

		for (int i = 1; i <= 7; i++) {
			View view = llDateIndicatorContainer.getChildAt(i);
			TextView tvLabel = (TextView) view.findViewById(R.id.tv_label);
			TextView tvValue = (TextView) view.findViewById(R.id.tv_value);

			tvLabel.setText(TimeTableUtil.getWeekdayName(i));

			long currentDateVal = weekStartDateVal + (i - 1)
					* (1000L * 60 * 60 * 24);
			boolean isToday = DatetimeUtil.isToday(currentDateVal);
			// Selecting the column that falls on today lets its layout highlight it.
			view.setSelected(isToday);

			calendar.setTimeInMillis(currentDateVal);
			tvValue.setText(calendar.get(Calendar.DAY_OF_MONTH) + "日");
		}
	}

	private void initOrUpdateCourseCellData() {
		this.allCourseCellList.clear();
		// Keeps the same weekday indexing as allCourseList, one cell list per day.
		for (List<Course> courseList : allCourseList) {
			allCourseCellList.add(genOneDayCourseCellData(courseList));
		}
	}

	/**
	 * Groups one day's courses into cells. It works on a sorted copy, takes the highest-priority
	 * course and pulls into the same cell every remaining course sharing a lesson with it. With A
	 * (lessons 1-2), B (2-3) and C (5-6), the result is {A, B} and {C}. A course overlapping B but
	 * not A would start its own cell.
	 */
	private List<CourseCell> genOneDayCourseCellData(List<Course> courseList) {
		List<CourseCell> cellList = new ArrayList<CourseCell>();

		// Copying keeps the day list in allCourseList intact while courses are removed during
		// grouping.
		List<Course> cacheCourseList = new ArrayList<Course>();
		cacheCourseList.addAll(courseList);

		Collections.sort(cacheCourseList, courseComparator);
		while (cacheCourseList.size() > 0) {
			CourseCell cell = new CourseCell();
			Course course = cacheCourseList.get(0);
			cell.addCourse(course);
			cacheCourseList.remove(0);
			Iterator<Course> iterator = cacheCourseList.iterator();
			while (iterator.hasNext()) {
				Course c = iterator.next();
				if (course.hasSameLesson(c)) {
					cell.addCourse(c);
					iterator.remove();
				}
			}
			cellList.add(cell);
		}

		return cellList;
	}

	/**
	 * Returns null for null input and otherwise seven weekday lists. Matched courses are removed
	 * from the passed list, so the caller's list is emptied of weekdays 1..7.
	 */
	private List<List<Course>> genCourseListCategoryByWeekDay(
			List<Course> courseList) {
		List<List<Course>> lists = new ArrayList<List<Course>>();
		if (courseList == null)
			return null;
		for (int i = 0; i < 7; i++) {
			List<Course> list = new ArrayList<Course>();
			Iterator<Course> iterator = courseList.iterator();
			while (iterator.hasNext()) {
				Course c = iterator.next();
				if (c.getWeekday() == i + 1) {
					list.add(c);
					iterator.remove();
				}
			}
			lists.add(list);
		}
		return lists;
	}

	/**
	 * In the background it loads local data, and only if that is unusable fetches from the server
	 * and marks that no follow-up refresh is needed.
	 */
	private void loadTimeTableData() {
		new BizDataAsyncTask<Void>(getSimpleLoadingView()) {
			private boolean needUpdate = true;

			@Override
			protected Void doExecute() throws ZYException, BizFailure {
				doLoadTimeTableDataFromLocalStorage();
				if (!dataAvable()) {
					doLoadTimeTableDataFromServer();
					this.needUpdate = false;
				}
				return null;
			}

			@Override
			protected void onPostExecute(Boolean value) {
				super.onPostExecute(value);
				// After showing the data, a local load triggers a server refresh, while a server
				// load may show the one-time question dialog instead.
				if (value && dataAvable()) {
					initOrUpdateTimeTableView();
					if (this.needUpdate)
						loadTimeTableDataSilently();
					else {
						if (AppLocalCache.needPopupTimetableQuestionDialog())
							showQuestionDialog();
					}
						
				} else {
					// A network-unavailable failure gets its own message; any other failure or
					// missing data gets the generic update-failure message.
					if (mException != null
							&& mException instanceof NetWorkNotAvailableException)
						showPromptDailog(R.string.timetable_no_network_prompt_msg);
					else
						showPromptDailog(
								R.string.timetable_update_failure_prompt_msg);
				}
			}

			@Override
			protected void onExecuteSucceeded(Void value) {
			}
		}.execute();
	}

	/**
	 * Fetches the server data again and re-renders the timetable, then may show the question
	 * dialog; failures use the same messages as the first load.
	 */
	private void loadTimeTableDataSilently() {
		new BizDataAsyncTask<List<Course>>(getSimpleLoadingView()) {

			@Override
			protected List<Course> doExecute() throws ZYException,
					BizFailure {
				doLoadTimeTableDataFromServer();
				return null;
			}

			@Override
			protected void onPostExecute(Boolean value) {
				super.onPostExecute(value);
				if (value && dataAvable()) {
					initOrUpdateTimeTableView();
					if (AppLocalCache.needPopupTimetableQuestionDialog())
						showQuestionDialog();
				} else {
					if(mException != null && mException instanceof NetWorkNotAvailableException)
						showPromptDailog(R.string.timetable_no_network_prompt_msg);
					else
						showPromptDailog(R.string.timetable_update_failure_prompt_msg);
				}
			}

			@Override
			protected void onExecuteSucceeded(List<Course> value) {
			}
		}.execute();
	}

	/**
	 * Requires a non-empty course list, a current term and the term list. selectedSchoolCalendar
	 * is not checked, because the loaders assign it together with currentSchoolClendar.
	 */
	private boolean dataAvable() {
		if (allCourseList != null && allCourseList.size() != 0
				&& currentSchoolClendar != null && allSchoolCalendarList != null)
			return true;

		return false;
	}
	/**
	 * An empty cache string loads nothing and leaves the fields as they were. Any exception while
	 * parsing or reading courses wipes the cached calendar and the stored courses and nulls the
	 * fields, so dataAvable fails and the caller goes to the server.
	 */
	private void doLoadTimeTableDataFromLocalStorage() {
		TimeTableDao dao = TimeTableDao.getInstance();
		String schoolCalendarDataStr = AppLocalCache.getSchoolCalendarInfo();
		if (!StringUtil.isEmpty(schoolCalendarDataStr)) {
			try {
				SchoolCalendarResult schoolCalendarData = new GsonBuilder()
						.create().fromJson(schoolCalendarDataStr,
								SchoolCalendarResult.class);
				currentSchoolClendar = schoolCalendarData
						.getCurrentSchoolCalendar();
				allSchoolCalendarList = schoolCalendarData
						.getSchoolCalendarlist();
				List<Course> courseList = dao.getCourseList(
						currentSchoolClendar.getYear(),
						currentSchoolClendar.getTerm());
				allCourseList = genCourseListCategoryByWeekDay(courseList);
				selectedSchoolCalendar = currentSchoolClendar;
			} catch (Exception e) {
				AppLocalCache.saveSchoolCalendarInfo("");
				dao.clear();

				selectedSchoolCalendar = null;
				currentSchoolClendar = null;
				allSchoolCalendarList = null;
				allCourseList = null;
			}
		}
	}

	/**
	 * Fetches the calendar and then the current term's courses, and saves both before updating the
	 * fields. If either request throws, nothing is saved and the fields keep their previous
	 * values.
	 */
	private void doLoadTimeTableDataFromServer() throws BizFailure,
			ZYException {
		User user = App.getCurrentUser();
		boolean isStudent = user.isStudent();
		String stuCode = isStudent ? user.getCode() : null;
		String teaCode = !isStudent ? user.getCode() : null;
		TimeTableDao dao = TimeTableDao.getInstance();

		SchoolCalendarResult schoolCalendarData = TimeTableBiz
				.getSchoolCalendarData(stuCode, teaCode);
		// This local deliberately shadows the field, which is only assigned once persistence has
		// finished.
		SchoolCalendar currentSchoolClendar = schoolCalendarData
				.getCurrentSchoolCalendar();
		List<Course> courseList = TimeTableBiz.getCourseList(
				currentSchoolClendar.getYear(),
				currentSchoolClendar.getTerm(), stuCode, teaCode);

		String schoolCalendarDataStr = new GsonBuilder().create().toJson(
				schoolCalendarData);
		AppLocalCache.saveSchoolCalendarInfo(schoolCalendarDataStr);
		// The DAO is cleared before saving, so it holds just the current term's courses.
		dao.clear();
		dao.saveCourseList(courseList, currentSchoolClendar.getYear(),
				currentSchoolClendar.getTerm());

		this.currentSchoolClendar = currentSchoolClendar;
		this.allSchoolCalendarList = schoolCalendarData.getSchoolCalendarlist();
		allCourseList = genCourseListCategoryByWeekDay(courseList);
		selectedSchoolCalendar = this.currentSchoolClendar;
	}

	/**
	 * Computes today's week for the selected term, rebuilds the week strip and shows that week.
	 */
	private void initOrUpdateTimeTableView() {

		currentWeekNum = TimeTableUtil.calculateCurrentWeek(
				selectedSchoolCalendar.getClassStartDateValue(),
				selectedSchoolCalendar.getWeeks());

		initOrUpdateWeekCellData();
		switchWeek(currentWeekNum);

		tvCourseYearTerm.setText(selectedSchoolCalendar.getYearTerm());
		tvCourseWeek
				.setText(getString(R.string.course_week, currentWeekNum));

		// From here on the header's week strip and term popup respond to taps.
		timeTableDataEnable = true;
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.tv_course_cell_header_left:
			finish();
			break;
		case R.id.ll_course_cell_header_center:
			expandOrCollapseWeedListIndicator();
			break;
		case R.id.tv_course_cell_header_right:
			// The week strip is collapsed first so it is not left open behind the term window.
			if (isWeedListIndicatorExpanded)
				expandOrCollapseWeedListIndicator();
			showSchoolCalendarListWindow(v);
			break;
		case R.id.iv_question:
			showQuestionDialog();
			break;
		// Taps on either of these views hide the course detail overlay.
		case R.id.view_course_cell_gone1:
		case R.id.view_course_cell_gone2:
			cellDetailView.setGone();
			break;
		}
	}

	/**
	 * Expanding slides the course grid down by 90 dp to reveal the week strip, rotates the arrow
	 * 180 degrees and shows the overlay view. Collapsing reverses this and also returns the grid
	 * and the strip selection to the current week.
	 */
	private void expandOrCollapseWeedListIndicator() {
		if (!timeTableDataEnable)
			return;
		if (isWeedListIndicatorExpanded) {
			ObjectAnimator
					.ofFloat(llCourseCellContainer, "translationY",
							DensityUtil.dip2px(TimeTableActivity.this, 90), 0)
					.setDuration(500).start();

			ObjectAnimator.ofFloat(ivCourseCellArrow, "rotation", 180, 0)
					.setDuration(500).start();
			view.setVisibility(View.GONE);
			switchWeek(currentWeekNum);
			weeksAdapter.setSelectedWeek(currentWeekNum);
			weeksAdapter.notifyDataSetChanged();
			isWeedListIndicatorExpanded = false;
		} else {
			ObjectAnimator
					.ofFloat(llCourseCellContainer, "translationY", 0,
							DensityUtil.dip2px(TimeTableActivity.this, 90))
					.setDuration(500).start();

			ObjectAnimator.ofFloat(ivCourseCellArrow, "rotation", 0, 180)
					.setDuration(500).start();
			view.setVisibility(View.VISIBLE);
			isWeedListIndicatorExpanded = true;
		}
	}

	private void showSchoolCalendarListWindow(View v) {
		if (!timeTableDataEnable)
			return;
		// Items are added in list order, so the clicked position indexes allCourseList's term list
		// directly in onActionItemClick. The selected term is checked and the current term gets a
		// name suffix.
		List<ActionItem> items = new ArrayList<ActionItem>();
		for (SchoolCalendar sc : allSchoolCalendarList) {
			App.Logger.e("DEVLOG", "sc");
			ActionItem item = new ActionItem(sc.getYearTerm());
			if (selectedSchoolCalendar.equals(sc))
				item.setSelected(true);
			if (currentSchoolClendar.equals(sc))
				item.setName(item.getName() + "(当前)");
			items.add(item);
		}

		CommonCategoryWindow ccw = new CommonCategoryWindow(this, items) {
			@Override
			public void onActionItemClick(int position) {
				switchSchoolCanendar(allSchoolCalendarList.get(position));
			}

			// The popup is sized to two thirds of the screen width.
			protected int getCacegoryContainerWidth() {
				return App.getScreenWidth() * 2 / 3;
			}
		};
		ccw.show(v);
	}
	
	private void showPromptDailog(int resId) {
		new PromptOk(this).show(R.string.prompt, resId);
	}

	private void showQuestionDialog() {
		new PromptOk(this).show(R.string.prompt,
				R.string.timetable_question_prompt_msg);
		// Records in the local cache that the dialog was shown, which the loaders consult through
		// needPopupTimetableQuestionDialog.
		AppLocalCache.setTimetableQuestionDialogHasPopuped();
	}
}
