/*
 * Shows the joined course message groups in two passes. The first task reads courses from the
 * local DAO. If that cache is empty, it fetches them through TeachingBiz and stores them. It then
 * sorts the list and binds a new adapter. Only when cached data existed does it start a second,
 * silent task, which refetches from TeachingBiz, keeps the course objects already shown, rewrites
 * the DAO and refreshes the same adapter. Event-bus handlers then edit msgGroupList in place, and
 * onDestroy cancels both tasks.
 */
package com.talnetec.ixvaren.ui.teaching;

import android.os.Bundle;
import android.widget.ListView;

import cn.ixvaren.android.view.loadingview.OnReloadListener;
import cn.ixvaren.android.view.loadingview.impl.LoadingView;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.path.android.jobqueue.JobManager;
import com.path.android.jobqueue.JobStatus;
import com.talnetec.ixvaren.JobManagerHolder;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.local.data.TCourseMessageGroupDao;
import com.talnetec.ixvaren.ui.BaseHeaderActivity;
import com.talnetec.ixvaren.ui.teaching.biz.TeachingBiz;
import com.talnetec.ixvaren.ui.teaching.event.InsertOrUpdateTcourseOrTCourseMsgEvent;
import com.talnetec.ixvaren.ui.teaching.event.OnUpdatedOneTeachingMessageGroupNotifyState;
import com.talnetec.ixvaren.ui.teaching.event.RemoveSpaceEvent;
import com.talnetec.ixvaren.ui.teaching.model.TCourse;
import com.talnetec.ixvaren.ui.teaching.model.TCourseMessage;
import com.talnetec.ixvaren.ui.teaching.model.TMessageGroup;
import com.talnetec.ixvaren.ui.teaching.model.TSpace;
import com.talnetec.ixvaren.ui.teaching.view.TeachingMessageGroupAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TeachingMessageGroupActivity extends BaseHeaderActivity {
    private ListView lvTeachingMsgGroup;
    private TeachingMessageGroupAdapter adapter;
    /**
     * This list is passed to the adapter, and later updates change it in place and call
     * notifyDataSetChanged instead of binding a new list.
     */
    private List<TMessageGroup> msgGroupList = new ArrayList<>();
    private LoadingView promptView;

    private BizDataAsyncTask<Boolean> loadMessageDataTask;
    private BizDataAsyncTask<Void> loadMessageDataSilentlyTask;

    @Override
    protected boolean needRegisterEventBus() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teaching_message_group);
        setHeaderCenterTextRes(R.string.teaching_message);    // 标题
        initView();
        loadMessageData();
    }

    private void initView() {
        lvTeachingMsgGroup = (ListView) findViewById(R.id.lv_teaching_msg_group);
        promptView = (LoadingView) findViewById(R.id.prompt_view);
        // Reload hides the prompt and reruns the full load, including the TeachingBiz fetch when
        // the cache is still empty.
        promptView.setOnReloadListener(new OnReloadListener() {
            @Override
            public void onReload() {
                promptView.hide();
                loadMessageData();
            }
        });
    }

    private void loadMessageData() {
        loadMessageDataTask = new BizDataAsyncTask<Boolean>(getSimpleLoadingView()) {
            private List<TCourse> loadedList;

            @Override
            protected Boolean doExecute() throws ZYException, BizFailure {
                TCourseMessageGroupDao dao = TCourseMessageGroupDao.getInstance();
                List<TCourse> list = dao.getJoinedCourseList();
                boolean hasData;
                // With an empty cache, the fetched courses are stored, but hasData stays false.
                // That makes onPostExecute show the error prompt and keeps onExecuteSucceeded from
                // starting the silent refresh.
                if (list.size() == 0) {
                    list = TeachingBiz.getJoinedCourseList();
                    dao.insertOrUpdateCourses(list);
                    hasData = false;
                } else {
                    JobManager jobManager = JobManagerHolder.getInstance().getPublishTCourseMessageJobManager();
                    // 发送任务已不存在的 正在发送(1) 消息, 状态改为 发送失败(2)
                    for (TCourse course : list) {
                        TCourseMessage latestMessage = course.getLastestMessage();
                        if (latestMessage != null) {
                            if (latestMessage.getSendStatus() == 1) {
                                long jobId = latestMessage.getJobId();
                                // Only the in-memory latest message is changed. This loop writes
                                // nothing back to the DAO.
                                if (jobManager.getJobStatus(jobId, false) == JobStatus.UNKNOWN) {
                                    // 重设为 发送失败
                                    latestMessage.setSendStatus(2);
                                }
                            }
                        }
                    }
                    hasData = true;
                }
                // Sorting uses the natural ordering of TCourse, here and again in the silent
                // refresh.
                Collections.sort(list);
                loadedList = list;
                return hasData;
            }


            @Override
            protected void onPostExecute(Boolean hasData) {
                super.onPostExecute(hasData);
                if (!hasData)
                    promptView.showForError();
            }

            @Override
            protected void onExecuteSucceeded(Boolean hasData) {
                // The task result carries only the hasData flag, so the courses are read from
                // loadedList. Each full load builds a new adapter, which the silent refresh and
                // the event handlers then reuse.
                msgGroupList.clear();
                msgGroupList.addAll(loadedList);
                adapter = new TeachingMessageGroupAdapter(TeachingMessageGroupActivity.this, msgGroupList);
                lvTeachingMsgGroup.setAdapter(adapter);
                // 静默加载
                if (hasData)
                    loadMessageDataSilently();
            }
        };
        loadMessageDataTask.execute();
    }


    private void loadMessageDataSilently() {
        loadMessageDataSilentlyTask = new BizDataAsyncTask<Void>(true) {
            // The snapshot is taken when the task object is built, so doExecute works on this copy
            // rather than on msgGroupList.
            private final List<TMessageGroup> currentList = new ArrayList<>(msgGroupList);
            private List<TCourse> loadedList;

            @Override
            protected Void doExecute() throws ZYException, BizFailure {
                TCourseMessageGroupDao dao = TCourseMessageGroupDao.getInstance();

                List<TCourse> list = TeachingBiz.getJoinedCourseList();
                // The raw double cast treats the TMessageGroup snapshot as TCourse elements, and a
                // non-TCourse element would throw ClassCastException here. Each shown course that
                // equals a fetched one replaces that fetched entry, so the existing instance is
                // kept.
                for (TCourse course : (List<TCourse>) (List) currentList) {
                    int index = list.indexOf(course);
                    if (index != -1)
                        list.set(index, course);
                }
                // Clearing before inserting drops any cached course the fetch no longer returned.
                dao.clear();
                dao.insertOrUpdateCourses(list);
                Collections.sort(list);
                loadedList = list;
                return null;
            }

            @Override
            protected void onExecuteSucceeded(Void result) {
                msgGroupList.clear();
                msgGroupList.addAll(loadedList);
                // This task starts only from the full load's success callback, so the adapter
                // already exists here.
                adapter.notifyDataSetChanged();
            }
        };
        loadMessageDataSilentlyTask.execute();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void OnUpdatedOneTeachingMessageGroupNotifyState(OnUpdatedOneTeachingMessageGroupNotifyState event) {
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * 删除群组
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRemoveSpaceEvent(RemoveSpaceEvent event) {
        TSpace tSpace = event.gettSpace();
        // Only spaces of type "course" are handled. Removal builds a course with just the id set
        // and depends on TCourse.equals matching the listed course to it.
        if (tSpace.getType().equals("course")) {
            TCourse course = new TCourse();
            course.setId(tSpace.getRelbevanceId());
            msgGroupList.remove(course);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 插入某条新群组消息
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onInsertOrUpdateTcourseOrTCourseMsgEvent(InsertOrUpdateTcourseOrTCourseMsgEvent event) {
        TCourse course = event.getCourse();
        if (course == null) {
            return;
        }
        // A course not yet listed goes to the top. A listed course at position 3 moves to position
        // 0, unless the event only resets the unread count. In that case it is removed and
        // re-added at 3, which swaps in the new object without moving it.
        int position = msgGroupList.indexOf(course);
        if (position == -1) {
            msgGroupList.add(0, course);
        } else {
            msgGroupList.remove(position);
            if (event.isOnlyResetUnReadCount())
                msgGroupList.add(position, course);
            else
                msgGroupList.add(0, course);
        }
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }


    @Override
    public void onDestroy() {
        // Cancels whichever load tasks were started, so they are stopped when the screen is
        // destroyed.
        if (loadMessageDataTask != null)
            loadMessageDataTask.cancel(true);
        if (loadMessageDataSilentlyTask != null)
            loadMessageDataSilentlyTask.cancel(true);

        super.onDestroy();
    }
}
