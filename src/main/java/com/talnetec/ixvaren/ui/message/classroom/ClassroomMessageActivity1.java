/*
 * Runs the chat screen for one classroom: it shows the classroom's message history and lets the
 * user send text and images through a floating soft keyboard, or use serving-menu items that send
 * keywords, open web pages or open an organization. onCreate reads the Classroom from the intent,
 * posts the screen's open and foreground state over EventBus, then init wires the keyboard view,
 * the publish helper and the menu bar, restores the saved draft and loads history. History comes
 * from the local DAO and falls back to the server only when nothing is cached. Keyword sends post
 * an InsertOrUpdateClassroomAndClassroomMessageEvent, and this activity's own subscriber merges
 * those messages into the shared classroomMsgList. onDestroy saves the draft and cancels pending
 * tasks.
 */
package com.talnetec.ixvaren.ui.message.classroom;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ixvaren.android.utils.DensityUtil;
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
import com.talnetec.ixvaren.api.biz.ClassroomBiz;
import com.talnetec.ixvaren.api.biz.OrganizationBiz;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.im.manager.MessageNotificationManager;
import com.talnetec.ixvaren.im.model.IMRelatedActivityStatus;
import com.talnetec.ixvaren.local.AppLocalCache;
import com.talnetec.ixvaren.local.data.ClassroomDao;
import com.talnetec.ixvaren.local.data.ClassroomMessageDao;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.Classroom;
import com.talnetec.ixvaren.model.ClassroomMessage;
import com.talnetec.ixvaren.model.MessageGroup;
import com.talnetec.ixvaren.model.Organization;
import com.talnetec.ixvaren.model.ServingMenu;
import com.talnetec.ixvaren.ui.BaseHeaderActivity;
import com.talnetec.ixvaren.ui.home.HomeActivity;
import com.talnetec.ixvaren.ui.home.app.group.GroupDetailActivity;
import com.talnetec.ixvaren.ui.message.event.InsertOrUpdateClassroomAndClassroomMessageEvent;
import com.talnetec.ixvaren.ui.message.event.OnCachedMessageDraftEvent;
import com.talnetec.ixvaren.ui.message.publlish.PublishClassRoomMessageHelper;
import com.talnetec.ixvaren.ui.message.serving.ServingSubMenuPopupWindow;
import com.talnetec.ixvaren.ui.teaching.event.ClearNotificationEvent;
import com.talnetec.ixvaren.ui.teaching.event.UpdateIMRelatedActivityStatusEvent;
import com.talnetec.ixvaren.ui.web.SCWebUtil;
import com.talnetec.ixvaren.util.ui.FloatingSoftKeyboardView;
import com.talnetec.ixvaren.util.ui.model.KeyboarkActionItem;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ClassroomMessageActivity1 extends BaseHeaderActivity implements
        EmojiconGridFragment.OnEmojiconClickedListener,
        EmojiconsFragment.OnEmojiconBackspaceClickedListener,
        FloatingSoftKeyboardView.FloatingSoftKeyboardCallback {

    /**
     * Input bar with emoji, action items and send button; after init, edtContent points at this
     * view's edit text.
     */
    private FloatingSoftKeyboardView floatingSoftKeyboardView;

    private ClassroomMessageAdapter adapter;
    private ClassroomMessageListView lvCM;
    private EditText edtContent;
    private LinearLayout llMenu;
    private FrameLayout flContent;
    private Classroom classroom;

    private View parentLayout;
    /**
     * Backing list shared with the adapter: it is cleared and refilled when history loads and
     * merged into by events, so each change must be followed by notifyDataSetChanged.
     */
    private List<BaseModel> classroomMsgList = new ArrayList<>();
    private PublishClassRoomMessageHelper publishHelper;
    /**
     * Id returned by SelectImageUtil when a pick starts; image events carrying any other id are
     * ignored, so picks started elsewhere never publish here.
     */
    private long requesterId;
    private BizDataAsyncTask<List<BaseModel>> servingMsgsTask;
    /**
     * Latest keyword send; kept only so onDestroy can cancel it.
     */
    private BizDataAsyncTask<List<ClassroomMessage>> sendTask;
    private ClassroomMessageDao classroomMessageDao = ClassroomMessageDao.getInstance();
    private ClassroomDao classroomDao = ClassroomDao.getInstance();
    private LinearLayout llMenuOperation;
    private RelativeLayout rlOperationModeSwitcher;
    /**
     * State shared with other IM components through UpdateIMRelatedActivityStatusEvent; every
     * lifecycle step changes one flag and posts it again.
     */
    private IMRelatedActivityStatus activityStatus;


    /**
     * ****************************************************************************
     * **************************** lifecycle **************************************
     * ****************************************************************************
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_classroom_message1);

        setHeaderRightBgRes(R.drawable.icon_show_serving_detail_selector);

        // Must come after setContentView because it looks up root_view, and before init because
        // init uses the parentLayout it sets.
        measureSoftInputHeight();

        // The classroom extra is required: the code below dereferences it with no null check.
        classroom = (Classroom) getIntent().getSerializableExtra("classroom");

        // Clears classroom notifications as soon as the screen opens.
        EventBus.getDefault().post(new ClearNotificationEvent(MessageNotificationManager.NotificationType.CLASSROOM, 0));

        // Starts as open and in foreground for this classroom id.
        activityStatus = new IMRelatedActivityStatus(
                IMRelatedActivityStatus.IMRelatedActivity.CLASSROOM, true, true, classroom.getId());
        EventBus.getDefault().post(new UpdateIMRelatedActivityStatusEvent(activityStatus));
        init();
    }

    @Override
    protected void onResume() {
        // Clearing focus keeps the keyboard from popping up by itself when the screen returns.
        floatingSoftKeyboardView.getEtContent().clearFocus();
        activityStatus.setInForeground(true);
        EventBus.getDefault().post(new UpdateIMRelatedActivityStatusEvent(activityStatus));
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Closes the bottom panels and keyboard so they are not left open on return.
        floatingSoftKeyboardView.closeBottomAndKeyboard();
        activityStatus.setInForeground(false);
        EventBus.getDefault().post(new UpdateIMRelatedActivityStatusEvent(activityStatus));
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Marks the screen closed before the draft is saved and tasks cancelled.
        activityStatus.setOpen(false);
        EventBus.getDefault().post(new UpdateIMRelatedActivityStatusEvent(activityStatus));

        // The trimmed text is saved as the draft for this classroom, and OnCachedMessageDraftEvent
        // tells listeners that a draft was written.
        String content = edtContent.getText().toString().trim();
        AppLocalCache.saveMessageCache(
                MessageGroup.MessageGroupDraftCategory.CLASSROOM.getValue(), classroom.getId(), content);
        EventBus.getDefault().post(new OnCachedMessageDraftEvent());

        // Cancelling stops task callbacks from reaching views of a destroyed activity.
        if (servingMsgsTask != null) {
            servingMsgsTask.cancel(true);
        }
        if (sendTask != null) {
            sendTask.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * ****************************************************************************
     * **************************** init *******************************************
     * ****************************************************************************
     */


    private void init() {
        // Relies on parentLayout already being set by measureSoftInputHeight.
        parentLayout.getRootView().setBackgroundColor(getResources().getColor(R.color.cc7));
        llMenu = (LinearLayout) findViewById(R.id.ll_menu);
        flContent = (FrameLayout) findViewById(R.id.fl_content);
        floatingSoftKeyboardView = (FloatingSoftKeyboardView) findViewById(R.id.floating_soft_keyboard_view);
        floatingSoftKeyboardView.setActivity(this);
        floatingSoftKeyboardView.setContentView(flContent);
        floatingSoftKeyboardView.setCallback(this);
        floatingSoftKeyboardView.hideAudio();
        floatingSoftKeyboardView.setLlMenu(llMenu);
        // onActionItemClick tells these items apart by their name string resource.
        List<KeyboarkActionItem> items = new ArrayList<>();
        items.add(new KeyboarkActionItem(R.drawable.keyboard_action_photo, R.string.keyboard_action_photo));
        items.add(new KeyboarkActionItem(R.drawable.keyboard_action_camera, R.string.keyboard_action_camera));
        floatingSoftKeyboardView.fillActionItemView(items);
        publishHelper = new PublishClassRoomMessageHelper(this);
        publishHelper.setClassroom(classroom);
        tvHeaderCenter.setText(classroom.getName());

        edtContent = (EditText) findViewById(R.id.edt_content);
        publishHelper.setEdtContent(edtContent);
        lvCM = (ClassroomMessageListView) findViewById(R.id.lv_cm);
        // Touching the list closes the keyboard and panels; returning false lets the list still
        // scroll.
        lvCM.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                floatingSoftKeyboardView.getEtContent().clearFocus();
                floatingSoftKeyboardView.closeBottomAndKeyboard();
                return false;
            }
        });

        // From here on edtContent is the keyboard view's field, and the helper built below is the
        // one kept, so the draft, emoji input and publishing all use this field.
        edtContent = floatingSoftKeyboardView.getEtContent();
        // Padding is in raw pixels, not dp.
        edtContent.setPadding(20, 0, 0, 0);
        publishHelper = new PublishClassRoomMessageHelper(this);
        publishHelper.setClassroom(classroom);
        tvHeaderCenter.setText(classroom.getName());
        publishHelper.setEdtContent(edtContent);
        rlOperationModeSwitcher = (RelativeLayout) findViewById(R.id.rl_opreation_mode_switcher);
        llMenuOperation = (LinearLayout) findViewById(R.id.ll_menu_operation);

        // With menus, the menu bar is shown and the keyboard hidden until the switcher is clicked;
        // without menus, only the keyboard shows.
        List<ServingMenu> servingMenuList = classroom.getServingMenus();
        if (servingMenuList != null && servingMenuList.size() > 0) {
            llMenu.setVisibility(View.VISIBLE);
            rlOperationModeSwitcher.setOnClickListener(this);
            llMenuOperation.setVisibility(View.VISIBLE);
            floatingSoftKeyboardView.setVisibility(View.GONE);
            initOrUpdateParentMenuView();
        } else {
            llMenu.setVisibility(View.GONE);
            floatingSoftKeyboardView.setVisibility(View.VISIBLE);
        }

        // Restores the draft; a non-empty draft shows the send button in place of the more button.
        String content = AppLocalCache.getMessageCache(MessageGroup.MessageGroupDraftCategory.CLASSROOM.getValue(), classroom.getId());
        edtContent.setText(content);
        if (!TextUtils.isEmpty(content)) {
            floatingSoftKeyboardView.getIvMore().setVisibility(View.GONE);
            floatingSoftKeyboardView.getBtnSend().setVisibility(View.VISIBLE);
        }

        loadLatestHistory();
    }

    private void loadLatestHistory() {
        // doExecute does the database and network work; onExecuteSucceeded then builds the adapter
        // over the result.
        new BizDataAsyncTask<List<ClassroomMessage>>(getSimpleLoadingView()) {
            @Override
            protected List<ClassroomMessage> doExecute() throws ZYException, BizFailure {
                final int classroomId = classroom.getId();

                // Takes the freshest classroom from the database, keeping the intent copy when
                // none is found.
                Classroom classroomInDB = classroomDao.getServingById(classroomId);//获取最新的班级信息
                if (classroomInDB != null) {
                    classroom = classroomInDB;
                }

                // Unread count is reset both in memory and in the database.
                classroom.setNewMessageCount(0);//重置未读消息数为0
                classroomDao.resetUnreadCount(classroomId);//重置未读消息数为0

                // Cached messages come first; only when none are cached are messages fetched from
                // the server and stored, so a classroom with cached history makes no request here.
                List<ClassroomMessage> msgList = classroomMessageDao.getServingMessageList(classroomId, -1);
                if (msgList.size() == 0) {
                    msgList = ClassroomBiz.retrieveMessages(classroomId, 0);
                    List<ClassroomMessage> servingMsgList = new ArrayList<>();
                    // Copies the fetched messages into a typed list for the DAO.
                    for (BaseModel msg : msgList) {
                        servingMsgList.add((ClassroomMessage) msg);
                    }
                    classroomMessageDao.insertOrUpdateServingMessages(servingMsgList, classroomId);
                }

                return msgList;
            }

            @Override
            protected void onExecuteSucceeded(List<ClassroomMessage> result) {
                // The adapter is rebuilt on every load; messages merged in by events before the
                // load finishes are replaced by this result.
                classroomMsgList.clear();
                classroomMsgList.addAll(result);
                lvCM.setClassroomId(classroom.getId());
                adapter = new ClassroomMessageAdapter(classroomMsgList, ClassroomMessageActivity1.this);
                adapter.setClassroom(classroom);
                lvCM.setAdapter(adapter);
                // Scrolls to the newest message at the bottom.
                lvCM.setSelection(classroomMsgList.size());
            }
        }.execute();
    }

    public void resend(ClassroomMessage msg) {
        // Sends an existing message again through the same helper used for new ones.
        publishHelper.publish(msg);
    }

    private void initOrUpdateParentMenuView() {
        // Views are removed first because this also runs when the classroom's menus change.
        llMenuOperation.removeAllViews();
        List<ServingMenu> parentMenuList = classroom.getServingMenus();
        if (parentMenuList == null || parentMenuList.size() == 0) {
            llMenuOperation.setVisibility(View.GONE);
            return;
        }
        int size = parentMenuList.size();
        int height = DensityUtil.dip2px(this, 48);
        // Width 0 with weight 1 shares the bar equally: three menus each take a third.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, height, 1);
        View.OnClickListener listener = new OnParentMenuItemClickListener();
        for (int i = 0; i < size; i++) {
            ServingMenu parentMenu = parentMenuList.get(i);
            LinearLayout parentItemView = (LinearLayout) View.inflate(this, R.layout.item_serving_message_menu, null);
            TextView tvTitle = (TextView) parentItemView.findViewById(R.id.tv_serving_menu_title);
            tvTitle.setText(parentMenu.getMenuName());
            List<ServingMenu> subMenuList = parentMenu.getSubMenus();
            // The badge marks menus that open a sub-menu popup.
            if (subMenuList != null && subMenuList.size() > 0) {
                tvTitle.setBackgroundResource(R.drawable.spinner_right_bottom_badge);
            }
            View divider = parentItemView.findViewById(R.id.v_serving_menu_divider);
            // Hides the divider after the last item; a single item is also the last, so the first
            // test changes nothing.
            if (size == 1 || i == size - 1) {
                divider.setVisibility(View.GONE);
            }
            parentItemView.setLayoutParams(layoutParams);
            llMenuOperation.addView(parentItemView);
            // The tag carries the menu to OnParentMenuItemClickListener.
            parentItemView.setTag(parentMenu);
            parentItemView.setOnClickListener(listener);
        }
    }

    private void showSubMenuView(View v, List<ServingMenu> subMenuList) {
        // The popup is shown at the width of the tapped item.
        int w = v.getWidth();
        new ServingSubMenuPopupWindow(v, subMenuList) {
            @Override
            protected void onSubMenuClick(ServingMenu subMenu) {
                doMenu(subMenu);
            }
        }.show(w);
    }

    private void getOrgInfo(final int orgId) {
        // Fetches the organization, then opens its detail page with it as the organization extra.
        new BizDataAsyncTask<Organization>(getSimpleLoadingView()) {
            @Override
            protected Organization doExecute() throws ZYException, BizFailure {
                return OrganizationBiz.getOneOrg(orgId);
            }

            @Override
            protected void onExecuteSucceeded(Organization org) {
                Intent intent = new Intent(ClassroomMessageActivity1.this, GroupDetailActivity.class);
                intent.putExtra("organization", org);
                startActivity(intent);
            }
        }.execute();
    }

    private void openHomeActivity(Organization org) {
        // Only when the organization is not the user's default does it switch the cached user,
        // save the new current org id and set the server-modified flag to false; HomeActivity
        // opens in both cases.
        if (org.getId() != App.getCurrentUser().getDefaultOrgId()) {
            App.updateCacheUser(App.getCurrentUser().getOrganizations(), org.getId());
            AppLocalCache.saveCurrentOrgId(org.getId());
            AppLocalCache.saveServerOrgIdModified(false);
        }
        startActivity(new Intent(this, HomeActivity.class));
    }

    private void doMenu(ServingMenu menu) {
        String value = menu.getMenuValue();

        Organization classSubscriptionOrg = new Organization(819, "学生服务专区");

        // A menu with id 123 is handled apart from its type: indexOf finds classSubscriptionOrg in
        // the user's organizations (so the match follows Organization.equals); a found entry opens
        // HomeActivity, else organization 819 is fetched and its detail page opened.
        if (menu.getId() == 123) {
            int index = App.getCurrentUser().getOrganizations().indexOf(classSubscriptionOrg);
            if (index == -1) {
                getOrgInfo(819);
            } else {
                openHomeActivity(App.getCurrentUser().getOrganizations().get(index));
            }
            return;
        }
        // Keyword menus send their value; every other type passes the value to SCWebUtil.openWeb.
        if (menu.getMenuType() == ServingMenu.MENU_TYPE_KEYWORD) { // 发送关键字
            sendKeyword(value);
        } else {
            SCWebUtil.openWeb(this, value, null);
        }
    }

    /**
     * ****************************************************************************
     * **************************** action *****************************************
     * ****************************************************************************
     */
    @Override
    protected void onClickHeaderRight() {
        // Opens the detail screen with the current, possibly refreshed, classroom.
        Intent intent = new Intent(this, ClassroomDetailActivity.class);
        intent.putExtra("classroom", classroom);
        startActivity(intent);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // Leaves menu mode: the menu bar hides, and the keyboard view and its own switcher are
        // shown.
        if (view.getId() == R.id.rl_opreation_mode_switcher) {// 显示小键盘
            llMenu.setVisibility(View.GONE);
            floatingSoftKeyboardView.setVisibility(View.VISIBLE);
            floatingSoftKeyboardView.getRlOpreationModeSwitcher().setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        // An open emoji or more panel is closed first and the emoji icon reset; only with no panel
        // open does back leave the screen.
        if (floatingSoftKeyboardView.isLlEmotionLayoutShown() || floatingSoftKeyboardView.isLlMoreShown()) {
            floatingSoftKeyboardView.interceptBackPress();
            floatingSoftKeyboardView.getIvEmo().setImageResource(R.drawable.ic_cheat_emo);
        } else {
            super.onBackPressed();
            this.finish();
        }
    }

    @Override
    protected void onPreFinish() {
        super.onPreFinish();
        // The result is RESULT_OK with an empty intent.
        Intent data = new Intent();
        setResult(RESULT_OK, data);
    }

    private void measureSoftInputHeight() {
        parentLayout = findViewById(R.id.root_view);
        // The listener runs on each layout pass; only nonzero heights are saved, so a pass with
        // the keyboard hidden keeps the last height.
        parentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                int keyboardHeight = SoftInputUtil.measureSoftKeyboard(ClassroomMessageActivity1.this);
                if (keyboardHeight != 0) {
                    AppLocalCache.saveLastKeyboardHeight(keyboardHeight);
                }
            }
        });
    }

    private void sendKeyword(final String keyword) {
        // A null keyword sends nothing.
        if (keyword == null) {
            return;
        }
        sendTask = new BizDataAsyncTask<List<ClassroomMessage>>(getSimpleLoadingView()) {
            @Override
            protected List<ClassroomMessage> doExecute() throws ZYException, BizFailure {
                // The server publishes by keyword; the returned messages are stored under this
                // classroom.
                List<ClassroomMessage> publishedMsgList = ClassroomBiz.publishByKeyword(classroom.getId(), classroom.getOrgId(), keyword);
                List<ClassroomMessage> servingMsgList = new ArrayList<>();
                for (BaseModel msg : publishedMsgList) {
                    servingMsgList.add((ClassroomMessage) msg);
                }
                classroomMessageDao.insertOrUpdateServingMessages(servingMsgList, classroom.getId());
                //更新classroom字段
                ClassroomMessage lastPublishedMsg = servingMsgList.get(servingMsgList.size() - 1);
                classroom.setLastMessage(lastPublishedMsg);
                classroom.setModifyTime(lastPublishedMsg.getMakeDate());
                classroomDao.insertOrUpdateServing(classroom);
                return publishedMsgList;
            }

            @Override
            protected void onExecuteSucceeded(List<ClassroomMessage> result) {
                if (result == null) {
                    return;
                }
                // The screen is not updated here: the posted event reaches
                // onInsertOrUpdateClassroomAndClassroomMessageEvent below, which merges the
                // messages.
                EventBus.getDefault().post(new InsertOrUpdateClassroomAndClassroomMessageEvent(classroom, result));
            }
        };
        sendTask.execute();
    }

    @Override
    public void onEmojiconBackspaceClicked(View v) {
        // Acts on the keyboard view's field, which edtContent points to after init.
        EmojiconsFragment.backspace(edtContent);
    }

    @Override
    public void onEmojiconClicked(Emojicon emojicon) {
        EmojiconsFragment.input(edtContent, emojicon);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSelectImageSingleResultEvent(OnSelectImageSingleEvent event) {
        if (requesterId != event.getRequesterId()) {
            return;
        }
        // The helper's temp list is replaced by the one captured image before publishing.
        publishHelper.getAddedTempImagelist().clear();
        publishHelper.getAddedTempImagelist().add(event.getImage());
        publishHelper.publish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSelectImageMultipleResultEvent(OnSelectImageMultipleEvent event) {
        if (requesterId != event.getRequesterId()) {
            return;
        }
        // An empty selection publishes nothing; otherwise the picked images replace the temp list.
        if (event.getImageList().size() == 0) {
            return;
        }
        publishHelper.getAddedTempImagelist().clear();
        publishHelper.getAddedTempImagelist().addAll(event.getImageList());
        publishHelper.publish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onInsertOrUpdateClassroomAndClassroomMessageEvent(InsertOrUpdateClassroomAndClassroomMessageEvent event) {
        Classroom classroom = event.getClassroom();
        List<ClassroomMessage> classroomMessageList = event.getClassroomMessageList();
        // Events with no classroom or for another classroom (by equals) are ignored.
        if (classroom == null) {
            return;
        }
        if (!this.classroom.equals(classroom)) {
            return;
        }

        this.classroom = classroom;

        // Once the classroom is no longer subscribed the screen closes.
        if (!this.classroom.isSubscribed()) {
            finish();
            return;
        }

        // Changed parameters refresh the title and rebuild the menu bar, or hide it when no menus
        // remain.
        if (event.isClassroomParamsHasChanged()) {
            tvHeaderCenter.setText(this.classroom.getName());
            List<ServingMenu> servingMenuList = this.classroom.getServingMenus();
            if (servingMenuList != null && servingMenuList.size() > 0) {
                llMenu.setVisibility(View.VISIBLE);
                rlOperationModeSwitcher.setVisibility(View.VISIBLE);
                rlOperationModeSwitcher.setOnClickListener(this);
                llMenuOperation.setVisibility(View.VISIBLE);
                floatingSoftKeyboardView.setVisibility(View.GONE);
                initOrUpdateParentMenuView();
            } else {
                rlOperationModeSwitcher.setVisibility(View.GONE);
                llMenuOperation.setVisibility(View.GONE);
                floatingSoftKeyboardView.setVisibility(View.VISIBLE);
            }
        }

        if (classroomMessageList == null) {
            return;
        }

        // Merge by indexOf: a message equal to a listed one replaces it in place, others are
        // appended; with [A, B] and an event of [B', C] where B' equals B, the list becomes [A,
        // B', C].
        for (ClassroomMessage msg : classroomMessageList) {
            int index = classroomMsgList.indexOf(msg);
            if (index == -1) {
                classroomMsgList.add(msg);
            } else {
                classroomMsgList.set(index, msg);
            }
        }
        // The adapter is null until history has loaded.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        lvCM.setSelection(classroomMsgList.size());
    }

    @Override
    public void send() {
        publishHelper.publish();
    }

    @Override
    public void onSoftKeyboardShowen() {
        // Waits 50 ms before scrolling to the last item, after the list has been resized for the
        // keyboard.
        lvCM.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (adapter != null) {
                    lvCM.setSelection(adapter.getCount() - 1);
                }
            }
        }, 50);

    }

    @Override
    protected boolean needRegisterEventBus() {
        // Asks the base activity to register with EventBus, which the @Subscribe handlers here
        // depend on.
        return true;
    }

    @Override
    public void onActionItemClick(KeyboarkActionItem item) {
        switch (item.getNameRes()) {
            case R.string.keyboard_action_photo:
                // The photo picker gets the helper's current temp list; each branch stores the new
                // requesterId so only its result is accepted.
                requesterId = SelectImageUtil.selectImageMultiple(this, publishHelper.getAddedTempImagelist());
                break;
            case R.string.keyboard_action_camera:
                requesterId = SelectImageUtil.selectImageSingle(this, false, true);
                break;
            default:
                // Items other than photo and camera handle their own click.
                item.onClick(this);
                break;
        }
    }

    /**
     * Parent menus with sub-menus open a popup; the others act at once through doMenu.
     */
    private class OnParentMenuItemClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            ServingMenu menu = (ServingMenu) v.getTag();
            List<ServingMenu> subMenuList = menu.getSubMenus();
            if (subMenuList != null && subMenuList.size() > 0) {
                showSubMenuView(v, subMenuList);
            } else {
                doMenu(menu);
            }
        }
    }
}
