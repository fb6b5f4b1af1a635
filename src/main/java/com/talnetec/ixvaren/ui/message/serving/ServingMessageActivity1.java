/*
 * Shows the message thread of one serving, passed in the intent as "serving", and lets the user
 * send text, images and menu keywords to it. onCreate reads the serving, clears serving
 * notifications and posts an open status for it through EventBus. init then wires the floating
 * keyboard, builds the bottom menu bar when the serving has menus, restores the saved draft and
 * loads history from the local database, or from the network when the database has none. New, sent
 * and deleted messages arrive through InsertOrUpdateServingAndServingMessageEvent, which merges
 * them into servingMsgList, the list the adapter shows. onResume, onPause and onDestroy update and
 * repost the shared activityStatus, and onDestroy also saves the draft.
 */
package com.talnetec.ixvaren.ui.message.serving;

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
import com.talnetec.ixvaren.api.biz.OrganizationBiz;
import com.talnetec.ixvaren.api.biz.ServingBiz;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.im.manager.MessageNotificationManager;
import com.talnetec.ixvaren.im.model.IMRelatedActivityStatus;
import com.talnetec.ixvaren.local.AppLocalCache;
import com.talnetec.ixvaren.local.data.ServingDao;
import com.talnetec.ixvaren.local.data.ServingMessageDao;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.MessageGroup;
import com.talnetec.ixvaren.model.Organization;
import com.talnetec.ixvaren.model.Serving;
import com.talnetec.ixvaren.model.ServingMenu;
import com.talnetec.ixvaren.model.ServingMessage;
import com.talnetec.ixvaren.model.User;
import com.talnetec.ixvaren.ui.BaseHeaderActivity;
import com.talnetec.ixvaren.ui.home.HomeActivity;
import com.talnetec.ixvaren.ui.home.app.group.GroupDetailActivity;
import com.talnetec.ixvaren.ui.message.event.ExtraAction;
import com.talnetec.ixvaren.ui.message.event.InsertOrUpdateServingAndServingMessageEvent;
import com.talnetec.ixvaren.ui.message.event.OnCachedMessageDraftEvent;
import com.talnetec.ixvaren.ui.message.publlish.PublishServingMessageHelper;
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

/**
 * Serves as the emoji grid and backspace listener and as the FloatingSoftKeyboardView callback for
 * send, keyboard shown and action item clicks.
 */
public class ServingMessageActivity1 extends BaseHeaderActivity implements
        EmojiconGridFragment.OnEmojiconClickedListener, EmojiconsFragment.OnEmojiconBackspaceClickedListener,
        FloatingSoftKeyboardView.FloatingSoftKeyboardCallback {
    /**
     * Shown only when the serving has menus; clicking it hides the menu bar and shows the keyboard
     * (see onClick).
     */
    private RelativeLayout rlOperationModeSwitcher;
    private LinearLayout llMenuOperation;
    private ServingMessageListView lvSM;
    /**
     * Backing list shared with the adapter; it is cleared and refilled in place, never replaced,
     * so the adapter built over it sees later additions from the event handler.
     */
    private List<BaseModel> servingMsgList = new ArrayList<>();
    private ServingMessageAdapter adapter;
    /**
     * Replaced by the event handler with the newer equal instance it receives, so later menu,
     * draft and send calls use updated data.
     */
    private Serving serving;
    private FrameLayout flContent;
    private BizDataAsyncTask<List<BaseModel>> servingMsgsTask;
    /**
     * Holds the latest keyword send so onDestroy can cancel it; each new keyword send overwrites
     * the reference.
     */
    private BizDataAsyncTask<List<ServingMessage>> sendTask;
    private EditText edtContent;
    private PublishServingMessageHelper publishHelper;
    private LinearLayout llMenu;
    private FloatingSoftKeyboardView floatingSoftKeyboardView;
    /**
     * Built in onCreate for this serving's id; its foreground and open flags change in onResume,
     * onPause and onDestroy and are reposted each time.
     */
    private IMRelatedActivityStatus activityStatus;
    private ServingMessageDao servingMessageDao = ServingMessageDao.getInstance();
    private ServingDao servingDao = ServingDao.getInstance();
    /**
     * Id returned by SelectImageUtil for the latest image request; image result events carrying a
     * different id are ignored.
     */
    private long requesterId;
    /**
     * Set by measureSoftInputHeight, which onCreate calls before init; init dereferences it, so
     * that order must be kept.
     */
    private View parentLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_serving_message1);
        measureSoftInputHeight();

        setHeaderRightBgRes(R.drawable.icon_show_serving_detail_selector);
        // The serving extra must be present; activityStatus, init and onDestroy all dereference
        // it.
        serving = (Serving) getIntent().getSerializableExtra("serving");

        EventBus.getDefault().post(new ClearNotificationEvent(MessageNotificationManager.NotificationType.SERVING, 0));
        // The status starts as open and in foreground, keyed by the serving id.
        activityStatus = new IMRelatedActivityStatus(IMRelatedActivityStatus.IMRelatedActivity.SERVING, true,
                true, serving.getId());
        EventBus.getDefault().post(new UpdateIMRelatedActivityStatusEvent(activityStatus));
        init();
    }

    @Override
    protected void onResume() {
        // Clearing focus on return keeps the edit text from reopening the keyboard by itself.
        floatingSoftKeyboardView.getEtContent().clearFocus();
        activityStatus.setInForeground(true);
        EventBus.getDefault().post(new UpdateIMRelatedActivityStatusEvent(activityStatus));
        super.onResume();
    }

    @Override
    protected boolean needRegisterEventBus() {
        // Returning true has the base class register this activity, which the three @Subscribe
        // handlers below depend on.
        return true;
    }

    private void init() {
        // Relies on parentLayout already being set by measureSoftInputHeight.
        parentLayout.getRootView().setBackgroundColor(getResources().getColor(R.color.cc7));
        llMenu = (LinearLayout) findViewById(R.id.ll_menu);
        flContent = (FrameLayout) findViewById(R.id.fl_content);
        floatingSoftKeyboardView = (FloatingSoftKeyboardView) findViewById(R.id.floating_soft_keyboard_view);
        // 将当前Acitivity关联到view
        floatingSoftKeyboardView.setActivity(this);
        // 设置整体内容
        floatingSoftKeyboardView.setContentView(flContent);
        // 操作回调
        floatingSoftKeyboardView.setCallback(this);
        floatingSoftKeyboardView.hideAudio(); // 隐藏声音
        floatingSoftKeyboardView.setLlMenu(llMenu);

        // onActionItemClick switches on each item's name resource, so these string ids act as the
        // keys for the two actions.
        List<KeyboarkActionItem> actionItems = new ArrayList<>();
        actionItems.add(new KeyboarkActionItem(R.drawable.keyboard_action_photo, R.string.keyboard_action_photo));
        actionItems.add(new KeyboarkActionItem(R.drawable.keyboard_action_camera, R.string.keyboard_action_camera));
        floatingSoftKeyboardView.fillActionItemView(actionItems);

        lvSM = (ServingMessageListView) findViewById(R.id.lv_sm);
        // Touching the list closes the keyboard and bottom panel; returning false leaves the touch
        // to the list so it still scrolls and clicks.
        lvSM.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                floatingSoftKeyboardView.getEtContent().clearFocus();
                floatingSoftKeyboardView.closeBottomAndKeyboard();
                return false;
            }
        });

        edtContent = floatingSoftKeyboardView.getEtContent();
        // 左边padding大一点
        edtContent.setPadding(20, 0, 0, 0);

        // The helper holds the serving and the edit text; send, resend and both image events
        // publish through it.
        publishHelper = new PublishServingMessageHelper(this);
        publishHelper.setServing(serving);

        tvHeaderCenter.setText(serving.getName());
        publishHelper.setEdtContent(edtContent);


        rlOperationModeSwitcher = (RelativeLayout) findViewById(R.id.rl_opreation_mode_switcher);
        llMenuOperation = (LinearLayout) findViewById(R.id.ll_menu_operation);
        final List<ServingMenu> menuList = serving.getServingMenus();
        // With menus, the menu bar starts visible and the keyboard hidden until the switcher is
        // clicked; without menus the keyboard is shown at once.
        if (menuList != null && menuList.size() > 0) {
            llMenu.setVisibility(View.VISIBLE);
            rlOperationModeSwitcher.setOnClickListener(this);
            floatingSoftKeyboardView.setVisibility(View.GONE);
            initOrUpdateParentMenuView();
        } else {
            llMenu.setVisibility(View.GONE);
            floatingSoftKeyboardView.setVisibility(View.VISIBLE);
        }

        // The draft saved per serving id in onDestroy is restored; a non-empty draft swaps the
        // more icon for the send button.
        String draft = AppLocalCache.getMessageCache(MessageGroup.MessageGroupDraftCategory.SERVING.getValue(),
                serving.getId());
        edtContent.setText(draft);

        if (!TextUtils.isEmpty(draft)) {
            floatingSoftKeyboardView.getIvMore().setVisibility(View.GONE);
            floatingSoftKeyboardView.getBtnSend().setVisibility(View.VISIBLE);
        }

        loadLatestHistory();
    }

    private void initOrUpdateParentMenuView() {
        // Old items are removed first so a rebuild after a parameter change does not duplicate
        // menus.
        llMenuOperation.removeAllViews();

        List<ServingMenu> menuList = serving.getServingMenus();
        if (menuList == null || menuList.size() == 0) {
            llMenuOperation.setVisibility(View.GONE);
            return;
        }
        int count = menuList.size();
        // Every item is 48dp high with weight 1 and width 0, so the menus share the width equally;
        // with three menus each gets a third.
        int height = DensityUtil.dip2px(this, 48);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, height, 1);
        LinearLayout item;
        TextView tvTitle;
        View vDivider;
        // One listener and one LayoutParams instance serve all items; the listener tells them
        // apart by their tag.
        OnParentMenuItemClickListener listener = new OnParentMenuItemClickListener();
        for (int i = 0; i < count; i++) {
            ServingMenu menu = menuList.get(i);
            item = (LinearLayout) View.inflate(this, R.layout.item_serving_message_menu,
                    null);
            tvTitle = (TextView) item
                    .findViewById(R.id.tv_serving_menu_title);
            tvTitle.setText(menu.getMenuName());
            List<ServingMenu> subMenuList = menu.getSubMenus();
            // The badge background marks items that open a sub menu instead of acting directly.
            if (subMenuList != null && subMenuList.size() > 0) {
                tvTitle.setBackgroundResource(R.drawable.spinner_right_bottom_badge);
            }
            vDivider = item.findViewById(R.id.v_serving_menu_divider);
            // Only the last item drops its divider, so n items show n - 1 dividers.
            if (count == 1 || i == count - 1) { // 最后一个菜单项去掉分割线
                vDivider.setVisibility(View.GONE);
            }

            item.setLayoutParams(params);
            llMenuOperation.addView(item);

            item.setTag(menu);
            item.setOnClickListener(listener);
        }
    }

    private class OnParentMenuItemClickListener implements View.OnClickListener {
        @Override
        public void onClick(View menu) {
            // The tag set in initOrUpdateParentMenuView carries the ServingMenu; items with sub
            // menus open the popup, all others run doMenu directly.
            ServingMenu servingMenu = (ServingMenu) menu.getTag();
            List<ServingMenu> subMenuList = servingMenu.getSubMenus();
            if (subMenuList != null && subMenuList.size() > 0) {
                showSubMenuView(menu, subMenuList);
            } else {
                doMenu(servingMenu);
            }
        }
    }

    private void showSubMenuView(View parent, final List<ServingMenu> subMenuList) {
        // The popup is at least as wide as the tapped item, and a sub menu click runs the same
        // doMenu as a top-level item.
        int minWidth = parent.getWidth();
        new ServingSubMenuPopupWindow(parent, subMenuList) {
            @Override
            protected void onSubMenuClick(ServingMenu menuClicked) {
                doMenu(menuClicked);
            }
        }.show(minWidth);
    }

    /**
     * Fetches the organization by id, then opens HomeActivity for a joined organization or
     * GroupDetailActivity for any other state.
     */
    private void getOrgInfo(final int id) {
        new BizDataAsyncTask<Organization>(getSimpleLoadingView()) {
            protected Organization doExecute() throws ZYException, BizFailure {
                return OrganizationBiz.getOneOrg(id);
            }

            protected void onExecuteSucceeded(Organization org) {

                User user = App.getCurrentUser();
                if (org.getState() == Organization.USER_AND_ORG_STATE_JOINED) {
                    // The user's organization list is searched through Organization.equals; a
                    // joined organization missing from it is added and the cached user updated
                    // before switching to it.
                    if (user.getOrganizations().indexOf(org) == -1) {
                        user.getOrganizations().add(org);
                        App.updateCacheUser(user.getOrganizations(), user.getDefaultOrgId());
                    }
                    openHomeActivity(org);
                } else {
                    Intent intent = new Intent(ServingMessageActivity1.this, GroupDetailActivity.class);
                    intent.putExtra("organization", org);
                    ServingMessageActivity1.this.startActivity(intent);
                }
            }

        }.execute();
    }

    private void loadLatestHistory() {
        new BizDataAsyncTask<List<ServingMessage>>(getSimpleLoadingView()) {
            @Override
            protected List<ServingMessage> doExecute() throws ZYException, BizFailure {
                // The unread count is reset both on the in-memory serving and in the database
                // before messages are read.
                int servingId = serving.getId();

                // 重置serving的unreadCount
                serving.resetNewMessageCount();
                servingDao.resetUnreadCount(servingId);

                // 读出本地数据库有无消息
                List<ServingMessage> servingMessageList = servingMessageDao.getServingMessageList(servingId, -1);

                // Local messages take priority; only an empty local list triggers the network
                // fetch, whose result is then cached.
                if (servingMessageList.size() == 0) { // 没有消息，从网络请求
                    servingMessageList = ServingBiz.retrieveMessages(servingId, 0);
                    // 缓存从网络下载的消息到数据库
                    ArrayList<ServingMessage> tmp = new ArrayList<>();
                    for (BaseModel model : servingMessageList) {
                        tmp.add((ServingMessage) model);
                    }

                    // 本地没有lastMessage时，以最后一条消息作为lastMessage
                    if (serving.getLastMessage() == null && tmp.size() > 0) {
                        serving.setLastMessage(tmp.get(tmp.size() - 1));
                        servingDao.insertOrUpdateServing(serving);
                        // The posted event carries no message list, so it updates the serving for
                        // listeners without adding messages.
                        EventBus.getDefault().post(new InsertOrUpdateServingAndServingMessageEvent(serving, null));
                    }
                    servingMessageDao.insertOrUpdateServingMessages(tmp, servingId);
                }
                return servingMessageList;
            }

            @Override
            protected void onExecuteSucceeded(List<ServingMessage> servingMessageList) {
                // Clearing and refilling keeps the same list instance the adapter is built over.
                servingMsgList.clear();
                servingMsgList.addAll(servingMessageList);
                lvSM.setServingId(serving.getId());
                adapter = new ServingMessageAdapter(servingMsgList, ServingMessageActivity1.this);
                adapter.setServing(serving);
                lvSM.setAdapter(adapter);
                // 定位到最后一条消息
                lvSM.setSelection(servingMsgList.size());
            }
        }.execute();
    }

    private void openHomeActivity(Organization org) {
        // Only when the chosen organization differs from the current default are the cached user,
        // the saved current org id and the modified flag updated; HomeActivity opens in both
        // cases.
        if (org.getId() != App.getCurrentUser().getDefaultOrgId()) {
            App.updateCacheUser(App.getCurrentUser().getOrganizations(), org.getId());
            // 手动改变默认的组织id
            AppLocalCache.saveCurrentOrgId(org.getId());
            AppLocalCache.saveServerOrgIdModified(false);
        }
        Intent intent = new Intent(ServingMessageActivity1.this, HomeActivity.class);
        startActivity(intent);
    }

    /**
     * 处理一级菜单或者二级菜单的响应
     */
    private void doMenu(ServingMenu menu) {
        // The menu value is sent as a keyword for keyword menus and opened as a web address for
        // others.
        String value = menu.getMenuValue();
        // 跳转到学生服务专区
        if (menu.getId() == 123) {
            Organization org = new Organization(819, "学生服务专区");
            int index = App.getCurrentUser().getOrganizations().indexOf(org);
            // Each fixed menu id below maps to a fixed organization id; a match in the user's
            // organizations opens home directly, otherwise getOrgInfo fetches it first.
            if (index == -1) {    // 没有找到当前组织，从网络获取
                getOrgInfo(819);
            } else {
                openHomeActivity(App.getCurrentUser().getOrganizations().get(index));
            }
        } else if (menu.getId() == 302) {
            Organization org = new Organization(1811, "");
            int index = App.getCurrentUser().getOrganizations().indexOf(org);
            if (index == -1) {
                getOrgInfo(1811);
            } else {
                openHomeActivity(App.getCurrentUser().getOrganizations().get(index));
            }
        } else if (menu.getId() == 348) {
            Organization org = new Organization(1820, "");
            int index = App.getCurrentUser().getOrganizations().indexOf(org);
            if (index == -1) {
                getOrgInfo(1820);
            } else {
                openHomeActivity(App.getCurrentUser().getOrganizations().get(index));
            }
        } else if (menu.getId() == 314) {
            // 上传图片
            requesterId = SelectImageUtil.selectImageSingle(this);
        } else {
            if (menu.getMenuType() == ServingMenu.MENU_TYPE_KEYWORD) { // 如果是关键字类型
                sendKeyWord(value);
            } else {
                // Non-keyword menus open their value in a web view titled with the menu name.
                SCWebUtil.openWeb(this, value, menu.getMenuName());
            }
        }
    }

    @Override
    protected void onClickHeaderRight() {
        Intent intent = new Intent(this, ServingDetailActivity.class);
        // The detail screen receives the current serving, including any newer instance taken from
        // events.
        intent.putExtra("serving", serving);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Besides hiding the menu bar, this shows the keyboard's own switcher view.
        if (v.getId() == R.id.rl_opreation_mode_switcher) {
            // 点击了切换操作模式的按钮
            llMenu.setVisibility(View.GONE);
            floatingSoftKeyboardView.setVisibility(View.VISIBLE);
            floatingSoftKeyboardView.getRlOpreationModeSwitcher().setVisibility(View.VISIBLE);
        }
    }

    public void resend(ServingMessage msg) {
        // Republishes an existing message through the same helper used for new ones.
        publishHelper.publish(msg);
    }

    @Override
    public void onBackPressed() {
        // A back press while the emotion or more panel is shown only closes it and resets the
        // emoji icon; only a back press with neither shown leaves the screen.
        if (floatingSoftKeyboardView.isLlEmotionLayoutShown() || floatingSoftKeyboardView.isLlMoreShown()) {
            floatingSoftKeyboardView.interceptBackPress();
            floatingSoftKeyboardView.getIvEmo().setImageResource(R.drawable.ic_cheat_emo);
            return;
        }
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onPause() {
        // 优先执行close
        floatingSoftKeyboardView.closeBottomAndKeyboard();
        // Marking the status as background lets subscribers know the thread is no longer in front
        // while it stays open.
        activityStatus.setInForeground(false);
        EventBus.getDefault().post(new UpdateIMRelatedActivityStatusEvent(activityStatus));
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        activityStatus.setOpen(false);
        EventBus.getDefault().post(new UpdateIMRelatedActivityStatusEvent(activityStatus));
        // The draft is stored trimmed, so whitespace-only text is saved as an empty string and no
        // send button appears on the next visit.
        String draft = edtContent.getText().toString().trim();
        AppLocalCache.saveMessageCache(MessageGroup.MessageGroupDraftCategory.SERVING.getValue(), serving.getId(),
                draft);
        // Announces that a draft was cached.
        EventBus.getDefault().post(new OnCachedMessageDraftEvent());

        // Each task is cancelled only when its reference was set.
        if (servingMsgsTask != null) servingMsgsTask.cancel(true);
        if (sendTask != null) {
            sendTask.cancel(true);
        }
        super.onDestroy();
    }

    private void sendKeyWord(final String keyword) {
        sendTask = new BizDataAsyncTask<List<ServingMessage>>(getSimpleLoadingView()) {
            @Override
            protected List<ServingMessage> doExecute() throws ZYException, BizFailure {
                List<ServingMessage> servingMessageList = publishByKeyword(keyword);
                // A null or empty reply returns null, and onExecuteSucceeded stops on null, so
                // nothing is stored or posted.
                if (servingMessageList == null || servingMessageList.size() == 0) return null;
                // 首先本地存储
                servingMessageDao.insertOrUpdateServingMessages(servingMessageList, serving.getId());

                // 接着更新lastMessage
                ServingMessage last = servingMessageList.get(servingMessageList.size() - 1);
                serving.setLastMessage(last);
                serving.setModifyTime(last.getMakeDate());
                servingDao.insertOrUpdateServing(serving);

                return servingMessageList;
            }

            @Override
            protected void onExecuteSucceeded(List<ServingMessage> servingMessageList) {
                if (servingMessageList == null) return;
                // 最后更新界面
                EventBus.getDefault().post(new InsertOrUpdateServingAndServingMessageEvent(
                        serving, servingMessageList));
            }
        };
        sendTask.execute();
    }

    private void measureSoftInputHeight() {
        parentLayout = findViewById(R.id.root_view);
        parentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // Runs on every layout pass; only non-zero heights are saved, so a closed keyboard
                // does not overwrite the last measured height.
                int height = SoftInputUtil.measureSoftKeyboard(ServingMessageActivity1.this);
                if (height != 0) {
                    AppLocalCache.saveLastKeyboardHeight(height);
                }
            }
        });
    }

    private List<ServingMessage> publishByKeyword(String keyword) throws BizFailure, ZYException {
        // Sends the keyword with both the serving id and its organization id.
        return ServingBiz.publishByKeyword(serving.getId(), serving.getOrgId(), keyword);
    }

    @Override
    public void onEmojiconClicked(Emojicon emoji) {
        // Emoji input and backspace both act on edtContent, the keyboard view's edit text.
        EmojiconsFragment.input(edtContent, emoji);
    }

    @Override
    public void onEmojiconBackspaceClicked(View v) {
        EmojiconsFragment.backspace(edtContent);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSelectImageSingleResultEvent(OnSelectImageSingleEvent event) {
        // A single image replaces whatever the helper had queued and is published at once.
        if (requesterId == event.getRequesterId()) {
            publishHelper.getAddedTempImagelist().clear();
            publishHelper.getAddedTempImagelist().add(event.getImage());
            publishHelper.publish();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSelectImageMultipleResultEvent(OnSelectImageMultipleEvent event) {
        if (requesterId == event.getRequesterId()) {
            // An empty selection is ignored; otherwise the queued images are replaced by the
            // selection and published together.
            if (event.getImageList().size() == 0) {
                return;
            }
            publishHelper.getAddedTempImagelist().clear();
            publishHelper.getAddedTempImagelist().addAll(event.getImageList());
            publishHelper.publish();
        }
    }

    /**
     * 处理服务号及其消息的插入或更新
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onInsertOrUpdateServingAndServingMessageEvent(InsertOrUpdateServingAndServingMessageEvent event) {
        // Events with no serving or for a different serving are ignored; an equal serving replaces
        // the stored one before any other check.
        Serving newServing = event.getServing();
        List<ServingMessage> servingMessageList = event.getServingMessageList();
        if (newServing == null) return;
        if (!serving.equals(newServing)) {
            return; // 忽略
        }
        serving = newServing;

        // 失去订阅号
        if (!serving.isSubscribed()) {
            finish();
            return;
        }
        if (event.getExtraAction() == ExtraAction.DELETE_SERVING_MSG) {
            // A delete removes only the first message in the event's list, matched by equals.
            if (servingMessageList != null && servingMessageList.size() != 0) {
                servingMsgList.remove(servingMessageList.get(0));
                adapter.notifyDataSetChanged();
            }
            return;
        }
        // Changed parameters refresh the title and rebuild or hide the menu bar, switching between
        // menu and keyboard mode.
        if (event.isServingParamsHasChanged()) { // 参数变化
            tvHeaderCenter.setText(serving.getName());
            List<ServingMenu> menuList = serving.getServingMenus();
            if (menuList != null && menuList.size() > 0) {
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

        if (servingMessageList == null) {
            return;
        }

        // 更新到listview的数据表中
        for (ServingMessage m : servingMessageList) {
            int index = servingMsgList.indexOf(m);
            if (index == -1) {
                servingMsgList.add(m);
            } else {
                servingMsgList.set(index, m);
            }
        }
        // Before loadLatestHistory builds the adapter, merged messages only sit in the list, which
        // that method then clears and refills.
        if (adapter == null) return;
        adapter.notifyDataSetChanged();
        // 定位到最后一条消息
        lvSM.setSelection(servingMsgList.size());
    }
    //-----点击发送按钮
    @Override
    public void send() {
        // The helper reads its text from edtContent, which it was given in init.
        publishHelper.publish();
    }

    @Override
    public void onSoftKeyboardShowen() {
        // The scroll is posted with a 50 ms delay rather than run at once, and selects index count
        // - 1, the last row.
        lvSM.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A keyboard shown before loadLatestHistory finishes finds the adapter still
                // null, so there is nothing to scroll yet.
                if (adapter == null) return;
                lvSM.setSelection(adapter.getCount() - 1);
            }
        }, 50);
    }

    @Override
    public void onActionItemClick(KeyboarkActionItem item) {
        // Both image actions store the returned requester id for the result handlers; the photo
        // action passes the helper's current image list to the picker.
        switch (item.getNameRes()) {
            case R.string.keyboard_action_camera:
                requesterId = SelectImageUtil.selectImageSingle(this, false, true);
                break;
            case R.string.keyboard_action_photo:
                requesterId = SelectImageUtil.selectImageMultiple(this, publishHelper.getAddedTempImagelist());
                break;
            default:
                // Items other than camera and photo handle their own click.
                item.onClick(this);
                break;
        }
    }
}
