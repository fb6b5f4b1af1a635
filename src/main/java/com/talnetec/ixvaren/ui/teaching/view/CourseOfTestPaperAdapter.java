/*
 * Lists a course's test-paper lessons, with the same test-paper icon and the lesson's title in
 * each row. A tap opens LearnLessonActivity with the course id, the tapped lesson and the whole
 * lesson list, each lesson value serialized to JSON with one shared Gson. setLessons supplies the
 * rows and setCourseResult supplies the course; the course must be set before any row is tapped,
 * because the click handler reads its id.
 */
package com.talnetec.ixvaren.ui.teaching.view;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.ui.teaching.learn.LearnLessonActivity;
import com.talnetec.ixvaren.ui.teaching.model.TCourseResult;
import com.talnetec.ixvaren.ui.teaching.model.TLesson;

import java.util.ArrayList;
import java.util.List;

/**
 * 课程试卷适配器
 */
public class CourseOfTestPaperAdapter extends BaseAdapter {
    private Context context;
    private List<TLesson> lessons;
    private TCourseResult courseResult;
    private Gson gson = new GsonBuilder().create();

    public CourseOfTestPaperAdapter(Context context) {
        this.context = context;
        lessons = new ArrayList<TLesson>();
    }

    /**
     * Only the reference is swapped and notifyDataSetChanged is not called, so the caller has to
     * refresh the list view itself; a null list would make getCount throw.
     */
    public void setLessons(List<TLesson> lessons) {
        this.lessons = lessons;
    }

    @Override
    public int getCount() {
        return lessons.size();
    }

    @Override
    public Object getItem(int position) {
        return lessons.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_metrail_type,
                    null);
            viewHolder = new ViewHolder(convertView);
            // The holder is stored under a resource-id key so that a second key can hold the row's
            // lesson on the same view.
            convertView.setTag(R.string.convertview_viewholder_tag, viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag(R.string.convertview_viewholder_tag);
        }

        TLesson tLesson = lessons.get(position);

        viewHolder.ivFileTypeIcon.setImageResource(R.drawable.lesson_icon_test_paper);
        viewHolder.tvFileTitle.setText(tLesson.getTitle());

        // The lesson tag is rewritten on every bind because recycled rows show different
        // positions; the shared listener reads it back to know which lesson was tapped.
        convertView.setTag(R.string.convertview_clicklistener_tag, tLesson);
        convertView.setOnClickListener(click);

        return convertView;
    }

    class ViewHolder {
        ImageView ivFileTypeIcon;
        TextView tvFileTitle;

        public ViewHolder(View convertView) {
            ivFileTypeIcon = (ImageView) convertView.findViewById(R.id.iv_file_type_icon);
            tvFileTitle = (TextView) convertView.findViewById(R.id.tv_file_title);
        }
    }

    /**
     * One listener instance serves every row and gets its lesson only from the tag of the clicked
     * view.
     */
    private View.OnClickListener click = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            TLesson tLesson = (TLesson) v.getTag(R.string.convertview_clicklistener_tag);

            Intent intent = new Intent(context, LearnLessonActivity.class);
            // Throws if setCourseResult was not called before the click, since courseResult is
            // dereferenced here.
            intent.putExtra("tcourse_id", courseResult.getCourse().getId());
            intent.putExtra("tlesson_json", gson.toJson(tLesson));
            // The full list is sent along with the tapped lesson, so the opened screen receives
            // every lesson, not only this one.
            intent.putExtra("tlesson_list_json", gson.toJson(lessons));
            context.startActivity(intent);
        }
    };

    public void setCourseResult(TCourseResult courseResult) {
        this.courseResult = courseResult;
    }

}
