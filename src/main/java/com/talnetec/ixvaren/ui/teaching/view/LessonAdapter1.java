/*
 * Renders a course outline of TLesson1 entries whose getItemType already returns an int code,
 * which is used directly as the ListView view type. Chapter, unit and lesson rows each get their
 * own layout. Titles are shown as they are, and a lesson row is coloured c1 when its id equals the
 * course's last-studied id, c2 otherwise. Tapping a lesson row opens LearnLessonActivity1 and
 * passes the course and lesson objects themselves as intent extras, with no enrolment check.
 * setCourse must be called before lesson rows are bound or tapped.
 */
package com.talnetec.ixvaren.ui.teaching.view;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.ui.teaching.learn.LearnLessonActivity1;
import com.talnetec.ixvaren.ui.teaching.model.TCourse1;
import com.talnetec.ixvaren.ui.teaching.model.TLesson1;

import java.util.List;

public class LessonAdapter1 extends BaseAdapter {

    private Context context;
    private List<TLesson1> lessonList;
    private TCourse1 course;
    private Gson gson = new GsonBuilder().create();

    public LessonAdapter1(List<TLesson1> lessonList, Context context) {
        this.lessonList = lessonList;
        this.context = context;
    }

    @Override
    public int getCount() {
        return lessonList.size();
    }

    @Override
    public Object getItem(int position) {
        return lessonList.get(position);
    }


    @Override
    public int getItemViewType(int position) {
        // The codes come from TLesson1 and must fall in 0 to 2 to fit getViewTypeCount.
        return lessonList.get(position).getItemType();
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int viewType = getItemViewType(position);

        ViewHolderLesson viewHolderLesson = null;
        ViewHolderUnit viewHolderUnit = null;
        ViewHolderChapter viewHolderChapter = null;

        // 0: 章, 1: 单元, 2: 课时
        if (convertView == null) {
            // The cases use the TLesson1 constants, so the layout chosen here and the holder cast
            // below both depend on those values matching the codes returned by getItemType.
            switch (viewType) {
                case TLesson1.ITEM_TYPE_CHAPTER:
                    convertView = View.inflate(context, R.layout.item_lesson_type_chapter,
                            null);
                    viewHolderChapter = new ViewHolderChapter(convertView);
                    convertView.setTag(R.string.convertview_viewholder_tag, viewHolderChapter);
                    break;
                case TLesson1.ITEM_TYPE_UNIT:
                    convertView = View.inflate(context, R.layout.item_lesson_type_unit, null);
                    viewHolderUnit = new ViewHolderUnit(convertView);
                    convertView.setTag(R.string.convertview_viewholder_tag, viewHolderUnit);
                    break;
                case TLesson1.ITEM_TYPE_LESSON:
                    convertView = View.inflate(context, R.layout.item_lesson_type_lesson,
                            null);
                    viewHolderLesson = new ViewHolderLesson(convertView);
                    convertView.setTag(R.string.convertview_viewholder_tag, viewHolderLesson);
                    break;
            }

        } else {
            switch (viewType) {
                case TLesson1.ITEM_TYPE_CHAPTER:
                    // A recycled view always comes from the same view type, so the cast matches
                    // the holder stored when it was inflated.
                    viewHolderChapter = (ViewHolderChapter) convertView.getTag(R.string.convertview_viewholder_tag);
                    break;
                case TLesson1.ITEM_TYPE_UNIT:
                    viewHolderUnit = (ViewHolderUnit) convertView.getTag(R.string.convertview_viewholder_tag);
                    break;
                case TLesson1.ITEM_TYPE_LESSON:
                    viewHolderLesson = (ViewHolderLesson) convertView.getTag(R.string.convertview_viewholder_tag);
                    break;
            }
        }


        TLesson1 tLesson = lessonList.get(position);

        switch (viewType) {
            case TLesson1.ITEM_TYPE_CHAPTER:
                viewHolderChapter.tvTitle.setText(tLesson.getTitle());
                break;
            case TLesson1.ITEM_TYPE_UNIT:
                viewHolderUnit.tvTitle.setText(tLesson.getTitle());
                break;
            case TLesson1.ITEM_TYPE_LESSON:
                // Throws if setCourse was not called or the lesson id is null, since both are
                // dereferenced; both branches set a colour so that recycled rows do not keep a
                // stale highlight.
                if (tLesson.getId().equals(course.getLastStudyId())) {
                    viewHolderLesson.tvTitle.setTextColor(context.getResources().getColor(R.color.c1));
                } else {
                    viewHolderLesson.tvTitle.setTextColor(context.getResources().getColor(R.color.c2));
                }
                viewHolderLesson.tvTitle.setText(tLesson.getTitle());
                viewHolderLesson.ivTypeIcon.setImageResource(tLesson.getLessonTypeIcon());
                break;
        }

        // The lesson is kept on the view so the shared listener knows which row was tapped.
        convertView.setTag(R.string.convertview_clicklistener_tag, tLesson);
        convertView.setOnClickListener(onClick);
        return convertView;
    }

    private android.view.View.OnClickListener onClick = new android.view.View.OnClickListener() {

        @Override
        public void onClick(View v) {
            TLesson1 tLesson = (TLesson1) v.getTag(R.string.convertview_clicklistener_tag);

            // The int codes are compared with ==, so no string matching is involved here.
            if (tLesson.getItemType() == TLesson1.ITEM_TYPE_LESSON) {
                Intent intent = new Intent(context, LearnLessonActivity1.class);
                // The course and lesson go in as objects, so both types must be serializable or
                // parcelable for Intent.putExtra to accept them.
                intent.putExtra("tcourse", course);
                intent.putExtra("tlesson", tLesson);
                context.startActivity(intent);
            }
        }
    };

    public void setCourse(TCourse1 course) {
        this.course = course;
    }

    private class ViewHolderChapter {
        TextView tvTitle;

        public ViewHolderChapter(View convertView) {
            tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
        }
    }

    private class ViewHolderUnit {
        TextView tvTitle;

        public ViewHolderUnit(View convertView) {
            tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
        }
    }

    private class ViewHolderLesson {
        TextView tvTitle;
        ImageView ivTypeIcon;

        public ViewHolderLesson(View convertView) {
            tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
            ivTypeIcon = (ImageView) convertView.findViewById(R.id.iv_lesson_type_icon);
        }
    }

}
