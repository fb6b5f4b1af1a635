/*
 * Shows the chat screen for one one-step relation. It reads the relation from the launching intent
 * and posts EventBus events that clear its notification and mark its chat as open and in the
 * foreground. It then restores the saved draft into the floating keyboard's input field, and on a
 * background task resets the unread count before attaching the message adapter. Text, voice,
 * picked images, camera shots and cloud files are all sent through one
 * PublishOneStepRelationMessageHelper, and picker results are matched back by request id. EventBus
 * handlers merge, clear or close the shared message list. Pause, resume and destroy re-post the
 * same status object, and destroy also saves the trimmed draft.
 */
package com.talnetec.ixvaren.ui.message.osr;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import cn.ixvaren.android.utils.SoftInputUtil;
import cn.ixvaren.android.utils.image.load.LoadImageUtil;
import cn.ixvaren.android.utils.image.select.SelectImageUtil;
import cn.ixvaren.android.utils.image.select.event.OnSelectImageMultipleEvent;
import cn.ixvaren.android.utils.image.select.event.OnSelectImageSingleEvent;
import cn.ixvaren.android.view.voice.RecordVoiceView;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.rockerhieu.emojicon.EmojiconGridFragment;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.rockerhieu.emojicon.emoji.Emojicon;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.im.manager.MessageNotificationManager;
import com.talnetec.ixvaren.im.model.IMRelatedActivityStatus;
import com.talnetec.ixvaren.local.AppLocalCache;
import com.talnetec.ixvaren.local.data.OneStepRelationDao;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.MessageGroup;
import com.talnetec.ixvaren.model.OneStepRelation;
import com.talnetec.ixvaren.model.OneStepRelationMessage;
import com.talnetec.ixvaren.ui.BaseSensorHeaderActivity;
import com.talnetec.ixvaren.ui.home.app.cloud_disk.ChooseCloudFileActivity;
import com.talnetec.ixvaren.ui.home.app.cloud_disk.event.OnSelectedCloudFileOkEvent;
import com.talnetec.ixvaren.ui.home.app.cloud_disk.model.CloudNode;
import com.talnetec.ixvaren.ui.message.event.ClearRelationMsgEvent;
import com.talnetec.ixvaren.ui.message.event.CloseAboutPersonalLetterActivityEvent;
import com.talnetec.ixvaren.ui.message.event.InsertOrUpdateOneStepRelationAndMessageEvent;
import com.talnetec.ixvaren.ui.message.event.OnCachedMessageDraftEvent;
import com.talnetec.ixvaren.ui.message.publlish.PublishOneStepRelationMessageHelper;
import com.talnetec.ixvaren.ui.teaching.event.ClearNotificationEvent;
import com.talnetec.ixvaren.ui.teaching.event.UpdateIMRelatedActivityStatusEvent;
import com.talnetec.ixvaren.util.CloudDiskUtil;
import com.talnetec.ixvaren.util.audio.ZYAudio;
import com.talnetec.ixvaren.util.audio.ZYAudioPlayer;
import com.talnetec.ixvaren.util.ui.FloatingSoftKeyboardView;
import com.talnetec.ixvaren.util.ui.model.KeyboarkActionItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as the emoji panel's listener and as the floating keyboard's callback, so emoji input,
 * backspace, send, extra action items and keyboard-shown events all arrive here.
 */
public class OneStepRelationMessageListActivity extends BaseSensorHeaderActivity
        implements
        EmojiconGridFragment.OnEmojiconClickedListener, EmojiconsFragment.OnEmojiconBackspaceClickedListener, FloatingSoftKeyboardView.FloatingSoftKeyboardCallback {
    private OneStepRelationMessageListView lvOSRM;
    private OneStepRelationMessageAdapter adapter;
    /**
     * This list is handed to the adapter and mutated in place by the EventBus handlers, which then
     * notify the adapter, so it must stay the same instance.
     */
    private List<BaseModel> osrmList = new ArrayList<>();
    private OneStepRelation relation;
    private BizDataAsyncTask<List<BaseModel>> getPersonalLettersTask;
    private EditText edtContent;
    private RecordVoiceView recordVoiceView;
    /**
     * Built once in onCreate, then mutated and re-posted on resume, pause and destroy, so every
     * update carries the same relation id.
     */
    private IMRelatedActivityStatus activityStatus;

    private View parentLayout;
    /**
     * Id returned by SelectImageUtil when a picker opens; image events with a different requester
     * id are ignored, so selections made for other screens are not published here.
     */
    private long imageRequestId;
    /**
     * Millisecond timestamp passed to ChooseCloudFileActivity under "key_string"; only cloud-file
     * events carrying the same request id are published.
     */
    private long cloudFileRequestId;
    private PublishOneStepRelationMessageHelper publishHelper;
    private FrameLayout flContent;
    private FloatingSoftKeyboardView floatingSoftKeyboardView;
    private Button btnRecord;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_one_step_relation_message_list);
        setHeaderRightBgRes(R.drawable.msg_members_selector);

        // Must run before init(), because it assigns parentLayout, which init() dereferences on
        // its first line.
        measureSoftInputHeight();

        // The intent must carry a OneStepRelation under "one_step_relation"; its name is read on
        // the next line, so a missing extra fails right here.
        relation = (OneStepRelation) getIntent().getSerializableExtra("one_step_relation");
        setHeaderCenterTextStr(relation.getName());
        //清除该一步关联通知
        EventBus.getDefault().post(new ClearNotificationEvent(MessageNotificationManager.NotificationType.ONE_STEP_RELATION, 0));
        //置该一步关联和该一步关联中的所有一步关联消息对应的话框为可见的前台状态
        activityStatus = new IMRelatedActivityStatus(IMRelatedActivityStatus.IMRelatedActivity.ONE_STEP_RELATION, true, true, relation.getId());
        EventBus.getDefault().post(new UpdateIMRelatedActivityStatusEvent(activityStatus));
        // The order matters: init() creates floatingSoftKeyboardView and publishHelper, which
        // initRecordModule() (audio button) and processOSRMMessage() (setPlMessage) then use.
        init();
        initRecordModule();
        processOSRMMessage();
    }

    private void init() {
        // parentLayout was set by measureSoftInputHeight() in onCreate.
        parentLayout.getRootView().setBackgroundColor(getResources().getColor(R.color.cc7));
        flContent = (FrameLayout) findViewById(R.id.fl_content);
        floatingSoftKeyboardView = (FloatingSoftKeyboardView) findViewById(R.id.floating_soft_keyboard_view);

        floatingSoftKeyboardView.setActivity(OneStepRelationMessageListActivity.this);
        floatingSoftKeyboardView.setContentView(flContent);
        floatingSoftKeyboardView.setCallback(OneStepRelationMessageListActivity.this);

        // Photo and camera actions are always offered; the cloud-disk action is added only when
        // CloudDiskUtil's permission check passes, and onActionItemClick dispatches on these same
        // string resources.
        List<KeyboarkActionItem> extraActionItems = new ArrayList<>();
        extraActionItems.add(new KeyboarkActionItem(R.drawable.keyboard_action_photo, R.string.keyboard_action_photo));
        extraActionItems.add(new KeyboarkActionItem(R.drawable.keyboard_action_camera, R.string.keyboard_action_camera));

        if (CloudDiskUtil.checkCloudDiskPermision()) {
            extraActionItems.add(new KeyboarkActionItem(R.drawable.keyboard_action_cloud_disk, R.string.keyboard_action_cloud_disk));
        }

        floatingSoftKeyboardView.fillActionItemView(extraActionItems);

        lvOSRM = (OneStepRelationMessageListView) findViewById(R.id.lv_osr);
        // Touching the list drops input focus and closes the emoji or more panel and the keyboard;
        // returning false lets the list still handle the touch, for example to scroll.
        lvOSRM.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                floatingSoftKeyboardView.getEtContent().clearFocus();
                floatingSoftKeyboardView.closeBottomAndKeyboard();
                return false;
            }
        });

        edtContent = floatingSoftKeyboardView.getEtContent();
        // The helper shares this EditText, so text typed here or inserted by the emoji callbacks
        // is what publish() reads.
        publishHelper = new PublishOneStepRelationMessageHelper(this, relation);
        publishHelper.setEdtContent(edtContent);

        //显示并恢复草稿
        String draft = AppLocalCache.getMessageCache(MessageGroup.MessageGroupDraftCategory.ONE_STEP_RELATION.getValue(),
                relation.getId());
        // When the draft is non-empty the more button is swapped for the send button, so a
        // restored draft can be sent at once; for an empty or null draft the default buttons stay.
        edtContent.setText(draft);
        if (!TextUtils.isEmpty(draft)) {//草稿不为空
            floatingSoftKeyboardView.getIvMore().setVisibility(View.GONE);
            floatingSoftKeyboardView.getBtnSend().setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeroes the unread count in memory and in OneStepRelationDao inside a BizDataAsyncTask shown
     * with the simple loading view. Only on success does it give the list view the relation id and
     * then attach the adapter.
     */
    private void processOSRMMessage() {
        new BizDataAsyncTask<Void>(getSimpleLoadingView()) {
            @Override
            protected Void doExecute() throws ZYException,
                    BizFailure {
                //清除未读的数量
                relation.setNewMessageCount(0);
                // The helper gets the relation after its count has been cleared.
                publishHelper.setPlMessage(relation);
                OneStepRelationDao.getInstance().resetUnreadCount(relation.getId());
                return null;
            }

            @Override
            protected void onExecuteSucceeded(Void result) {

                //显示消息列表
                lvOSRM.setRelationId(relation.getId());
                // The adapter wraps osrmList, which may already hold messages added by insert
                // events; until this runs the adapter is null, which the event handlers check
                // before notifying.
                adapter = new OneStepRelationMessageAdapter(osrmList, OneStepRelationMessageListActivity.this);
                lvOSRM.setAdapter(adapter);
            }
        }.execute();
    }

    /**
     * Binds RecordVoiceView to the keyboard's audio button. Before recording, the button switches
     * to its release-to-finish label and pressed background and the shared ZYAudioPlayer is reset.
     * After recording, the button is restored. A finished recording is wrapped as a ZYAudio and
     * published at once.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initRecordModule() {
        recordVoiceView = (RecordVoiceView) findViewById(R.id.record_voice);
        btnRecord = floatingSoftKeyboardView.getBtnAudio();
        recordVoiceView.setup(btnRecord);
        recordVoiceView.setCallback(new RecordVoiceView.RecordVoiceViewCallback() {

            @Override
            public void onRecordFinshed(int time, File file) {
                ZYAudio audio = new ZYAudio();
                audio.setFileName(file.getName());
                audio.setDuration(time);
                // The local recording is addressed as LoadImageUtil.PREFIX_FILE followed by its
                // absolute path.
                audio.setAudioUrl(LoadImageUtil.PREFIX_FILE + file.getAbsolutePath());

                publishHelper.setAudioFile(audio);
                publishHelper.publish();
            }

            @Override
            public void onPreRecord() {
                btnRecord.setText(R.string.up_finish_record);
                btnRecord.setBackgroundResource(R.drawable.btn_chat_send_pre);
                ZYAudioPlayer.getInstance().resetPlayer();
            }

            @Override
            public void onPostRecord() {
                btnRecord.setBackgroundResource(R.drawable.btn_chat_send_nor);
                btnRecord.setText(R.string.down_start_record);
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
    }

    @Override
    protected void onClickHeaderRight() {//查看群成员
        // The members screen receives the relation under the same extra key that this activity
        // reads.
        Intent intent = new Intent(this, OneStepRelationMembersActivity.class);
        intent.putExtra("one_step_relation", relation);
        startActivity(intent);
    }


    /**
     * 重发消息
     */
    public void resend(OneStepRelationMessage message) {
        // Publishes an existing message again, unlike the no-argument publish() used for new
        // input.
        publishHelper.publish(message);
    }

    @Override
    public void onBackPressed() {
        // While the emoji or more panel is open, back only closes it and resets the emoji icon;
        // otherwise the normal back handling runs.
        if (floatingSoftKeyboardView.isLlEmotionLayoutShown() || floatingSoftKeyboardView.isLlMoreShown()) {
            floatingSoftKeyboardView.interceptBackPress();
            floatingSoftKeyboardView.getIvEmo().setImageResource(R.drawable.ic_cheat_emo);
        } else {
            super.onBackPressed();
        }
    }


    @Override
    protected void onPreFinish() {
        super.onPreFinish();
        // Returns the current relation under "pl_group". Insert events may have replaced it, and
        // its unread count has been zeroed.
        Intent data = new Intent();
        data.putExtra("pl_group", relation);
        setResult(RESULT_OK, data);
    }

    @Override
    protected void onDestroy() {
        //置该一步关联和该一步关联中的所有一步关联消息对应的话框为非活动和非前台状态
        activityStatus.setOpen(false);
        activityStatus.setInForeground(false);
        EventBus.getDefault().post(new UpdateIMRelatedActivityStatusEvent(activityStatus));

        if (getPersonalLettersTask != null) {
            getPersonalLettersTask.cancel(true);
        }

        //保存草稿
        String msgCache = edtContent.getText().toString().trim();
        // The draft is trimmed before saving, so input made only of whitespace is stored empty and
        // the send button is not shown for it on the next open.
        AppLocalCache.saveMessageCache(MessageGroup.MessageGroupDraftCategory.ONE_STEP_RELATION.getValue(),
                relation.getId(), msgCache);
        // Tells subscribers that a draft was saved.
        EventBus.getDefault().post(new OnCachedMessageDraftEvent());

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        //清除输入框焦点
        floatingSoftKeyboardView.getEtContent().clearFocus();

        //置该一步关联和该一步关联中的所有一步关联消息对应的话框为前台状态
        activityStatus.setInForeground(true);
        // Marks the chat as in the foreground again after onPause cleared the flag.
        EventBus.getDefault().post(new UpdateIMRelatedActivityStatusEvent(activityStatus));
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Leaving the screen closes the keyboard and panels and posts the background state.
        super.onPause();
        //对于聊天窗口，离开即让其处于失焦状态
        floatingSoftKeyboardView.closeBottomAndKeyboard();

        //置该一步关联和该一步关联中的所有一步关联消息对应的话框为非前台状态
        activityStatus.setInForeground(false);
        EventBus.getDefault().post(new UpdateIMRelatedActivityStatusEvent(activityStatus));
    }

    @Override
    protected boolean needRegisterEventBus() {
        return true;
    }

    @Override
    public void onEmojiconBackspaceClicked(View v) {
        // Emoji backspace and input both edit edtContent, the field the publish helper reads.
        EmojiconsFragment.backspace(edtContent);
    }

    @Override
    public void onEmojiconClicked(Emojicon emojicon) {
        EmojiconsFragment.input(edtContent, emojicon);
    }

    /**
     * 收到关闭一步关联活动的事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCloseAboutPersonalLetterActivityEvent(CloseAboutPersonalLetterActivityEvent event) {
        finish();
    }

    /**
     * 插入或更新Relation和一步关联消息
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void InsertOrUpdateOneStepRelationAndMessageEvent(InsertOrUpdateOneStepRelationAndMessageEvent event) {
        // Ignores events with no relation or for a different relation, as decided by
        // OneStepRelation.equals. A matching event replaces the held relation and passes it to the
        // helper again.
        OneStepRelation r = event.getRelation();
        OneStepRelationMessage m = event.getMessage();
        if (r == null) {
            return;
        }

        if (!r.equals(this.relation)) {
            return;
        }

        // 更新内存里面的ONE_STEP_RELATION
        this.relation = r;
        publishHelper.setPlMessage(relation);

        // indexOf compares with equals, so a message already in the list is replaced at its
        // position, and a new one is appended at the end. If the adapter exists, the list is
        // refreshed and scrolled to the last item; otherwise the change waits in osrmList until
        // the adapter is created.
        if (m != null) {
            int index = osrmList.indexOf(m);
            if (index != -1) {
                osrmList.set(index, m);
            } else {
                osrmList.add(m);
            }
            if (adapter != null) {
                adapter.notifyDataSetChanged();
                lvOSRM.setSelection(osrmList.size() - 1);
            }
        }
    }


    /**
     * 移除消息
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onClearMessageEvent(ClearRelationMsgEvent event) {
        // Clears the displayed messages only when the event is for this relation.
        if (event.getRelation().equals(relation)) {
            osrmList.clear();
            adapter.notifyDataSetChanged();
        }
    }


    /**
     * 选择图片回调
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSelectImageMultipleResultEvent(OnSelectImageMultipleEvent event) {
        // A multi-select result replaces the helper's temp image list, which was passed to the
        // picker as the starting selection. For example, three chosen images clear the list, add
        // three, and make one publish call. An empty selection publishes nothing.
        if (imageRequestId != event.getRequesterId()) {
            return;
        }

        if (event.getImageList().size() == 0) {
            return;
        }

        publishHelper.getAddedTempImagelist().clear();
        publishHelper.getAddedTempImagelist().addAll(event.getImageList());
        publishHelper.publish();
    }

    /**
     * 选择图片回调
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSelectImageSingleResultEvent(OnSelectImageSingleEvent event) {
        if (imageRequestId != event.getRequesterId()) {
            return;
        }

        if (event.getImage() == null) {
            return;
        }

        // A single picked or captured image is appended to the temp list and published.
        publishHelper.getAddedTempImagelist().add(event.getImage());
        publishHelper.publish();
    }

    /**
     * 选择附件回调
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSelectCloudFileEvent(OnSelectedCloudFileOkEvent event) {
        if (cloudFileRequestId != event.getRequestId()) {
            return;
        }

        // Each selected cloud file is set and published separately, so three files mean three
        // publish calls; an empty selection publishes nothing.
        for (CloudNode cn : event.getSelectedCloudFileList()) {
            publishHelper.setCloudFile(cn);
            publishHelper.publish();
        }
    }


    /**
     * The global layout listener fires on every layout pass. Each non-zero measured keyboard
     * height is saved, and a zero result is skipped, so the stored value stays the last real
     * height.
     */
    private void measureSoftInputHeight() {
        parentLayout = findViewById(R.id.root_view);
        parentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int f = SoftInputUtil.measureSoftKeyboard(OneStepRelationMessageListActivity.this);
                if (f != 0) {
                    AppLocalCache.saveLastKeyboardHeight(f);
                }
            }
        });
    }

    @Override
    public void onSoftKeyboardShowen() {
        // 滚动到最后
        lvOSRM.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs 50 ms after the keyboard appears and scrolls to the last message; it does
                // nothing while the adapter has not been created yet.
                if (adapter != null) {
                    lvOSRM.setSelection(adapter.getCount() - 1);
                }
            }
        }, 50);
    }

    @Override
    public void onActionItemClick(KeyboarkActionItem item) {
        // The cloud-disk case is reachable only if init() added that item; any other item handles
        // its own click.
        switch (item.getNameRes()) {
            case R.string.keyboard_action_photo:
                // The current temp image list is passed in as the starting selection, and the
                // returned id is kept to match the result event.
                imageRequestId = SelectImageUtil.selectImageMultiple(this, publishHelper.getAddedTempImagelist());
                break;
            case R.string.keyboard_action_camera:
                imageRequestId = SelectImageUtil.selectImageSingle(this, false, true);
                break;
            case R.string.keyboard_action_cloud_disk:
                // A fresh timestamp per opening means only the latest chooser's result is
                // accepted.
                cloudFileRequestId = System.currentTimeMillis();
                Intent intent = new Intent(this, ChooseCloudFileActivity.class);
                intent.putExtra("key_string", cloudFileRequestId);
                startActivity(intent);
                break;
            default:
                item.onClick(this);
                break;
        }
    }

    @Override
    public void send() {
        // The keyboard's send button publishes whatever the helper holds, such as the text in
        // edtContent.
        publishHelper.publish();
    }
}
