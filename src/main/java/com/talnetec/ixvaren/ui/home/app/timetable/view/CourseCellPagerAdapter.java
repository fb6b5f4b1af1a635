/*
 * Builds one page per course in a timetable cell and serves those pages to a ViewPager. All page
 * views are created in the constructor and kept in a list, so instantiateItem and destroyItem only
 * attach and detach them. Each page shows the course's details in week-dependent colours and lists
 * its teachers as links to UserInfoActivity. Tapping the course card opens a teaching search for
 * the course name, logging in first when no teaching token is stored. The isOther flag, set
 * through setOther, turns both tap actions off.
 */
package com.talnetec.ixvaren.ui.home.app.timetable.view;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;
import cn.ixvaren.java.utils.StringUtil;

import com.talnetec.ixvaren.AppConfig;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.ui.BaseActivity;
import com.talnetec.ixvaren.ui.home.app.timetable.model.Course;
import com.talnetec.ixvaren.ui.home.app.timetable.model.CourseCell;
import com.talnetec.ixvaren.ui.home.app.timetable.model.Teacher;
import com.talnetec.ixvaren.ui.my.UserInfoActivity;
import com.talnetec.ixvaren.ui.teaching.SearchTeachingActivity;
import com.talnetec.ixvaren.ui.teaching.biz.TeachingBiz1;
import com.talnetec.ixvaren.ui.teaching.pref.TeachingPreference;

import java.util.ArrayList;
import java.util.List;

public class CourseCellPagerAdapter extends PagerAdapter {
    private Context context;
    private List<View> views;
    private boolean isOther;
    /**
     * Shared by every page's card. It reads the Course that getCourseCellView stored as the card's
     * tag. It does nothing when isOther is set or when AppConfig.IS_SUPPORT_TIMETABLE_TO_TEACHING
     * is false.
     */
    private View.OnClickListener onClickCourseCardListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isOther) {
                return;
            }
            if (!AppConfig.IS_SUPPORT_TIMETABLE_TO_TEACHING) {
                return;
            }
            final Course course = (Course) v.getTag();
            // An empty stored token triggers a login before navigating; otherwise the search opens
            // at once.
            if (StringUtil.isEmpty(TeachingPreference.getToken())) {
                loginForTeaching(course.getName());
            } else {
                goToSearchCourseActivity(course.getName());
            }
        }
    };

    public CourseCellPagerAdapter(Context context, CourseCell courseCell, int selectedweek) {
        this.context = context;
        // Pages are built only once, here, so a different cell or week needs a new adapter, as
        // CourseCellDetailView creates on each show.
        views = getCourseCellView(courseCell, selectedweek);
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Page keys are the views themselves, as returned by instantiateItem.
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The view stays in the list, so instantiateItem can add the same instance back when the
        // page returns.
        container.removeView(views.get(position));
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = views.get(position);
        container.addView(view);
        return view;
    }

    private List<View> getCourseCellView(final CourseCell courseCell, int selectedweek) {
        List<View> views = new ArrayList<View>();
        // An empty course list yields zero pages.
        int couserCellLenth = courseCell.getCourseList().size();
        for (int i = 0; i < couserCellLenth; i++) {
            final Course course = courseCell.getCourseList().get(i);
            View partialView = View.inflate(context, R.layout.page_item_course_cell_detail, null);
            // Background and text colours both depend on selectedweek, so one course is styled
            // differently depending on the week being viewed.
            partialView.setBackgroundResource(course.getCourseBgRes(selectedweek));


            ((TextView) partialView.findViewById(R.id.tv_cell_name))
                    .setSelected(course.isNeedLearnAtSelectedWeek(selectedweek));
            ((TextView) partialView.findViewById(R.id.tv_cell_rootname))
                    .setSelected(course.isNeedLearnAtSelectedWeek(selectedweek));
            ((TextView) partialView.findViewById(R.id.tv_cell_teacher_name))
                    .setSelected(course.isNeedLearnAtSelectedWeek(selectedweek));
            ((TextView) partialView.findViewById(R.id.tv_cell_time))
                    .setSelected(course.isNeedLearnAtSelectedWeek(selectedweek));
            ((TextView) partialView.findViewById(R.id.tv_cell_clazzname))
                    .setSelected(course.isNeedLearnAtSelectedWeek(selectedweek));

            TextView tvCourseName = (TextView) partialView.findViewById(R.id.tv_course_cell_name);
            tvCourseName.setText(course.getName());
            tvCourseName.setTextColor(course.getTextColor(selectedweek));
            TextView tvRoomName = (TextView) partialView.findViewById(R.id.tv_course_cell_rootname);
            tvRoomName.setText(course.getRoomName());
            tvRoomName.setTextColor(course.getTextColor(selectedweek));
            TextView tvTeacherName = (TextView) partialView.findViewById(R.id.tv_teacher_name);
            // Cleared first because the teachers are appended one by one below.
            tvTeacherName.setText("");
            int teachLength = course.getTeacherList().size();
            for (int j = 0; j < teachLength; j++) {
                Teacher teacher = course.getTeacherList().get(j);
                // Each teacher becomes "name >", with the whole text clickable. Teachers are
                // separated by newlines, so two teachers give "A >\nB >" with no trailing newline.
                SpannableString ss2 = new SpannableString(teacher.getName() + " >");
                ClickableSpan clickableSpan = new TeacherClickableSpan(teacher, course.getTextColor(selectedweek));
                ss2.setSpan(clickableSpan, 0, ss2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // LinkMovementMethod routes taps on the TextView to the ClickableSpan. It is set
                // inside the loop, so a course with no teachers leaves it unset.
                tvTeacherName.setMovementMethod(LinkMovementMethod.getInstance());
                tvTeacherName.append(ss2);
                if (j != teachLength - 1) {
                    tvTeacherName.append("\n");
                }
            }

            TextView tvWeeksClassnums = (TextView) partialView.findViewById(R.id.tv_course_cell_weeks_classNums);
            tvWeeksClassnums.setText(context.getString(R.string.course_cell_weeks_classnums, course.getWeeks(), course.getClassNums()));
            tvWeeksClassnums.setTextColor(course.getTextColor(selectedweek));
            TextView tvclazzName = (TextView) partialView.findViewById(R.id.tv_course_cell_clazzname);
            tvclazzName.setText(course.getClazzNames());
            tvclazzName.setTextColor(course.getTextColor(selectedweek));

            LinearLayout llCourseClick = (LinearLayout) partialView.findViewById(R.id.ll_course);
            // The tag is how the shared card listener learns which course was tapped.
            llCourseClick.setTag(course);

            llCourseClick.setOnClickListener(onClickCourseCardListener);
            views.add(partialView);
        }
        return views;
    }

    /**
     * Link span for one teacher. It opens UserInfoActivity with the teacher's code unless isOther
     * is set, and it draws in the course's week-dependent colour.
     */
    private class TeacherClickableSpan extends ClickableSpan {
        private Teacher teacher;
        private int color;

        public TeacherClickableSpan(Teacher teacher, int color) {
            this.teacher = teacher;
            this.color = color;
        }

        @Override
        public void onClick(View widget) {
            if (isOther) {
                return;
            }
            Intent intent = new Intent(context, UserInfoActivity.class);
            intent.putExtra("key_user_code", teacher.getCode());
            context.startActivity(intent);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Only the colour is set and super is not called, so the default link colour and
            // underline of ClickableSpan are not applied.
            ds.setColor(color);
        }
    }

    private void loginForTeaching(final String courseName) {
        // The context must be a BaseActivity, because its loading view is passed to the task; any
        // other Context throws ClassCastException here.
        new BizDataAsyncTask<Void>(((BaseActivity) context).getSimpleLoadingView()) {

            @Override
            protected Void doExecute() throws ZYException, BizFailure {
                // The new token is saved so that later card taps skip this login.
                String token = TeachingBiz1.login().getToken();
                TeachingPreference.saveToken(token);
                return null;
            }

            @Override
            protected void onExecuteSucceeded(Void data) {
                // Navigation happens in this callback rather than in doExecute, after the token
                // has been saved.
                goToSearchCourseActivity(courseName);
            }
        }.execute();
    }

    private void goToSearchCourseActivity(String courseName) {
        Intent intent = new Intent(context, SearchTeachingActivity.class);
        // The course name is passed to SearchTeachingActivity under key_string.
        intent.putExtra("key_string", courseName);
        context.startActivity(intent);
    }

    /**
     * Both the card listener and the teacher spans read this flag at tap time, so a change also
     * affects pages already built.
     */
    public void setOther(boolean other) {
        isOther = other;
    }
}
