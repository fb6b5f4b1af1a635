/*
 * Feeds a RecyclerView with one item per week. Each item shows a label with an enlarged week
 * number and a bitmap that WeekCellUtil draws from that week's cell grid. Items are highlighted by
 * comparing 1-based positions with selectedWeek and currentWeek. Taps are passed, with their
 * position, to the listener set through setOnItemClickListener.
 */
package com.talnetec.ixvaren.ui.home.app.timetable.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.ui.home.app.timetable.model.WeekCell;
import com.talnetec.ixvaren.ui.home.app.timetable.util.WeekCellUtil;

import java.util.List;

public class WeekAdapter extends RecyclerView.Adapter<WeekAdapter.WeekViewHolder> {
    private List<WeekCell> weekcells;
    private Context context;
    private OnItemClickListener onItemClickListener;
    private int selectedWeek;
    private int currentWeek;

    public WeekAdapter(Context context, List<WeekCell> weekcells, int selectedWeek, int currentWeek) {
        this.weekcells = weekcells;
        this.context = context;
        this.selectedWeek = selectedWeek;
        this.currentWeek = currentWeek;
    }

    @Override
    public int getItemCount() {
        return weekcells.size();
    }

    @Override
    public void onBindViewHolder(WeekViewHolder vh, final int position) {
        // Highlighting compares position + 1, not getWeekNumber, so selectedWeek and currentWeek
        // count from 1 by list position.
        int week = position + 1;
        String weekName = "第" + weekcells.get(position).getWeekNumber() + "周";
        SpannableString ss = new SpannableString(weekName);
        // The span covers the digits between the first and last characters. Week 5 gives a
        // 3-character label and span [1,2); week 12 gives 4 characters and span [1,3).
        if (weekName.length() == 3) {
            ss.setSpan(new AbsoluteSizeSpan(20, true), 1, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);// 设置字体大小 true表示单位是dp
        } else {
            ss.setSpan(new AbsoluteSizeSpan(20, true), 1, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);// 设置字体大小 true表示单位是dp
        }
        vh.tvName.setText(ss);

        int[][] wcells = weekcells.get(position).getWeekdatas();
        // A new bitmap is generated on every bind, including when a recycled holder is rebound.
        Bitmap bitmap = WeekCellUtil.getSyllabusBitmap(context, wcells);
        vh.ivWeekcell.setImageBitmap(bitmap);
        int drawableRes;
        // Selected takes priority when selected and current are the same week. Any other week gets
        // a transparent background, which also clears a highlight left on a recycled holder.
        if (week == selectedWeek) {
            drawableRes = R.drawable.item_timetable_selected_week_bg;
        } else if (week == currentWeek) {
            drawableRes = R.drawable.item_timetable_current_week_bg;
        } else {
            drawableRes = R.drawable.transparent;
        }
        vh.itemView.setBackgroundResource(drawableRes);
        // setOnItemClickListener must be called before any item is tapped, because the listener is
        // used without a null check.
        vh.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClickListener.itemClickLstener(v, position);
            }
        });
    }

    @Override
    public WeekViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_timetable_weeks, parent, false);
        return new WeekViewHolder(view);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    public interface OnItemClickListener {
        void itemClickLstener(View view, int position);
    }

    public class WeekViewHolder extends RecyclerView.ViewHolder {
        TextView tvName;
        ImageView ivWeekcell;

        public WeekViewHolder(View itemView) {
            super(itemView);
            tvName = (TextView) itemView.findViewById(R.id.tv_week);
            ivWeekcell = (ImageView) itemView.findViewById(R.id.iv_weekcell);
        }
    }

    public int getSelectedWeek() {
        return selectedWeek;
    }

    public void setSelectedWeek(int selectedWeek) {
        // Only the field changes here. Items already on screen keep their old background until
        // rebound, e.g. after notifyDataSetChanged.
        this.selectedWeek = selectedWeek;
    }

    public int getCurrentWeek() {
        return currentWeek;
    }

    public void setCurrentWeek(int currentWeek) {
        this.currentWeek = currentWeek;
    }

}
