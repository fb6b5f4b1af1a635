/*
 * Chat screen for a single classroom: it shows the classroom's message history as a vertical list
 * of inflated rows, sends text, images and menu keywords, and keeps that list in sync with events
 * from elsewhere in the app. Data starts in the local DAOs and falls back to ClassroomBiz over the
 * network, and fetched messages are written back to the DAO. servingMsgList mirrors the displayed
 * messages, oldest first, and llContainer holds each message's row followed by its time label.
 * Lifecycle callbacks post IMRelatedActivityStatus updates so other components know whether this
 * classroom is open and in the foreground. The draft text is restored in init and saved again in
 * onDestroy.
 */
package com.talnetec.ixvaren.ui.message.classroom;

import android.content.Intent;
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
import com.talnetec.ixvaren.api.biz.ClassroomBiz;
import com.talnetec.ixvaren.api.biz.OrganizationBiz;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.im.manager.MessageNotificationManager;
import com.talnetec.ixvaren.im.model.IMRelatedActivityStatus;
import com.talnetec.ixvaren.local.AppLocalCache;
import com.talnetec.ixvaren.local.data.ClassroomDao;
import com.talnetec.ixvaren.local.data.ClassroomMessageDao;
import com.talnetec.ixvaren.model.AttachFile;
import com.talnetec.ixvaren.model.AttachPic;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.Classroom;
import com.talnetec.ixvaren.model.ClassroomMessage;
import com.talnetec.ixvaren.model.ClassroomMessageCard;
import com.talnetec.ixvaren.model.ClassroomMessageMaterial;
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
import com.talnetec.ixvaren.util.CommonOperation;
import com.talnetec.ixvaren.util.ui.ImageBrowserActivity;
import com.talnetec.ixvaren.util.ui.WeiboContentUtil;
import com.talnetec.ixvaren.util.ui.image.ImageZoomUtil;
import com.talnetec.ixvaren.widget.BetterHorizontalScrollView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ClassroomMessageActivity extends BaseHeaderActivity
		implements EmojiconGridFragment.OnEmojiconClickedListener, EmojiconsFragment.OnEmojiconBackspaceClickedListener {

	private ScrollView scrollView;

	/**
	 * Comes from the "classroom" intent extra. It is replaced by the DAO copy in loadLatestHistory
	 * and by the event copy in onInsertOrUpdateClassroomAndClassroomMessageEvent, so every later
	 * read of its id, name, logo and menus sees the newest object.
	 */
	private Classroom serving;

	/**
	 * Load modes passed to genSmView and genProviderSmView: LOAD_INIT and LOAD_UNREAD append rows
	 * at the bottom of llContainer, while LOAD_HISTORY inserts them at index 0 so older messages
	 * appear above the current ones.
	 */
	private static final int LOAD_INIT = 0;
	private static final int LOAD_UNREAD = 1;
	private static final int LOAD_HISTORY = 2;

	private View activityRootView;

	private LinearLayout llContainer;// 聊天容器

	private PublishClassRoomMessageHelper publishHelper;// 发送消息助手

	private EditText edtContent;
	private PullToRefreshScrollView pullToRefreshScrollView;
	/**
	 * Id returned by SelectImageUtil when the picker opens. The two image-selection subscribers
	 * act only on events that carry this same id.
	 */
	private long requesterId;

	private Button btnSend;
	private ImageButton btnSendPlus;
	private LinearLayout llAction, llPlus;

	private LinearLayout llMenuOperation;// 应用菜单面板
	private LinearLayout llChatOperation;// 聊天消息面板
	private LinearLayout llOperationModeSwitcher;
	private LinearLayout llEmojiContainer;
	private ImageView ivOperationModeSwitcher; // 显示对应模式的图标（菜单或聊天modeSwitcher）

	/**
	 * Created in onCreate before the first onResume, and reused by onResume, onPause and
	 * onDestroy. Each of these flips a flag on it and posts it again.
	 */
	private IMRelatedActivityStatus activityStatus;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_serving_message);
		setHeaderRightBgRes(R.drawable.icon_show_serving_detail_selector);

		// init must run before the status object is built, because activityStatus reads
		// serving.getId() and serving is only assigned inside init.
		init();
		// Asks for classroom notifications to be cleared as soon as the screen opens. The 0 is
		// passed through unchanged.
		EventBus.getDefault().post(new ClearNotificationEvent(MessageNotificationManager.NotificationType.CLASSROOM, 0));

		// Starts the status as open and in foreground for this classroom id. onPause and onResume
		// toggle only the foreground flag, and onDestroy clears the open flag.
		activityStatus = new IMRelatedActivityStatus(IMRelatedActivityStatus.IMRelatedActivity.CLASSROOM, true, true,
				serving.getId());
		EventBus.getDefault().post(new UpdateIMRelatedActivityStatusEvent(activityStatus));
	}

	@Override
	protected void onResume() {
		super.onResume();
		activityStatus.setInForeground(true);
		EventBus.getDefault().post(new UpdateIMRelatedActivityStatusEvent(activityStatus));
	}

	private void init() {
		// Callers must put a Classroom under "classroom". The next lines dereference it directly.
		serving = (Classroom) getIntent().getSerializableExtra("classroom");
		publishHelper = new PublishClassRoomMessageHelper(this);
		publishHelper.setClassroom(serving);
		tvHeaderCenter.setText(serving.getName());
		edtContent = (EditText) findViewById(R.id.edt_content);
		publishHelper.setEdtContent(edtContent);

		findViewById(R.id.ll_add_pic_from_camare).setOnClickListener(this);
		findViewById(R.id.ll_add_pic_from_filesys).setOnClickListener(this);

		// 应用菜单操作
		llOperationModeSwitcher = (LinearLayout) findViewById(R.id.ll_opreation_mode_switcher);
		ivOperationModeSwitcher = (ImageView) findViewById(R.id.iv_opreation_mode_switcher);
		llMenuOperation = (LinearLayout) findViewById(R.id.ll_menu_operation);
		llChatOperation = (LinearLayout) findViewById(R.id.ll_chat_operation);
		// With at least one menu the screen opens in menu mode with the chat input hidden. With a
		// null or empty list the mode switcher is removed and only the chat panel shows.
		List<ServingMenu> parentMenus = serving.getServingMenus();
		if (parentMenus != null && parentMenus.size() > 0) {
			llOperationModeSwitcher.setVisibility(View.VISIBLE);
			llOperationModeSwitcher.setOnClickListener(this);
			llMenuOperation.setVisibility(View.VISIBLE);
			llChatOperation.setVisibility(View.GONE);
			initOrUpdateParentMenuView();
		} else {
			llOperationModeSwitcher.setVisibility(View.GONE);
			llMenuOperation.setVisibility(View.GONE);
			llChatOperation.setVisibility(View.VISIBLE);
		}

		btnSendPlus = (ImageButton) findViewById(R.id.btn_send_plus);
		btnSendPlus.setOnClickListener(this);

		btnSend = (Button) findViewById(R.id.btn_send);
		btnSend.setOnClickListener(this);

		llPlus = (LinearLayout) findViewById(R.id.ll_plus);
		llAction = (LinearLayout) findViewById(R.id.ll_action);
		llEmojiContainer = (LinearLayout) findViewById(R.id.ll_emoji_container);

		// 恢复草稿箱消息
		String draft = AppLocalCache.getMessageCache(MessageGroup.MessageGroupDraftCategory.CLASSROOM.getValue(),
				serving.getId());
		// Restores the draft that onDestroy saved for this classroom id. A non-empty draft swaps
		// the plus button for the send button right away, since setText here may run before the
		// watcher below is attached.
		edtContent.setText(draft);
		// 如果有草稿消息，则显示发送按钮
		if (!TextUtils.isEmpty(draft)) {
			btnSendPlus.setVisibility(View.GONE);
			btnSend.setVisibility(View.VISIBLE);
		}

		// Gaining focus collapses the plus, emoji and attachment panels so the keyboard has room.
		// Losing focus hides the soft keyboard.
		edtContent.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus == true) {
					resetPlusView();
				} else {
					SoftInputUtil.hideSoftKeyboard(edtContent);
				}
			}
		});
		edtContent.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Keeps exactly one of the two buttons visible. Any text shows btn_send, and an
				// empty field shows btn_send_plus for picking images.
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
		// Only pulling down does anything: it pages older history into the top of the list.
		// Pulling up is left empty.
		pullToRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				loadMoreHistory(serving.getId());
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
			}
		});
		pullToRefreshScrollView.getLoadingLayoutProxy()
				.setLoadingDrawable(getResources().getDrawable(R.drawable.ic_progress_one));
		// Lets the list keep scrolling while a history page is loading.
		pullToRefreshScrollView.setScrollingWhileRefreshingEnabled(true);

		scrollView = pullToRefreshScrollView.getRefreshableView();
		llContainer = (LinearLayout) findViewById(R.id.ll_container);
		activityRootView = findViewById(R.id.root_view);

		// Runs last, because its success callback fills llContainer and scrolls scrollView, both
		// looked up just above.
		loadLatestHistory();
	}

	/**
	 * 1.首次加载<br>
	 * 2.consult服务最新状态
	 */
	private void loadLatestHistory() {
		// Runs with the simple loading view. doExecute runs off the UI thread and the success
		// callback rebuilds the whole list in LOAD_INIT mode.
		new BizDataAsyncTask<List<ClassroomMessage>>(getSimpleLoadingView()) {
			@Override
			protected List<ClassroomMessage> doExecute() throws ZYException, BizFailure {
				int servingId = serving.getId();

				// 更新classroom的对象内容
				Classroom classroom = ClassroomDao.getInstance().getServingById(servingId);
				// A DAO copy, when one exists, replaces the intent copy so that later reads use
				// the stored state. Otherwise the intent object is kept.
				if (classroom != null)
					serving = classroom;
				// 重置新消息的数量
				serving.setNewMessageCount(0);
				// Zeroes the unread count in memory and in the database, because opening the
				// screen counts as reading it.
				ClassroomDao.getInstance().resetUnreadCount(servingId);
				// 第一次从数据库中加载记录
				List<ClassroomMessage> appServingMsgList = ClassroomMessageDao.getInstance()
						.getServingMessageList(servingId, -1);
				// 如果数据库中无记录，则访问网络获取
				if (appServingMsgList.size() == 0) {
					// A cursor of -1 asks the DAO for the newest page. Only when that page is
					// empty is the server asked, with cursor 0, and the reply is cached so the
					// next open reads it locally.
					List<BaseModel> results = ClassroomBiz.retrieveMessages(servingId, 0);
					appServingMsgList = new ArrayList<>();
					for (BaseModel bm : results) {
						appServingMsgList.add((ClassroomMessage) bm);
					}
					ClassroomMessageDao.getInstance().insertOrUpdateServingMessages(appServingMsgList, servingId);
				}
				return appServingMsgList;
			}

			@Override
			protected void onExecuteSucceeded(List<ClassroomMessage> appServingMsgList) {
				// LOAD_INIT clears servingMsgList and llContainer first, so calling this again
				// cannot duplicate rows.
				setServingMessageListView(LOAD_INIT, appServingMsgList);
			}
		}.execute();
	}

	/**
	 * Checked and cancelled in onDestroy. No method shown here assigns it.
	 */
	private BizDataAsyncTask<List<BaseModel>> servingMsgsTask;
	/**
	 * All displayed messages in display order, index 0 being the oldest. loadMoreHistory uses its
	 * head as the paging cursor, and the update code finds rows by indexOf, which relies on
	 * ClassroomMessage.equals.
	 */
	private List<BaseModel> servingMsgList = new ArrayList<BaseModel>();

	/**
	 * 下拉加载更多历史记录
	 * 
	 * @param servingId
	 *            课堂的id
	 */
	private void loadMoreHistory(final int servingId) {
		// Constructed without a loading view, since the pull-to-refresh header already shows
		// progress.
		new BizDataAsyncTask<List<BaseModel>>() {

			@Override
			protected List<BaseModel> doExecute() throws ZYException, BizFailure {
				List<BaseModel> servingMsgs = null;
				List<ClassroomMessage> appServingMsgList = null;
				ClassroomMessageDao daoHelper = ClassroomMessageDao.getInstance();
				// Both the local and the network paths use the size of the in-memory list to
				// choose where to resume.
				int localCounts = servingMsgList.size();

				if (localCounts == 0) {
					// 如果无任何记录，则从本地数据库获取最新的记录
					appServingMsgList = daoHelper.getServingMessageList(servingId, -1);
				} else {
					// 从本地数据库获取历史记录
					ClassroomMessage coldMsg = (ClassroomMessage) servingMsgList.get(0);
					// servingMsgList.get(0) is the oldest shown message, because history pages are
					// prepended. Its make date is the cursor for the next older local page.
					appServingMsgList = daoHelper.getServingMessageList(servingId, coldMsg.getMakeDate());
				}
				// 如果本地数据库中还有记录的话，则显示
				if (appServingMsgList.size() > 0) {
					servingMsgs = new ArrayList<>();
					servingMsgs.addAll(appServingMsgList);
					return servingMsgs;
				}
				// 如果本地数据库无记录，而且当前显示消息纪律大于零（即有多次网络加载记录）
				if (localCounts != 0) {
					// Walks from the oldest shown message and stops at the first one with a
					// positive id. Messages with an id of 0 or less are skipped, and if none
					// qualifies the cursor stays at -1.
					int maxId = -1;
					// 获取网络加载的最旧的记录id
					for (BaseModel bm : servingMsgList) {
						ClassroomMessage servingMsg = (ClassroomMessage) bm;
						if (servingMsg.getId() > 0) {
							maxId = servingMsg.getId();
							break;
						}
					}
					// 如果无网络加载记录，则加载最新的历史记录
					if (maxId < 0) {
						// Without a usable id the newest server page is fetched, as on first load.
						// Otherwise messages before maxId are fetched.
						servingMsgs = ClassroomBiz.retrieveMessages(servingId, 0);
					}
					// 如果有网络记录，则加载在此记录之前的历史记录
					else {
						servingMsgs = ClassroomBiz.retrieveMessages(servingId, maxId);
					}
				} else {
					// 如果无任何网络记录，则加载历史记录
					servingMsgs = ClassroomBiz.retrieveMessages(servingId, 0);
				}
				// 访问网络获取更多历史记录
				List<ClassroomMessage> entityMsgs = new ArrayList<>();
				for (BaseModel bm : servingMsgs) {
					entityMsgs.add((ClassroomMessage) bm);
				}
				// 网络记录也写入数据库
				daoHelper.insertOrUpdateServingMessages(entityMsgs, servingId);
				// Network results are written to the DAO first, so that the next pull can find
				// them locally through the make-date cursor.
				return servingMsgs;
			}

			@Override
			protected void onPostExecute(Boolean isSucceeded) {
				super.onPostExecute(isSucceeded);
				// Runs on success and on failure alike, so the refresh header always collapses
				// even when doExecute throws.
				pullToRefreshScrollView.onRefreshComplete();
			}

			@Override
			protected void onExecuteSucceeded(List<BaseModel> r) {
				List<ClassroomMessage> servingMessageList = new ArrayList<>();
				for (BaseModel bm : r) {
					servingMessageList.add((ClassroomMessage) bm);
				}
				// r keeps its order; setServingMessageListView inserts it at the top in a way that
				// preserves that order.
				setServingMessageListView(LOAD_HISTORY, servingMessageList);
			}

		}.execute();
	}

	/**
	 * Rebuilds the bottom menu bar from serving.getServingMenus(). It can be called again after
	 * the classroom changes, because the old items are removed first.
	 */
	private void initOrUpdateParentMenuView() {
		llMenuOperation.removeAllViews();
		List<ServingMenu> menus = serving.getServingMenus();
		if (menus == null || menus.size() == 0) {
			llMenuOperation.setVisibility(View.GONE);
			return;
		}
		int counts = menus.size();
		int height = DensityUtil.dip2px(this, 48);
		// Width 0 with weight 1 gives every top-level item an equal share of the bar. For example,
		// with three menus each gets one third, and each is 48dp tall converted to pixels.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, height);
		params.weight = 1;

		OnParentMenuItemClickListener onParentItemClickListener = new OnParentMenuItemClickListener();
		for (int i = 0; i < counts; i++) {
			ServingMenu menu = menus.get(i);
			LinearLayout item = (LinearLayout) View.inflate(this, R.layout.item_serving_message_menu, null);
			TextView tvMenuName = (TextView) item.findViewById(R.id.tv_serving_menu_title);
			tvMenuName.setText(menu.getMenuName());
			List<ServingMenu> subMenus = menu.getSubMenus();
			// Items that have submenus get a badge background, which marks that tapping them opens
			// a popup instead of running an action.
			if (subMenus != null && subMenus.size() > 0) {
				tvMenuName.setBackgroundResource(R.drawable.spinner_right_bottom_badge);
			}
			View divider = item.findViewById(R.id.v_serving_menu_divider);
			// The last item has no divider after it. counts == 1 is already covered by i == counts
			// - 1.
			if (counts == 1 || i == counts - 1) {
				divider.setVisibility(View.GONE);
			}

			item.setLayoutParams(params);
			llMenuOperation.addView(item);

			// The ServingMenu travels on the view's tag, so one shared listener serves every item.
			item.setTag(menu);
			item.setOnClickListener(onParentItemClickListener);
		}
	}

	/**
	 * A single listener for every card row. Each row carries its material id in its tag.
	 */
	private OnCardItemClickListener onCardItemClickListener = new OnCardItemClickListener();

	private class OnParentMenuItemClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// A menu with a non-empty submenu list opens the popup; a leaf menu runs doMenu
			// directly.
			ServingMenu menu = (ServingMenu) v.getTag();
			List<ServingMenu> subMenus = menu.getSubMenus();
			if (subMenus != null && subMenus.size() > 0) {
				showSubMenuView(v, subMenus);
			} else {
				doMenu(menu);
			}
		}

	}

	/**
	 * 子菜单
	 * 
	 * @param view
	 * @param subMenus
	 */
	private void showSubMenuView(View view, List<ServingMenu> subMenus) {
		// The popup width is taken from the tapped item, so the submenu lines up with its parent.
		// Each chosen submenu goes through the same doMenu path.
		int width = view.getWidth();
		new ServingSubMenuPopupWindow(view, subMenus) {
			@Override
			protected void onSubMenuClick(ServingMenu subMenu) {
				doMenu(subMenu);
			}
		}.show(width);
	}

	private void getOrgInfo(int orgId) {
		// Fetches the organization with a loading view and, on success, opens GroupDetailActivity
		// with it as the "organization" extra.
		new BizDataAsyncTask<Organization>(getSimpleLoadingView()) {
			@Override
			protected Organization doExecute() throws ZYException, BizFailure {
				return OrganizationBiz.getOneOrg(orgId);
			}

			@Override
			protected void onExecuteSucceeded(Organization org) {
				Intent intent = new Intent(ClassroomMessageActivity.this, GroupDetailActivity.class);
				intent.putExtra("organization", org);
				startActivity(intent);
			}
		}.execute();
	}

	private void openHomeActivity(Organization org) {
		// Switches the cached current organization only when the chosen one differs from the
		// user's default. The server-modified flag is then stored as false, and HomeActivity opens
		// in either case.
		if (org.getId() != App.getCurrentUser().getDefaultOrgId()) {
			App.updateCacheUser(App.getCurrentUser().getOrganizations(), org.getId());
			AppLocalCache.saveCurrentOrgId(org.getId());
			AppLocalCache.saveServerOrgIdModified(false);
		}
		startActivity(new Intent(this, HomeActivity.class));
	}

	private void doMenu(ServingMenu servingMenu) {
		String menuValue = servingMenu.getMenuValue();
		// Used as a lookup key: indexOf finds the user's own copy through Organization.equals, so
		// the name given here matters only if that equals compares names.
		Organization org = new Organization(819, "学生服务专区");
		// A menu with id 123 opens an organization: the local copy is used when the user has it,
		// otherwise getOrgInfo fetches id 819 and opens its detail screen.
		if (servingMenu.getId() == 123) {
			int index = App.getCurrentUser().getOrganizations().indexOf(org);
			if (index == -1) {
				// 去服务器获取
				getOrgInfo(819);
			} else {
				// 去本地获取
				org = App.getCurrentUser().getOrganizations().get(index);
				openHomeActivity(org);
			}
		} else {
			// Other menus use menuType: 1 sends menuValue as a keyword message, and any other type
			// opens menuValue in the web view.
			if (servingMenu.getMenuType() == 1)
				sendKeyword(menuValue);
			else
				SCWebUtil.openWeb(this, menuValue, null);
		}
	}

	@Override
	protected void onClickHeaderRight() {
		// The header's right button opens the detail screen with the current serving object, which
		// may be the refreshed DAO or event copy.
		Intent intent = new Intent(this, ClassroomDetailActivity.class);
		intent.putExtra("classroom", serving);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btn_send_plus:
			// The currently added temporary images are passed as the preselection. The result
			// returns asynchronously through the OnSelectImage*Event subscribers, matched on this
			// requesterId.
			requesterId = SelectImageUtil.selectImageMultiple(this, publishHelper.getAddedTempImagelist());
			break;
		case R.id.btn_send:
			// Blank input only shows a toast. publishHelper already holds edtContent, so publish()
			// reads the text itself.
			if (StringUtil.isEmpty(edtContent.getText().toString())) {
				App.Logger.t(this, R.string.please_input_content);
				break;
			}
			publishHelper.publish();
			break;
		case R.id.ll_opreation_mode_switcher:
			// Toggles between menu bar and chat input, and the icon shows the mode a tap will
			// switch to. Entering menu mode also collapses the plus panel.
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
		}
	}

	/**
	 * Returns the input area to its collapsed state: action row shown, plus and emoji panels
	 * hidden.
	 */
	private void resetPlusView() {
		llPlus.setVisibility(View.GONE);
		llAction.setVisibility(View.VISIBLE);
		llEmojiContainer.setVisibility(View.GONE);
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open plus panel. Only a second press finishes the activity.
		if (llPlus.getVisibility() == View.VISIBLE) {
			resetPlusView();
		} else {
			finish();
		}
	}

	@Override
	protected void onPreFinish() {
		super.onPreFinish();
		// Reports RESULT_OK with an empty intent, so a caller that started this screen for a
		// result always sees success.
		setResult(RESULT_OK, new Intent());
	}

	@Override
	protected void onPause() {
		// Marks the classroom as not in the foreground before the base pause runs. Other listeners
		// can then tell that this screen is open but not visible.
		activityStatus.setInForeground(false);
		EventBus.getDefault().post(new UpdateIMRelatedActivityStatusEvent(activityStatus));
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Marks the screen closed, so listeners stop treating this classroom as open.
		activityStatus.setOpen(false);
		EventBus.getDefault().post(new UpdateIMRelatedActivityStatusEvent(activityStatus));
		// 保存并更新草稿消息
		String content = edtContent.getText().toString().trim();
		// The trimmed text is saved even when empty, which overwrites any older draft;
		// OnCachedMessageDraftEvent is posted afterwards so that listeners can pick up the change.
		AppLocalCache.saveMessageCache(MessageGroup.MessageGroupDraftCategory.CLASSROOM.getValue(), serving.getId(),
				content);
		EventBus.getDefault().post(new OnCachedMessageDraftEvent());
		// Pending tasks are cancelled so that their callbacks do not touch views after
		// destruction.
		if (servingMsgsTask != null)
			servingMsgsTask.cancel(true);
		if (sendTask != null)
			sendTask.cancel(true);
		super.onDestroy();
	}

	/**
	 * 增加元素到聊天记录容器中
	 * 
	 * @param datas
	 */
	private void addItemToServingMessageListView(final ArrayList<ClassroomMessage> datas) {
		// Appends new messages (keyword replies and event deliveries) at the bottom in LOAD_UNREAD
		// mode. A null or empty list changes nothing.
		if (datas == null || datas.size() == 0) {
			return;
		}

		// Captured before the rows are added, so the check below compares the user's position with
		// the old content height.
		final int oldHeight = llContainer.getMeasuredHeight();

		servingMsgList.addAll(datas);

		for (BaseModel bm : datas) {
			ClassroomMessage servingMsg = (ClassroomMessage) bm;
			genSmView(LOAD_UNREAD, servingMsg);
		}

		// The 200 ms delay gives the new rows time to be measured. Auto-scroll happens only if the
		// user was already at the bottom or at the top: with an old height of 2000, a viewport of
		// 800 and scrollY 1200, 2000 <= 2000 scrolls; with scrollY 500 it stays put.
		activityRootView.postDelayed(new Runnable() {
			@Override
			public void run() {
				int scrollHeight = scrollView.getHeight();
				int scrollYMove = scrollView.getScrollY();
				// 如果用户滑动的高度小于屏幕高度
				if (oldHeight <= scrollHeight + scrollYMove || scrollYMove == 0) {
					scrollView.fullScroll(View.FOCUS_DOWN);
				}
			}
		}, 200);
	}

	/**
	 * 更新聊天记录
	 * 
	 * @param servingMsg
	 */
	private void updateUserSmItemToServingMessageListView(final ClassroomMessage servingMsg) {
		// Replaces the row of an already displayed message sent by the user, for example after its
		// send status changes. Messages not in servingMsgList are ignored.
		if (servingMsgList.size() == 0)
			return;
		int index = servingMsgList.indexOf(servingMsg);
		if (index < 0)
			return;

		servingMsgList.set(index, servingMsg);

		int count = llContainer.getChildCount();
		for (int i = 0; i < count; i++) {
			View v = llContainer.getChildAt(i);
			// Only rows built by genUserSmView carry this tag. Provider rows and time labels
			// return null and are skipped.
			ClassroomMessage oldServingMsg = (ClassroomMessage) v.getTag(TAG_SERVING_MESSAGE_OBJECT);

			if (oldServingMsg == null)
				continue;

			// 更新视图
			if (servingMsg.equals(oldServingMsg)) {
				// The fresh row goes into the same slot. Its time label is the next child, i + 1,
				// because every user row is immediately followed by its label.
				llContainer.removeViewAt(i);
				View typeUserItem = genUserSmView(servingMsg);
				llContainer.addView(typeUserItem, i);

				TextView tvTime = (TextView) llContainer.getChildAt(i + 1).findViewById(R.id.tv_time);
				tvTime.setText(DatetimeUtil.convertDateTime(servingMsg.getMakeDate()));
				break;
			}
		}
	}

	/**
	 * Fills llContainer for LOAD_INIT, replacing everything, or for LOAD_HISTORY, prepending. Any
	 * other type changes nothing.
	 */
	private void setServingMessageListView(int type, List<ClassroomMessage> r) {

		View histroyReaded = null;

		// 新初始化
		if (type == LOAD_INIT) {
			// A full reset keeps servingMsgList and the rows in step, since both are rebuilt from
			// r.
			servingMsgList.clear();
			servingMsgList.addAll(r);
			llContainer.removeAllViews();

			for (BaseModel bm : servingMsgList) {
				ClassroomMessage servingMsg = (ClassroomMessage) bm;
				genSmView(type, servingMsg);
			}
			// post() defers the scroll until after layout, so fullScroll can reach the real bottom
			// of the new content.
			activityRootView.post(new Runnable() {
				@Override
				public void run() {
					scrollView.fullScroll(ScrollView.FOCUS_DOWN);
				}
			});

		}
		// 下拉加载更多历史记录
		else if (type == LOAD_HISTORY) {
			int index = llContainer.getChildCount();
			// Remembers the child that is at index 1 before the insert. Focusing it afterwards
			// keeps the view near the old content instead of jumping to the new top.
			if (index > 1) {
				histroyReaded = llContainer.getChildAt(1);
			}
			// 往显示上拉容器的最顶端显示记录
			servingMsgList.addAll(0, r);
			// Iterates r backwards while each message is inserted at index 0. For r = [a, b, c]
			// the rows end up as a, b, c, the same order servingMsgList.addAll(0, r) produced.
			int size = r.size();

			for (int i = size - 1; i >= 0; i--) {
				ClassroomMessage servingMsg = r.get(i);
				genSmView(type, servingMsg);
			}

			if (histroyReaded != null) {
				scrollView.requestChildFocus(llContainer, histroyReaded);// 滑个距离，让用户知道添加了些消息
			}
		}
	}

	private void genSmView(int type, ClassroomMessage servingMsg) {

		// 说话人类型
		int servingMsgType = servingMsg.getType();
		// 发消息
		if (servingMsgType == 0) {
			// Type 0 messages are drawn as the user's own bubble. Every other type goes to the
			// provider renderer.
			View typeTimeItem = View.inflate(this, R.layout.pl_msg_time_view, null);
			((TextView) typeTimeItem.findViewById(R.id.tv_time))
					.setText(DatetimeUtil.convertDateTime(servingMsg.getMakeDate()));
			View typeUserItem = genUserSmView(servingMsg);
			// 初始加载或读取未读消息
			if (type == LOAD_INIT || type == LOAD_UNREAD) {
				// Appending adds the row and then the time label. Inserting at index 0 adds the
				// label first and then the row, so in both modes the label follows its row.
				llContainer.addView(typeUserItem);
				llContainer.addView(typeTimeItem);
			} else {
				llContainer.addView(typeTimeItem, 0);
				llContainer.addView(typeUserItem, 0);
			}
		}
		// 收消息
		else {
			genProviderSmView(type, servingMsg);
		}

	}

	// 发送失败后点击重发
	private View.OnClickListener onSendingNGListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The failed message itself was stored on the retry icon under this key by
			// genUserSmView, so publishing it sends that same object again.
			ClassroomMessage chat = (ClassroomMessage) v.getTag(R.integer.global_image_tag_one);
			publishHelper.publish(chat);
		}
	};

	private class OnCardItemClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// The tag is the material id boxed as Integer. It is appended to COURSE_MATERIAL_URL
			// and opened in the web view.
			int materialId = (Integer) v.getTag();
			String materialUrl = AppConfig.COURSE_MATERIAL_URL + materialId;
			SCWebUtil.openWeb(ClassroomMessageActivity.this, materialUrl, null);
		}

	}

	/**
	 * Builds one card bubble from a card's material list. materials.get(0) requires at least one
	 * material.
	 */
	private View genProviderSmCardView(ClassroomMessageCard card) {
		LinearLayout sm_card_list = (LinearLayout) View.inflate(this, R.layout.item_sm_card, null);
		LinearLayout llContainer = (LinearLayout) sm_card_list.findViewById(R.id.ll_sm_card_container);
		List<ClassroomMessageMaterial> materials = card.getMaterials();
		int materialsCount = materials.size();
		ClassroomMessageMaterial material = materials.get(0);
		int materialType = card.getMaterialType();
		// 单个图文或纯文本消息
		if (materialType == 1 || materialType == 3) {
			// Types 1 and 3 show only the first material in a single large layout. Type 1 loads
			// its cover image and type 3 hides the image view.
			ViewGroup v = (ViewGroup) View.inflate(this, R.layout.item_sm_card_highlight_single, null);
			v.setBackgroundResource(R.drawable.card_round_selector);
			ImageView iv_highlight_single = (ImageView) v.findViewById(R.id.iv_highlight_single);
			TextView tv_highlight_single_title = (TextView) v.findViewById(R.id.tv_highlight_single_title);
			TextView tv_highlight_single_time = (TextView) v.findViewById(R.id.tv_highlight_single_time);
			TextView tv_highlight_single_summary = (TextView) v.findViewById(R.id.tv_highlight_single_summary);
			// 图文，显示图片
			if (materialType == 1) {
				LoadImageUtil.loadImage(ClassroomMessageActivity.this, material.getCoverUrl(),
						R.drawable.sm_card_hightlight_default_image, R.drawable.sm_card_hightlight_default_image,
						iv_highlight_single);
			} else {
				iv_highlight_single.setVisibility(View.GONE);
			}
			tv_highlight_single_title.setText(material.getTitle());
			tv_highlight_single_time.setText(DatetimeUtil.convertDateTime(card.getMakeDate()));
			tv_highlight_single_summary.setText(material.getSummary());
			llContainer.addView(v);
			v.setTag(material.getId());
			v.setOnClickListener(onCardItemClickListener);
		} else {// 多个图文或纯文本
			// Any other type lists every material: the first as a large top item, the rest as
			// compact rows whose background marks them as middle or bottom.
			for (int i = 0; i < materialsCount; i++) {
				final ViewGroup v = (ViewGroup) View.inflate(this, R.layout.item_sm_card_highlight, null);
				ImageView iv_highlight = (ImageView) v.findViewById(R.id.iv_highlight);
				TextView tv_highlight = (TextView) v.findViewById(R.id.tv_highlight);
				final ClassroomMessageMaterial m = materials.get(i);
				// A new divider is built for each material. It is added after the top item and
				// after each middle row but not after the last row, so no line trails the card.
				View v1 = new View(ClassroomMessageActivity.this);
				v1.setBackgroundResource(R.drawable.card_divider_line);

				if (i == 0) {
					v.setBackgroundResource(R.drawable.card_top_selector);
					LoadImageUtil.loadImage(ClassroomMessageActivity.this, m.getCoverUrl(),
							R.drawable.sm_card_hightlight_default_image, R.drawable.sm_card_hightlight_default_image,
							iv_highlight);
					tv_highlight.setText(m.getTitle());
					llContainer.addView(v);
					llContainer.addView(v1);
					v.setTag(m.getId());
					v.setOnClickListener(onCardItemClickListener);
				} else {
					LinearLayout mCardSmView = (LinearLayout) View.inflate(this, R.layout.item_sm_card_normal, null);
					ImageView iv_card_normal = (ImageView) mCardSmView.findViewById(R.id.iv_card_normal);
					TextView tv_card_normal = (TextView) mCardSmView.findViewById(R.id.tv_card_normal);
					LoadImageUtil.loadImage(ClassroomMessageActivity.this, m.getCoverUrl(),
							R.drawable.sm_card_normal_default_image, R.drawable.sm_card_normal_default_image,
							iv_card_normal);
					tv_card_normal.setText(m.getTitle());
					llContainer.addView(mCardSmView);
					if (i == materialsCount - 1) {
						mCardSmView.setBackgroundResource(R.drawable.card_bottom_selector);
					} else {
						mCardSmView.setBackgroundResource(R.drawable.card_common_selector);
						llContainer.addView(v1);
					}
					mCardSmView.setTag(m.getId());
					mCardSmView.setOnClickListener(onCardItemClickListener);
				}
			}
		}
		return sm_card_list;
	}

	// msgSmCard为空时，表示为非card类型消息
	private View genProviderSmRegularView(ClassroomMessage msgSm, ClassroomMessageCard msgSmCard) {
		// Builds a bubble on the left side that uses the classroom's own logo and name. Text comes
		// from the card when one is given, but pictures and files always come from msgSm.
		LinearLayout itemSmListView = (LinearLayout) View.inflate(this, R.layout.item_pl_list_left, null);
		ImageView ivAvatar = (ImageView) itemSmListView.findViewById(R.id.iv_avatar);
		TextView tvName = (TextView) itemSmListView.findViewById(R.id.tv_name);
		LinearLayout llLeft = (LinearLayout) itemSmListView.findViewById(R.id.ll_pl_left);
		// 内容
		LinearLayout llContainer = (LinearLayout) View.inflate(this, R.layout.pl_left_content_container, null);
		TextView tvContent = (TextView) llContainer.findViewById(R.id.tv_content);

		BetterHorizontalScrollView hsAttachPicContainer = (BetterHorizontalScrollView) llContainer
				.findViewById(R.id.hs_attach_pic_container);
		LinearLayout llAttachFileContainer = (LinearLayout) llContainer.findViewById(R.id.ll_attach_file_container);
		LoadImageUtil.loadImage(ClassroomMessageActivity.this, serving.getLogo(), R.drawable.default_serving_logo,
				R.drawable.default_serving_logo, ivAvatar);
		ivAvatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		tvName.setText(serving.getName());
		String content = "";
		if (msgSmCard == null) {
			content = msgSm.getContent();
		} else {
			content = msgSmCard.getMsgContent();
		}
		// 文本消息
		if (StringUtil.isEmpty(content)) {
			// Empty text hides the text view, so a picture-only or file-only message has no blank
			// line.
			tvContent.setVisibility(View.GONE);
		} else {
			WeiboContentUtil.setServiceContent(this, content, tvContent);
		}

		int attachPicSize = 0;// 图片的尺寸，包括margin
		int calWidth = 0;// 计算出宽度

		// 图片
		ArrayList<AttachPic> attachPics = msgSm.getAttachPics();
		// With pictures the bubble width is computed from the pictures and the text and then
		// capped; without pictures it wraps its content.
		if (attachPics.size() > 0) {
			hsAttachPicContainer.setVisibility(View.VISIBLE);
			setAttachPicView(hsAttachPicContainer, msgSm);

			int o = getResources().getDimensionPixelSize(R.dimen.attach_pic_size);// 原始大小
			int margin = DensityUtil.dip2px(this, 3);

			// 图片尺寸大于1，不宜采用dip的单位，应采用px
			int m = attachPics.size() - 1;// 计算后，margin的数量
			// o is already in pixels from dimens, so only the margins and padding are converted
			// from dp. For example, 3 pictures with o = 180 px at density 2 give 180 + 2 × (180 +
			// 6) + 24 = 576 px.
			attachPicSize = o + m * (o + margin) + DensityUtil.dip2px(this, 3 * 2 + 3 * 2);

			// 计算出文字适合的宽度
			int textWidth = (content == null ? 0 : content.trim().length()) * 16;// 单位dp
			// 加上左右内边距的宽度
			textWidth += (3 * 2 + 3 * 2);

			// The text width is estimated at 16dp per trimmed character plus 12dp of padding. For
			// "hello" at density 2: (5 × 16 + 12) × 2 = 184 px, so the picture width of 576 wins
			// below.
			calWidth = DensityUtil.dip2px(this, textWidth);

			if (attachPicSize > calWidth) {
				calWidth = attachPicSize;
			}

			// Once the width would exceed the screen width minus 113dp, the bubble just fills its
			// parent.
			if (calWidth > App.getScreenWidth() - DensityUtil.dip2px(this, 113)) {
				calWidth = LinearLayout.LayoutParams.MATCH_PARENT;
			}
		} else {
			hsAttachPicContainer.setVisibility(View.GONE);
			calWidth = LinearLayout.LayoutParams.WRAP_CONTENT;
		}

		// 附件
		List<AttachFile> attachFiles = msgSm.getAttachFiles();
		if (attachFiles.size() > 0) {
			llAttachFileContainer.setVisibility(View.VISIBLE);
			setAttachFileView(llAttachFileContainer, msgSm.getAttachFiles());
			// Any attached file forces full width, overriding the picture calculation, so file
			// rows have room for name and size.
			calWidth = LinearLayout.LayoutParams.MATCH_PARENT;
		} else {
			llAttachFileContainer.setVisibility(View.GONE);
		}

		llContainer.setLayoutParams(new android.widget.LinearLayout.LayoutParams(calWidth,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		llLeft.addView(llContainer);

		return itemSmListView;
	}

	/**
	 * Adds a provider message in the given load mode. A message with no cards becomes one regular
	 * bubble; otherwise each card becomes its own bubble with its own time label.
	 */
	private void genProviderSmView(int loadType, ClassroomMessage msgSm) {

		List<ClassroomMessageCard> cards = msgSm.getCards();
		if (cards == null) {
			View regularView = genProviderSmRegularView(msgSm, null);
			View typeTimeItem = View.inflate(this, R.layout.pl_msg_time_view, null);
			((TextView) typeTimeItem.findViewById(R.id.tv_time))
					.setText(DatetimeUtil.convertDateTime(msgSm.getMakeDate()));
			// 初始加载或读取未读消息
			if (loadType == LOAD_INIT || loadType == LOAD_UNREAD) {
				llContainer.addView(regularView);
				llContainer.addView(typeTimeItem);
			} else {
				llContainer.addView(typeTimeItem, 0);
				llContainer.addView(regularView, 0);
			}
			return;
		}

		for (ClassroomMessageCard card : cards) {

			// 若有card，判断显示类型
			// 1：普通消息的显示 5：card类型的显示
			int type = card.getMsgType();

			View sm = null;
			// 普通消息的显示
			if (type == 1) {
				// Card type 1 renders as a regular bubble with the card's text; type 5 renders as
				// a material card.
				sm = genProviderSmRegularView(msgSm, card);
				// card类型的显示
			} else if (type == 5) {
				sm = genProviderSmCardView(card);
			} else {
				// A card type other than 1 or 5 ends the method here, so none of the cards after
				// it in this message are drawn.
				return;
			}

			// Every bubble gets its own time label from the message's make date, and all of them
			// share that time.
			View typeTimeItem = View.inflate(this, R.layout.pl_msg_time_view, null);
			((TextView) typeTimeItem.findViewById(R.id.tv_time))
					.setText(DatetimeUtil.convertDateTime(msgSm.getMakeDate()));
			// 初始加载或读取未读消息
			if (loadType == LOAD_INIT || loadType == LOAD_UNREAD) {
				llContainer.addView(sm);
				llContainer.addView(typeTimeItem);
			} else {
				llContainer.addView(typeTimeItem, 0);
				llContainer.addView(sm, 0);
			}
		}
	}

	// msg是用户自己发送的
	private View genUserSmView(ClassroomMessage sm) {
		LinearLayout itemSmListView = (LinearLayout) View.inflate(this, R.layout.item_pl_list_right, null);
		ImageView ivAvatar = (ImageView) itemSmListView.findViewById(R.id.iv_avatar);
		LinearLayout llRight = (LinearLayout) itemSmListView.findViewById(R.id.ll_pl_right);
		LinearLayout llContainer = (LinearLayout) View.inflate(this, R.layout.pl_right_content_container, null);
		ProgressBar prgbar = (ProgressBar) llContainer.findViewById(R.id.prg_sending_pl);
		// The send status sets the icons: 2 shows the progress spinner, 1 shows a clickable retry
		// icon, and 0 makes both invisible while keeping their space. Other values keep the layout
		// defaults.
		ImageView ivSendFailuer = (ImageView) llContainer.findViewById(R.id.iv_send_failuer);

		// 聊天记录为本人，根据发送状态更新图标
		int sendStatus = sm.getSendStatus();
		// 发送中
		if (sendStatus == 2) {
			prgbar.setVisibility(View.VISIBLE);
			ivSendFailuer.setVisibility(View.GONE);

		} else if (sendStatus == 1) {
			// 发送失败，显示重发图标
			prgbar.setVisibility(View.GONE);
			ivSendFailuer.setVisibility(View.VISIBLE);
			// The message is tagged onto the icon so onSendingNGListener can resend exactly this
			// message.
			ivSendFailuer.setTag(R.integer.global_image_tag_one, sm);
			ivSendFailuer.setOnClickListener(onSendingNGListener);

		} else if (sendStatus == 0) {
			prgbar.setVisibility(View.INVISIBLE);
			ivSendFailuer.setVisibility(View.INVISIBLE);
		}

		TextView tvContent = (TextView) llContainer.findViewById(R.id.tv_content);
		BetterHorizontalScrollView hsAttachPicContainer = (BetterHorizontalScrollView) llContainer
				.findViewById(R.id.hs_attach_pic_container);
		LinearLayout llAttachFileContainer = (LinearLayout) llContainer.findViewById(R.id.ll_attach_file_container);
		LoadImageUtil.loadImage(ClassroomMessageActivity.this, sm.getMakerFace(), R.drawable.default_avatar,
				R.drawable.default_avatar, ivAvatar);
		ivAvatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The avatar opens the profile of the message's maker, captured from sm.
				CommonOperation.showUserInfo(sm.getMaker(), ClassroomMessageActivity.this);
			}
		});

		String content = sm.getContent();
		// Text equal to the pic string resource is hidden just like empty text.
		if (StringUtil.isEmpty(content) || content.equals(getString(R.string.pic))) {
			tvContent.setVisibility(View.GONE);
		} else {
			tvContent.setText(content);
		}

		int attachPicSize = 0;// 图片的尺寸，包括margin
		int calWidth = 0;// 计算出宽度

		// 图片
		ArrayList<AttachPic> attachPics = sm.getAttachPics();
		if (attachPics.size() > 0) {
			hsAttachPicContainer.setVisibility(View.VISIBLE);
			setAttachPicView(hsAttachPicContainer, sm);

			int o = getResources().getDimensionPixelSize(R.dimen.attach_pic_size);// 原始大小
			int margin = DensityUtil.dip2px(this, 3);

			// 图片尺寸大于1，不宜采用dip的单位，应采用px
			int m = attachPics.size() - 1;// 计算后，margin的数量
			// Same formula as the provider bubble but with 40dp of padding. With o = 180 px at
			// density 2, a single picture gives 180 + 0 + 80 = 260 px.
			attachPicSize = o + m * (o + margin) + DensityUtil.dip2px(this, 40);

			// 计算出文字适合的宽度
			int textWidth = (content == null ? 0 : content.trim().length()) * 16;// 单位dp
			// 加上内边距等额外宽度
			textWidth += (12 + 28);

			calWidth = DensityUtil.dip2px(this, textWidth);

			if (attachPicSize > calWidth) {
				calWidth = attachPicSize;
			}

			// Caps the bubble at the screen width minus 66dp (15 + 6 + 35 + 10), after which it
			// fills its parent.
			if (calWidth > App.getScreenWidth() - DensityUtil.dip2px(App.getAppContext(), 15 + 6 + 35 + 10)) {
				calWidth = LinearLayout.LayoutParams.MATCH_PARENT;
			}
		} else {
			hsAttachPicContainer.setVisibility(View.GONE);
			calWidth = LinearLayout.LayoutParams.WRAP_CONTENT;
		}

		// 附件
		List<AttachFile> attachFiles = sm.getAttachFiles();
		if (attachFiles.size() > 0) {
			llAttachFileContainer.setVisibility(View.VISIBLE);
			setAttachFileView(llAttachFileContainer, sm.getAttachFiles());
			calWidth = LinearLayout.LayoutParams.MATCH_PARENT;
		} else {
			llAttachFileContainer.setVisibility(View.GONE);
		}

		llContainer.setLayoutParams(new android.widget.LinearLayout.LayoutParams(calWidth,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		llRight.addView(llContainer);

		// The message object on the row lets updateUserSmItemToServingMessageListView find and
		// replace this row later.
		itemSmListView.setTag(TAG_SERVING_MESSAGE_OBJECT, sm);

		return itemSmListView;
	}

	private View.OnClickListener onAttachPicClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Both tags are set in setAttachPicView: the clicked picture's position and the whole
			// list, so the browser can open at that picture and page through the others.
			int position = (Integer) v.getTag(R.string.app_name);
			Intent intent = new Intent(ClassroomMessageActivity.this, ImageBrowserActivity.class);
			intent.putExtra("index", position);
			@SuppressWarnings("unchecked")
			ArrayList<AttachPic> pics = (ArrayList<AttachPic>) v.getTag(R.string.about);
			intent.putExtra("pics", pics);
			startActivity(intent);
		}
	};
	/**
	 * Android resource ids serve as keys for View.setTag(int, Object), which accepts only app
	 * resource ids. The string resources are used here only as unique keys.
	 */
	private static final int ATTACH_PIC_INDEX_TAG = R.string.app_name;
	private static final int ATTACH_PIC_LISTENER_TAG = R.string.about;
	private static final int TAG_SERVING_MESSAGE_OBJECT = R.string.send;

	/**
	 * Fills the horizontal picture strip inside the bubble. The container is cleared first, so
	 * refilling a strip does not duplicate pictures.
	 */
	private void setAttachPicView(View hs, ClassroomMessage msg) {
		ArrayList<AttachPic> attachPics = msg.getAttachPics();
		LinearLayout llAttachPicCotainer = (LinearLayout) hs.findViewById(R.id.ll_attach_pic_cotainer);
		llAttachPicCotainer.removeAllViews();

		// 图片之间的margin为3dp
		android.widget.LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ImageZoomUtil.ATTACH_PIC_MAX_SIZE, ImageZoomUtil.ATTACH_PIC_MAX_SIZE);
		// Every picture after the first has a 3dp left margin, which matches the o + m × (o +
		// margin) width computed in the bubble builders.
		params.setMargins(DensityUtil.dip2px(this, 3), 0, 0, 0);

		// 第一张图片就不需要增加margin
		android.widget.LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
				ImageZoomUtil.ATTACH_PIC_MAX_SIZE, ImageZoomUtil.ATTACH_PIC_MAX_SIZE);
		params1.setMargins(0, 0, 0, 0);

		int sendStatus = msg.getSendStatus();
		int size = attachPics.size();
		for (int i = 0; i < size; i++) {
			ImageView attachPicView = new ImageView(this);
			attachPicView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			attachPicView.setFocusable(false);
			// Every picture carries its own index and the same shared list, which
			// onAttachPicClickListener reads back.
			attachPicView.setTag(ATTACH_PIC_INDEX_TAG, i);
			attachPicView.setTag(ATTACH_PIC_LISTENER_TAG, attachPics);

			// 发送状态为成功图像才可点击
			if (sendStatus == 0) {
				// Only messages with send status 0 open the image browser. Pictures still sending
				// or failed get no click listener.
				attachPicView.setOnClickListener(onAttachPicClickListener);
			} else {
				attachPicView.setOnClickListener(null);
			}

			attachPicView.setImageResource(R.drawable.default_attach_image);

			// The placeholder is set and the view added before loading starts, so the thumbnail
			// later replaces the placeholder in place.
			if (i == 0) {
				llAttachPicCotainer.addView(attachPicView, params1);
			} else {
				llAttachPicCotainer.addView(attachPicView, params);
			}
			LoadImageUtil.loadImage(ClassroomMessageActivity.this, attachPics.get(i).getThumbUrl(),
					R.drawable.default_attach_image, R.drawable.default_attach_image, attachPicView);
		}

	}

	private void setAttachFileView(LinearLayout contaioner, List<AttachFile> attachFiles) {
		// One listener is shared by every file row, and each row carries its AttachFile in its
		// tag.
		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AttachFile attachFile = (AttachFile) v.getTag();
				CommonOperation.openAttachFile(ClassroomMessageActivity.this, attachFile);
			}
		};

		android.widget.LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		for (AttachFile attachFile : attachFiles) {
			View attachFileView = View.inflate(this, R.layout.item_attach_file_in_message, null);
			TextView tvFileName = (TextView) attachFileView.findViewById(R.id.tv_file_name);
			TextView tvFileSize = (TextView) attachFileView.findViewById(R.id.tv_file_size);

			tvFileName.setText(attachFile.getName());
			tvFileSize.setText(FileUtil.getFileSizeString(attachFile.getSize()));

			// Each row shows the file name and a readable size from FileUtil and opens the file
			// through CommonOperation when tapped.
			attachFileView.setTag(attachFile);
			attachFileView.setOnClickListener(onClickListener);

			contaioner.addView(attachFileView, params);
		}
	}

	/**
	 * Kept in a field so onDestroy can cancel a keyword request still in flight.
	 */
	private BizDataAsyncTask<List<ClassroomMessage>> sendTask;

	private void sendKeyword(final String keyword) {
		// A null keyword sends nothing, which covers a menu with no value.
		if (keyword == null) {
			return;
		}
		sendTask = new BizDataAsyncTask<List<ClassroomMessage>>(getSimpleLoadingView()) {

			@Override
			protected List<ClassroomMessage> doExecute() throws ZYException, BizFailure {
				// The server returns the exchange for the keyword as a list, and it is cached
				// under this classroom id.
				List<BaseModel> models = ClassroomBiz.publishByKeyword(serving.getId(), serving.getOrgId(), keyword);
				List<ClassroomMessage> resultSms = new ArrayList<ClassroomMessage>();
				for (BaseModel bm : models) {
					ClassroomMessage localServingSm = (ClassroomMessage) bm;
					resultSms.add(localServingSm);
				}
				// 插入数据库的聊天记录表，同时更新群组表的引用
				ClassroomMessageDao.getInstance().insertOrUpdateServingMessages(resultSms, serving.getId());
				// The last returned message becomes the classroom's last message and modify time,
				// so the reply is expected to hold at least one message.
				ClassroomMessage lastMessage = resultSms.get(resultSms.size() - 1);

				serving.setLastMessage(lastMessage);
				serving.setModifyTime(lastMessage.getMakeDate());
				// 更新服务
				ClassroomDao.getInstance().insertOrUpdateServing(serving);

				return resultSms;
			}

			@Override
			protected void onExecuteSucceeded(List<ClassroomMessage> r) {
				ArrayList<ClassroomMessage> servingMessageList = new ArrayList<>();
				for (BaseModel bm : r) {
					servingMessageList.add((ClassroomMessage) bm);
				}
				// Replies go to the bottom in LOAD_UNREAD mode. The event that follows carries
				// only the classroom, with a null list, so this screen's own handler refreshes
				// serving and then stops.
				addItemToServingMessageListView(servingMessageList);
				EventBus.getDefault()
						.post(new InsertOrUpdateClassroomAndClassroomMessageEvent(ClassroomMessageActivity.this.serving,
								null));
			}

		};

		sendTask.execute();
	}

	@Override
	public void onEmojiconBackspaceClicked(View v) {
		// Backspace and emoji input are sent straight to edtContent, so the TextWatcher above
		// updates the send button as usual.
		EmojiconsFragment.backspace(edtContent);
	}

	@Override
	public void onEmojiconClicked(Emojicon emojicon) {
		EmojiconsFragment.input(edtContent, emojicon);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onSelectImageSingleResultEvent(OnSelectImageSingleEvent event) {
		// Replaces the pending image list with the single chosen image and sends it right away.
		if (requesterId == event.getRequesterId()) {
			publishHelper.getAddedTempImagelist().clear();
			publishHelper.getAddedTempImagelist().add(event.getImage());
			publishHelper.publish();
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onSelectImageMultipleResultEvent(OnSelectImageMultipleEvent event) {
		if (requesterId == event.getRequesterId()) {
			// An empty selection, for example a cancelled picker, sends nothing and leaves the
			// pending list untouched.
			if (event.getImageList().size() == 0) {
				return;
			}
			publishHelper.getAddedTempImagelist().clear();
			publishHelper.getAddedTempImagelist().addAll(event.getImageList());
			publishHelper.publish();
		}
	}

	@Override
	protected boolean needRegisterEventBus() {
		return true;
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onInsertOrUpdateClassroomAndClassroomMessageEvent(
			InsertOrUpdateClassroomAndClassroomMessageEvent event) {
		Classroom updateServing = event.getClassroom();
		List<ClassroomMessage> updateClassroomMessageList = event.getClassroomMessageList();
		// Events with no classroom, or for another classroom (checked with Classroom.equals), are
		// ignored.
		if (updateServing == null) {
			return;
		}
		if (!this.serving.equals(updateServing)) {
			return;
		}
		this.serving = updateServing;
		// Once the updated classroom is no longer subscribed the screen closes, and no menus or
		// messages are processed.
		if (!serving.isSubscribed()) {
			finish();
			return;
		}
		// The title and menu bar are rebuilt only when the event says the classroom's own fields
		// changed, using the same rules as init.
		if (event.isClassroomParamsHasChanged()) {
			tvHeaderCenter.setText(serving.getName());

			List<ServingMenu> parentMenus = serving.getServingMenus();
			if (parentMenus != null && parentMenus.size() > 0) {
				llOperationModeSwitcher.setVisibility(View.VISIBLE);
				llOperationModeSwitcher.setOnClickListener(this);
				llMenuOperation.setVisibility(View.VISIBLE);
				llChatOperation.setVisibility(View.GONE);
				initOrUpdateParentMenuView();
			} else {
				llOperationModeSwitcher.setVisibility(View.GONE);
				llMenuOperation.setVisibility(View.GONE);
				llChatOperation.setVisibility(View.VISIBLE);
			}
		}

		if (updateClassroomMessageList == null) {
			return;
		}
		for (Iterator<ClassroomMessage> it = updateClassroomMessageList.iterator(); it.hasNext();) {
			ClassroomMessage msg = it.next();

			// Only the user's own messages (type 0) that are already shown are updated in place.
			// Every other message stays in the list and is appended below.
			if (msg.getType() != 0) {
				continue;
			}

			// A message already shown has its row replaced and is then removed from the event's
			// list, which is modified in place, so the append below cannot add it twice.
			int index = servingMsgList.indexOf(msg);
			if (index == -1) {
				continue;
			} else {
				updateUserSmItemToServingMessageListView(msg);
			}
			// 删除更新显示的
			it.remove();
		}
		// Whatever remains (provider messages and user messages not yet shown) is appended at the
		// bottom, with the usual auto-scroll check.
		addItemToServingMessageListView((ArrayList<ClassroomMessage>) updateClassroomMessageList);
	}

}
