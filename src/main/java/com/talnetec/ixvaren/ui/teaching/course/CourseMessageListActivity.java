/*
 * Runs the message screen for one course: it decodes the course from a Gson JSON extra, sends
 * typed text through PublishTCourseMessageHelper, and keeps the message list current from event
 * bus events. Throughout its lifecycle it reposts an IMRelatedActivityStatus, so other components
 * can tell whether this course's screen is open and in the foreground. On creation it clears
 * course notifications and, on a background task, zeroes the course's unread count, persists it
 * and broadcasts both the count change and the reset course.
 */
package com.talnetec.ixvaren.ui.teaching.course;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import cn.ixvaren.android.utils.SoftInputUtil;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.task.EasyLocalTask;
import com.talnetec.ixvaren.im.manager.MessageNotificationManager;
import com.talnetec.ixvaren.im.model.IMRelatedActivityStatus;
import com.talnetec.ixvaren.local.data.TCourseMessageGroupDao;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.ui.BaseHeaderActivity;
import com.talnetec.ixvaren.ui.teaching.event.ClearNotificationEvent;
import com.talnetec.ixvaren.ui.teaching.event.InsertOrUpdateTcourseOrTCourseMsgEvent;
import com.talnetec.ixvaren.ui.teaching.event.OnClearedTCourseMessageEvent;
import com.talnetec.ixvaren.ui.teaching.event.RemoveSpaceEvent;
import com.talnetec.ixvaren.ui.teaching.event.UpdateIMRelatedActivityStatusEvent;
import com.talnetec.ixvaren.ui.teaching.event.UpdateNewTechingMessageCount;
import com.talnetec.ixvaren.ui.teaching.message.PublishTCourseMessageHelper;
import com.talnetec.ixvaren.ui.teaching.model.TCourse;
import com.talnetec.ixvaren.ui.teaching.model.TCourseMessage;
import com.talnetec.ixvaren.ui.teaching.model.TSpace;
import com.talnetec.ixvaren.ui.teaching.view.CourseMessageAdapter;
import com.talnetec.ixvaren.ui.teaching.view.CourseMessageListView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CourseMessageListActivity extends BaseHeaderActivity {

    private TCourse course;

    private CourseMessageListView lvCourse;
    private CourseMessageAdapter adapter;

    /**
     * Shared with the adapter, so it is changed in place and followed by notifyDataSetChanged
     * rather than being replaced.
     */
    private List<BaseModel> msgList;

    public PublishTCourseMessageHelper publishHelper;
    private EditText edtContent;

    private IMRelatedActivityStatus activityStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_message_list);
        setHeaderRightBgRes(R.drawable.msg_members_selector);
        GsonBuilder builder = new GsonBuilder();
        Gson gson = builder.create();
        course = gson.fromJson(getIntent().getStringExtra("tcourse"), TCourse.class);

        // Both boolean flags start true; onResume, onPause and onDestroy later change the
        // foreground and open flags with setters and repost this same object.
        activityStatus = new IMRelatedActivityStatus(IMRelatedActivityStatus.IMRelatedActivity.T_COURSE,
                true, true, course.getId());
        EventBus.getDefault().post(new UpdateIMRelatedActivityStatusEvent(activityStatus));
        setHeaderCenterTextStr(course.getTitle());
        init();
        // 进入课程消息界面，清空课程消息的通知栏的消息
        EventBus.getDefault().post(
                new ClearNotificationEvent(MessageNotificationManager.NotificationType.T_COURSE, 0));

    }

    private void init() {
        findViewById(R.id.btn_send).setOnClickListener(this);
        edtContent = (EditText) findViewById(R.id.edt_content);
        lvCourse = (CourseMessageListView) findViewById(R.id.lv_course);
        lvCourse.setCourseId(course.getId());
        publishHelper = new PublishTCourseMessageHelper(this, course);
        publishHelper.setTextInputView(edtContent);
        //初始化数据源、适配器
        msgList = new ArrayList<>();
        adapter = new CourseMessageAdapter(msgList, this);
        lvCourse.setAdapter(adapter);
        //重置此课程未读消息数
        resetCourseUnReadMsgCount();
    }

    @Override
    protected void onClickHeaderRight() {
        Intent intent = new Intent(this, CourseMessageSettingActivity.class);
        GsonBuilder builder = new GsonBuilder();
        Gson gson = builder.create();
        // The settings screen gets the course under the same key and in the same JSON form that
        // this screen reads.
        intent.putExtra("tcourse", gson.toJson(course));
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.btn_send) {
            // The keyboard is hidden before publishing, which reads the text held by the helper's
            // input view.
            SoftInputUtil.hideSoftKeyboard(edtContent);
            publishHelper.publish();
        }
    }

    /**
     * 重置此课程未读消息数
     */
    private void resetCourseUnReadMsgCount() {
        new EasyLocalTask<Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                //通知新的课程信息总未读消息数
                EventBus.getDefault().post(new UpdateNewTechingMessageCount(-1 * course.getUnReadMessageCount()));
                //把当前课程未读消息数计为0
                course.setUnReadMessageCount(0);
                TCourseMessageGroupDao.getInstance().insertOrUpdateOneCourse(course);
                EventBus.getDefault().post(
                        new InsertOrUpdateTcourseOrTCourseMsgEvent(course, null).setOnlyResetUnReadCount(true));
                return null;
            }
        }.execute();
    }

    @Override
    protected void onResume() {
        // Marked as foreground before super.onResume, while onPause clears the flag only after
        // super.onPause.
        activityStatus.setInForeground(true);
        EventBus.getDefault().post(new UpdateIMRelatedActivityStatusEvent(activityStatus));
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        activityStatus.setInForeground(false);
        EventBus.getDefault().post(new UpdateIMRelatedActivityStatusEvent(activityStatus));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closing sets both flags false, so listeners stop treating this course's screen as open.
        activityStatus.setOpen(false);
        activityStatus.setInForeground(false);
        EventBus.getDefault().post(new UpdateIMRelatedActivityStatusEvent(activityStatus));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRemoveSpaceEvent(RemoveSpaceEvent event) {
        TSpace tSpace = event.gettSpace();
        // Closes the screen when a removed space refers to this course and has the type "course".
        if (tSpace.getRelbevanceId() == course.getId() && tSpace.getType().equals("course")) {
            finish();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onClearedTCourseMessageEvent(OnClearedTCourseMessageEvent event) {
        if (course.getId() == event.getCourseId()) {
            msgList.clear();
            adapter.notifyDataSetChanged();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onInsertOrUpdateTcourseOrTCourseMsgEvent(InsertOrUpdateTcourseOrTCourseMsgEvent event) {
        TCourse tCourse = event.getCourse();
        TCourseMessage tCourseMsg = event.getCourseMessage();
        if (tCourse == null) {
            return;
        }
        // An equal course from the event replaces the held one, so later uses such as the settings
        // extra carry its latest fields.
        if (tCourse.equals(course)) {
            this.course = tCourse;
        }
        if (tCourseMsg == null) {
            return;
        }
        // Uses TCourseMessage.equals to find an existing entry: a match is updated in place,
        // otherwise the message is appended; the list is then scrolled to the last item, which
        // exists because the list now holds at least one message.
        int index = msgList.indexOf(tCourseMsg);
        if (index != -1) {
            msgList.set(index, tCourseMsg);
        } else {
            msgList.add(tCourseMsg);
        }
        adapter.notifyDataSetChanged();
        lvCourse.setSelection(msgList.size() - 1);
    }

    @Override
    protected boolean needRegisterEventBus() {
        return true;
    }

}
