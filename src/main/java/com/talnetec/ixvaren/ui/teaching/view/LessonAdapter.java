/*
 * Renders a flat course outline that mixes chapters, units and lessons, choosing one of three row
 * layouts from each entry's item-type string. Chapter and unit rows show a formatted number and
 * title. Lesson rows also show a type icon and get one of two colours, depending on whether they
 * equal the current lesson from TLessonsResult. Tapping a lesson row opens LearnLessonActivity
 * with the course id, the lesson and the full list as Gson JSON, but only if the user has joined
 * the course. setTLessonsResult must be called before lesson rows are drawn and setCourseResult
 * before any lesson is tapped.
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
import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.ui.teaching.learn.LearnLessonActivity;
import com.talnetec.ixvaren.ui.teaching.model.TCourseResult;
import com.talnetec.ixvaren.ui.teaching.model.TLesson;
import com.talnetec.ixvaren.ui.teaching.model.TLessonsResult;

import java.util.List;

public class LessonAdapter extends BaseAdapter {
    /**
     * The codes run from 0 to 2 with no gaps, as ListView requires when getViewTypeCount returns
     * 3; each code picks its own layout and holder class.
     */
    private static final int ITEM_TYPE_CHAPTER = 0;
    private static final int ITEM_TYPE_UNIT = 1;
    private static final int ITEM_TYPE_LESSON = 2;

    private Context context;
    private List<TLesson> lessonList;
    private TCourseResult courseResult;
    private Gson gson = new GsonBuilder().create();
    private TLessonsResult tLessonsResult;

    public LessonAdapter(List<TLesson> lessonList, Context context) {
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
        // Only the exact strings "lesson" and "chapter" are matched. Every other string falls to
        // the unit type, and a null item type throws NullPointerException.
        String type = lessonList.get(position).getItemType();

        if (type.equals("lesson")) {
            return ITEM_TYPE_LESSON;
        } else if (type.equals("chapter")) {
            return ITEM_TYPE_CHAPTER;
        } else {
            return ITEM_TYPE_UNIT;
        }
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of distinct codes above, or recycled views could be handed to rows
        // of the wrong type.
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

        // ListView only offers a convertView that came from the same view type, so the holder
        // found under the tag is always of the class cast to below.
        if (convertView == null) {
            switch (viewType) {
                case ITEM_TYPE_CHAPTER:
                    convertView = View.inflate(context, R.layout.item_lesson_type_chapter,
                            null);
                    viewHolderChapter = new ViewHolderChapter(convertView);
                    convertView.setTag(R.string.convertview_viewholder_tag, viewHolderChapter);
                    break;
                case ITEM_TYPE_UNIT:
                    convertView = View.inflate(context, R.layout.item_lesson_type_unit, null);
                    viewHolderUnit = new ViewHolderUnit(convertView);
                    convertView.setTag(R.string.convertview_viewholder_tag, viewHolderUnit);
                    break;
                case ITEM_TYPE_LESSON:
                    convertView = View.inflate(context, R.layout.item_lesson_type_lesson,
                            null);
                    viewHolderLesson = new ViewHolderLesson(convertView);
                    convertView.setTag(R.string.convertview_viewholder_tag, viewHolderLesson);
                    break;
            }

        } else {
            // Only the holder matching viewType is set; the other two stay null and are never
            // touched in the bind switch.
            switch (viewType) {
                case ITEM_TYPE_CHAPTER:
                    viewHolderChapter = (ViewHolderChapter) convertView.getTag(R.string.convertview_viewholder_tag);
                    break;
                case ITEM_TYPE_UNIT:
                    viewHolderUnit = (ViewHolderUnit) convertView.getTag(R.string.convertview_viewholder_tag);
                    break;
                case ITEM_TYPE_LESSON:
                    viewHolderLesson = (ViewHolderLesson) convertView.getTag(R.string.convertview_viewholder_tag);
                    break;
            }
        }


        TLesson tLesson = lessonList.get(position);

        switch (viewType) {
            case ITEM_TYPE_CHAPTER:
                // The chapter format string takes the number first and the title second; units and
                // lessons use their own strings with the same argument order.
                viewHolderChapter.tvTitle.setText(context.getString(R.string.lesson_title_chapter, tLesson.getNumber(), tLesson.getTitle()));
                break;
            case ITEM_TYPE_UNIT:
                viewHolderUnit.tvTitle.setText(context.getString(R.string.lesson_title_unit, tLesson.getNumber(), tLesson.getTitle()));
                break;
            case ITEM_TYPE_LESSON:
                // Both inner branches set an explicit colour, so a recycled row does not carry the
                // highlight over to another lesson; the match uses TLesson.equals against the
                // current lesson.
                if (tLessonsResult.getCurrentLesson() != null) {
                    if (tLesson.equals(tLessonsResult.getCurrentLesson())) {
                        viewHolderLesson.tvTitle.setTextColor(context.getResources().getColor(R.color.c1));
                    } else {
                        viewHolderLesson.tvTitle.setTextColor(context.getResources().getColor(R.color.c2));
                    }
                }

                viewHolderLesson.tvTitle.setText(context.getString(R.string.lesson_title_lesson, tLesson.getNumber(), tLesson.getTitle()));
                // getLessonTypeIcon supplies a drawable resource id.
                viewHolderLesson.ivTypeIcon.setImageResource(tLesson.getLessonTypeIcon());
                break;
        }

        // The tag is set for chapter and unit rows too, so the listener must check the item type
        // before acting.
        convertView.setTag(R.string.convertview_clicklistener_tag, tLesson);
        convertView.setOnClickListener(onClick);
        return convertView;
    }

    private android.view.View.OnClickListener onClick = new android.view.View.OnClickListener() {

        @Override
        public void onClick(View v) {
            TLesson tLesson = (TLesson) v.getTag(R.string.convertview_clicklistener_tag);

            // Chapter and unit rows have the listener but a tap on them does nothing.
            if (tLesson.getItemType().equals("lesson")) {
                //如果该课程没有报名
                if (!courseResult.hasJoined()) {
                    // Passes the please_join_course message to App.Logger.t and returns without
                    // opening the lesson.
                    App.Logger.t(context, R.string.please_join_course);
                    return;
                }

                Intent intent = new Intent(context, LearnLessonActivity.class);
                intent.putExtra("tcourse_id", courseResult.getCourse().getId());
                intent.putExtra("tlesson_json", gson.toJson(tLesson));
                // The serialized list includes the chapter and unit entries as well as lessons.
                intent.putExtra("tlesson_list_json", gson.toJson(lessonList));
                context.startActivity(intent);
            }
        }
    };

    public void setCourseResult(TCourseResult courseResult) {
        this.courseResult = courseResult;
    }

    public void setTLessonsResult(TLessonsResult tLessonsResult) {
        this.tLessonsResult = tLessonsResult;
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
