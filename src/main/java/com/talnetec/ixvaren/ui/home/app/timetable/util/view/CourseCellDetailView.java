/*
 * Shows the courses of one timetable cell as a swipeable pager over the screen. The layout is
 * inflated and the pager sized once, at construction, and the view starts hidden. Each
 * showCellDetailView call fades the overlay in and installs a fresh CourseCellPagerAdapter for the
 * given cell and week. Tapping either dismiss area hides it again.
 */
package com.talnetec.ixvaren.ui.home.app.timetable.util.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.ui.home.app.timetable.model.CourseCell;
import com.talnetec.ixvaren.ui.home.app.timetable.view.CourseCellPagerAdapter;

public class CourseCellDetailView extends LinearLayout {
    private Context context;

    private LinearLayout llCourseCellDetail;
    private ViewPager vpCourseCellDetail;

    private CourseCellPagerAdapter courseCellPagerAdapter;

    public CourseCellDetailView(Context context) {
        super(context);
        this.context = context;
        init();
        setVisibility(GONE);
        // Swallow clicks so they don't reach the views underneath
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    public void init() {
        // Inflated with no parent, so the content only joins this layout through the addView at
        // the end of init.
        View v = View.inflate(context, R.layout.course_cell_detail, null);
        llCourseCellDetail = (LinearLayout) v.findViewById(R.id.ll_course_cell_detail);
        v.findViewById(R.id.view_course_cell_gone1).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setGone();
            }
        });
        v.findViewById(R.id.view_course_cell_gone2).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setGone();
            }
        });
        vpCourseCellDetail = (ViewPager) v.findViewById(R.id.vp_course_cell_detail);
        // Keeps up to three pages on each side of the current one alive.
        vpCourseCellDetail.setOffscreenPageLimit(3);
        // The pager takes 70% of the screen width, e.g. a 1080 px screen gives 756 px.
        int vpwidth = (int) (App.getScreenWidth() * 7.0f / 10.0f);
        LayoutParams vplp = (LayoutParams) vpCourseCellDetail.getLayoutParams();
        // Without existing params, new ones use height -1 (match parent); otherwise only the width
        // changes.
        if (vplp == null)
            vplp = new LayoutParams(vpwidth, -1);
        else
            vplp.width = vpwidth;
        vpCourseCellDetail.setLayoutParams(vplp);
        vpCourseCellDetail.setPageMargin(50);
        addView(v);
    }

    public void setVisiable() {
        ObjectAnimator.ofFloat(this, "alpha", 0.0f, 1.0f).setDuration(500).start();
        setVisibility(VISIBLE);
    }

    public void setGone() {
        ObjectAnimator.ofFloat(this, "alpha", 1.0f, 0.0f).setDuration(500).start();
        setVisibility(GONE);
    }


    public void showCellDetailView(final CourseCell courseCell, int selectedweek) {
        // Defaults isOther to false, which leaves the course and teacher tap actions enabled.
        showCellDetailView(courseCell, selectedweek, false);
    }

    public void showCellDetailView(final CourseCell courseCell, int selectedweek, boolean isOther) {
        setVisiable();

        // Each call replaces any previous adapter, so the pages always match the latest cell and
        // week.
        courseCellPagerAdapter = new CourseCellPagerAdapter(context, courseCell, selectedweek);
        courseCellPagerAdapter.setOther(isOther);
        vpCourseCellDetail.setAdapter(courseCellPagerAdapter);
    }
}
