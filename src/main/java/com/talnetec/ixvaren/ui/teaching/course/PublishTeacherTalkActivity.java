/*
 * Lets the user write a titled discussion addressed by a teacher id and submits it in the
 * background. It reuses the publish-talk layout and header texts. onCreate reads the teacher id
 * from the intent. Tapping the header's right button trims the title and content and calls
 * initiateTalk only if both are non-empty. A successful call shows a message, finishes the screen
 * and posts a TalkChangeEvent carrying the returned talk. onDestroy cancels a pending task.
 */
package com.talnetec.ixvaren.ui.teaching.course;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.ui.BaseHeaderActivity;
import com.talnetec.ixvaren.ui.teaching.biz.TeachingBiz;
import com.talnetec.ixvaren.ui.teaching.event.TalkChangeEvent;
import com.talnetec.ixvaren.ui.teaching.model.TTalk;

import org.greenrobot.eventbus.EventBus;

/**
 * 发表老师讨论界面
 */
public class PublishTeacherTalkActivity extends BaseHeaderActivity {
    private EditText etTalkTitle;
    private EditText etTalkContent;

    /**
     * Falls back to -1 when the "tteacher_id" extra is missing, and it is passed on unchanged.
     */
    private long teacherId;

    private String talkTitle;
    private String talkContent;

    private BizDataAsyncTask<TTalk> initiateTalkTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publish_talk);
        setHeaderCenterTextRes(R.string.publish_talk);

        Intent intent = getIntent();
        teacherId = intent.getLongExtra("tteacher_id", -1L);

        init();
    }

    private void init() {
        setHeaderCenterTextRes(R.string.publish_talk);
        setHeaderRightTextRes(R.string.talk_publish);

        initView();
    }

    private void initView() {
        etTalkTitle = (EditText) findViewById(R.id.et_talk_title);
        etTalkContent = (EditText) findViewById(R.id.et_talk_content);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
    }

    @Override
    protected void onClickHeaderRight() {
        super.onClickHeaderRight();
        // Stored in fields so the anonymous task can read them when it runs.
        talkTitle = etTalkTitle.getText().toString().trim();
        talkContent = etTalkContent.getText().toString().trim();
        // Trimming first means input made only of spaces is rejected with the empty-content
        // message.
        if (!TextUtils.isEmpty(talkTitle) && !TextUtils.isEmpty(talkContent)) {
            initiateTalk();
        } else {
            App.Logger.t(this, R.string.empty_content);
        }
    }

    private void initiateTalk() {
        initiateTalkTask = new BizDataAsyncTask<TTalk>(getSimpleLoadingView()) {

            @Override
            protected TTalk doExecute() throws ZYException, BizFailure {
                // Same arguments as the course version, but keyed by teacherId and sent through
                // initiateTeacherDiscussion.
                return TeachingBiz.initiateTeacherDiscussion(talkContent, teacherId, talkTitle, "discussion");
            }

            @Override
            protected void onExecuteSucceeded(TTalk tTalk) {
                App.Logger.t(PublishTeacherTalkActivity.this, R.string.initiate_discussion);
                // The event is posted after finish(), which is fine because finish() does not tear
                // down the activity at once.
                PublishTeacherTalkActivity.this.finish();
                EventBus.getDefault().post(new TalkChangeEvent(tTalk));
            }
        };
        initiateTalkTask.execute();
    }

    @Override
    protected void onDestroy() {
        // Null until the first valid publish tap; cancel(true) allows a running task to be
        // interrupted.
        if (initiateTalkTask != null)
            initiateTalkTask.cancel(true);
        super.onDestroy();
    }
}
