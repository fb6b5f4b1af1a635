/*
 * Settings screen for one course's messages. init decodes the course from the intent, binds the
 * notify checkbox to TeachingPreference keyed by course id, and sends the two text rows to
 * onClick. Other screens learn of changes through EventBus: toggling notification posts a
 * group-state event, and clearing posts the course id after the local messages are deleted. The
 * members row passes the same course on as JSON.
 */
package com.talnetec.ixvaren.ui.teaching.course;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import cn.ixvaren.android.utils.PromptOkCancel;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.local.data.TCourseMessageDao;
import com.talnetec.ixvaren.ui.BaseHeaderActivity;
import com.talnetec.ixvaren.ui.teaching.event.OnClearedTCourseMessageEvent;
import com.talnetec.ixvaren.ui.teaching.event.OnUpdatedOneTeachingMessageGroupNotifyState;
import com.talnetec.ixvaren.ui.teaching.model.TCourse;
import com.talnetec.ixvaren.ui.teaching.pref.TeachingPreference;

import org.greenrobot.eventbus.EventBus;

/**
 * Settings of one course's messages: new-message notification on or off, the course members, and
 * clearing the local message history. The course arrives as JSON in the "tcourse" extra.
 */
public class CourseMessageSettingActivity extends BaseHeaderActivity {

    private TCourse course;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_message_setting);
        init();
    }

    private void init() {
        Gson gson = new GsonBuilder().create();
        // The course must be decoded before anything below, because the checkbox, its listener and
        // both click actions all read course.getId(). The extra must therefore hold the course
        // JSON.
        course = gson.fromJson(getIntent().getStringExtra("tcourse"), TCourse.class);

        setHeaderCenterTextRes(R.string.course_message_setting);

        CheckBox cbNotify = (CheckBox) findViewById(R.id.cb_course_message_notify);
        // The saved state is set before the listener is attached, so loading it neither saves it
        // again nor posts an event.
        cbNotify.setChecked(TeachingPreference.getCourseMessageIfNotify(course.getId()));
        cbNotify.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The flag is saved before the event is posted, so receivers of the event read the
                // new value.
                TeachingPreference.saveCourseMessageIfNotify(course.getId(), isChecked);
                // The groups screen shows the mute icon from the saved flag.
                EventBus.getDefault().post(new OnUpdatedOneTeachingMessageGroupNotifyState());
            }
        });

        findViewById(R.id.tv_course_members).setOnClickListener(this);
        findViewById(R.id.tv_clear_course_message).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.tv_course_members) {
            Intent intent = new Intent(this, CourseMemberActivity.class);
            // The members screen gets the course encoded again as JSON, under the same "tcourse"
            // key this screen reads.
            intent.putExtra("tcourse", new GsonBuilder().create().toJson(course));
            startActivity(intent);
        } else if (id == R.id.tv_clear_course_message) {
            new PromptOkCancel(this) {
                @Override
                protected void onOk() {
                    // Runs only after the user confirms. The stored messages are deleted first, so
                    // receivers of the event find them gone, and then App.Logger.t reports
                    // course_message_cleared.
                    TCourseMessageDao.getInstance().clearMessageByCourseId(course.getId());
                    // The open message list of this course empties itself.
                    EventBus.getDefault().post(new OnClearedTCourseMessageEvent(course.getId()));
                    App.Logger.t(CourseMessageSettingActivity.this, R.string.course_message_cleared);
                }
            }.show(R.string.prompt, R.string.confirm_clear_course_message);
        }
    }
}
