/*
 * Runs one personal-letter conversation screen. onCreate reads the group (PLMessage) from the
 * "pl_group" extra and posts an open, in-foreground status for it over EventBus. It then builds
 * the keyboard panel and the voice recorder. Last, processPlMessage resolves the group, resets its
 * unread count and attaches the adapter. Every send (text, images, audio, cloud files) goes
 * through publishHelper, which is kept pointing at the current plMessage. EventBus subscribers
 * keep plMessage and plList in step with changes made elsewhere, and the lifecycle methods repost
 * the status while onDestroy saves the draft.
 */
package com.talnetec.ixvaren.ui.message.pl;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import cn.ixvaren.java.utils.StringUtil;

import com.rockerhieu.emojicon.EmojiconGridFragment;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.rockerhieu.emojicon.emoji.Emojicon;
import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.AppConfig;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.im.manager.MessageNotificationManager;
import com.talnetec.ixvaren.im.model.IMRelatedActivityStatus;
import com.talnetec.ixvaren.local.AppLocalCache;
import com.talnetec.ixvaren.local.data.PLMsgGroupDao;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.MessageGroup;
import com.talnetec.ixvaren.model.Organization;
import com.talnetec.ixvaren.model.PLMessage;
import com.talnetec.ixvaren.model.PersonalLetter;
import com.talnetec.ixvaren.model.User;
import com.talnetec.ixvaren.ui.BaseHeaderActivity;
import com.talnetec.ixvaren.ui.home.app.cloud_disk.ChooseCloudFileActivity;
import com.talnetec.ixvaren.ui.home.app.cloud_disk.event.OnSelectedCloudFileOkEvent;
import com.talnetec.ixvaren.ui.home.app.cloud_disk.model.CloudNode;
import com.talnetec.ixvaren.ui.message.event.ClearPlMsgEvent;
import com.talnetec.ixvaren.ui.message.event.CloseAboutPersonalLetterActivityEvent;
import com.talnetec.ixvaren.ui.message.event.ExtraAction;
import com.talnetec.ixvaren.ui.message.event.InsertOrUpdatePlMsgGroupAndPlMsgEvent;
import com.talnetec.ixvaren.ui.message.event.OnCachedMessageDraftEvent;
import com.talnetec.ixvaren.ui.message.publlish.PublishPersonalLetterHelper;
import com.talnetec.ixvaren.ui.teaching.event.ClearNotificationEvent;
import com.talnetec.ixvaren.ui.teaching.event.UpdateIMRelatedActivityStatusEvent;
import com.talnetec.ixvaren.util.CloudDiskUtil;
import com.talnetec.ixvaren.util.audio.ZYAudio;
import com.talnetec.ixvaren.util.audio.ZYAudioPlayer;
import com.talnetec.ixvaren.util.ui.FloatingSoftKeyboardView;
import com.talnetec.ixvaren.util.ui.WebAppActivity;
import com.talnetec.ixvaren.util.ui.model.KeyboarkActionItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 这里实现了手动调整聊天界面跟键盘同展同收的功能
 */
public class PersonalLetterListActivity extends BaseHeaderActivity implements
        EmojiconsFragment.OnEmojiconBackspaceClickedListener,
        EmojiconGridFragment.OnEmojiconClickedListener, FloatingSoftKeyboardView.FloatingSoftKeyboardCallback {

    /**
     * Found in measureSoftInputHeight, so that method has to run before init, which paints this
     * view's root background.
     */
    private View parentLayout;//activity根布局

    private PersonalLetterListView lvPl;
    private PersonalLetterAdapter adapter;
    /**
     * Backing list handed to the adapter; the event handlers replace, append or clear entries here
     * and then notify the adapter.
     */
    private List<BaseModel> plList = new ArrayList<>();
    /**
     * Current group. processPlMessage may replace it with a stored group and
     * InsertOrUpdatePlMsgGroupAndPlMsgEvent may replace it again, and publishHelper is updated
     * each time.
     */
    private PLMessage plMessage;

    private FloatingSoftKeyboardView floatingSoftKeyboardView;
    private FrameLayout flContent;

    private RecordVoiceView recordVoiceView;
    private Button btnRecord;

    private EditText edtContent;

    /**
     * Ids of the last image or cloud-file request made here; result events carrying any other id
     * are ignored, so results meant for other screens are not published here.
     */
    private long imageRequestId;
    private long cloudFileRequestId;

    private PublishPersonalLetterHelper publishHelper;

    /**
     * Posted in onCreate, onResume, onPause and onDestroy, and when the group gains a real id, so
     * listeners know whether this group's screen is open and in front.
     */
    private IMRelatedActivityStatus activityStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_letter_list1);
        //测量键盘高度,适时保存
        measureSoftInputHeight();
        // The next lines dereference plMessage, so the "pl_group" extra must be present.
        plMessage = (PLMessage) getIntent().getSerializableExtra("pl_group");

        //清理该通知
        EventBus.getDefault().post(new ClearNotificationEvent(MessageNotificationManager.NotificationType.PL, 0));

        //重置消息标识
        activityStatus = new IMRelatedActivityStatus(IMRelatedActivityStatus.IMRelatedActivity.PL, true, true, plMessage.getGroupId());
        // Marks the screen as open and in foreground for this group id, which may still be
        // negative at this point.
        EventBus.getDefault().post(new UpdateIMRelatedActivityStatusEvent(activityStatus));


        // init comes before initRecordModule, which takes the audio button from the keyboard view.
        // processPlMessage comes last because it uses publishHelper and lvPl.
        init();

        initRecordModule();

        processPlMessage();
    }

    /**
     * Fills the action row: photo and camera always, cloud disk only with permission, and office
     * center only when the boolean resource enables it. It also restores the saved draft for this
     * group.
     */
    private void init() {

        //设置根布局背景
        parentLayout.getRootView().setBackgroundColor(getResources().getColor(R.color.cc7));

        flContent = (FrameLayout) findViewById(R.id.fl_content);
        floatingSoftKeyboardView = (FloatingSoftKeyboardView) findViewById(R.id.floating_soft_keyboard_view);
        floatingSoftKeyboardView.setActivity(this);
        floatingSoftKeyboardView.setContentView(flContent);
        floatingSoftKeyboardView.setCallback(this);

        List<KeyboarkActionItem> list = new ArrayList<>();
        list.add(new KeyboarkActionItem(R.drawable.keyboard_action_photo, R.string.keyboard_action_photo));
        list.add(new KeyboarkActionItem(R.drawable.keyboard_action_camera, R.string.keyboard_action_camera));

        if (CloudDiskUtil.checkCloudDiskPermision())
            list.add(new KeyboarkActionItem(R.drawable.keyboard_action_cloud_disk, R.string.keyboard_action_cloud_disk));
        if (getResources().getBoolean(R.bool.is_support_office_center)) {
            list.add(new KeyboarkActionItem(R.drawable.keyboard_action_office_center, R.string.keyboard_action_office_center));
        }

        floatingSoftKeyboardView.fillActionItemView(list);

        //消除气泡和软键盘
        lvPl = (PersonalLetterListView) findViewById(R.id.lv_pl);
        // Returning false lets the list still handle the touch (scrolling) after the keyboard and
        // panels are closed.
        lvPl.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                floatingSoftKeyboardView.getEtContent().clearFocus();
                floatingSoftKeyboardView.closeBottomAndKeyboard();
                return false;
            }
        });

        edtContent = floatingSoftKeyboardView.getEtContent();
        publishHelper = new PublishPersonalLetterHelper(this, plMessage);
        publishHelper.setEdtContent(edtContent);
        // Keyed by the PL draft category and the group id, the same key onDestroy writes to.
        String draft = AppLocalCache.getMessageCache(MessageGroup.MessageGroupDraftCategory.PL_GROUP.getValue(), plMessage.getGroupId());
        edtContent.setText(draft);
        // A non-empty draft shows the send button in place of the more icon, matching what typing
        // text would show.
        if (!TextUtils.isEmpty(draft)) {
            floatingSoftKeyboardView.getIvMore().setVisibility(View.GONE);
            floatingSoftKeyboardView.getBtnSend().setVisibility(View.VISIBLE);
        }
    }

    private void processPlMessage() {
        // doExecute resolves the group and resets its unread count, and onExecuteSucceeded then
        // sets the title and builds the adapter from the resolved group.
        new BizDataAsyncTask<Void>(getSimpleLoadingView()) {
            @Override
            protected Void doExecute() throws ZYException, BizFailure {
                int dbGroupId = plMessage.getGroupId();
                int type = plMessage.getType();
                // 类型1为双人会话,类型3为单人my_pc
                if (dbGroupId < 0 && (type == 1 || type == 3)) {
                    //进入页面,发现为双人会话或单人my_pc,且消息组id是负的,则再尝试从本地取一次,可能之前已经补充了group
                    String member_ids = genMemberIdsByUnderlineForDualGroup(plMessage.getMemberList());
                    // This local shadows the field, which is why the field is written through the
                    // qualified PersonalLetterListActivity.this.
                    PLMessage plMessage = PLMsgGroupDao.getInstance().getDualPlByMembers(member_ids);
                    if (plMessage != null) {//如果有补充group,则设置成新的plMessage
                        PersonalLetterListActivity.this.plMessage = plMessage;
                        dbGroupId = plMessage.getGroupId();
                    }
                }
                //reset数量
                PersonalLetterListActivity.this.plMessage.setNewMessageCount(0);
                PLMsgGroupDao.getInstance().resetUnreadCount(dbGroupId);

                publishHelper.setPlMessage(PersonalLetterListActivity.this.plMessage);
                return null;
            }

            @Override
            protected void onExecuteSucceeded(Void dummy) {
                setCenterTitle();
                lvPl.setPlGroupId(PersonalLetterListActivity.this.plMessage.getGroupId());
                adapter = new PersonalLetterAdapter(plList, PersonalLetterListActivity.this);
                // Inside this anonymous class, plMessage is the activity field, so the adapter
                // gets the group resolved in doExecute.
                adapter.setPlMessage(plMessage);
                lvPl.setAdapter(adapter);
            }

        }.execute();
    }

    /**
     * Dual groups use the other member's name. Other groups use their title with the member count,
     * or for an untitled group of 5 the default title formatted with 5. my_pc groups then get the
     * my_pc string; all others get the members button.
     */
    private void setCenterTitle() {
        if (plMessage.getType() == PLMessage.MESSAGE_TYPE_DUAL) {
            // Assumes the member list of a dual group holds the other person at index 0.
            User target = plMessage.getMemberList().get(0);
            tvHeaderCenter.setText(target.getUserName());
        } else {
            String title = plMessage.getTitle();
            if (StringUtil.isEmpty(title)) {
                tvHeaderCenter.setText(getString(R.string.group_chat_default_title, plMessage.getMemberList().size()));
            } else {
                tvHeaderCenter.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                tvHeaderCenter.setText(getString(R.string.group_chat_title, title, "" + plMessage.getMemberList().size()));
            }
        }

        if (plMessage.getType() == PLMessage.MESSAGE_TYPE_END_TO_END) {
            setHeaderCenterTextRes(R.string.my_pc);
        } else {
            setHeaderRightBgRes(R.drawable.msg_members_selector);
        }
    }

    /**
     * Binds the recorder to the keyboard's audio button. A finished recording is wrapped as a
     * ZYAudio with a file-prefixed local path and published at once.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initRecordModule() {
        recordVoiceView = (RecordVoiceView) this.findViewById(R.id.record_voice);

        btnRecord = floatingSoftKeyboardView.getBtnAudio();

        recordVoiceView.setup(btnRecord);
        //录音回调事件
        recordVoiceView.setCallback(new RecordVoiceView.RecordVoiceViewCallback() {
            @Override
            public void onRecordFinshed(int durationInSeconds, File audioFile) {
                ZYAudio audio = new ZYAudio();
                audio.setFileName(audioFile.getName());
                audio.setDuration(durationInSeconds);
                audio.setAudioUrl(LoadImageUtil.PREFIX_FILE + audioFile.getAbsolutePath());
                publishHelper.setAudioFile(audio);
                publishHelper.publish();
            }

            @Override
            public void onPreRecord() {
                btnRecord.setText(R.string.up_finish_record);
                btnRecord.setBackgroundResource(R.drawable.btn_chat_send_pre);
                //在录音之前,需重置音频播放器状态
                ZYAudioPlayer.getInstance().resetPlayer();
            }

            @Override
            public void onPostRecord() {
                btnRecord.setBackgroundResource(R.drawable.btn_chat_send_nor);
                btnRecord.setText(R.string.down_start_record);
            }

        });
    }

    /**
     * my_pc groups return just the current user's id. Otherwise the members plus the current user
     * are sorted by id and joined with underscores. Members [42, 15] and current user 7 give
     * "7_15_42". The list always holds the current user, so substring(1) only drops the leading
     * underscore.
     */
    private String genMemberIdsByUnderlineForDualGroup(List<User> members) {
        if (plMessage.getType() == PLMessage.MESSAGE_TYPE_END_TO_END) {
            return String.valueOf(App.getCurrentUser().getId());
        }
        List<User> userList = new ArrayList<>();
        userList.addAll(members);
        userList.add(App.getCurrentUser());
        Collections.sort(userList, new Comparator<User>() {
            @Override
            public int compare(User lhs, User rhs) {
                int lid = lhs.getId();
                int rid = rhs.getId();
                return Integer.valueOf(lid).compareTo(Integer.valueOf(rid));
            }
        });

        String member_ids = "";
        for (User member : userList) {
            member_ids += "_" + member.getId();
        }
        return member_ids.substring(1);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
    }

    /**
     * Opens the member screen with the group and an Organization built from its org id and name.
     */
    @Override
    protected void onClickHeaderRight() {
        Intent intent = new Intent(this, PlMessageMembersActivity.class);
        intent.putExtra("pl_group", plMessage);
        intent.putExtra("organization", new Organization(plMessage.getOrgId(), plMessage.getOrgName()));
        startActivity(intent);
    }

    /**
     * Publishes an existing letter again through the same helper as new sends.
     */
    public void resend(PersonalLetter pl) {
        publishHelper.publish(pl);
    }

    @Override
    public void onBackPressed() {
        // While the emoji or more panel is shown, back closes the panel and restores the emoji
        // icon instead of leaving.
        if (!floatingSoftKeyboardView.isLlEmotionLayoutShown() && !floatingSoftKeyboardView.isLlMoreShown()) {
            super.onBackPressed();
            finish();
        } else {
            floatingSoftKeyboardView.interceptBackPress();
            floatingSoftKeyboardView.getIvEmo().setImageResource(R.drawable.ic_cheat_emo);
        }
    }

    @Override
    protected void onPreFinish() {
        super.onPreFinish();
        // Returns the current group, which may have been replaced while open, to the caller under
        // "pl_group".
        Intent intent = new Intent();
        intent.putExtra("pl_group", plMessage);
        setResult(Activity.RESULT_OK, intent);
    }

    @Override
    protected boolean needRegisterEventBus() {
        return true;
    }

    /**
     * Reports the screen as closed and saves the trimmed input as this group's draft. An empty
     * input is saved too, replacing any older draft, and OnCachedMessageDraftEvent then tells
     * listeners the draft changed.
     */
    @Override
    protected void onDestroy() {
        //关闭页面,重置上下文状态
        activityStatus.setOpen(false);
        activityStatus.setInForeground(false);
        EventBus.getDefault().post(new UpdateIMRelatedActivityStatusEvent(activityStatus));

        //保存消息草稿
        String draft = edtContent.getText().toString().trim();
        AppLocalCache.saveMessageCache(MessageGroup.MessageGroupDraftCategory.PL_GROUP.getValue(), plMessage.getGroupId(), draft);
        EventBus.getDefault().post(new OnCachedMessageDraftEvent());
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // Clears focus on resume and reports the screen as in foreground for this group.
        floatingSoftKeyboardView.getEtContent().clearFocus();
        activityStatus.setInForeground(true);
        EventBus.getDefault().post(new UpdateIMRelatedActivityStatusEvent(activityStatus));
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closes panels and keyboard, then reports the screen as no longer in foreground.
        floatingSoftKeyboardView.closeBottomAndKeyboard();
        activityStatus.setInForeground(false);
        EventBus.getDefault().post(new UpdateIMRelatedActivityStatusEvent(activityStatus));
    }

    @Override
    public void onEmojiconBackspaceClicked(View view) {
        EmojiconsFragment.backspace(edtContent);
    }

    @Override
    public void onEmojiconClicked(Emojicon emojicon) {
        EmojiconsFragment.input(edtContent, emojicon);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCloseAboutPersonalLetterActivityEvent(CloseAboutPersonalLetterActivityEvent event) {
        finish();
    }

    /**
     * Logs any prompt and ignores events with no group. An exit action finishes the screen only
     * when it names the current group and stops there either way. Events for other groups are
     * dropped. Otherwise the group and its new letter are taken over.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void InsertOrUpdatePlMsgGroupAndPlMsgEvent(InsertOrUpdatePlMsgGroupAndPlMsgEvent event) {
        //如果外面有修改plgroup,则这里同步更新
        if (!StringUtil.isEmpty(event.getPromptMessage())) {
            App.Logger.t(this, event.getPromptMessage());
        }
        PLMessage plMessage = event.getPlMessage();
        PersonalLetter pl = event.getPersonalLetter();

        if (plMessage == null) {
            return;
        } else {
            if (event.getExtraAction() != null) {
                if (event.getExtraAction() == ExtraAction.EXIT_PL_GROUP) {
                    if (this.plMessage.equals(event.getPlMessage())) {//改变的plmessage为当前会话,则退出
                        finish();
                    }
                    return;
                }
            }
        }
        if (plMessage != null) {
            if (!plMessage.equals(this.plMessage)) {
                return;
            }
            // The group has just received a server id, so the status is reposted with the new id.
            if (this.plMessage.getGroupId() < 0 && plMessage.getGroupId() > 0) {//设置新的组id,则更新上下文
                activityStatus.setCurGroupId(plMessage.getGroupId());
                EventBus.getDefault().post(new UpdateIMRelatedActivityStatusEvent(activityStatus));
            }
            this.plMessage = plMessage;
            lvPl.setPlGroupId(plMessage.getGroupId());
            setCenterTitle();
            publishHelper.setPlMessage(this.plMessage);
        }

        // A letter already in plList (by equals) is replaced in place, and a new one is appended
        // unless it is withdrawn. The list then scrolls to the last row. Before the adapter
        // exists, the list is changed but not redrawn.
        if (pl != null) {
            int index = plList.indexOf(pl);
            if (index != -1) {
                plList.set(index, pl);
            } else {
                if (!pl.isWithdraw()) {
                    plList.add(pl);
                }
            }
            if (adapter != null) {
                adapter.notifyDataSetChanged();
                lvPl.setSelection(plList.size() - 1);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void clearPlMsgEvent(ClearPlMsgEvent event) {
        // Clears the list only when the event's group id matches the current one.
        if (event.getPlMessage().getGroupId() == plMessage.getGroupId()) {
            plList.clear();
            adapter.notifyDataSetChanged();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSelectImageMultipleResultEvent(OnSelectImageMultipleEvent event) {
        // Skips results for other requests and empty selections.
        if (imageRequestId != event.getRequesterId()) return;
        if (event.getImageList().size() == 0) return;

        // The multiple picker was given the temp list, so its result replaces that list before
        // publishing.
        publishHelper.getAddedTempImagelist().clear();
        publishHelper.getAddedTempImagelist().addAll(event.getImageList());
        //发送图片
        publishHelper.publish();
    }

    /**
     * Runs on every global layout pass and stores only nonzero keyboard heights, so a zero reading
     * keeps the last stored value.
     */
    private void measureSoftInputHeight() {
        parentLayout = findViewById(R.id.root_view);
        // 要在OnGlobalLayoutListener里才获得正确的值
        parentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int softInputHeight = SoftInputUtil.measureSoftKeyboard(PersonalLetterListActivity.this);
                if (softInputHeight != 0) {
                    AppLocalCache.saveLastKeyboardHeight(softInputHeight);
                }
            }

        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSelectImageSingleResultEvent(OnSelectImageSingleEvent event) {
        if (imageRequestId != event.getRequesterId()) return;
        if (event.getImage() == null) return;

        // A single camera image is appended to the temp list, which is not cleared first.
        publishHelper.getAddedTempImagelist().add(event.getImage());
        //发送图片
        publishHelper.publish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSelectCloudFileEvent(OnSelectedCloudFileOkEvent event) {
        if (cloudFileRequestId != event.getRequestId()) return;

        // Each selected cloud file is set on the helper and published as its own letter.
        for (CloudNode cloudNode : event.getSelectedCloudFileList()) {
            publishHelper.setCloudFile(cloudNode);
            publishHelper.publish();
        }
    }

    @Override
    public void send() {
        publishHelper.publish();
    }

    @Override
    public void onSoftKeyboardShowen() {
        // Scrolls to the last row 50 ms after the keyboard shows; nothing happens while the
        // adapter is still null.
        lvPl.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (adapter != null) {
                    lvPl.setSelection(adapter.getCount()-1);
                }
            }
        }, 50);
    }

    @Override
    public void onActionItemClick(KeyboarkActionItem keyboarkActionItem) {
        // Switch on the item's name resource. Items not matched here handle their own click.
        switch (keyboarkActionItem.getNameRes()) {
            default:
                keyboarkActionItem.onClick(this);
                break;

            case R.string.keyboard_action_cloud_disk:
                // The current time serves as the request id and is passed as "key_string", and
                // onSelectCloudFileEvent matches on it.
                cloudFileRequestId = System.currentTimeMillis();
                Intent intent = new Intent(this, ChooseCloudFileActivity.class);
                intent.putExtra("key_string", cloudFileRequestId);
                startActivity(intent);
                break;

            case R.string.keyboard_action_camera:
                imageRequestId = SelectImageUtil.selectImageSingle(PersonalLetterListActivity.this, false, true);
                break;

            case R.string.keyboard_action_photo:
                // Passes the current temp list to the picker and keeps the returned id for the
                // result events.
                imageRequestId = SelectImageUtil.selectImageMultiple(PersonalLetterListActivity.this, publishHelper.getAddedTempImagelist());
                break;

            case R.string.keyboard_action_office_center:
                Intent intentTeamBuilding = new Intent(this, WebAppActivity.class);

                // The URL is the server host followed by the office center path resource.
                intentTeamBuilding.putExtra("url", AppConfig.SERVER_HOST + getString(R.string.office_center_url));
                startActivity(intentTeamBuilding);
                break;
        }
    }
}
