/*
 * Base fragment for one lesson page: it fetches the lesson's detail in the background and then
 * lets the concrete subclass show the content. In onActivityCreated the subclass supplies its
 * prompt view and builds its views, and then the fetch starts. The fetch task copies the key from
 * TeachingBiz1.getFile onto the shared lesson, calls upTime, posts an AddSpaceEvent1 and queues a
 * message on the hosting activity's handler, using the lesson id as the message code. onPause and
 * onResume remove and resend that message. The setLesson and setCourse setters must run before the
 * fragment is attached, because the task reads both objects.
 */
package com.talnetec.ixvaren.ui.teaching.learn;

import android.content.Context;
import android.os.Bundle;

import cn.ixvaren.android.view.loadingview.OnReloadListener;
import cn.ixvaren.android.view.loadingview.impl.LoadingView;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.ui.fragment.BaseFragment;
import com.talnetec.ixvaren.ui.teaching.biz.TeachingBiz1;
import com.talnetec.ixvaren.ui.teaching.event.AddSpaceEvent1;
import com.talnetec.ixvaren.ui.teaching.model.TCourse1;
import com.talnetec.ixvaren.ui.teaching.model.TLesson1;
import com.talnetec.ixvaren.ui.teaching.model.TSpace1;

import org.greenrobot.eventbus.EventBus;

/**
 * 描述:学习课节
 */
public abstract class BaseLearnLessonFragment extends BaseFragment {

    /**
     * Set by setLesson before attach; its id is parsed with Integer.valueOf to form the handler
     * message code, so the id is expected to be numeric.
     */
    protected TLesson1 lesson;
    // 所属课程
    protected TCourse1 course;
    /**
     * Supplied by the subclass; it shows the loading, error and hidden states of the fetch.
     */
    protected LoadingView promptView;
    protected Context context;
    private BizDataAsyncTask<Void> getLessonDetailTask;
    /**
     * True between onPause and the next onResume; only then does onResume resend the handler
     * message at once.
     */
    protected boolean isPollingPaused;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        context = getContext();
        promptView = getPromptView();
        promptView.setOnReloadListener(new OnReloadListener() {
            @Override
            public void onReload() {
                // Each reload builds a new task and overwrites getLessonDetailTask, so onDestroy
                // cancels only the latest one.
                getLessonDetail();
            }
        });
        // The subclass views must exist before the fetch, since onPostPrepareLessonData uses them
        // on success.
        initViewAndData();
        getLessonDetail();
    }

    protected abstract LoadingView getPromptView();

    protected abstract void initViewAndData();

    private void getLessonDetail() {
        getLessonDetailTask = new BizDataAsyncTask<Void>(
                getAct().getSimpleLoadingView()) {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                promptView.showForLoading();
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                // A false result leaves the error view up, and its reload listener can restart the
                // fetch.
                if (!result) {
                    promptView.showForError();
                } else {
                    promptView.hide();
                }
            }

            @Override
            protected Void doExecute() throws ZYException, BizFailure {
                // If getFile throws, the exception leaves doExecute and the task reports failure;
                // the key is written onto the same lesson object that subclasses read later.
                TLesson1  tLesson = TeachingBiz1.getFile(lesson.getId(), course.getId());
                lesson.setKey(tLesson.getKey());
                // Failures from here on are swallowed, so once getFile has returned the task still
                // succeeds. A non-numeric lesson id makes Integer.valueOf throw inside this block,
                // and the delayed message then is not queued.
                try {
                    TeachingBiz1.upTime(lesson.getId(), course.getId());
                    TSpace1 space = new TSpace1(course.getId(), course.getName(), "course", 0, true);
                    AddSpaceEvent1 event = new AddSpaceEvent1(space, lesson);
                    // After the event is posted, a message whose code is the lesson id is queued
                    // for 10000 ms; for id "42", message 42 arrives 10 s later.
                    EventBus.getDefault().post(event);
                    ((LearnLessonActivity1) getAct()).handler.sendEmptyMessageDelayed(Integer.valueOf(lesson.getId()), 10000);
                } catch (Exception e) {
                }
                return null;
            }

            @Override
            protected void onExecuteSucceeded(Void result) {
                onPostPrepareLessonData();
            }
        };

        getLessonDetailTask.execute();
    }

    protected abstract void onPostPrepareLessonData();

    @Override
    public void onResume() {
        super.onResume();
        try {
            // On the first resume after creation the flag is false, so no extra message is sent;
            // the delayed one from doExecute starts the cycle.
            if (isPollingPaused) {
                ((LearnLessonActivity1) getAct()).handler.sendEmptyMessage(Integer.valueOf(lesson.getId()));
            }
            isPollingPaused = false;
        } catch (Exception e) {

        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes every pending message whose code is this lesson's id, so nothing fires while the
        // fragment is paused.
        try {
            ((LearnLessonActivity1) getAct()).handler.removeMessages(Integer.valueOf(lesson.getId()));
        } catch (Exception e) {

        }
        isPollingPaused = true;
    }

    public void setLesson(TLesson1 lesson) {
        this.lesson = lesson;
    }

    public void setCourse(TCourse1 course) {
        this.course = course;
    }

    @Override
    public void onDestroy() {
        // The field is null if onActivityCreated never ran.
        if (getLessonDetailTask != null) {
            getLessonDetailTask.cancel(true);
        }
        super.onDestroy();
    }
}
