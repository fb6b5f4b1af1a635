/*
 * Runs the chat screen for one meeting. It loads the message history from the local store, or from
 * the server when none is stored, and lets the user send text, emoji and pictures and mark the
 * meeting as joined or declined. onCreate must call measureSoftInputHeight before init, because
 * init uses the root view found there. init then builds the menu, restores the draft and starts
 * loadLatestHistory. The meeting field and servingMsgList are shared by the history load, the join
 * and decline tasks and the EventBus handlers. Lifecycle methods post the screen's open and
 * foreground status, and onDestroy saves the draft.
 */
package com.talnetec.ixvaren.ui.message.meeting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ixvaren.android.utils.ActivityUtil;
import cn.ixvaren.android.utils.SoftInputUtil;
import cn.ixvaren.android.utils.image.select.SelectImageUtil;
import cn.ixvaren.android.utils.image.select.event.OnSelectImageMultipleEvent;
import cn.ixvaren.android.utils.image.select.event.OnSelectImageSingleEvent;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.rockerhieu.emojicon.EmojiconGridFragment;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.rockerhieu.emojicon.emoji.Emojicon;
import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.MeetingBiz;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.im.manager.MessageNotificationManager;
import com.talnetec.ixvaren.im.model.IMRelatedActivityStatus;
import com.talnetec.ixvaren.local.AppLocalCache;
import com.talnetec.ixvaren.local.data.MeetingDao;
import com.talnetec.ixvaren.local.data.MeetingMessageDao;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.Meeting;
import com.talnetec.ixvaren.model.MeetingMessage;
import com.talnetec.ixvaren.model.MessageGroup;
import com.talnetec.ixvaren.ui.BaseHeaderActivity;
import com.talnetec.ixvaren.ui.message.event.ExtraAction;
import com.talnetec.ixvaren.ui.message.event.InsertOrUpdateMeetingAndMeetingMessageEvent;
import com.talnetec.ixvaren.ui.message.event.OnCachedMessageDraftEvent;
import com.talnetec.ixvaren.ui.message.publlish.PublishMeetingMessageHelper;
import com.talnetec.ixvaren.ui.teaching.event.ClearNotificationEvent;
import com.talnetec.ixvaren.ui.teaching.event.UpdateIMRelatedActivityStatusEvent;
import com.talnetec.ixvaren.util.ui.FloatingSoftKeyboardView;
import com.talnetec.ixvaren.util.ui.model.KeyboarkActionItem;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MeetingMessageActivity1 extends BaseHeaderActivity implements
        EmojiconGridFragment.OnEmojiconClickedListener, EmojiconsFragment.OnEmojiconBackspaceClickedListener,
        FloatingSoftKeyboardView.FloatingSoftKeyboardCallback {
    /**
     * Text colour for whichever join choice is currently selected; the other choice is drawn in
     * black.
     */
    private static final int RED = -2476246;
    /**
     * Starts as the intent extra, and is then replaced by the stored copy during the history load
     * and by the copy carried in matching update events; every handler reads this field.
     */
    private Meeting meeting;
    private MeetingMessageListView lvMM;
    AlertDialog dialog;
    private PublishMeetingMessageHelper publishHelper;
    private LinearLayout llMenu;
    private MeetingDao meetingDao = MeetingDao.getInstance();
    private MeetingMessageAdapter adapter;
    /**
     * Backing list handed to the adapter; it is cleared and refilled on history load and merged in
     * place by update events, so its identity must not change.
     */
    private List<BaseModel> servingMsgList = new ArrayList<BaseModel>();
    private EditText edtContent;
    TextView tvJoin;
    TextView tvUnjoin;
    LinearLayout llJoin;
    LinearLayout llUnjoin;
    LinearLayout llSignStatics;
    private BizDataAsyncTask<List<MeetingMessage>> sendTask;
    private BizDataAsyncTask<Void> joinTask;
    private BizDataAsyncTask<Void> unjoinTask;
    private BizDataAsyncTask<List<BaseModel>> servingMsgsTask;
    private RelativeLayout rlOperationModeSwitcher;
    private FrameLayout flContent;
    private FloatingSoftKeyboardView floatingSoftKeyboardView;
    /**
     * Id returned by the last image picker call; picker result events carrying any other id are
     * ignored.
     */
    private long requesterId;
    /**
     * Set in measureSoftInputHeight and read in init, which is why onCreate calls them in that
     * order.
     */
    private View parentLayout;
    /**
     * Posted on create, resume, pause and destroy so other components can tell whether this
     * meeting screen is open and in the foreground.
     */
    private IMRelatedActivityStatus activityStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meeting_message1);
        // Must run before init, which dereferences parentLayout.
        measureSoftInputHeight();
        setHeaderRightBgRes(R.drawable.icon_show_serving_detail_selector);
        // The extra must be present; the next line and init dereference meeting without a null
        // check.
        meeting = (Meeting) getIntent().getSerializableExtra("meeting");
        // Status starts as open and in the foreground, keyed by this meeting's id.
        activityStatus = new IMRelatedActivityStatus(IMRelatedActivityStatus.IMRelatedActivity.MEETING, true, true,
                meeting.getId());
        EventBus.getDefault().post(new UpdateIMRelatedActivityStatusEvent(activityStatus));
        EventBus.getDefault().post(new ClearNotificationEvent(MessageNotificationManager.NotificationType.MEETING, 0));
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Dropping focus on every return keeps the input from reclaiming focus when the screen
        // comes back.
        floatingSoftKeyboardView.getEtContent().clearFocus();
        // Reverses the false set in onPause, so the posted status tracks visibility.
        activityStatus.setInForeground(true);
        EventBus.getDefault().post(new UpdateIMRelatedActivityStatusEvent(activityStatus));
    }

    /**
     * 初始化各组件
     */
    private void init() {
        // parentLayout is only non-null because measureSoftInputHeight already ran.
        parentLayout.getRootView().setBackgroundColor(getResources().getColor(R.color.cc7));
        llMenu = (LinearLayout) findViewById(R.id.ll_menu);
        flContent = (FrameLayout) findViewById(R.id.fl_content);
        floatingSoftKeyboardView = (FloatingSoftKeyboardView) findViewById(R.id.floating_soft_keyboard_view);
        floatingSoftKeyboardView.setActivity(this);
        floatingSoftKeyboardView.setContentView(flContent);
        floatingSoftKeyboardView.setCallback(this);
        // 会议中只添加照片和拍照
        floatingSoftKeyboardView.hideAudio();
        floatingSoftKeyboardView.setLlMenu(llMenu);
        // onActionItemClick dispatches on these two name resources.
        List<KeyboarkActionItem> items = new ArrayList<>();
        items.add(new KeyboarkActionItem(R.drawable.keyboard_action_photo, R.string.keyboard_action_photo));
        items.add(new KeyboarkActionItem(R.drawable.keyboard_action_camera, R.string.keyboard_action_camera));
        floatingSoftKeyboardView.fillActionItemView(items);
        lvMM = (MeetingMessageListView) findViewById(R.id.lv_mm);
        // Touching the list drops input focus and closes the keyboard and bottom panels; returning
        // false lets the list still scroll and handle the touch.
        lvMM.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                floatingSoftKeyboardView.getEtContent().clearFocus();
                floatingSoftKeyboardView.closeBottomAndKeyboard();
                return false;
            }
        });
        publishHelper = new PublishMeetingMessageHelper(this);
        publishHelper.setMeeting(meeting);
        tvHeaderCenter.setText(meeting.getName());
        edtContent = floatingSoftKeyboardView.getEtContent();
        publishHelper.setEdtContent(edtContent);
        rlOperationModeSwitcher = (RelativeLayout) findViewById(R.id.rl_opreation_mode_switcher);
        // The screen opens in menu mode: the menu is visible and the keyboard view is gone until
        // the switcher is clicked.
        llMenu.setVisibility(View.VISIBLE);
        rlOperationModeSwitcher.setOnClickListener(this);
        floatingSoftKeyboardView.setVisibility(View.GONE);
        genParentMenuView();

        // 设置草稿内容
        String cachedText = AppLocalCache.getMessageCache(MessageGroup.MessageGroupDraftCategory.METTING.getValue(),
                meeting.getId());
        edtContent.setText(cachedText);
        // A non-empty draft shows the send button in place of the more button, as if the user had
        // typed it.
        if (!TextUtils.isEmpty(cachedText)) {
            floatingSoftKeyboardView.getIvMore().setVisibility(View.GONE);
            floatingSoftKeyboardView.getBtnSend().setVisibility(View.VISIBLE);
        }
        // Runs last because it may replace the meeting object that the setup above read from.
        loadLatestHistory();
    }

    /**
     * 加载最新的历史记录
     */
    private void loadLatestHistory() {
        // doExecute does the store and server work and returns the list; onExecuteSucceeded
        // receives that list and builds the adapter.
        new BizDataAsyncTask<List<MeetingMessage>>(getSimpleLoadingView()) {
            @Override
            protected List<MeetingMessage> doExecute() throws ZYException,
                    BizFailure {
                int meetingId = meeting.getId();
                // A stored copy of the meeting, when present, replaces the intent copy, so later
                // fields come from the store.
                Meeting mt = meetingDao.getServingById(meetingId);
                if (mt != null) {
                    MeetingMessageActivity1.this.meeting = mt;
                }
                // The unread count is cleared both in memory and in the database, so the badge
                // stays cleared after a reload.
                MeetingMessageActivity1.this.meeting.setNewMessageCount(0);
                // 重置数据库中的未读条数
                meetingDao.resetUnreadCount(meetingId);

                // 先尝试获取本地的历史会议消息
                List<MeetingMessage> msgList = MeetingMessageDao.getInstance()
                        .getServingMessageList(meetingId, -1);
                // 没有本地的历史会议消息，则从服务器加载历史会议消息
                if (msgList.size() == 0) {
                    // Reached only when nothing is stored; the fetched messages are then written
                    // to the store so the next open reads them locally.
                    msgList = MeetingBiz.retrieveMessages(meetingId, 0);

                    // 更新本地的历史会议消息
                    List<MeetingMessage> msgListTmp = new ArrayList<>();
                    // Each element is cast to MeetingMessage for the store call; a different
                    // element type would throw here.
                    for (BaseModel model : msgList) {
                        msgListTmp.add((MeetingMessage) model);
                    }
                    MeetingMessageDao.getInstance()
                            .insertOrUpdateServingMessages(msgListTmp,
                                    meetingId);
                }

                // The final element of the list is taken as the meeting's last message, and its
                // make date becomes the modify time, which is then saved.
                if (msgList.size() > 0) {
                    MeetingMessageActivity1.this.meeting.setLastMessage(msgList
                            .get(msgList.size() - 1));
                    MeetingMessageActivity1.this.meeting.setModifyTime(msgList
                            .get(msgList.size() - 1).getMakeDate());
                    meetingDao.insertOrUpdateServing(meeting);
                } else {
                    // With no messages at all, the modify time is set to the current time in whole
                    // seconds (12,345 ms becomes 12) and is not saved in this branch.
                    meeting.setModifyTime(System.currentTimeMillis() / 1000);
                }

                return msgList;
            }

            @Override
            protected void onExecuteSucceeded(List<MeetingMessage> data) {
                // The shared list is refilled in place rather than replaced, so event handlers and
                // the adapter keep working on the same object.
                servingMsgList.clear();
                servingMsgList.addAll(data);

                lvMM.setMeetingId(meeting.getId());

                adapter = new MeetingMessageAdapter(servingMsgList,
                        MeetingMessageActivity1.this);
                adapter.setMeeting(meeting);
                lvMM.setAdapter(adapter);
                // Selecting the position equal to the size scrolls the list to its bottom.
                lvMM.setSelection(servingMsgList.size());
            }
        }.execute();
    }

    /**
     * 生成菜单的父view
     */
    private void genParentMenuView() {
        tvJoin = (TextView) findViewById(R.id.tv_join);
        tvUnjoin = (TextView) findViewById(R.id.tv_unjoin);
        llJoin = (LinearLayout) findViewById(R.id.ll_join);
        llUnjoin = (LinearLayout) findViewById(R.id.ll_unjoin);
        llSignStatics = (LinearLayout) findViewById(R.id.ll_sign_statics);
        View v = findViewById(R.id.v_serving_menu_divider_2);

        // Only the meeting's creator sees the sign statistics entry and its divider; only then is
        // its click handled.
        if (meeting.getCreatorId() == App.getCurrentUser().getId()) {
            llSignStatics.setVisibility(View.VISIBLE);
            v.setVisibility(View.VISIBLE);
            llSignStatics.setOnClickListener(this);
        } else {
            llSignStatics.setVisibility(View.GONE);
            v.setVisibility(View.GONE);
        }
        llJoin.setOnClickListener(this);
        llUnjoin.setOnClickListener(this);

        initOrUpdateJoinStateView();
    }

    /**
     * 初始化或更新参加状态view
     */
    private void initOrUpdateJoinStateView() {
        // join stores 1 and doUnjoin stores 2; 0 means neither. Any other value leaves the texts
        // as they were.
        int jt = meeting.getJoinState();

        if (jt == 0) {
            tvUnjoin.setTextColor(Color.BLACK);
            tvUnjoin.setText(R.string.unjoin);
            tvJoin.setTextColor(Color.BLACK);
            tvJoin.setText(R.string.join);
        } else if (jt == 1) {
            tvUnjoin.setTextColor(Color.BLACK);
            tvUnjoin.setText(R.string.unjoin);
            tvJoin.setTextColor(RED);
            tvJoin.setText(R.string.already_join);
        } else if (jt == 2) {
            tvUnjoin.setTextColor(RED);
            tvUnjoin.setText(R.string.already_unjoin);
            tvJoin.setTextColor(Color.BLACK);
            tvJoin.setText(R.string.join);
        }
    }

    /**
     * 点击了右上角按钮
     */
    @Override
    protected void onClickHeaderRight() {
        Intent i = new Intent(this, MeetingDetailActivity.class);
        // Passes the current meeting, which may already be the refreshed stored or event copy.
        i.putExtra("meeting", meeting);

        ActivityUtil.startActivity(this, i);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        int id = v.getId();
        switch (id) {
            // Switches from menu mode to keyboard mode; nothing in this method switches back.
            case R.id.rl_opreation_mode_switcher:
                // 切换为键盘模式
                llMenu.setVisibility(View.GONE);
                floatingSoftKeyboardView.setVisibility(View.VISIBLE);
                floatingSoftKeyboardView.getRlOpreationModeSwitcher()
                        .setVisibility(View.VISIBLE);
                break;
            case R.id.ll_join: {
                // 点击参加
                if (meeting.getJoinState() != 1) {
                    join();
                }
                break;
            }
            case R.id.ll_unjoin: {
                // 点击不参加
                if (meeting.getJoinState() != 2) {
                    unjoin();
                }
                break;
            }
            case R.id.ll_sign_statics: {
                // 点击签到统计
                Intent intent = new Intent(this,
                        MeetingSignStaticsActivity.class);
                intent.putExtra("meeting", meeting);
                startActivity(intent);
                break;
            }
        }
    }

    /**
     * 重发某条消息
     */
    public void resend(MeetingMessage msg) {
        // Re-sends an existing message through the same helper that sends new ones.
        publishHelper.publish(msg);
    }

    @Override
    public void onBackPressed() {
        // Back closes the screen only when neither the emoji panel nor the more panel is open;
        // otherwise it closes the panel and resets the emoji icon.
        if (!floatingSoftKeyboardView.isLlEmotionLayoutShown()
                && !floatingSoftKeyboardView.isLlMoreShown()) {
            finish();
        } else {
            floatingSoftKeyboardView.interceptBackPress();
            floatingSoftKeyboardView.getIvEmo().setImageResource(
                    R.drawable.ic_cheat_emo);
        }
    }

    @Override
    protected void onPreFinish() {
        super.onPreFinish();
        Intent i = new Intent();
        // Always reports RESULT_OK with an empty intent to the caller.
        setResult(Activity.RESULT_OK, i);
    }

    @Override
    protected void onPause() {
        // Closes panels and keyboard before the status goes to background.
        floatingSoftKeyboardView.closeBottomAndKeyboard();
        activityStatus.setInForeground(false);
        EventBus.getDefault().post(new UpdateIMRelatedActivityStatusEvent(activityStatus));
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Marks the screen closed so other components stop treating this meeting as open.
        activityStatus.setOpen(false);
        EventBus.getDefault().post(new UpdateIMRelatedActivityStatusEvent(activityStatus));
        if (servingMsgsTask != null)
            servingMsgsTask.cancel(true);
        if (sendTask != null)
            sendTask.cancel(true);

        // 缓存草稿
        String msgContent = edtContent.getText().toString().trim();
        AppLocalCache.saveMessageCache(
                MessageGroup.MessageGroupDraftCategory.METTING.getValue(),
                meeting.getId(), msgContent);
        // Tells other screens that a draft changed so they can refresh.
        EventBus.getDefault().post(new OnCachedMessageDraftEvent());

        super.onDestroy();
    }

    /**
     * 参加会议
     */
    private void join() {
        joinTask = new BizDataAsyncTask<Void>(getSimpleLoadingView()) {
            @Override
            protected Void doExecute() throws ZYException, BizFailure {
                // The server call runs first; if it throws, the local state and store are left
                // unchanged.
                MeetingBiz.join(meeting.getId());
                meeting.setJoinState(1);
                meetingDao.insertOrUpdateServing(meeting);
                return null;
            }

            protected void onExecuteSucceeded(Void data) {
                initOrUpdateJoinStateView();
                App.Logger.t(MeetingMessageActivity1.this, R.string.msg_join_serving_ok);

                // Broadcasts the new join state with no messages so other screens showing this
                // meeting can update.
                EventBus.getDefault().post(new InsertOrUpdateMeetingAndMeetingMessageEvent(meeting, null));
            }
        };
        joinTask.execute();
    }

    /**
     * 不参加会议--发送
     */
    private void doUnjoin(final String reason) {
        unjoinTask = new BizDataAsyncTask<Void>(getSimpleLoadingView()) {
            @Override
            protected Void doExecute() throws ZYException, BizFailure {
                // The reason is sent untrimmed, although its length was checked after trimming.
                MeetingBiz.unJoin(meeting.getId(), reason);
                meeting.setJoinState(2);
                meetingDao.insertOrUpdateServing(meeting);
                return null;
            }

            protected void onExecuteSucceeded(Void data) {
                initOrUpdateJoinStateView();
                EventBus.getDefault().post(new InsertOrUpdateMeetingAndMeetingMessageEvent(meeting, null));
            }
        };
        unjoinTask.execute();
    }

    private void unjoin() {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(R.string.reason);
        View vContent = View.inflate(this, R.layout.reason, null);
        final EditText edtReason = (EditText) vContent
                .findViewById(R.id.edt_reason);
        final TextView tvWordsCount = (TextView) vContent
                .findViewById(R.id.tv_words_count);
        edtReason.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Shows how many characters remain out of 20, counted after trimming; a
                // 23-character reason shows -3 in red.
                int wd = 20 - s.toString().trim().length();
                if (wd < 0) {
                    tvWordsCount.setTextColor(Color.RED);
                } else {
                    tvWordsCount.setTextColor(Color.BLACK);
                }
                tvWordsCount.setText("" + wd);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        b.setView(vContent);

        b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                // Validates on OK: an empty reason and a reason over 20 characters each only show
                // a message, and the dialog stays open.
                int length = edtReason.getText().toString().trim().length();
                if (length == 0) {
                    App.Logger.t(MeetingMessageActivity1.this, R.string.please_input_the_reason_of_unjoin);
                } else if (length > 20) {
                    App.Logger.t(MeetingMessageActivity1.this, R.string.the_reason_of_unjoin_can_not_out_200);
                } else {
                    doUnjoin(edtReason.getText().toString());
                    SoftInputUtil.hideSoftKeyboard(edtReason);
                    try {
                        // Sets the flag back to true before calling dismiss, so this dismiss
                        // actually closes the dialog.
                        Field field = d.getClass().getSuperclass()
                                .getDeclaredField("mShowing");
                        field.setAccessible(true);
                        field.set(d, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    d.dismiss();
                }
            }
        });
        b.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                try {
                    // Same flag restore as for OK, so that Cancel closes the dialog.
                    Field field = d.getClass().getSuperclass()
                            .getDeclaredField("mShowing");
                    field.setAccessible(true);
                    field.set(d, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                d.dismiss();
            }
        });
        // With cancelling disabled, the dialog can only be closed through its two buttons.
        b.setCancelable(false);

        dialog = b.create();
        dialog.show();
        // 通过反射阻止点击按钮时对话框自动关闭
        try {
            // After show, the dialog's superclass field mShowing is set to false, so the dismiss
            // that a button click triggers on its own does nothing. If the field lookup fails, the
            // stack trace is printed and the buttons close the dialog as usual.
            Field field = dialog.getClass().getSuperclass()
                    .getDeclaredField("mShowing");
            field.setAccessible(true);
            field.set(dialog, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 测量键盘高度
     */
    private void measureSoftInputHeight() {
        parentLayout = findViewById(R.id.root_view);
        // Runs on every layout pass; only non-zero heights are saved, so the last measured
        // keyboard height survives while the keyboard is hidden.
        parentLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        int softInputHeight = SoftInputUtil
                                .measureSoftKeyboard(MeetingMessageActivity1.this);
                        if (softInputHeight != 0) {
                            AppLocalCache.saveLastKeyboardHeight(softInputHeight);
                        }
                    }
                });
    }

    @Override
    public void onEmojiconBackspaceClicked(View v) {
        // Emoji input and backspace both act on the shared message input, edtContent.
        EmojiconsFragment.backspace(edtContent);
    }

    @Override
    public void onEmojiconClicked(Emojicon emojicon) {
        EmojiconsFragment.input(edtContent, emojicon);
    }

    @Override
    protected boolean needRegisterEventBus() {
        // Returning true opts this screen into the subscriber methods below.
        return true;
    }

    /**
     * 选择一张照片的回调
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSelectImageSingleResultEvent(OnSelectImageSingleEvent event) {
        // Only results for this screen's latest picker request are handled.
        if (requesterId == event.getRequesterId()) {
            // The temp list is cleared first, so only the chosen image is published.
            publishHelper.getAddedTempImagelist().clear();
            publishHelper.getAddedTempImagelist().add(event.getImage());
            publishHelper.publish();
        }
    }

    /**
     * 选择多张照片的回调
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSelectImageMultipleResultEvent(OnSelectImageMultipleEvent event) {
        if (requesterId == event.getRequesterId()) {
            // An empty selection publishes nothing and leaves the temp list as it was.
            if (event.getImageList().size() == 0)
                return;
            publishHelper.getAddedTempImagelist().clear();
            publishHelper.getAddedTempImagelist().addAll(event.getImageList());
            publishHelper.publish();
        }
    }

    /**
     * 插入或修改会议/会议消息事件--无论被操作的会议是否是当前打开的会议，都会收到该事件，所以要都做相应的处理
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onInsertOrUpdateMeetingAndMeetingMessageEvent(
            InsertOrUpdateMeetingAndMeetingMessageEvent event) {
        Meeting m = event.getMeeting();
        List<MeetingMessage> mms = event.getMeetingMessageList();
        // Events that carry no meeting need no handling here.
        if (m == null) {
            // 一定不存在会议的操作
            return;
        }
        // Events for other meetings are ignored; the match uses Meeting's equals.
        if (!meeting.equals(m)) {
            // 被操作的不是当前会议
            return;
        }
        // The event's copy replaces the current meeting, so later reads see its new fields.
        meeting = m;
        // A meeting that is no longer subscribed closes the screen before any other update.
        if (!meeting.isSubscribed()) {
            // 若会议不再订阅
            finish();
            return;
        }

        //若会议名修改
        if (event.isMeetingParamsHasChanged()) {
            tvHeaderCenter.setText(meeting.getName());
        }

        //标记
        ExtraAction ea = event.getExtraAction();
        if (event != null) {
            // Deletion closes the screen; a change in join state only redraws the join texts.
            if (ea == ExtraAction.DELETE_MEETING) {
                // 会议被删除
                finish();
                return;
            } else if (ea == ExtraAction.CHANGE_MEETING_JOIN_STATE) {
                // 改变参与状态
                initOrUpdateJoinStateView();
            }
        }

        //插入或改变聊天记录
        if (mms == null)
            // 一定不存在消息的操作
            return;
        // Merges by equals: a message already in the list is replaced in place and an unknown one
        // is appended. For example, [a, b] with the event [b', c] becomes [a, b', c].
        for (MeetingMessage mm : mms) {
            int index = servingMsgList.indexOf(mm);
            if (index == -1) {
                // 说明是新增的会议消息
                servingMsgList.add(mm);
            } else {
                servingMsgList.set(index, mm);
            }
        }

        // The adapter is only created once the history load succeeds. An event with messages that
        // arrives before then only updates the list.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        // 滚动到listview最底部
        lvMM.setSelection(servingMsgList.size());
    }

    @Override
    public void send() {
        // The keyboard view's send action publishes through the helper, which reads the text from
        // edtContent.
        publishHelper.publish();
    }

    @Override
    public void onSoftKeyboardShowen() {
        // Waits 50 ms before scrolling to the last row; the adapter check skips the scroll if
        // history has not loaded yet.
        lvMM.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (adapter != null) {
                    lvMM.setSelection(adapter.getCount() - 1);
                }
            }
        }, 50);
    }

    @Override
    public void onActionItemClick(KeyboarkActionItem item) {
        // Dispatches on the name resources registered in init; any other item handles its own
        // click.
        switch (item.getNameRes()) {
            case R.string.keyboard_action_photo:
                // The picker receives the current temp list; the returned id is kept so that only
                // this request's result event is acted on.
                this.requesterId = SelectImageUtil.selectImageMultiple(MeetingMessageActivity1.this,
                        publishHelper.getAddedTempImagelist());
                break;
            case R.string.keyboard_action_camera:
                this.requesterId = SelectImageUtil.selectImageSingle(MeetingMessageActivity1.this, false, true);
                break;
            default:
                item.onClick(this);
                break;
        }
    }
}
