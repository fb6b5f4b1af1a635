/*
 * Shows the message thread of one meeting passed in through the Intent, and lets the user post
 * text or images to it and join or unjoin the meeting. Messages are read from MeetingMessageDao,
 * or fetched with MeetingBiz and saved when the store has none. Each message is drawn as views
 * added to the LinearLayout inside a pull-to-refresh ScrollView, and a pull-down prepends older
 * pages. Sending goes through PublishMeetingMessageHelper, while send results, join changes and
 * incoming messages arrive as InsertOrUpdateMeetingAndMeetingMessageEvent on EventBus and are
 * merged into servingMsgList and the views. The screen also reports its open and foreground state
 * through UpdateIMRelatedActivityStatusEvent and stores the typed draft when it is destroyed.
 */
package com.talnetec.ixvaren.ui.message.meeting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.ixvaren.android.utils.ActivityUtil;
import cn.ixvaren.android.utils.DensityUtil;
import cn.ixvaren.android.utils.FileUtil;
import cn.ixvaren.android.utils.SoftInputUtil;
import cn.ixvaren.android.utils.image.load.LoadImageUtil;
import cn.ixvaren.android.utils.image.select.SelectImageUtil;
import cn.ixvaren.android.utils.image.select.event.OnSelectImageMultipleEvent;
import cn.ixvaren.android.utils.image.select.event.OnSelectImageSingleEvent;
import cn.ixvaren.android.view.pulltorefresh.PullToRefreshBase;
import cn.ixvaren.android.view.pulltorefresh.PullToRefreshScrollView;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;
import cn.ixvaren.java.utils.DatetimeUtil;
import cn.ixvaren.java.utils.StringUtil;

import com.rockerhieu.emojicon.EmojiconGridFragment;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.rockerhieu.emojicon.emoji.Emojicon;
import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.AppConfig;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.MeetingBiz;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.im.manager.MessageNotificationManager;
import com.talnetec.ixvaren.im.model.IMRelatedActivityStatus;
import com.talnetec.ixvaren.local.AppLocalCache;
import com.talnetec.ixvaren.local.data.MeetingDao;
import com.talnetec.ixvaren.local.data.MeetingMessageDao;
import com.talnetec.ixvaren.model.AttachFile;
import com.talnetec.ixvaren.model.AttachPic;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.Meeting;
import com.talnetec.ixvaren.model.MeetingMessage;
import com.talnetec.ixvaren.model.MeetingMessageCard;
import com.talnetec.ixvaren.model.MeetingMessageMaterial;
import com.talnetec.ixvaren.model.MessageGroup;
import com.talnetec.ixvaren.ui.BaseHeaderActivity;
import com.talnetec.ixvaren.ui.message.event.ExtraAction;
import com.talnetec.ixvaren.ui.message.event.InsertOrUpdateMeetingAndMeetingMessageEvent;
import com.talnetec.ixvaren.ui.message.event.OnCachedMessageDraftEvent;
import com.talnetec.ixvaren.ui.message.publlish.PublishMeetingMessageHelper;
import com.talnetec.ixvaren.ui.teaching.event.ClearNotificationEvent;
import com.talnetec.ixvaren.ui.teaching.event.UpdateIMRelatedActivityStatusEvent;
import com.talnetec.ixvaren.ui.web.SCWebUtil;
import com.talnetec.ixvaren.util.CommonOperation;
import com.talnetec.ixvaren.util.ui.ImageBrowserActivity;
import com.talnetec.ixvaren.util.ui.WeiboContentUtil;
import com.talnetec.ixvaren.util.ui.image.ImageZoomUtil;
import com.talnetec.ixvaren.widget.BetterHorizontalScrollView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The container children follow one layout rule: each drawn item (a user message, a plain provider
 * message, or one card of a provider message) is immediately followed by its time view. Code that
 * walks the children, such as the in-place update of a sent message, depends on that pairing.
 */
public class MeetingMessageActivity extends BaseHeaderActivity implements EmojiconGridFragment.OnEmojiconClickedListener, EmojiconsFragment.OnEmojiconBackspaceClickedListener {
    /**
     * Key for the MeetingMessage stored on a user message's root view. A string resource id is
     * reused as the key because View.setTag(int, Object) accepts only application resource ids as
     * keys.
     */
    private static final int TAG_SERVING_MESSAGE_OBJECT = R.string.send;

    /**
     * Opaque ARGB red used for whichever of the join or unjoin labels matches the current join
     * state.
     */
    private static final int RED = 0xffda372a;

    /**
     * Operation codes passed to setServingMessageListView and genSmView. LOAD_INIT and LOAD_UNREAD
     * append views at the bottom of the container, and LOAD_HISTORY inserts them at the top.
     */
    private static final int LOAD_INIT = 0;

    private static final int LOAD_UNREAD = 1;

    private static final int LOAD_HISTORY = 2;

    /**
     * Tag keys on each attachment thumbnail: one holds the thumbnail's position and the other
     * holds the whole picture list, which together let the image browser open at that picture.
     */
    private static final int ATTACH_PIC_INDEX_TAG = R.string.app_name;

    private static final int ATTACH_PIC_LISTENER_TAG = R.string.about;


    private ScrollView scrollView;

    private LinearLayout llContainer;


    /**
     * In-memory copy of the displayed messages, oldest first. Its first element is the paging
     * cursor for loadMoreHistory, and equals-based indexOf on it decides whether an incoming user
     * message replaces a shown one. Only MeetingMessage objects are stored, despite the BaseModel
     * element type.
     */
    private List<BaseModel> servingMsgList = new ArrayList<BaseModel>();

    private MeetingDao meetingDao = MeetingDao.getInstance();
    private MeetingMessageDao meetingMessageDao = MeetingMessageDao.getInstance();

    private BizDataAsyncTask<List<BaseModel>> servingMsgsTask;

    /**
     * Holds the keyword publish task so onDestroy can cancel it.
     */
    private BizDataAsyncTask<List<MeetingMessage>> sendTask;
    private EditText edtContent;//发布区


    /**
     * Id returned by SelectImageUtil when the picker is opened. The image result subscribers
     * ignore any event whose requester id differs, so results meant for other screens are not
     * published here.
     */
    private long requesterId;

    private Button btnSend;

    private ImageButton btnSendPlus;

    private LinearLayout llPlus;

    private LinearLayout llAction;

    private LinearLayout llEmojiContainer;

    private View activityRootView;//用于投递滚动任务
    private LinearLayout llOperationModeSwitcher;//操作模式切换按钮
    private ImageView ivOperationModeSwitcher;//操作模式切换图标
    private LinearLayout llMenuOperation;//菜单操作区
    private LinearLayout llChatOperation;//聊天操作区
    private Meeting meeting;//该页面对应的会议
    TextView tvJoin;
    TextView tvUnjoin;
    TextView tvSignStatics;
    AlertDialog dialog;

    /**
     * One shared listener for every card material view. It reads the material id from the view's
     * plain tag.
     */
    private OnCardItemClickListener onCardItemClickListener = new OnCardItemClickListener();
    private BizDataAsyncTask<Void> joinTask;
    private BizDataAsyncTask<Void> unjoinTask;
    /**
     * Builds and sends the user's messages; it gets the meeting and the input field in init, and
     * reuses its temp image list across picker results.
     */
    private PublishMeetingMessageHelper publishHelper;
    private PullToRefreshScrollView pullToRefreshScrollView;
    /**
     * A single status object created in onCreate and then mutated and re-posted on resume, pause
     * and destroy.
     */
    private IMRelatedActivityStatus activityStatus;
    //点击发送失败图标，重新发送
    private View.OnClickListener onSendingNGListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The failure icon carries its MeetingMessage under this key, set in genUserSmView
            // only when the send status is failed. Publishing that same object lets the helper
            // retry it.
            MeetingMessage sm = (MeetingMessage) v.getTag(R.integer.global_image_tag_one);
            publishHelper.publish(sm);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meeting_message);
        setHeaderRightBgRes(R.drawable.icon_show_serving_detail_selector);
        // init must run first: it reads the Meeting from the Intent, and the status object below
        // needs its id.
        init();
        // Marks the meeting screen as open and in the foreground for this meeting id.
        activityStatus = new IMRelatedActivityStatus(IMRelatedActivityStatus.IMRelatedActivity.MEETING, true, true, meeting.getId());
        EventBus.getDefault().post(new UpdateIMRelatedActivityStatusEvent(activityStatus));
        MessageNotificationManager.NotificationType type = MessageNotificationManager.NotificationType.MEETING;
        EventBus.getDefault().post(new ClearNotificationEvent(type, 0));//进入会话，清除相关通知
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Re-posts the same status object, now flagged as foreground, pairing with the background
        // flag set in onPause.
        activityStatus.setInForeground(true);
        EventBus.getDefault().post(new UpdateIMRelatedActivityStatusEvent(activityStatus));
    }

    private void init() {
        // The Meeting must be supplied as the "meeting" extra. Almost every later step
        // dereferences it, so a missing extra fails here in init.
        meeting = (Meeting) getIntent().getSerializableExtra("meeting");
        publishHelper = new PublishMeetingMessageHelper(this);
        publishHelper.setMeeting(meeting);
        tvHeaderCenter.setText(meeting.getName());
        edtContent = (EditText) findViewById(R.id.edt_content);
        publishHelper.setEdtContent(edtContent);
        findViewById(R.id.ll_add_pic_from_camare).setOnClickListener(this);
        findViewById(R.id.ll_add_pic_from_filesys).setOnClickListener(this);

        llOperationModeSwitcher = (LinearLayout) findViewById(R.id.ll_opreation_mode_switcher);
        ivOperationModeSwitcher = (ImageView) findViewById(R.id.iv_opreation_mode_switcher);
        llMenuOperation = (LinearLayout) findViewById(R.id.ll_menu_operation);
        llChatOperation = (LinearLayout) findViewById(R.id.ll_chat_operation);

        // The screen starts in menu mode: the join and unjoin bar is visible and the chat input
        // bar is hidden until the switcher is tapped.
        llOperationModeSwitcher.setVisibility(View.VISIBLE);
        llOperationModeSwitcher.setOnClickListener(this);
        llMenuOperation.setVisibility(View.VISIBLE);
        llChatOperation.setVisibility(View.GONE);

        genParentMenuView();

        btnSendPlus = (ImageButton) findViewById(R.id.btn_send_plus);
        btnSendPlus.setOnClickListener(this);
        btnSend = (Button) findViewById(R.id.btn_send);
        btnSend.setOnClickListener(this);

        llPlus = (LinearLayout) findViewById(R.id.ll_plus);
        llAction = (LinearLayout) findViewById(R.id.ll_action);

        llEmojiContainer = (LinearLayout) findViewById(R.id.ll_emoji_container);

        //恢复草稿
        String draft = AppLocalCache.getMessageCache(MessageGroup.MessageGroupDraftCategory.METTING.getValue(), meeting.getId());
        // The TextWatcher is attached only after this setText, so it does not fire for the
        // restored draft. The send and plus buttons therefore have to be swapped by hand for a
        // non-empty draft.
        edtContent.setText(draft);
        if (!TextUtils.isEmpty(draft)) {
            btnSendPlus.setVisibility(View.GONE);
            btnSend.setVisibility(View.VISIBLE);
        }

        edtContent.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focusing the input collapses the plus and emoji panels back to the action row.
                // Losing focus hides the soft keyboard.
                if (hasFocus) {
                    resetPlusView();
                } else {
                    SoftInputUtil.hideSoftKeyboard(edtContent);
                }
            }
        });


        edtContent.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any character, even a space, shows Send in place of the plus button. Whether the
                // text counts as empty is decided later by StringUtil.isEmpty in onClick.
                if (s.length() > 0) {
                    btnSendPlus.setVisibility(View.GONE);
                    btnSend.setVisibility(View.VISIBLE);
                } else {
                    btnSendPlus.setVisibility(View.VISIBLE);
                    btnSend.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        pullToRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.pull_refresh_scrollview);
        // Only pulling down does work: it prepends an older page. Pulling up is left empty.
        pullToRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                loadMoreHistory(meeting.getId());
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {

            }
        });


        pullToRefreshScrollView.getLoadingLayoutProxy().setLoadingDrawable(getResources().getDrawable(R.drawable.ic_progress_one));
        // Lets the user keep scrolling while the refresh header is spinning.
        pullToRefreshScrollView.setScrollingWhileRefreshingEnabled(true);

        scrollView = pullToRefreshScrollView.getRefreshableView();
        llContainer = (LinearLayout) findViewById(R.id.ll_container);
        activityRootView = findViewById(R.id.root_view);
        // Called last because its success callback uses llContainer, scrollView and
        // activityRootView, which are only assigned just above.
        loadLatestHistory();
    }

    /**
     * Loads the newest page for the first render. It prefers the stored Meeting and local
     * messages, and falls back to the server only when nothing is stored. It also clears the
     * unread count and saves the meeting's last message and modify time, then hands the list to
     * setServingMessageListView as LOAD_INIT.
     */
    private void loadLatestHistory() {
        new BizDataAsyncTask<List<MeetingMessage>>(getSimpleLoadingView()) {

            @Override
            protected List<MeetingMessage> doExecute() throws ZYException,
                    BizFailure {
                int id = meeting.getId();
                // Swaps the Intent's Meeting for the stored copy when one exists, so later reads
                // and saves use the persisted fields.
                Meeting serving = meetingDao.getServingById(id);
                if (serving != null)
                    meeting = serving;

                //清零未读消息数量
                meeting.setNewMessageCount(0);
                // Clears the unread count both on the in-memory meeting and in the store.
                meetingDao.resetUnreadCount(id);

                //无本地消息
                List<MeetingMessage> messageList = meetingMessageDao.getServingMessageList(id, -1);
                if (messageList.size() == 0) {
                    // Begin id 0 is used for the first server fetch. The fetched page is then
                    // saved so later opens find it locally.
                    messageList = MeetingBiz.retrieveMessages(id, 0);
                    //存本地
                    ArrayList<MeetingMessage> list = new ArrayList<>();
                    for (BaseModel baseModel : messageList) {
                        MeetingMessage sm = (MeetingMessage) baseModel;
                        list.add(sm);
                    }
                    meetingMessageDao.insertOrUpdateServingMessages(list, id);
                }
                // The list is oldest first, so its last element is the newest message. That
                // element becomes the meeting's last message, and its makeDate becomes the modify
                // time, before the meeting is saved.
                if (messageList.size() > 0) {
                    meeting.setLastMessage(messageList.get(messageList.size() - 1));
                    meeting.setModifyTime(messageList.get(messageList.size() - 1).getMakeDate());
                    meetingDao.insertOrUpdateServing(meeting);
                } else {
                    // With no messages at all, the modify time becomes the current time in seconds
                    // (milliseconds divided by 1000). This is set only on the in-memory meeting;
                    // nothing is saved.
                    meeting.setModifyTime(System.currentTimeMillis() / 1000);
                }
                return messageList;
            }

            @Override
            protected void onExecuteSucceeded(List<MeetingMessage> result) {
                setServingMessageListView(LOAD_INIT, result);
            }
        }.execute();
    }

    /**
     * Prepends an older page when the user pulls down. It first queries the local store using the
     * oldest shown message's makeDate as the cursor, and goes to the server only when the store
     * returns nothing. A server page is saved before it is returned, so the next pull can find it
     * locally.
     */
    private void loadMoreHistory(final int servingId) {
        new BizDataAsyncTask<List<MeetingMessage>>() {

            @Override
            protected List<MeetingMessage> doExecute() throws ZYException, BizFailure {
                // The size read here picks the cursor: with nothing shown, the newest local page
                // is queried as on first load; otherwise the cursor is taken from the oldest shown
                // message.
                int size = servingMsgList.size();
                List<MeetingMessage> messageList = null;
                MeetingMessage m = null;
                if (size == 0) {
                    messageList = meetingMessageDao.getServingMessageList(servingId, -1);
                } else {
                    m = (MeetingMessage) servingMsgList.get(0);
                    messageList = meetingMessageDao.getServingMessageList(servingId, m.getMakeDate());
                }
                // A local hit returns at once, with no network call.
                if (messageList.size() > 0) {
                    return messageList;
                }
                //无本地历史
                if (size == 0) {//begin_message_id 为0
                    messageList = MeetingBiz.retrieveMessages(servingId, 0);
                } else {
                    // Walks from the oldest message and stops at the first positive id. Per the
                    // check below, negative ids mark messages that were never published. Example:
                    // ids [-3, 12, 15] give a begin id of 12. Ids [-3, -4] run past the end, leave
                    // m at -4, and fall back to begin id 0.
                    for (BaseModel model : servingMsgList) {
                        m = (MeetingMessage) model;
                        if (m.getId() > 0) {
                            break;
                        }
                    }
                    int beginId = m.getId();
                    if (beginId < 0) {//如果小于0，说明未发布成功，需要修正beginId
                        messageList = MeetingBiz.retrieveMessages(servingId, 0);
                    } else {
                        messageList = MeetingBiz.retrieveMessages(servingId, beginId);
                    }
                }
                ArrayList<MeetingMessage> messages = new ArrayList<>();
                for (BaseModel mo : messageList) {
                    messages.add((MeetingMessage) mo);
                }
                // The server page is stored under this meeting, so a repeated pull over the same
                // range is served locally.
                meetingMessageDao.insertOrUpdateServingMessages(messages, servingId);
                return messageList;
            }

            // Ends the refresh spinner once the task posts its result; without this call the pull
            // header would stay in its refreshing state.
            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                pullToRefreshScrollView.onRefreshComplete();
            }

            @Override
            protected void onExecuteSucceeded(List<MeetingMessage> result) {
                setServingMessageListView(LOAD_HISTORY, result);
            }
        }.execute();
    }

    /**
     * Wires the menu bar. The sign statistics entry and its divider appear only when the meeting's
     * creator id equals the current user's id.
     */
    private void genParentMenuView() {
        tvJoin = (TextView) findViewById(R.id.tv_join);
        tvUnjoin = (TextView) findViewById(R.id.tv_unjion);
        tvSignStatics = (TextView) findViewById(R.id.tv_sign_statics);
        View divider = findViewById(R.id.v_serving_menu_divider_2);
        if (meeting.getCreatorId() == App.getCurrentUser().getId()) {
            tvSignStatics.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
            tvSignStatics.setOnClickListener(this);
        } else {
            tvSignStatics.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        }
        tvJoin.setOnClickListener(this);
        tvUnjoin.setOnClickListener(this);
        initOrUpdateJoinStateView();
    }

    /**
     * Maps the meeting's join state to the two labels. State 1 turns the join label red with the
     * already-joined text, state 2 does the same for the unjoin label, and state 0 resets both to
     * black. Any other value leaves the labels as they are.
     */
    private void initOrUpdateJoinStateView() {
        int joinState = meeting.getJoinState();
        if (joinState == 0) {
            tvUnjoin.setTextColor(Color.BLACK);
            tvUnjoin.setText(R.string.unjoin);
            tvJoin.setTextColor(Color.BLACK);
            tvJoin.setText(R.string.join);
        } else if (joinState == 1) {
            tvUnjoin.setTextColor(Color.BLACK);
            tvUnjoin.setText(R.string.unjoin);
            tvJoin.setTextColor(RED);
            tvJoin.setText(R.string.already_join);
        } else if (joinState == 2) {
            tvUnjoin.setTextColor(RED);
            tvUnjoin.setText(R.string.already_unjoin);
            tvJoin.setTextColor(Color.BLACK);
            tvJoin.setText(R.string.join);
        }
    }

    @Override
    protected void onClickHeaderRight() {
        // Passes the current meeting object, which may have been replaced by the stored copy or by
        // an event, to the detail screen.
        Intent intent = new Intent(this, MeetingDetailActivity.class);
        intent.putExtra("meeting", meeting);
        ActivityUtil.startActivity(this, intent);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.ll_opreation_mode_switcher:
                // Switching to menu mode also collapses any open plus or emoji panel. The icon is
                // set to show the way back to the other mode.
                if (llMenuOperation.getVisibility() == View.GONE) {
                    ivOperationModeSwitcher.setImageResource(R.drawable.btn_menu_to_text_selector);
                    llMenuOperation.setVisibility(View.VISIBLE);
                    llChatOperation.setVisibility(View.GONE);
                    resetPlusView();
                } else {
                    ivOperationModeSwitcher.setImageResource(R.drawable.btn_text_to_menu_selector);
                    llMenuOperation.setVisibility(View.GONE);
                    llChatOperation.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.btn_send_plus:
                // Passes the helper's current temp image list to the picker, and keeps the
                // returned id so that only this request's result events are acted on.
                requesterId = SelectImageUtil.selectImageMultiple(this, publishHelper.getAddedTempImagelist());
                break;
            case R.id.btn_send:
                String content = edtContent.getText().toString();
                // Empty input shows the please_input_content message and sends nothing. Otherwise
                // the helper publishes from the input field it was given in init.
                if (StringUtil.isEmpty(content)) {
                    App.Logger.t(this, R.string.please_input_content);
                } else {
                    publishHelper.publish();
                }
                break;
            case R.id.tv_join:
                // Tapping join when already joined (state 1) does nothing, and unjoin below is
                // likewise skipped in state 2, so no duplicate server calls are made.
                if (meeting.getJoinState() != 1) {
                    join();
                }
                break;
            case R.id.tv_sign_statics:
                Intent it = new Intent(this, MeetingSignStaticsActivity.class);
                it.putExtra("meeting", meeting);
                startActivity(it);
                break;
            case R.id.tv_unjion:
                if (meeting.getJoinState() != 2)
                    unjoin();
                break;
        }
    }


    /**
     * Returns the input area to its resting layout: the action row is shown, and the plus panel
     * and emoji container are hidden.
     */
    private void resetPlusView() {
        llPlus.setVisibility(View.GONE);
        llAction.setVisibility(View.VISIBLE);
        llEmojiContainer.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        // While the plus panel is open, Back only collapses it; a second Back finishes the
        // activity.
        if (llPlus.getVisibility() == View.VISIBLE) {
            resetPlusView();
        } else
            finish();
    }

    @Override
    protected void onPreFinish() {
        super.onPreFinish();
        // Every finish that passes through onPreFinish returns RESULT_OK with an empty Intent to
        // the caller.
        setResult(RESULT_OK, new Intent());
    }

    @Override
    protected boolean needRegisterEventBus() {
        return true;
    }

    @Override
    protected void onPause() {
        // Clears the foreground flag before super.onPause, so the status is posted while the
        // activity is still pausing.
        activityStatus.setInForeground(false);
        EventBus.getDefault().post(new UpdateIMRelatedActivityStatusEvent(activityStatus));
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Reports the screen as closed, cancels the running message tasks, then saves the draft.
        activityStatus.setOpen(false);
        EventBus.getDefault().post(new UpdateIMRelatedActivityStatusEvent(activityStatus));
        if (servingMsgsTask != null) {
            servingMsgsTask.cancel(true);
        }

        if (sendTask != null) {
            sendTask.cancel(true);
        }

        //保存草稿
        String draft = edtContent.getText().toString().trim();
        // The trimmed text is always saved, so an empty input overwrites any earlier draft with an
        // empty string. The posted event notifies subscribers that a draft was cached.
        AppLocalCache.saveMessageCache(MessageGroup.MessageGroupDraftCategory.METTING.getValue(), meeting.getId(), draft);
        EventBus.getDefault().post(new OnCachedMessageDraftEvent());
        super.onDestroy();
    }

    /**
     * 新消息、新消息发送成功时使用，抽离接口，更好的复用
     */
    private void addItemToServingMessageListView(final ArrayList<MeetingMessage> list) {
        // Appends newly arrived or newly sent messages to the model and to the bottom of the view,
        // then may auto-scroll. A null or empty list does nothing.
        if (list == null || list.size() == 0) {
            return;
        }
        // The container height is captured before the new children are added. It is compared later
        // to tell whether the user had scrolled away from the bottom.
        final int oldHeight = llContainer.getMeasuredHeight();
        servingMsgList.addAll(list);//更新数据模型
        for (MeetingMessage sm : list) {
            genSmView(LOAD_UNREAD, sm);
        }
        // The check is posted with a 200 ms delay so the added children are laid out before
        // scrolling. Example: old height 2000, viewport 800, scrollY 600 gives 2000 > 1400 with a
        // non-zero scroll, so the view stays put. scrollY 1200 gives 2000 > 2000, which is false,
        // so it scrolls down. scrollY 0 always scrolls.
        activityRootView.postDelayed(new Runnable() {

            @Override
            public void run() {
                int scrollHeight = scrollView.getHeight();
                int willTop = scrollView.getScrollY();
                if (oldHeight > (scrollHeight + willTop) && willTop != 0) {//不滚动
                    return;
                }
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        }, 200);
    }

    /**
     * 更新已显示的用户消息，替换其视图并更新时间
     */
    private void updateUserSmItemToServingMessageListView(MeetingMessage sm) {
        // Replaces an already shown user message, for example after a send status changes, both in
        // the model and in the view.
        if (servingMsgList.size() == 0) {
            return;
        }
        // indexOf uses MeetingMessage.equals, so the incoming object can be a different instance
        // from the shown one. It is stored in place of the shown one.
        int position = servingMsgList.indexOf(sm);
        if (position < 0) {
            return;
        }
        servingMsgList.set(position, sm);
        int len = llContainer.getChildCount();
        int smPosition = -1;
        // Finds the view by the MeetingMessage stored on it under TAG_SERVING_MESSAGE_OBJECT; only
        // user message root views carry that tag.
        for (int i = 0; i < len; ++i) {
            View msgView = llContainer.getChildAt(i);
            MeetingMessage m = (MeetingMessage) msgView.getTag(TAG_SERVING_MESSAGE_OBJECT);
            if (m != null && sm.equals(m)) {
                smPosition = i;
                break;
            }
        }
        if (smPosition == -1) {
            return;
        }
        llContainer.removeViewAt(smPosition);//删除自己的
        View newView = genUserSmView(sm);
        llContainer.addView(newView, smPosition);//更新自己的
        //更新时间信息
        TextView tvTime = (TextView) llContainer.getChildAt(smPosition + 1).findViewById(R.id.tv_time);
        // Relies on the user message view being followed directly by its time view, so the child
        // at the next index is the time view whose time is refreshed.
        tvTime.setText(DatetimeUtil.convertDateTime(sm.getMakeDate()));
    }

    /**
     * 第一次加载完服务列表数据时
     * 下拉获取历史记录时
     */
    private void setServingMessageListView(int operation, List<MeetingMessage> result) {
        //mode == 0 或 1 ：直接addchild
        //mode == 2 : 需要处理好顺序
        if (operation == LOAD_INIT) {//首次
            // First load replaces everything: the model and the container are cleared, every
            // message is drawn in order, and the view is scrolled to the bottom once layout runs.
            servingMsgList.clear();
            servingMsgList.addAll(result);
            llContainer.removeAllViews();
            for (BaseModel model : servingMsgList) {
                MeetingMessage sm = (MeetingMessage) model;
                genSmView(operation, sm);
            }
            activityRootView.post(new Runnable() {

                @Override
                public void run() {
                    scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                }
            });
        } else if (operation == LOAD_HISTORY) {//下拉加载历史记录
            // The second child is the time view of the oldest shown item. It is kept as an anchor
            // so that after prepending, the view can be brought back near where the user was
            // rather than jumping to the top.
            View anchor = null;
            if (llContainer.getChildCount() > 1) {
                anchor = llContainer.getChildAt(1);//恢复到第一条之前的视图位置
            }
            servingMsgList.addAll(0, result);
            // genSmView inserts at index 0, so the page is walked newest to oldest. Example:
            // result [a, b, c] inserts c, then b above it, then a above that, which leaves a, b, c
            // in their original order above the old items.
            for (int idx = result.size() - 1; idx >= 0; --idx) {//逆序添加视图
                genSmView(operation, result.get(idx));
            }
            if (anchor != null)
                scrollView.requestChildFocus(llContainer, anchor);
        }
    }

    private void genSmView(int operation, MeetingMessage message) {
        // Messages of the user type become right-side bubbles with a time view. All other types go
        // to genProviderSmView, which can add one item per card.
        if (message.getType() == MeetingMessage.TYPE_FROM_USER) {
            View timeView = View.inflate(this, R.layout.pl_msg_time_view, null);
            TextView tvTime = (TextView) timeView.findViewById(R.id.tv_time);
            tvTime.setText(DatetimeUtil.convertDateTime(message
                    .getMakeDate()));
            View smView = genUserSmView(message);

            // For append modes the message goes in before its time. For history, the time view is
            // inserted at 0 first and the message at 0 after it, which puts the message above its
            // time in both cases.
            if (operation == LOAD_INIT || operation == LOAD_UNREAD) {
                llContainer.addView(smView);// 加在scrollview视图尾部
                llContainer.addView(timeView);// 加在scrollview视图尾部
            } else {
                llContainer.addView(timeView, 0);// 加在scrollview视图头部
                llContainer.addView(smView, 0);// 加在scrollview视图头部
            }
        } else {//服务新消息
            genProviderSmView(operation, message);
        }
    }

    //生成文章卡片视图
    private View genProviderSmCardView(MeetingMessageCard smc) {
        // Builds a card of article materials. Every piece of it carries its material id as a tag
        // for OnCardItemClickListener.
        LinearLayout leftItem = (LinearLayout) View.inflate(this, R.layout.item_sm_card, null);

        LinearLayout cardContainer = (LinearLayout) leftItem.findViewById(R.id.ll_sm_card_container);

        List<MeetingMessageMaterial> materialList = smc.getMaterials();
        int len = materialList.size();
        // The first material is read before the type check, so the card must hold at least one
        // material.
        MeetingMessageMaterial smm0 = materialList.get(0);
        // The single layout shows one large item with cover, title, the card's time and a summary.
        // It uses only the first material even if more exist.
        if (smc.getMaterialType() == MeetingMessageCard.MATERIAL_TYPE_SINGLE) {//界面效果为单独显示一篇文章
            ViewGroup highlightSingle = (ViewGroup) View.inflate(this, R.layout.item_sm_card_highlight_single, null);
            highlightSingle.setBackgroundResource(R.drawable.card_round_selector);
            ImageView ivSingle = (ImageView) highlightSingle.findViewById(R.id.iv_highlight_single);
            TextView tvTitle = (TextView) highlightSingle.findViewById(R.id.tv_highlight_single_title);
            TextView tvTime = (TextView) highlightSingle.findViewById(R.id.tv_highlight_single_time);
            TextView tvSummary = (TextView) highlightSingle.findViewById(R.id.tv_highlight_single_summary);

            LoadImageUtil.loadImage(this, smm0.getCoverUrl(),
                    R.drawable.sm_card_hightlight_default_image,
                    R.drawable.sm_card_hightlight_default_image, ivSingle);
            tvTitle.setText(smm0.getTitle());
            tvTime.setText(DatetimeUtil.convertDateTime(smc.getMakeDate()));
            tvSummary.setText(smm0.getSummary());
            cardContainer.addView(highlightSingle);

            highlightSingle.setTag(smm0.getId());
            highlightSingle.setOnClickListener(onCardItemClickListener);
        } else {
            // The multi layout gives the first material a large top item followed by a divider.
            // Middle materials use the common background and a divider; the last uses the bottom
            // background and no divider. Example for three materials: highlight, divider, normal,
            // divider, normal.
            for (int i = 0; i < len; ++i) {
                ViewGroup highlight = (ViewGroup) View.inflate(this, R.layout.item_sm_card_highlight, null);
                ImageView ivHighlight = (ImageView) highlight.findViewById(R.id.iv_highlight);
                TextView tvHighlight = (TextView) highlight.findViewById(R.id.tv_highlight);
                final MeetingMessageMaterial smm = materialList.get(i);
                View divider = new View(this);
                divider.setBackgroundResource(R.drawable.card_divider_line);
                if (i == 0) {
                    highlight.setBackgroundResource(R.drawable.card_top_selector);
                    LoadImageUtil.loadImage(this, smm.getCoverUrl(),
                            R.drawable.sm_card_hightlight_default_image,
                            R.drawable.sm_card_hightlight_default_image, ivHighlight);
                    tvHighlight.setText(smm.getTitle());
                    cardContainer.addView(highlight);
                    cardContainer.addView(divider);

                    highlight.setTag(smm.getId());
                    highlight.setOnClickListener(onCardItemClickListener);
                } else {
                    LinearLayout normal = (LinearLayout) View.inflate(this, R.layout.item_sm_card_normal, null);
                    ImageView ivNormal = (ImageView) normal.findViewById(R.id.iv_card_normal);
                    TextView tvNormal = (TextView) normal.findViewById(R.id.tv_card_normal);
                    LoadImageUtil.loadImage(this, smm.getCoverUrl(),
                            R.drawable.sm_card_normal_default_image,
                            R.drawable.sm_card_normal_default_image, ivNormal);
                    tvNormal.setText(smm.getTitle());
                    cardContainer.addView(normal);
                    if (i == len - 1) {
                        normal.setBackgroundResource(R.drawable.card_bottom_selector);
                    } else {
                        normal.setBackgroundResource(R.drawable.card_common_selector);
                        cardContainer.addView(divider);
                    }

                    normal.setTag(smm.getId());
                    normal.setOnClickListener(onCardItemClickListener);
                }
            }
        }
        return leftItem;

    }

    /**
     * Builds a left-side bubble for a provider message. The avatar and name come from the
     * meeting's logo and name. The text is the card's msgContent when a card is given and the
     * message's content otherwise. Pictures and files always come from the message, even for a
     * card.
     */
    private View genProviderSmRegularView(final MeetingMessage sm, MeetingMessageCard smc) {
        LinearLayout leftItem = (LinearLayout) View.inflate(this,
                R.layout.item_pl_list_left, null);
        ImageView ivAvatar = (ImageView) leftItem.findViewById(R.id.iv_avatar);
        TextView tvName = (TextView) leftItem.findViewById(R.id.tv_name);
        LinearLayout llContent = (LinearLayout) leftItem
                .findViewById(R.id.ll_pl_left);
        LinearLayout contentView = (LinearLayout) View.inflate(
                this, R.layout.pl_left_content_container, null);
        TextView tvContent = (TextView) contentView
                .findViewById(R.id.tv_content);
        BetterHorizontalScrollView hsPic = (BetterHorizontalScrollView) contentView
                .findViewById(R.id.hs_attach_pic_container);
        LinearLayout llFile = (LinearLayout) contentView
                .findViewById(R.id.ll_attach_file_container);
        LoadImageUtil.loadImage(this, meeting.getLogo(),
                R.drawable.default_serving_logo,
                R.drawable.default_serving_logo, ivAvatar);
        ivAvatar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });
        tvName.setText(meeting.getName());
        String content;
        if (smc == null) {
            content = sm.getContent();
        } else {
            content = smc.getMsgContent();
        }
        if (StringUtil.isEmpty(content)) {
            tvContent.setVisibility(View.GONE);
        } else {
            WeiboContentUtil.setServiceContent(
                    MeetingMessageActivity.this, content, tvContent);
        }
        // 图片容器

        int picCount = sm.getAttachPics().size();
        int linearLayoutWidth = 0;
        // With pictures, the bubble width is the larger of a pictures estimate and a text estimate
        // of 12dp plus 16dp per trimmed character. Example at density 2 with a 60px picture size
        // and three pictures: 60 + 2 × (60 + 6) + 24 = 216px. The text "hello" gives (12 + 80) dp
        // = 184px, so 216px is used.
        if (picCount > 0) {
            hsPic.setVisibility(View.VISIBLE);
            setAttachPicView(hsPic, sm.getAttachPics(), sm);
            int contentPaddingLeftAndRight = 12;
            int picLen = getResources().getDimensionPixelSize(
                    R.dimen.attach_pic_size);
            int interval = DensityUtil.dip2px(this, 3);// 小图片间隔
            int attachImageWidth = picLen + (picCount - 1) * (picLen + interval);
            attachImageWidth += DensityUtil.dip2px(this,
                    contentPaddingLeftAndRight);// 加上12dip的内边距
            // 计算content宽度
            linearLayoutWidth = DensityUtil
                    .dip2px(this,
                            contentPaddingLeftAndRight
                                    + 16
                                    * (content == null ? 0 : content.trim().length()));
            // 取内容宽度与图片宽度中的较大者
            linearLayoutWidth = linearLayoutWidth > attachImageWidth ? linearLayoutWidth
                    : attachImageWidth;
            // 如果linearLayoutWidth已经过大
            if (linearLayoutWidth > (App.getScreenWidth() - DensityUtil
                    .dip2px(this, 48L + 45L + 20L))) {
                // If the estimate exceeds the screen width minus 113dp (48 + 45 + 20), the bubble
                // simply fills its parent.
                linearLayoutWidth = LinearLayout.LayoutParams.MATCH_PARENT;
            }
        } else {
            hsPic.setVisibility(View.GONE);
            // Without pictures, the bubble wraps its content.
            linearLayoutWidth = LinearLayout.LayoutParams.WRAP_CONTENT;
        }
        if (sm.getAttachFiles().size() > 0) {
            llFile.setVisibility(View.VISIBLE);
            setAttachFileView(llFile, sm.getAttachFiles());
            // Any file attachment forces full width, overriding the picture-based width.
            linearLayoutWidth = LinearLayout.LayoutParams.MATCH_PARENT;
        } else {
            llFile.setVisibility(View.GONE);
        }

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(linearLayoutWidth,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        contentView.setLayoutParams(params);
        llContent.addView(contentView);
        return leftItem;
    }

    /**
     * 推送的绘制内容，普通：绘制content，带图片和附件信息；卡片：绘制多个文章小结。
     */
    private void genProviderSmView(final int operation, final MeetingMessage sm) {
        // A null card list means a plain message, drawn as one bubble. A non-null list draws each
        // card separately.
        List<MeetingMessageCard> smcList = sm.getCards();
        //没有cards，普通消息
        if (smcList == null) {
            View leftItem = genProviderSmRegularView(sm, null);
            View timeView = View.inflate(this, R.layout.pl_msg_time_view, null);
            TextView tvTime = (TextView) timeView.findViewById(R.id.tv_time);
            tvTime.setText(DatetimeUtil.convertDateTime(sm.getMakeDate()));
            if (operation == LOAD_INIT || operation == LOAD_UNREAD) {//首次加载，新消息接收
                llContainer.addView(leftItem);// 加在scrollview视图尾部
                llContainer.addView(timeView);
            } else {
                llContainer.addView(timeView, 0);// 加在视图头部
                llContainer.addView(leftItem, 0);// 加在视图头部
            }
            return;
        }

        // Each card gets its own view and time view, all showing the message's makeDate. A card of
        // an unrecognized type ends the method, so cards after it in the same message are not
        // drawn.
        for (MeetingMessageCard smc : smcList) {
            int type = smc.getMsgType();
            View timeView = View.inflate(this, R.layout.pl_msg_time_view, null);
            TextView tvTime = (TextView) timeView.findViewById(R.id.tv_time);
            tvTime.setText(DatetimeUtil.convertDateTime(sm.getMakeDate()));
            View tempView;
            //1:文字,5:文章
            if (type == MeetingMessageCard.MSG_TYPE_TEXT) {
                // Text cards reuse the regular bubble but show the card's msgContent. Mixed cards
                // become article cards.
                tempView = genProviderSmRegularView(sm, smc);
            } else if (type == MeetingMessageCard.MSG_TYPE_MIX) {
                tempView = genProviderSmCardView(smc);
            } else {
                //未知类型
                return;
            }
            if (operation == LOAD_INIT || operation == LOAD_UNREAD) {
                llContainer.addView(tempView);// 加在scrollview视图尾部
                llContainer.addView(timeView);
            } else {
                llContainer.addView(timeView, 0);// 加在视图头部
                llContainer.addView(tempView, 0);// 加在视图头部
            }
        }

    }


    /**
     * 构造用户发布的消息视图
     */
    private View genUserSmView(final MeetingMessage sm) {
        // Builds a right-side bubble for the user's own message. It shows the sender's face, a
        // sending or failed indicator, text, pictures and files, and it is tagged with the message
        // so it can be replaced later.
        LinearLayout rightItem = (LinearLayout) View.inflate(this,
                R.layout.item_pl_list_right, null);
        ImageView ivAvatar = (ImageView) rightItem.findViewById(R.id.iv_avatar);
        LinearLayout llContent = (LinearLayout) rightItem
                .findViewById(R.id.ll_pl_right);
        LinearLayout contentView = (LinearLayout) View.inflate(this, R.layout.pl_right_content_container, null);
        ProgressBar pb = (ProgressBar) contentView.findViewById(R.id.prg_sending_pl);
        ImageView ivFailuer = (ImageView) contentView.findViewById(R.id.iv_send_failuer);
        // Send status 2 shows the progress bar. Status 1 shows the failure icon, which retries on
        // tap. Status 0 makes both invisible; INVISIBLE rather than GONE keeps their space, so the
        // bubble does not shift. Other values leave the layout defaults.
        int status = sm.getSendStatus();
        if (status == 2) {//发送中
            pb.setVisibility(View.VISIBLE);
            ivFailuer.setVisibility(View.GONE);
        } else if (status == 1) {//发送失败
            pb.setVisibility(View.GONE);
            ivFailuer.setVisibility(View.VISIBLE);
            ivFailuer.setTag(R.integer.global_image_tag_one, sm);
            ivFailuer.setOnClickListener(onSendingNGListener);
        } else if (status == 0) {//发送成功
            pb.setVisibility(View.INVISIBLE);
            ivFailuer.setVisibility(View.INVISIBLE);
        }

        TextView tvContent = (TextView) contentView.findViewById(R.id.tv_content);
        BetterHorizontalScrollView hsPic = (BetterHorizontalScrollView) contentView.findViewById(R.id.hs_attach_pic_container);
        LinearLayout llFile = (LinearLayout) contentView.findViewById(R.id.ll_attach_file_container);
        LoadImageUtil.loadImage(this, sm.getMakerFace(), R.drawable.default_avatar, R.drawable.default_avatar, ivAvatar);
        ivAvatar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CommonOperation.showUserInfo(sm.getMaker(), MeetingMessageActivity.this);
            }
        });
        String content = sm.getContent();
        // The text is hidden when it is empty or equals the pic placeholder string, so an
        // image-only message shows only its thumbnails.
        if (StringUtil.isEmpty(content)
                || content.equals(getString(R.string.pic))) {//内容为空或仅为图片占位文字时不显示
            tvContent.setVisibility(View.GONE);
        } else {
            tvContent.setText(content);
        }
        // 图片容器
        int linearLayoutWidth = 0;
        int picCount = sm.getAttachPics().size();
        if (picCount > 0) {
            hsPic.setVisibility(View.VISIBLE);
            setAttachPicView(hsPic, sm.getAttachPics(), sm);
            // Same width estimate as the provider bubble, but with 40dp of padding on both the
            // text and picture estimates. The cut-off to full width is the screen width minus
            // 66dp.
            int contentPaddingLeftAndRight = 28 + 12;
            int picLen = getResources().getDimensionPixelSize(
                    R.dimen.attach_pic_size);
            int interval = DensityUtil.dip2px(this, 3);// 小图片间隔
            int attachImageWidth = picLen + (picCount - 1)
                    * (picLen + interval);// 图片宽度
            attachImageWidth = attachImageWidth
                    + DensityUtil.dip2px(this, 40);// 加上40dip的内边距
            // 计算content宽度
            linearLayoutWidth = DensityUtil.dip2px(this, contentPaddingLeftAndRight
                    + 16 * (content == null ? 0 : content.trim().length()));

            // 取内容宽度与图片宽度中的较大者
            linearLayoutWidth = linearLayoutWidth > attachImageWidth ? linearLayoutWidth
                    : attachImageWidth;
            // 如果linearLayoutWidth已经过大
            if (linearLayoutWidth > (App.getScreenWidth() - DensityUtil
                    .dip2px(App.getAppContext(), 66L))) {
                linearLayoutWidth = LinearLayout.LayoutParams.MATCH_PARENT;
            }
        } else {
            hsPic.setVisibility(View.GONE);
            linearLayoutWidth = LinearLayout.LayoutParams.WRAP_CONTENT;
        }

        if (sm.getAttachFiles().size() > 0) {
            llFile.setVisibility(View.VISIBLE);
            setAttachFileView(llFile, sm.getAttachFiles());
            linearLayoutWidth = LinearLayout.LayoutParams.MATCH_PARENT;
        } else {
            llFile.setVisibility(View.GONE);
        }

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(linearLayoutWidth,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        contentView.setLayoutParams(params);
        llContent.addView(contentView);
        // This tag is what updateUserSmItemToServingMessageListView searches for.
        rightItem.setTag(TAG_SERVING_MESSAGE_OBJECT, sm);
        return rightItem;
    }

    /**
     * 设置消息附带的图片缩略图，点击后打开大图浏览
     */
    private void setAttachPicView(View parent, ArrayList<AttachPic> list,
                                  MeetingMessage sm) {
        // Fills the thumbnail strip inside the given scroll container. The strip is cleared first,
        // so calling this again does not duplicate thumbnails.
        LinearLayout llContainer = (LinearLayout) parent
                .findViewById(R.id.ll_attach_pic_cotainer);
        llContainer.removeAllViews();

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ImageZoomUtil.ATTACH_PIC_MAX_SIZE,
                ImageZoomUtil.ATTACH_PIC_MAX_SIZE);
        // Thumbnails after the first get a 3dp left margin, and the first gets none, so the row
        // starts flush with the bubble edge.
        int marginSize2 = DensityUtil.dip2px(this, 3);
        params.setMargins(marginSize2, 0, 0, 0);

        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
                ImageZoomUtil.ATTACH_PIC_MAX_SIZE,
                ImageZoomUtil.ATTACH_PIC_MAX_SIZE);
        params2.setMargins(0, 0, 0, 0);
        int sendStatus = sm.getSendStatus();
        for (int i = 0, len = list.size(); i < len; ++i) {
            ImageView smallPic = new ImageView(this);
            smallPic.setScaleType(ImageView.ScaleType.CENTER_CROP);

            smallPic.setFocusable(false);

            smallPic.setTag(ATTACH_PIC_INDEX_TAG, i);
            smallPic.setTag(ATTACH_PIC_LISTENER_TAG, list);

            // Thumbnails open the image browser only once the message has been sent (status 0).
            // While sending or after a failure, taps are ignored.
            if (sendStatus == 0) {
                smallPic.setOnClickListener(onAttachPicClickListener);
            } else {
                smallPic.setOnClickListener(null);// 禁止点击
            }
            // A placeholder is shown at once, and LoadImageUtil replaces it with the thumbnail
            // URL's image; the same drawable is used on failure.
            smallPic.setImageResource(R.drawable.default_attach_image);
            if (i == 0) {
                llContainer.addView(smallPic, params2);
            } else {
                llContainer.addView(smallPic, params);
            }
            LoadImageUtil.loadImage(this,
                    list.get(i).getThumbUrl(),
                    R.drawable.default_attach_image,
                    R.drawable.default_attach_image, smallPic);
        }
    }

    View.OnClickListener onAttachPicClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(MeetingMessageActivity.this,
                    ImageBrowserActivity.class);
            // Passes the tapped position and the whole list stored on the thumbnail, so the
            // browser opens at the right picture among all of them.
            intent.putExtra("index", (Integer) v.getTag(ATTACH_PIC_INDEX_TAG));
            @SuppressWarnings("unchecked")
            ArrayList<AttachPic> list = (ArrayList<AttachPic>) v.getTag(ATTACH_PIC_LISTENER_TAG);
            intent.putExtra("pics", list);
            startActivity(intent);
        }
    };

    private void setAttachFileView(LinearLayout llFile,
                                   List<AttachFile> list) {

        // Every file row in this container shares one listener, which opens the AttachFile stored
        // on the tapped row.
        View.OnClickListener onAttachFileClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CommonOperation.openAttachFile(MeetingMessageActivity.this,
                        (AttachFile) v.getTag());
            }
        };

        LinearLayout.LayoutParams fileParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        for (AttachFile file : list) {
            View fileItem = View.inflate(this,
                    R.layout.item_attach_file_in_message, null);
            TextView tvFileName = (TextView) fileItem
                    .findViewById(R.id.tv_file_name);
            TextView tvFileSize = (TextView) fileItem
                    .findViewById(R.id.tv_file_size);
            tvFileName.setText(file.getName());
            tvFileSize.setText(FileUtil.getFileSizeString(file
                    .getSize()));
            // The row's plain tag holds its AttachFile, which the listener above reads.
            fileItem.setTag(file);
            fileItem.setOnClickListener(onAttachFileClickListener);
            llFile.addView(fileItem, fileParams);
        }
    }

    private void publishKeyword(final String keyword) {
        // Sends a keyword as a message and shows the returned messages. A null keyword does
        // nothing.
        if (keyword == null) {
            return;
        }

        sendTask = new BizDataAsyncTask<List<MeetingMessage>>(getSimpleLoadingView()) {

            @Override
            protected List<MeetingMessage> doExecute() throws ZYException, BizFailure {
                List<MeetingMessage> result = MeetingBiz
                        .publishByKeyword(meeting.getId(),
                                meeting.getOrgId(), keyword);
                ArrayList<MeetingMessage> list = new ArrayList<>();
                for (BaseModel model : result) {
                    MeetingMessage msgModel = (MeetingMessage) model;
                    list.add(msgModel);
                }
                //成功存本地
                meetingMessageDao.insertOrUpdateServingMessages(list,
                        meeting.getId());
                // The last returned message becomes the meeting's last message and sets its modify
                // time before the meeting is saved, so the result must hold at least one message.
                MeetingMessage sm = list.get(list.size() - 1);
                meeting.setLastMessage(sm);
                meeting.setModifyTime(sm.getMakeDate());
                meetingDao.insertOrUpdateServing(meeting);
                return result;
            }

            @Override
            protected void onExecuteSucceeded(List<MeetingMessage> result) {
                //同步加载列表
                ArrayList<MeetingMessage> list = new ArrayList<>();
                for (BaseModel model : result) {
                    MeetingMessage sm = (MeetingMessage) model;
                    list.add(sm);
                }
                addItemToServingMessageListView(list);
                // The posted event carries no message list. Other screens can refresh the meeting
                // from it, and this activity's own handler receives it too but stops before
                // touching messages.
                EventBus.getDefault().post(new InsertOrUpdateMeetingAndMeetingMessageEvent(meeting, null));
            }
        };
        sendTask.execute();
    }


    @Override
    public void onEmojiconBackspaceClicked(View v) {
        // Emoji picker keys edit edtContent directly, so emoji go into the same text that Send
        // publishes.
        EmojiconsFragment.backspace(edtContent);
    }

    @Override
    public void onEmojiconClicked(Emojicon emojicon) {
        EmojiconsFragment.input(edtContent, emojicon);
    }

    /**
     * A single picked image replaces anything left in the helper's temp list and is published at
     * once, with no extra confirmation.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSelectImageSingleResultEvent(OnSelectImageSingleEvent event) {
        if (requesterId != event.getRequesterId())
            return;
        publishHelper.getAddedTempImagelist().clear();
        publishHelper.getAddedTempImagelist().add(event.getImage());
        publishHelper.publish();
    }

    /**
     * Same as the single case: the whole selection replaces the temp list and is sent in one
     * publish call.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSelectImageMultipleResultEvent(OnSelectImageMultipleEvent event) {
        if (requesterId != event.getRequesterId())
            return;
        publishHelper.getAddedTempImagelist().clear();
        publishHelper.getAddedTempImagelist().addAll(event.getImageList());
        publishHelper.publish();
    }

    /**
     * Merges meeting and message updates posted by this screen, by the publish helper or by
     * others. Events for other meetings, compared with Meeting.equals, are ignored. The incoming
     * Meeting replaces the held one before any check. An unsubscribed or deleted meeting closes
     * the screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onInsertOrUpdateMeetingAndMeetingMessageEvent(InsertOrUpdateMeetingAndMeetingMessageEvent event) {
        Meeting meeting = event.getMeeting();
        List<MeetingMessage> msgList = event.getMeetingMessageList();
        if (meeting == null) {
            return;
        }
        if (!this.meeting.equals(meeting)) {
            return;
        }
        this.meeting = meeting;
        if (!this.meeting.isSubscribed()) {
            finish();
            return;
        }
        // The title is refreshed only when the event says the meeting's parameters changed.
        if (event.isMeetingParamsHasChanged()) {
            tvHeaderCenter.setText(this.meeting.getName());
        }
        // A join state change only redraws the labels here. The new state comes from the Meeting
        // object adopted just above.
        ExtraAction action = event.getExtraAction();
        if (event != null) {
            if (action == ExtraAction.DELETE_MEETING) {//会议已删除
                finish();
                return;
            } else if (action == ExtraAction.CHANGE_MEETING_JOIN_STATE) {
                initOrUpdateJoinStateView();
            }
        }

        if (msgList == null) {
            return;
        }
        // User messages already on screen are updated in place and removed from the event's list,
        // so only new messages are appended below. This removal changes the list inside the event
        // object itself.
        Iterator<MeetingMessage> itor = msgList.iterator();
        while (itor.hasNext()) {
            MeetingMessage msg = itor.next();
            if (msg.getType() == MeetingMessage.TYPE_FROM_USER) {//自己发的消息
                int position = servingMsgList.indexOf(msg);
                if (position != -1) {

                    updateUserSmItemToServingMessageListView(msg);
                    itor.remove();
                }
            }
        }
        // The cast requires the event's list to be an ArrayList.
        addItemToServingMessageListView((ArrayList<MeetingMessage>) msgList);
    }

    /**
     * Joins on the server, then stores state 1 locally. The labels are redrawn and the change is
     * broadcast only after both succeed.
     */
    private void join() {
        joinTask = new BizDataAsyncTask<Void>(getSimpleLoadingView()) {
            @Override
            protected void onExecuteSucceeded(Void result) {
                initOrUpdateJoinStateView();
                App.Logger.t(MeetingMessageActivity.this, R.string.msg_join_serving_ok);
                EventBus.getDefault().post(new InsertOrUpdateMeetingAndMeetingMessageEvent(meeting, null));
            }

            @Override
            protected Void doExecute() throws ZYException, BizFailure {
                MeetingBiz.join(meeting.getId());
                // The in-memory state is set only after MeetingBiz.join returns, so if the server
                // call throws, the state stays as it was.
                meeting.setJoinState(1);
                meetingDao.insertOrUpdateServing(meeting);
                return null;
            }
        };
        joinTask.execute();
    }

    /**
     * Sends the unjoin with the user's reason, then stores state 2. It mirrors join but shows no
     * success message.
     */
    private void doUnjoin(final String reason) {
        unjoinTask = new BizDataAsyncTask<Void>(getSimpleLoadingView()) {
            @Override
            protected void onExecuteSucceeded(Void result) {
                initOrUpdateJoinStateView();
                EventBus.getDefault().post(new InsertOrUpdateMeetingAndMeetingMessageEvent(meeting, null));
            }

            @Override
            protected Void doExecute() throws ZYException, BizFailure {
                MeetingBiz.unJoin(meeting.getId(), reason);
                meeting.setJoinState(2);
                meetingDao.insertOrUpdateServing(meeting);
                return null;
            }
        };
        unjoinTask.execute();
    }

    /**
     * Builds the unjoin reason dialog. It holds the dialog open on invalid input by setting the
     * dialog's mShowing flag to false, reached by reflection on its superclass, right after show.
     * Each button handler sets the flag back before calling dismiss. If the reflection fails, the
     * exception is only printed.
     */
    private void unjoin() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.reason);
        View v = View.inflate(this, R.layout.reason, null);
        final EditText edtReason = (EditText) v.findViewById(R.id.edt_reason);
        final TextView tvWordsCount = (TextView) v.findViewById(R.id.tv_words_count);
        edtReason.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows how many of the 20 allowed trimmed characters remain, in red once over.
                // Example: a 14-character reason shows 6 in black, and 23 characters shows -3 in
                // red.
                int len = 20 - s.toString().trim().length();
                if (len < 0) {
                    tvWordsCount.setTextColor(Color.RED);
                } else {
                    tvWordsCount.setTextColor(Color.BLACK);
                }
                tvWordsCount.setText(len + "");
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        builder.setView(v);
        builder.setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // An empty or over-long trimmed reason only shows a message and returns, leaving
                // the dialog open.
                int len = edtReason.getText().toString().trim().length();
                if (len == 0) {
                    App.Logger.t(MeetingMessageActivity.this, R.string.please_input_the_reason_of_unjoin);
                    return;
                }
                if (len > 20) {
                    App.Logger.t(MeetingMessageActivity.this, R.string.the_reason_of_unjoin_can_not_out_200);
                    return;
                }
                // The untrimmed text is sent as the reason, even though only its trimmed length
                // was checked.
                doUnjoin(edtReason.getText().toString());
                SoftInputUtil.hideSoftKeyboard(edtReason);
                try {
                    Field field = dialog.getClass().getSuperclass()
                            .getDeclaredField("mShowing");
                    field.setAccessible(true);
                    // 将mShowing变量设回true，使dismiss能关闭对话框
                    field.set(dialog, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    Field field = dialog.getClass().getSuperclass()
                            .getDeclaredField("mShowing");
                    field.setAccessible(true);
                    // 将mShowing变量设回true，使dismiss能关闭对话框
                    field.set(dialog, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dialog.dismiss();
            }
        });
        // Back presses and outside taps cannot close the dialog, so only the two buttons can.
        builder.setCancelable(false);
        dialog = builder.create();
        dialog.show();
        try {
            Field field = dialog.getClass().getSuperclass()
                    .getDeclaredField("mShowing");
            field.setAccessible(true);
            // 将mShowing变量设为false，使点击按钮后对话框不自动关闭
            field.set(dialog, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private class OnCardItemClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The tag must be the Integer material id set by genProviderSmCardView. It is appended
            // to MEETING_MATERIAL_URL to form the page opened in the web view.
            int materialId = (Integer) v.getTag();
            SCWebUtil.openWeb(MeetingMessageActivity.this, AppConfig.MEETING_MATERIAL_URL + materialId, null);
        }

    }
}
