/*
 * Screen that lists notice-center messages and tells the rest of the app, through EventBus,
 * whether it is open and in the foreground. On creation it clears pending notifications of the NCM
 * type and posts an open, foreground status. onResume, onPause and onDestroy change that same
 * status object and post it again. New messages that arrive as events are appended to the list,
 * and the view scrolls to them. The header's right button opens the search screen.
 */
package com.talnetec.ixvaren.ui.message.notice_center;

import android.content.Intent;
import android.os.Bundle;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.im.manager.MessageNotificationManager;
import com.talnetec.ixvaren.im.model.IMRelatedActivityStatus;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.NoticeCenter;
import com.talnetec.ixvaren.model.NoticeCenterMessage;
import com.talnetec.ixvaren.ui.BaseHeaderActivity;
import com.talnetec.ixvaren.ui.message.event.InsertOrUpdateNoticeCenterMessageEvent;
import com.talnetec.ixvaren.ui.teaching.event.ClearNotificationEvent;
import com.talnetec.ixvaren.ui.teaching.event.UpdateIMRelatedActivityStatusEvent;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 通知中心消息显示界面
 */
public class NoticeCenterMessageListActivity extends BaseHeaderActivity {
    private NoticeCenterMessageListView lv;
    private NoticeCenterMessageAdapter adapter;
    /**
     * The adapter is built on this same list instance, so adding to it and calling
     * notifyDataSetChanged is enough to show new items.
     */
    private List<BaseModel> msgList = new ArrayList<>();
    private IMRelatedActivityStatus activityStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice_center_message_list);
        setHeaderCenterTextStr(NoticeCenter.getInstance().getGroupTitle());
        setHeaderRightBgRes(R.drawable.icon_search_right_selector);
        EventBus.getDefault().post(new ClearNotificationEvent(MessageNotificationManager.NotificationType.NCM,
                0));
        // A single status object is created here and then changed and reposted at each lifecycle
        // step.
        this.activityStatus = new IMRelatedActivityStatus(IMRelatedActivityStatus.IMRelatedActivity.NCM, true, true, "");
        EventBus.getDefault().post(new UpdateIMRelatedActivityStatusEvent(activityStatus));
        init();
    }

    @Override
    protected boolean needRegisterEventBus() {
        return true;
    }

    private void init() {
        lv = (NoticeCenterMessageListView) findViewById(R.id.lv);
        adapter = new NoticeCenterMessageAdapter(msgList, this);
        lv.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every status update is posted through EventBus.
        activityStatus.setInForeground(true);
        EventBus.getDefault().post(new UpdateIMRelatedActivityStatusEvent(activityStatus));
    }

    @Override
    protected void onPause() {
        super.onPause();
        activityStatus.setInForeground(false);
        EventBus.getDefault().post(new UpdateIMRelatedActivityStatusEvent(activityStatus));
    }

    @Override
    protected void onClickHeaderRight() {
        startActivity(new Intent(this, NoticeCenterMessageSearchActivity.class));
    }

    @Override
    protected void onDestroy() {
        // The status is marked closed and in the background before super.onDestroy runs, so the
        // last post still happens while the activity exists.
        activityStatus.setOpen(false);
        activityStatus.setInForeground(false);
        EventBus.getDefault().post(new UpdateIMRelatedActivityStatusEvent(activityStatus));
        super.onDestroy();
    }

    /**
     * Runs on the main thread, so the list and adapter are only changed there. The null check
     * skips the view update for an event that arrives before init() has set the adapter.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void InsertOrUpdateNoticeCenterMessageEvent(InsertOrUpdateNoticeCenterMessageEvent event) {
        NoticeCenterMessage ncm = event.getNcm();
        msgList.add(ncm);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            // Scrolls to the last index, which is where the new message was appended.
            lv.setSelection(msgList.size() - 1);
        }
    }
}
