/*
 * Card attached to a course message that reacts to a click either inside the app or through
 * SCWebUtil. A native card whose target is lesson loads the course's lessons, finds the lesson
 * whose id is held in relevancy, and starts LearnLessonActivity with that lesson and the whole
 * list as JSON. A non-native card passes relevancy to SCWebUtil.openWeb. Native cards with an
 * unknown target only show a message.
 */
package com.talnetec.ixvaren.ui.teaching.model;

import android.content.Context;
import android.content.Intent;

import cn.ixvaren.android.view.loadingview.impl.SimpleLoadingView;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.ui.BaseActivity;
import com.talnetec.ixvaren.ui.teaching.biz.TeachingBiz;
import com.talnetec.ixvaren.ui.teaching.learn.LearnLessonActivity;
import com.talnetec.ixvaren.ui.web.SCWebUtil;

import java.util.ArrayList;
import java.util.List;

public class TCourseMessageCommonCard extends TCourseMessageBaseCard {

    private String nativeTarget;
    /**
     * Stored as 1 or 0; isNative is true only for 1.
     */
    private int isNative;
    private String relevancy;

    private static final String NT_LESSON = "lesson";

    /**
     * Native targets the app can handle. A native card with any other target shows
     * can_not_show_detail_please_update_app instead of opening anything.
     */
    private static final List<String> NATIVE_TARGET_LIST = new ArrayList<String>();
    static {
        NATIVE_TARGET_LIST.add(NT_LESSON);
    }

    public boolean isNative() {
        return isNative == 1;
    }

    public void setNative(boolean isNative) {
        this.isNative = isNative ? 1 : 0;
    }

    public String getNativeTarget() {
        return nativeTarget;
    }

    public void setNativeTarget(String nativeTarget) {
        this.nativeTarget = nativeTarget;
    }

    public String getRelevancy() {
        return relevancy;
    }

    public void setRelevancy(String relevancy) {
        this.relevancy = relevancy;
    }

    @Override
    public void onClickCard(Context context, long courseId) {
        if (isNative()) {
            if (!NATIVE_TARGET_LIST.contains(nativeTarget)) {
                App.Logger.t(context, R.string.can_not_show_detail_please_update_app);
                return;
            }

            // 目前只支持跳转到课时
            if (nativeTarget.equals(NT_LESSON)) {
                // The loading view is used only when the context is a BaseActivity; otherwise the
                // task gets null.
                SimpleLoadingView view = null;
                if (context instanceof BaseActivity) {
                    view = ((BaseActivity)context).getSimpleLoadingView();
                }
                getLessonList(context, courseId, view);
            }
        } else {
            SCWebUtil.openWeb(context, relevancy, null);
        }
    }

    /**
     * Loads the lessons through TeachingBiz.getLessonsByCourseId inside a BizDataAsyncTask, and
     * acts on the result in onExecuteSucceeded.
     */
    private void getLessonList(final Context context, final long courseId, SimpleLoadingView simpleLoadingView) {
        new BizDataAsyncTask<TLessonsResult>(simpleLoadingView) { // 获取课程的所有讲

            @Override
            protected TLessonsResult doExecute() throws ZYException, BizFailure {
                return TeachingBiz.getLessonsByCourseId(courseId);
            }

            @Override
            protected void onExecuteSucceeded(TLessonsResult result) {
                List<TLesson> lessonList = result.getLessons();
                // A null or empty list and a lesson id with no match both end with the
                // lesson_not_exist message.
                if (lessonList == null || lessonList.size() == 0) {
                    App.Logger.t(context, R.string.lesson_not_exist);
                    return;
                }

                TLesson currentLesson = null;
                // relevancy must hold a decimal long here, or Long.parseLong throws
                // NumberFormatException. For example, "42" selects the first lesson in list order
                // whose id is 42.
                long lessonId = Long.parseLong(relevancy);
                for (TLesson t : lessonList) {
                    if (t.getId() == lessonId) {
                        currentLesson = t;
                        break;
                    }
                }

                if (currentLesson == null) {
                    App.Logger.t(context, R.string.lesson_not_exist);
                    return;
                }

                GsonBuilder gsonBuilder = new GsonBuilder();
                Gson gson = gsonBuilder.create();

                // The activity receives the course id, plus the chosen lesson and the full lesson
                // list as Gson JSON strings under tcourse_id, tlesson_json and tlesson_list_json.
                Intent intent = new Intent(context, LearnLessonActivity.class);
                intent.putExtra("tcourse_id", courseId);
                intent.putExtra("tlesson_json", gson.toJson(currentLesson));
                intent.putExtra("tlesson_list_json", gson.toJson(lessonList));

                context.startActivity(intent);
            }
        }.execute();
    }
}
