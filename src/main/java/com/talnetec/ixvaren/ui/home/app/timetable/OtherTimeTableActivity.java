/*
 * Shows a read-only weekly timetable for the student or staff code passed in the launching intent.
 * onCreate sizes the grid cells and builds the static views, then a background load fetches the
 * current school calendar and the course list and splits the courses into seven per-weekday lists.
 * On success the current week is computed, the horizontal week strip is filled, and switchWeek
 * renders the header, the date row and the course grid. Most rendering reads the shared
 * currentSelectedWeekNum, so it must be set before any cells are rebuilt. Tapping the header
 * centre slides the week strip in or out.
 */
package com.talnetec.ixvaren.ui.home.app.timetable;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ixvaren.android.utils.DensityUtil;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;
import cn.ixvaren.java.utils.DatetimeUtil;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.TimeTableBiz;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.ui.BaseActivity;
import com.talnetec.ixvaren.ui.home.app.timetable.model.Course;
import com.talnetec.ixvaren.ui.home.app.timetable.model.CourseCell;
import com.talnetec.ixvaren.ui.home.app.timetable.model.SchoolCalendar;
import com.talnetec.ixvaren.ui.home.app.timetable.model.WeekCell;
import com.talnetec.ixvaren.ui.home.app.timetable.util.TimeTableUtil;
import com.talnetec.ixvaren.ui.home.app.timetable.util.view.CourseCellDetailView;
import com.talnetec.ixvaren.ui.home.app.timetable.view.WeekAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class OtherTimeTableActivity extends BaseActivity {

    /**
     * Number of lesson rows in the side column; buildWeekData uses half of it as the count of
     * two-lesson slots per day.
     */
    public static final int MAX_LESSON_NUM = 12;
    // 列宽
    private int cellWidth;
    // 行高
    private int cellHeight;
    // 当前周
    private int currentSelectedWeekNum;
    // 现在周
    private int currentWeekNum;

    /**
     * Shared by updateDateIndicatorView, which overwrites its time on every use, so no value from
     * an earlier call is kept.
     */
    private Calendar calendar = Calendar.getInstance();

    // 界面元素
    private TextView tvCourseWeek;
    private TextView tvCourseYearTerm;

    // 自定义头部元素 Begin
    private LinearLayout llDateIndicatorContainer;
    private RelativeLayout rlCourseCellContainer;
    private LinearLayout llLessonIndicatorContainer;
    private LinearLayout llCourseCellContainer;
    private RecyclerView rvWeeks;
    private ImageView ivCourseCellArrow;
    private CourseCellDetailView cellDetailView;
    /**
     * Read from the intent in onCreate and passed unchanged to both TimeTableBiz calls;
     * getStringExtra yields null when the extra is absent.
     */
    private String studentCode;
    private String staffCode;
    // 自定义头部元素 End

    // 学年学期信息
    private static SchoolCalendar currentSchoolCalendar;

    /**
     * 显示在Week列表上的数据
     */
    private List<WeekCell> weekcells = new ArrayList<>();

    /**
     * Week适配器
     */
    private WeekAdapter weeksAdapter;

    /**
     * 标记听课安排表+周次+..的容器是否显示
     */
    private boolean isllContainerVisizble = false;

    // Begin 按周的上课安排
    /**
     * 所有课程的列表的列表
     */
    private List<List<Course>> allCourseList = new ArrayList<>();
    /**
     * 课程格子的列表的列表
     */
    private List<List<CourseCell>> allCourseCellList = new ArrayList<>(); // 课格数据
    // End 按周的上课安排

    private Comparator<Course> courseComparator = new Comparator<Course>() {

        // Sorts by priority for the selected week, highest first. Because it reads
        // currentSelectedWeekNum at sort time, the same courses can sort differently per week,
        // which is why cells are regrouped on every week switch.
        @Override
        public int compare(Course lhs, Course rhs) {
            // 降序排序
            return TimeTableUtil.calculateCoursePriorityValue(rhs, currentSelectedWeekNum)
                    - TimeTableUtil.calculateCoursePriorityValue(lhs, currentSelectedWeekNum);
        }
    };

    /**
     * One listener shared by every course cell view; the cell data is recovered from the view tag
     * set in initOrUpdateCourseView.
     */
    private View.OnClickListener onClickCourseCellLis = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            CourseCell cell = (CourseCell) v.getTag();
            // Opens the overlay added in initView with the tapped cell's courses, evaluated for
            // the week currently on screen.
            cellDetailView.showCellDetailView(cell, currentSelectedWeekNum, true);

        }
    };


    /**
     * The order matters: cell sizes are computed before initOrUpdateLessonIndicatorView uses
     * cellHeight, and views are looked up before loading starts because the load callbacks write
     * to them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other_timetable);

        // Example with a 1080 px screen and a 120 px left label: cellWidth = (1080 - 120) / 7 =
        // 137 by integer division, and cellHeight = (int) (137 * 1.2) = 164.
        Intent data = getIntent();
        studentCode = data.getStringExtra("student_code");
        staffCode = data.getStringExtra("staff_code");

        // 屏幕宽度减去由课程时间... lessonview的宽度决定课格的宽度
        cellWidth = (App.getScreenWidth() -
                getResources().getDimensionPixelSize(R.dimen.timetable_left_label_width)) / 7;
        // 宽度的1.2倍为高度
        cellHeight = (int) (cellWidth * 1.2f);

        initView();

        initOrUpdateLessonIndicatorView();

        loadTimeTableData();

    }


    private void initView() {
        findViewById(R.id.tv_course_cell_header_left).setOnClickListener(this);
        findViewById(R.id.ll_course_cell_header_center).setOnClickListener(this);
        findViewById(R.id.tv_course_cell_header_right).setOnClickListener(this);
        ivCourseCellArrow = (ImageView) findViewById(R.id.iv_course_cell_arrow);

        // A null listener still marks an Android view clickable, so taps on the header area are
        // consumed here instead of reaching views beneath it.
        findViewById(R.id.re_course_cell_header).setOnClickListener(null);

        // 当前周
        tvCourseWeek = (TextView) findViewById(R.id.tv_course_week);
        tvCourseYearTerm = (TextView) findViewById(R.id.tv_course_year_term);
        // 课程安排Header
        cellDetailView = new CourseCellDetailView(this);
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        FrameLayout flContinfer = (FrameLayout) findViewById(R.id.fl_continer);
        flContinfer.addView(cellDetailView, flp);

        llLessonIndicatorContainer = (LinearLayout) findViewById(R.id.ll_lesson);
        llDateIndicatorContainer = (LinearLayout) findViewById(R.id.ll_timetable_date_indicator_container);
        rlCourseCellContainer = (RelativeLayout) findViewById(R.id.rl_course);
        rvWeeks = (RecyclerView) findViewById(R.id.rv_weeks);

        // 设置横向
        LinearLayoutManager layout = new LinearLayoutManager(this);
        layout.setOrientation(LinearLayoutManager.HORIZONTAL);
        rvWeeks.setLayoutManager(layout);


        // 听课安排表+周次+..布局
        llCourseCellContainer = (LinearLayout) findViewById(R.id.ll_course_cell_container);
    }

    /**
     * 初始化或更新课格
     */
    private void initOrUpdateCourseView() {
        // Paddings are given in dp and converted to pixels for the current screen density.
        int vpadding = DensityUtil.dip2px(this, 4);
        int hpadding = DensityUtil.dip2px(this, 3);

        // Cells are regrouped first because the grouping depends on the selected week through
        // courseComparator.
        initOrUpdateCourseCellData();

        // All old cell views are dropped before the new week's cells are added, so cells from
        // different weeks never stack.
        rlCourseCellContainer.removeAllViews();

        // The column index is the day's position in allCourseList and sets the horizontal offset.
        for (int column = 0; column < allCourseCellList.size(); column++) {
            List<CourseCell> courses = allCourseCellList.get(column);
            for (int i = 0; i < courses.size(); i++) {
                final CourseCell cell = courses.get(i);
                // Inflated without a parent; the layout params are supplied at addView.
                View v = View.inflate(this, R.layout.item_timetable_course_cell, null);
                v.setTag(cell);
                TextView cellTextView = (TextView) v.findViewById(R.id.tv_cell);

                cellTextView.setText(cell.getCellName(currentSelectedWeekNum));
                v.setOnClickListener(onClickCourseCellLis);

                cellTextView.setBackgroundResource(cell.getCellBgRes(currentSelectedWeekNum));

                cellTextView.setTextColor(cell.getTextColor(currentSelectedWeekNum));
                cellTextView.setPadding(hpadding, vpadding, hpadding, vpadding);


                // 课格的宽度和长度
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        cellWidth,
                        (cell.getEndLesson()
                                - cell.getStrtLesson() + 1) * cellHeight);
                // 左上右下方向属性
                params.setMargins(cellWidth * column,
                        (cell.getStrtLesson() - 1) * cellHeight, 0, 0);


                rlCourseCellContainer.addView(v, params);

            }
        }
    }

    /**
     * 初始化Week数据
     */
    private void initOrUpdateWeekCellData() {

        // Builds one WeekCell per teaching week, numbered from 1, each holding that week's
        // busy/free matrix.
        WeekCell indicator;
        weekcells.clear();
        for (int i = 1; i <= currentSchoolCalendar.getWeeks(); i++) {
            indicator = new WeekCell(i, buildWeekData(i));
            weekcells.add(indicator);
        }


        // The adapter is created only on the first call. Later calls just notify it, because
        // weekcells is cleared and refilled in place rather than replaced.
        if (weeksAdapter == null) {
            weeksAdapter = new WeekAdapter(this, weekcells, currentWeekNum, currentWeekNum);
            rvWeeks.setAdapter(weeksAdapter);
            weeksAdapter.setOnItemClickListener(new WeekAdapter.OnItemClickListener() {
                // Adapter positions start at 0 and weeks start at 1, hence the +1 both for the
                // selection and for switchWeek.
                @Override
                public void itemClickLstener(View v, int position) {
                    // 设置当前的Week
                    weeksAdapter.setSelectedWeek(position + 1);
                    weeksAdapter.notifyDataSetChanged();
                    // 切换Week
                    switchWeek(position + 1);
                }
            });
        } else {
            weeksAdapter.notifyDataSetChanged();
        }


    }

    /**
     * 切换成周数为weekNum的课程
     *
     * @param weekNum
     */
    private void switchWeek(int weekNum) {
        // Stored first because setHeaderText, the date row and the comparator used while
        // rebuilding cells all read this field.
        currentSelectedWeekNum = weekNum;

        setHeaderText(currentSelectedWeekNum);

        updateDateIndicatorView();
        initOrUpdateCourseView();
    }

    /**
     * 根据weekNum设置头部的当前周等的字样
     */
    private void setHeaderText(int weekNum) {
        // For the current week the header shows year and term. For any other week the year-term
        // label turns into a "back to current week" prompt and both views enter the selected
        // state.
        if (currentWeekNum == weekNum) { // 设置头部当前周等的字样
            tvCourseWeek.setSelected(false);
            tvCourseYearTerm.setSelected(false);
            tvCourseYearTerm.setText(getString(R.string.course_year_term, currentSchoolCalendar.getYear(), currentSchoolCalendar.getTerm()));

            tvCourseWeek.setText(getString(R.string.course_week, weekNum));
        } else { // 切换至当前周
            tvCourseWeek.setSelected(true);
            tvCourseYearTerm.setSelected(true);
            tvCourseYearTerm.setText(getString(R.string.course_back_current_week));
            tvCourseWeek.setText(getString(R.string.course_week, weekNum));

        }
    }

    /**
     * 根据weekNum设置周的安排
     *
     * @param weekNum
     * @return
     */
    private int[][] buildWeekData(int weekNum) {
        // Result is 7 days by 6 two-lesson slots; a 1 marks a slot where some course that meets in
        // weekNum occupies either of its lessons. Example: r = 4 checks lessons 5 and 6 and writes
        // slot 2. It relies on allCourseList holding seven day lists, which only exists after
        // loading succeeds.
        int[][] week = new int[7][MAX_LESSON_NUM / 2];
        for (int c = 0; c < week.length; c++) {
            for (int r = 0; r < MAX_LESSON_NUM - 2; r += 2) {
                // 需要循环判断到星期天
                for (Course course : allCourseList.get(c)) {
                    if (course.isNeedLearnAtSelectedWeek(weekNum)) {

                        if (course.isNeedlearnAtSelectedLesson(r + 1)
                                || course.isNeedlearnAtSelectedLesson(r + 2)) {
                            week[c][r / 2] = 1; // 设置有无课
                            // One matching course is enough to mark the slot, so the rest of the
                            // day's courses are skipped.
                            break;
                        }

                    }
                }

            }
        }
        return week;
    }

    /**
     * 初始化日期指示器
     * 当切换到当前周时，日期表的加粗颜色也跟着改变
     */
    private void updateDateIndicatorView() {

        // Start of the selected week is class start plus whole weeks; for week 3 that is the start
        // date plus 14 days.
        long strt = currentSchoolCalendar.getClassStartDateValue() + (currentSelectedWeekNum - 1) * DateUtils.WEEK_IN_MILLIS;

        calendar.setTimeInMillis(strt);
        // 加1是因为calendar.get(Calendar.MONTH)是从0开始的，即0表示1月份
        int month = calendar.get(Calendar.MONTH) + 1;

        // Child 0 is the month label, and children 1 to 7 are the day columns. The month shown is
        // that of the week's first day, even if the week runs into the next month.
        TextView tvDateText = (TextView) llDateIndicatorContainer.getChildAt(0);
        tvDateText.setText((month + "" + "\n" + "月"));
        for (int i = 1; i <= 7; i++) {
            View v = llDateIndicatorContainer.getChildAt(i);
            TextView tvDate = (TextView) v.findViewById(R.id.tv_label);
            TextView tvWeekName = (TextView) v.findViewById(R.id.tv_value);
            // 可以根据Calendar.SUNDAY的值动态确定，目前获取日历上周与Week的对应关系
            tvDate.setText(TimeTableUtil.getWeekdayName(i));
            // Day i of the week lies (i - 1) days after the week start.
            long currentDay = strt + (i - 1) * DateUtils.DAY_IN_MILLIS;
            // 今天则选中
            if (DatetimeUtil.isToday(currentDay)) {
                // Only the column for today is selected, so when viewing another week no column is
                // highlighted.
                v.setSelected(true);
            } else {
                v.setSelected(false);
            }
            calendar.setTimeInMillis(currentDay);
            tvWeekName.setText(calendar.get(Calendar.DAY_OF_MONTH) + "日");
        }
    }

    /**
     * 初始化或更新所有课格数据
     */
    private void initOrUpdateCourseCellData() {
        // Keeps index alignment with allCourseList: entry n holds the cells for day n.
        allCourseCellList.clear();
        for (List<Course> courses : allCourseList) {
            allCourseCellList.add(genOneDayCourseCellData(courses));
        }
    }

    /**
     * 生成一天的课格数据
     *
     * @param courses
     * @return 返回一组课格数据
     */
    private List<CourseCell> genOneDayCourseCellData(
            List<Course> courses) {
        // The courses are copied so that sorting and removal leave allCourseList untouched.
        List<CourseCell> cellData = new ArrayList<CourseCell>();
        List<Course> tempCourse = new ArrayList<Course>();

        tempCourse.addAll(courses);

        // 降序排序
        Collections.sort(tempCourse, courseComparator);

        // 把节次相同的课程合并到同一课格
        while (tempCourse.size() > 0) {
            // Greedy grouping: the highest-priority remaining course starts a cell, and every
            // other course with the same lesson span joins it. Each cell therefore leads with its
            // highest-priority course. An empty day yields an empty list.
            CourseCell cell = new CourseCell();
            Course course = tempCourse.get(0);
            cell.addCourse(course);
            tempCourse.remove(0);

            // Removal goes through the iterator so the list can shrink while it is being scanned.
            Iterator<Course> it = tempCourse.iterator();
            while (it.hasNext()) {
                Course d = it.next();

                if (course.hasSameLesson(d)) {
                    cell.addCourse(d);
                    it.remove();
                }
            }

            cellData.add(cell);
        }
        return cellData;
    }


    /**
     * 初始化调课时间表侧栏（第几节课，从早到晚到排）
     */
    private void initOrUpdateLessonIndicatorView() {
        // Labels 1 to 12 are each cellHeight tall, matching the top offsets used for course cells
        // in initOrUpdateCourseView.
        llLessonIndicatorContainer.removeAllViews();

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, cellHeight);

        for (int i = 1; i <= MAX_LESSON_NUM; i++) {
            TextView lesson = new TextView(this);
            lesson.setGravity(Gravity.CENTER);
            lesson.setText(i + "");
            llLessonIndicatorContainer.addView(lesson, params);
        }
    }

    /**
     * 加载某一届学年、某一学期的调课表
     */
    private void loadTimeTableData() {

        // doExecute fetches the calendar and then that term's courses. Its returned day lists
        // reach onExecuteSucceeded, and onPostExecute receives the overall success flag.
        new BizDataAsyncTask<List<List<Course>>>(this.getSimpleLoadingView()) {

            @Override
            protected List<List<Course>> doExecute() throws ZYException, BizFailure {
                // 获得当前学年学期
                currentSchoolCalendar = TimeTableBiz.getSchoolCalendarData(studentCode, staffCode).getCurrentSchoolCalendar();

                List<Course> list = TimeTableBiz.getCourseList(currentSchoolCalendar.getYear(),
                        currentSchoolCalendar.getTerm(), studentCode, staffCode);
                List<List<Course>> daysCourseList = new ArrayList<List<Course>>();
                // 把每天的课程分离到列表中
                for (int day = 0; day < 7; day++) {
                    List<Course> dayCourseList = new ArrayList<Course>();
                    Iterator<Course> it = list.iterator();
                    while (it.hasNext()) {
                        Course course = it.next();
                        if (course.getWeekday() == day + 1) {
                            dayCourseList.add(course);
                            it.remove();
                        }
                    }

                    daysCourseList.add(dayCourseList);
                }


                return daysCourseList;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                super.onPostExecute(success);
                // 加载数据后设定当前学年学期
                if (currentSchoolCalendar != null) {
                    tvCourseYearTerm.setText(getString(R.string.course_year_term, currentSchoolCalendar.getYear(), currentSchoolCalendar
                            .getTerm()));
                }
                tvCourseWeek.setText(getString(R.string.course_week,
                        currentWeekNum));

                // Without data no timetable can be drawn, so the activity closes.
                if (!success) { // 无法正常显示课程表，退出该Activity
                    finish();
                }
            }

            @Override
            protected void onExecuteSucceeded(List<List<Course>> daysCourseList) {

                // 课程数据
                allCourseList = daysCourseList;


                // The current week is derived from the class start date and the term's week count,
                // and becomes both the strip's marked week and the first week shown.
                currentWeekNum = TimeTableUtil.calculateCurrentWeek(
                        currentSchoolCalendar.getClassStartDateValue(), currentSchoolCalendar.getWeeks());

                // The week strip is built before switchWeek so its cells exist when the grid is
                // rendered.
                initOrUpdateWeekCellData();
                // 显示当前周次的课程
                switchWeek(currentWeekNum);


            }

        }.execute();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.ll_course_cell_header_center:

                // The flag records whether the strip panel is pulled down. Hiding slides the
                // container back up by 90 dp and rotates the arrow back over 500 ms, then resets
                // both the grid and the strip selection to the current week. Showing reverses both
                // animations.
                if(isllContainerVisizble){ // 可见->隐藏

                    // 移动到原位置
                    ObjectAnimator.ofFloat(llCourseCellContainer, "translationY",
                            DensityUtil.dip2px(this, 90.0f), 0)
                            .setDuration(500)
                            .start();

                    // 旋转箭头
                    ObjectAnimator.ofFloat(ivCourseCellArrow, "rotation",
                            180, 0)
                            .setDuration(500)
                            .start();

                    // 切换到当前周
                    switchWeek(currentWeekNum);
                    // 把当前适配器中的周设置为当前周
                    weeksAdapter.setSelectedWeek(currentWeekNum);
                    //更新数据
                    weeksAdapter.notifyDataSetChanged();

                }else{ // 隐藏->可见
                    // 向下移动
                    ObjectAnimator.ofFloat(llCourseCellContainer, "translationY",
                            0, DensityUtil.dip2px(this, 90.0f))
                                    .setDuration(500)
                                    .start();

                    // 旋转箭头
                    ObjectAnimator.ofFloat(ivCourseCellArrow, "rotation",
                            0, 180)
                            .setDuration(500)
                            .start();
                }
                // Flipped after either branch, so consecutive taps alternate between showing and
                // hiding.
                isllContainerVisizble = !isllContainerVisizble;

                break;

            case R.id.tv_course_cell_header_left:
                finish();

                break;


            case R.id.tv_course_cell_header_right:
                showDialog();
                break;

            // A tap on either dimmed area closes the cell detail overlay.
            case R.id.view_course_cell_gone1:
            case R.id.view_course_cell_gone2:
                // 点黑色区域隐藏课格具体信息
                cellDetailView.setGone();
                break;
        }
    }

    /**
     * 弹出AlertDialog,有快捷方式添加的操作。
     */
    private void showDialog() {
        // Builds a list dialog with a single shortcut entry and shows it at once.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setItems(new String[]{getString(R.string.course_add_shortcut)}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();

    }
}
