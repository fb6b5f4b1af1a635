/*
 * Shows one subscribed service as a chat screen: a list of the service's messages and the user's
 * own messages, plus a bottom bar that holds either the service's menu or a text, image and emoji
 * input. init reads the Serving from the intent, builds both bars, restores the saved draft and
 * starts loadLatestHistory. That load fills the list through setServingMessageListView, which
 * calls genSmView for each message. Older pages come from pull-to-refresh via loadMoreHistory, and
 * new or updated messages arrive as EventBus events. servingMsgList and the children of
 * llContainer are kept in the same order, and the lifecycle methods report open and foreground
 * state to the IM layer.
 */
package com.talnetec.ixvaren.ui.message.serving;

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
import com.talnetec.ixvaren.api.biz.OrganizationBiz;
import com.talnetec.ixvaren.api.biz.ServingBiz;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.im.manager.MessageNotificationManager;
import com.talnetec.ixvaren.im.model.IMRelatedActivityStatus;
import com.talnetec.ixvaren.local.AppLocalCache;
import com.talnetec.ixvaren.local.data.ServingDao;
import com.talnetec.ixvaren.local.data.ServingMessageDao;
import com.talnetec.ixvaren.model.AttachFile;
import com.talnetec.ixvaren.model.AttachPic;
import com.talnetec.ixvaren.model.AttachTinyLink;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.MessageGroup;
import com.talnetec.ixvaren.model.Organization;
import com.talnetec.ixvaren.model.Serving;
import com.talnetec.ixvaren.model.ServingMenu;
import com.talnetec.ixvaren.model.ServingMessage;
import com.talnetec.ixvaren.model.ServingMessageCard;
import com.talnetec.ixvaren.model.ServingMessageMaterial;
import com.talnetec.ixvaren.model.ServingMessageTransactionCard;
import com.talnetec.ixvaren.model.User;
import com.talnetec.ixvaren.ui.BaseHeaderActivity;
import com.talnetec.ixvaren.ui.home.HomeActivity;
import com.talnetec.ixvaren.ui.home.app.group.GroupDetailActivity;
import com.talnetec.ixvaren.ui.message.event.InsertOrUpdateServingAndServingMessageEvent;
import com.talnetec.ixvaren.ui.message.event.OnCachedMessageDraftEvent;
import com.talnetec.ixvaren.ui.message.publlish.PublishServingMessageHelper;
import com.talnetec.ixvaren.ui.teaching.event.ClearNotificationEvent;
import com.talnetec.ixvaren.ui.teaching.event.UpdateIMRelatedActivityStatusEvent;
import com.talnetec.ixvaren.ui.web.SCWebUtil;
import com.talnetec.ixvaren.util.CommonOperation;
import com.talnetec.ixvaren.util.ui.ImageBrowserActivity;
import com.talnetec.ixvaren.util.ui.WebActivity;
import com.talnetec.ixvaren.util.ui.WeiboContentUtil;
import com.talnetec.ixvaren.util.ui.image.ImageZoomUtil;
import com.talnetec.ixvaren.widget.BetterHorizontalScrollView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Also receives emoji grid clicks and backspace clicks from the emoji fragments, and applies them
 * to the input field.
 */
public class ServingMessageActivity extends BaseHeaderActivity implements
EmojiconGridFragment.OnEmojiconClickedListener, EmojiconsFragment.OnEmojiconBackspaceClickedListener{
	/**
	 * Render modes for genSmView and setServingMessageListView: LOAD_INIT rebuilds the list and
	 * appends at the bottom, LOAD_UNREAD appends at the bottom without clearing, and LOAD_HISTORY
	 * prepends at the top.
	 */
	private static final int LOAD_INIT = 0;
	private static final int LOAD_UNREAD = 1;
	private static final int LOAD_HISTORY = 2;
	/**
	 * Keys for View.setTag(int, Object). Android requires such keys to be application resource
	 * ids, so existing string ids are reused only as unique keys. The two attachment-picture keys
	 * must differ, because the same ImageView carries both tags.
	 */
	private static final int TAG_SERVING_MESSAGE_OBJECT = R.string.send;
	private static final int ATTACH_PIC_INDEX_TAG = R.string.app_name;
	private static final int ATTACH_PIC_LISTENER_TAG = R.string.about;
	private LinearLayout llOperationModeSwitcher;
	private ImageView ivOperationModeSwitcher;
	private LinearLayout llMenuOperation;
	private LinearLayout llChatOperation;
	private IMRelatedActivityStatus activityStatus;
	private LinearLayout llPlus;
	private LinearLayout llAction;
	private LinearLayout llEmojiContainer;
	private Serving serving;
	private LinearLayout llContainer;
	private ImageButton btnSendPlus;
	private Button btnSend;
	private PublishServingMessageHelper publishHelper;
	/**
	 * In-memory copy of the shown messages, in display order: oldest first, index 0 at the top. It
	 * holds only ServingMessage objects, which code elsewhere casts back.
	 */
	private List<BaseModel> servingMsgList = new ArrayList<BaseModel>();
	private ServingMessageDao servingMessageDao = ServingMessageDao.getInstance();
	private BizDataAsyncTask<List<BaseModel>> servingMsgsTask;
	private BizDataAsyncTask<List<ServingMessage>> sendTask;
	private ScrollView scrollView;
	private EditText edtContent;
	/**
	 * Id returned by the last image-selector call. The selection event handlers ignore results
	 * whose requester id does not match it.
	 */
	private long requesterId;
	private PullToRefreshScrollView pullToRefreshScrollView;
	private View activityRootView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// init must run before activityStatus is built, because it is init that assigns serving
		// from the intent.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_serving_message);
		setHeaderRightBgRes(R.drawable.icon_show_serving_detail_selector);
		init();
		// Clears pending service notifications as soon as the conversation opens.
		EventBus.getDefault().post(
				new ClearNotificationEvent(
						MessageNotificationManager.NotificationType.SERVING, 
						0));

		// Announces this conversation as open and in the foreground, keyed by the service id.
		// onResume, onPause and onDestroy update and re-post this same object.
		activityStatus = new IMRelatedActivityStatus(
				IMRelatedActivityStatus.IMRelatedActivity.SERVING, 
				true,	//open
				true,	//inForeground
				serving.getId());
		EventBus.getDefault().post(
				new UpdateIMRelatedActivityStatusEvent(activityStatus));
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Marks the screen as visible again after onPause cleared the flag.
		activityStatus.setInForeground(true);
		EventBus.getDefault().post(
				new UpdateIMRelatedActivityStatusEvent(activityStatus));
	}
	
	@SuppressWarnings("unchecked")
	private void init() {
		// The "serving" extra is required: nearly every later step dereferences serving.
		serving = (Serving)getIntent().getSerializableExtra("serving");
		publishHelper = new PublishServingMessageHelper(this);
		publishHelper.setServing(serving);
		
		tvHeaderCenter.setText(serving.getName());

		edtContent = (EditText) findViewById(R.id.edt_content);
		// The publish helper reads the text to send straight from this field.
		publishHelper.setEdtContent(edtContent);
		
		findViewById(R.id.ll_add_pic_from_camare).setOnClickListener(this);
		findViewById(R.id.ll_add_pic_from_filesys).setOnClickListener(this);
		
		llOperationModeSwitcher = 
				(LinearLayout) findViewById(R.id.ll_opreation_mode_switcher);
		ivOperationModeSwitcher = (ImageView) findViewById(R.id.iv_opreation_mode_switcher);
		llMenuOperation = (LinearLayout) findViewById(R.id.ll_menu_operation);
		llChatOperation = (LinearLayout) findViewById(R.id.ll_chat_operation);
		
		// With at least one menu entry, the screen opens in menu mode and the switcher is shown.
		// With none, only the chat input is available and the switcher stays hidden.
		List<ServingMenu> menus = serving.getServingMenus();
		if (menus != null && menus.size() > 0) {	//默认展示目录菜单
			llOperationModeSwitcher.setVisibility(View.VISIBLE);
			llOperationModeSwitcher.setOnClickListener(this);
			llMenuOperation.setVisibility(View.VISIBLE);
			llChatOperation.setVisibility(View.GONE);
			
			initOrUpdateParentMenuView();
		} else {	//默认展示交互班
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
		llEmojiContainer = (LinearLayout) this.findViewById(R.id.ll_emoji_container);

		// Restores the draft that onDestroy stored for this service. The draft is set before the
		// TextWatcher is attached, so the watcher does not fire for it, and the send button has to
		// be swapped in by hand below.
		String msgDraft = AppLocalCache.getMessageCache(MessageGroup.MessageGroupDraftCategory.SERVING.getValue(), serving.getId());
		edtContent.setText(msgDraft);
		if (!TextUtils.isEmpty(msgDraft)) {
			btnSendPlus.setVisibility(View.GONE);
			btnSend.setVisibility(View.VISIBLE);
		}

		// Focusing the input collapses the plus or emoji panel back to the action row. Losing
		// focus hides the soft keyboard.
		edtContent.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					resetPlusView();
				} else {
					SoftInputUtil.hideSoftKeyboard(edtContent);
				}
			}
		});

		edtContent.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Shows the send button whenever there is any text and the plus button otherwise.
				// Whitespace alone still counts as text here; the empty check in onClick handles
				// that case.
				if (s.length() > 0) {
					btnSendPlus.setVisibility(View.GONE);
					btnSend.setVisibility(View.VISIBLE);
				} else {
					btnSendPlus.setVisibility(View.VISIBLE);
					btnSend.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		
		//初始化刷新控件
		pullToRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.pull_refresh_scrollview);
		// Pull-down fetches messages older than the current top message. Pull-up does nothing.
		pullToRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ScrollView> refreshView) {	//加载第一条消息之前的消息
				loadMoreHistory(serving.getId());
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ScrollView> refreshView) {
				/** 暂不需要第一条消息之后的消息 */
			}
		});
		pullToRefreshScrollView.getLoadingLayoutProxy().
			setLoadingDrawable(getResources().getDrawable(R.drawable.ic_progress_one));
		// Lets the user keep scrolling while an older page is loading.
		pullToRefreshScrollView.setScrollingWhileRefreshingEnabled(true);
		scrollView = pullToRefreshScrollView.getRefreshableView();
		
		llContainer = (LinearLayout) this.findViewById(R.id.ll_container);
		activityRootView = this.findViewById(R.id.root_view);
		// Runs last, because the async result uses llContainer and scrollView, which are assigned
		// just above.
		loadLatestHistory();
	}
	
	/**
	 * 加载最新的消息
	 */
	private void loadLatestHistory() {
		// Shows the simple loading view while the first page loads. The DB and network work runs
		// in doExecute, and the UI is built in onExecuteSucceeded.
		new BizDataAsyncTask<List<ServingMessage>>(
				this.getSimpleLoadingView()) {

			@Override
			protected List<ServingMessage> doExecute() throws ZYException, BizFailure {
				ServingDao servingDao = ServingDao.getInstance();
				int servingId = serving.getId();
				// Clears the new-message count both on the in-memory Serving and in the local DB,
				// since opening the conversation counts as reading it.
				serving.resetNewMessageCount();	//进入会话时将订阅项的新消息数设置为0
				servingDao.resetUnreadCount(servingId);
				// Reads the newest cached messages. The -1 argument is the same one
				// loadMoreHistory passes when no message is shown yet.
				List<ServingMessage> msgList = servingMessageDao.
						getServingMessageList(servingId, -1);
				// Only when the local cache is empty is the server asked, with 0 as the anchor id.
				// The result is then cached, so the next open reads from the DB.
				if (msgList.size() == 0) {
					msgList = ServingBiz.retrieveMessages(servingId, 0);
					ArrayList<ServingMessage> insert = new ArrayList<ServingMessage>();
					for (BaseModel bm : msgList) {
						insert.add((ServingMessage)bm);
					}
					servingMessageDao.insertOrUpdateServingMessages(insert, servingId);
				}
				return msgList;
			}

			@Override
			protected void onExecuteSucceeded(List<ServingMessage> result) {
				setServingMessageListView(LOAD_INIT, result);
			}

		}.execute();
	}

	
	@SuppressWarnings("unchecked")
	private void loadMoreHistory(final int servingId) {
		new BizDataAsyncTask<List<ServingMessage>>() {

			@Override
			protected List<ServingMessage> doExecute() throws ZYException, BizFailure {
				int size = servingMsgList.size();
				List<ServingMessage> msgListDb = null;
				ServingMessage firstSm = null;
				if (size == 0) {
					msgListDb = servingMessageDao.
							getServingMessageList(servingId, -1);
				} else {
					firstSm = (ServingMessage) servingMsgList.get(0);
					msgListDb = servingMessageDao.
							getServingMessageList(servingId, firstSm.getMakeDate());
				}
				
				// Messages cached locally are returned without touching the server and are not
				// written back.
				if (msgListDb.size() > 0) {
					return msgListDb;
				}
				
				List<ServingMessage> result = null;
				if (size != 0) {
					// Finds the first shown message with a positive id to use as the server
					// anchor, so messages with non-positive ids are skipped. If none has a
					// positive id, firstSm ends as the last message; a negative id then falls back
					// to anchor 0, which is the same as a first load.
					for (BaseModel baseModel : servingMsgList) {
						firstSm = (ServingMessage) baseModel;
						if (firstSm.getId() > 0) {
							break;
						}
					}
					int id = firstSm.getId();
					if (id < 0) {
						result = ServingBiz.retrieveMessages(servingId, 0);
					} else {
						result = ServingBiz.retrieveMessages(servingId, id);
					}
				} else {
					result = ServingBiz.retrieveMessages(servingId, 0);
				}
				
				ArrayList<ServingMessage> insert = new ArrayList<ServingMessage>();
				for (BaseModel bm : result) {
					insert.add((ServingMessage)bm);
				}
				// Caches the server page so the next pull finds it in the DB.
				servingMessageDao.insertOrUpdateServingMessages(insert, servingId);

				return result;
			}

			@Override
			protected void onExecuteSucceeded(List<ServingMessage> result) {
				setServingMessageListView(LOAD_HISTORY, result);
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				pullToRefreshScrollView.onRefreshComplete();
			}
		}.execute();
	}
	
	/**
	 * 初始化父级目录菜单栏
	 */
	private void initOrUpdateParentMenuView() {
		// Rebuilds the menu bar from scratch, so it can be called again when the service's menus
		// change.
		llMenuOperation.removeAllViews();
		List<ServingMenu> menus = serving.getServingMenus();
		if (menus == null || menus.size() == 0) {
			llMenuOperation.setVisibility(View.GONE);
			return;
		}
		int count = menus.size();
		// Every top-level item gets an equal share of the width (0 width, weight 1) and a height
		// of 48dp. One params object and one click listener are shared by all items.
		int height = DensityUtil.dip2px(this, 48);
		android.widget.LinearLayout.LayoutParams params = 
				new android.widget.LinearLayout.LayoutParams(0, height, 1);
		OnParentMenuItemClickListener listener = 
				new OnParentMenuItemClickListener();
		for (int i = 0; i < count; i++) {
			ServingMenu menu = menus.get(i);
			LinearLayout ll = (LinearLayout) View.inflate(this, 
					R.layout.item_serving_message_menu, null);
			TextView tvMenu = (TextView) ll.findViewById(R.id.tv_serving_menu_title);
			tvMenu.setText(menu.getMenuName());
			
			List<ServingMenu> subMenus = menu.getSubMenus();
			if (subMenus != null && subMenus.size() > 0) {
				// The badge background marks items that open a sub-menu rather than running an
				// action.
				tvMenu.setBackgroundResource(R.drawable.spinner_right_bottom_badge);
			}
			
			View divider = ll.findViewById(R.id.v_serving_menu_divider);
			// Hides the divider after the last item. The count == 1 case is already covered by i
			// == count - 1.
			if (count == 1 || i == count - 1) {
				divider.setVisibility(View.GONE);
			}
			
			ll.setLayoutParams(params);
			llMenuOperation.addView(ll);
			
			// The ServingMenu is stored as the tag so OnParentMenuItemClickListener can recover
			// it.
			ll.setTag(menu);
			ll.setOnClickListener(listener);
		}
	}
	
	/**
	 * 点击父级菜单后显示子菜单弹出框
	 * @param popupWindowContainer
	 * @param subMenus
	 */
	private void showSubMenuView(View popupWindowContainer, List<ServingMenu> subMenus) {
		// The popup takes the width of the tapped parent menu item. A sub-menu tap goes through
		// doMenu, just as a leaf parent item does.
		int containerWidth = popupWindowContainer.getWidth();
		ServingSubMenuPopupWindow pop = new ServingSubMenuPopupWindow(popupWindowContainer, subMenus) {
			
			@Override
			protected void onSubMenuClick(ServingMenu subMenu) {
				doMenu(subMenu);
			}
		};
		pop.show(containerWidth);
	}
	
	private void getOrgInfo(final int orgId) {
		 // Fetches an organization under the loading view. An org with state 1 is added to the
		 // current user's cached organizations if it is absent, and then opened as the home org.
		 // Any other state opens the group detail screen instead.
		 new BizDataAsyncTask<Organization>(getSimpleLoadingView()) {
			
			@Override
			protected void onExecuteSucceeded(Organization org) {
				User currentUser = App.getCurrentUser();
				if (org.getState() == 1) {
					// indexOf relies on Organization equality, so a fetched org already in the
					// user's list is not added twice.
					if (currentUser.getOrganizations().indexOf(org) == -1) {
						currentUser.getOrganizations().add(org);
						App.updateCacheUser(currentUser.getOrganizations(),
								currentUser.getDefaultOrgId());
					}
					openHomeActivity(org);
				} else {
					Intent intent = new Intent(ServingMessageActivity.this,GroupDetailActivity.class);
					intent.putExtra("organization", org);
					ServingMessageActivity.this.startActivity(intent);
				}
			}
			
			@Override
			protected Organization doExecute() throws ZYException, BizFailure {
				return OrganizationBiz.getOneOrg(orgId);
			}
		}.execute();
	}

	
	private void openHomeActivity(Organization org) {
		// Switching to an org other than the default one updates the cached user's default org and
		// the locally saved current org id, and sets the server-org-modified flag to false before
		// HomeActivity starts.
		if (org.getId() != App.getCurrentUser().getDefaultOrgId()) {
			App.updateCacheUser(App.getCurrentUser().getOrganizations(), org.getId());
			AppLocalCache.saveCurrentOrgId(org.getId());
			AppLocalCache.saveServerOrgIdModified(false);	
		}
		startActivity(new Intent(this, HomeActivity.class));
	}
	
	private void doMenu(ServingMenu menu) {
		// Menu ids 123, 302 and 348 each switch to a fixed organization id: 819, 1811 and 1820. If
		// the user already belongs to it, it opens directly; otherwise it is fetched first. Id 314
		// picks one image, which the single-selection event handler sends at once. Every other
		// menu either sends its value as a keyword (menuType 1) or opens it as a web link.
		String menuValue = menu.getMenuValue();
		if (menu.getId() == 123) {
			// This Organization is only a lookup key for indexOf. When it matches, the user's own
			// stored instance is what gets opened.
			Organization org = new Organization(819, "\u5b66\u751f\u670d\u52a1\u4e13\u533a");
			User currentUser = App.getCurrentUser();
			int orgIndex = currentUser.getOrganizations().indexOf(org);
			if ( orgIndex == -1) {
				getOrgInfo(819);
			} else {

				openHomeActivity((Organization) currentUser.getOrganizations().get(orgIndex));
			}
			return;
		} else if (menu.getId() == 302) {
			Organization org = new Organization(1811, "");
			User currentUser = App.getCurrentUser();
			int orgIndex = currentUser.getOrganizations().indexOf(org);
			if ( orgIndex == -1) {
				getOrgInfo(1811);
			} else {
				openHomeActivity((Organization) currentUser.getOrganizations().get(orgIndex));
			}
			return;
		} else if (menu.getId() == 348) {
			Organization org = new Organization(1820, "");
			User currentUser = App.getCurrentUser();
			int orgIndex = currentUser.getOrganizations().indexOf(org);
			if ( orgIndex == -1) {
				getOrgInfo(1820);
			} else {
				openHomeActivity((Organization) currentUser.getOrganizations().get(orgIndex));
			}
			return;
		}else if (menu.getId() == 314) {	//选择单张图片并发送
			// requesterId is stored so onSelectImageSingleResultEvent can accept only this
			// request's result.
			requesterId = SelectImageUtil.selectImageSingle(this);
			return;
		}
		
		if (menu.getMenuType() == 1) {	//发送关键字
			sendKeyWord(menuValue);
		} else {	//打开链接
			SCWebUtil.openWeb(this, menuValue, null);
		}
	}

	@Override
	protected boolean needRegisterEventBus() {
		return true;
	}

	

	@Override
	protected void onClickHeaderRight() {
		// The header's right button opens the service detail screen for the same Serving.
		Intent intent = new Intent(this, ServingDetailActivity.class);
		intent.putExtra("serving", serving);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		// The base class gets the click first; only the ids below are handled here.
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btn_send_plus:
			//弹出照片选择对话框
			requesterId = SelectImageUtil.selectImageMultiple(this, publishHelper.getAddedTempImagelist());
			break;
		case R.id.btn_send:
			// Rejects blank input with a toast, even though the send button is visible for any
			// non-empty text.
			if (StringUtil.isEmpty(edtContent.getText().toString())) {
				App.Logger.t(this, R.string.please_input_content);
				return;
			}
			SoftInputUtil.hideSoftKeyboard(edtContent);
			publishHelper.publish();
			break;
		case R.id.ll_opreation_mode_switcher:
			// Toggles between menu mode and chat mode and swaps the switcher icon to match.
			// Entering menu mode also collapses the plus and emoji panels.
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
	 * Restores the default chat bar: the plus and emoji panels hidden and the action row shown.
	 */
	private void resetPlusView() {
		llPlus.setVisibility(View.GONE);
		llAction.setVisibility(View.VISIBLE);
		llEmojiContainer.setVisibility(View.GONE);
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open plus panel; a second back leaves the screen.
		if (llPlus.getVisibility() == View.VISIBLE) {
			resetPlusView();
		} else {
			finish();
		}
	}

	@Override
	protected void onPause() {
		// Reports the screen as backgrounded before the base pause runs.
		activityStatus.setInForeground(false);
		EventBus.getDefault().post(
				new UpdateIMRelatedActivityStatusEvent(activityStatus));
		
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Marks the conversation as closed, then stores the trimmed input as this service's draft,
		// so an all-space draft is saved empty. OnCachedMessageDraftEvent tells listeners that the
		// draft changed.
		activityStatus.setOpen(false);
		EventBus.getDefault().post(
				new UpdateIMRelatedActivityStatusEvent(activityStatus));
		
		String content = edtContent.getText().toString().trim();
		AppLocalCache.saveMessageCache(
				MessageGroup.MessageGroupDraftCategory.SERVING.getValue(), 
				serving.getId(), 
				content);
		EventBus.getDefault().post(new OnCachedMessageDraftEvent());
		
		// Cancels any task still referenced by these fields, so no result arrives after the views
		// are gone.
		if (servingMsgsTask != null) {
			servingMsgsTask.cancel(true);
		}
		if (sendTask != null) {
			sendTask.cancel(true);
		}
		super.onDestroy();
	}

	/**
	 * Appends newly arrived messages at the bottom. It auto-scrolls only if the user was already
	 * at the bottom or had not scrolled at all.
	 */
	private void addItemToServingMessageListView(final ArrayList<ServingMessage> sms) {
		if (sms.size() == 0) {
			return;
		}
		
		// Height before the append. Compared later against the viewport to tell whether the user
		// was viewing the end of the list.
		final int oldHeight = (int) llContainer.getMeasuredHeight();
		servingMsgList.addAll(sms);
		for (ServingMessage sm : sms) {
			genSmView(LOAD_UNREAD, sm);
		}
		// The 200 ms delay lets the new children lay out before the scroll. For example, with a
		// viewport of 800, scrollY 1200 and oldHeight 2000, 2000 <= 2000 holds and the list
		// scrolls down. With scrollY 500, 2000 > 1300 and the list stays where it is.
		activityRootView.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				int vh = scrollView.getHeight();
				int sy = scrollView.getScrollY();
				if (oldHeight <= vh + sy || sy == 0) {
					scrollView.fullScroll(ScrollView.FOCUS_DOWN);
				}
			}
		}, 200);
	}
	
	/**
	 * Replaces the view of one of the user's own messages, for example when its send status
	 * changes. The message is matched through ServingMessage.equals.
	 */
	private void updateUserSmItemToServingMessageListView(ServingMessage sm) {
		if (servingMsgList.size() == 0) {
			return;
		}
		
		int index = servingMsgList.indexOf(sm);
		if (index < 0) {
			return;
		}
		
		servingMsgList.set(index, sm);
		int count = llContainer.getChildCount();
		for (int i = 0; i < count; i++) {
			View child = llContainer.getChildAt(i);
			ServingMessage local = (ServingMessage) child.getTag(TAG_SERVING_MESSAGE_OBJECT);
			if (local == null || !sm.equals(local)) {
				continue;
			}
			// Each message occupies a [message, time] pair in llContainer, so the time label to
			// refresh is always at i + 1.
			llContainer.removeViewAt(i);
			View newChild = genUserSmView(sm);
			llContainer.addView(newChild, i);
			TextView tvTime = (TextView) llContainer.getChildAt(i + 1).findViewById(R.id.tv_time);
			tvTime.setText(DatetimeUtil.convertDateTime(sm.getMakeDate()));
			break;
		}
	}

	/**
	 * 
	 * @param scrollType 如果为LOAD_INIT则将滚动条滚动到底部，
	 * 			如果为LOAD_HISTORY，则停留在原来的位置。
	 * @param msgList 服务消息列表
	 */
	private void setServingMessageListView(int scrollType, final List<ServingMessage> msgList) {
		// LOAD_INIT replaces both the list and the views, then posts a scroll to the bottom so it
		// runs after layout.
		if (scrollType == LOAD_INIT) {
			servingMsgList.clear();
			servingMsgList.addAll(msgList);
			llContainer.removeAllViews();
			for (BaseModel servingMessage : servingMsgList) {
				genSmView(LOAD_INIT, (ServingMessage) servingMessage);
			}
			
			activityRootView.post(new Runnable() {
				
				@Override
				public void run() {
					scrollView.fullScroll(ScrollView.FOCUS_DOWN);
				}
			});
		} else if (scrollType == LOAD_HISTORY) {
			int size = msgList.size();
			View oldTopView = null;
			// Child 1 is the time label under the current top message. It is used to keep the
			// user's place after older items are inserted above it.
			if (llContainer.getChildCount() > 1) {	//为时间
				oldTopView = llContainer.getChildAt(1);
			}
			// Prepends to servingMsgList so that index 0 stays the top message, which is what
			// loadMoreHistory anchors on.
			servingMsgList.addAll(0, msgList);
			
			// Each view is inserted at index 0, so the page is walked backwards to keep it in
			// order. For [A, B, C], C is inserted first, then B, then A, which gives A, B, C above
			// the old content.
			for (int i = size - 1; i >= 0; i--) {
				genSmView(LOAD_HISTORY, msgList.get(i));
			}
			
			if (oldTopView != null) {
				// Scrolls so that the former top item stays in view rather than jumping to the new
				// top.
				scrollView.requestChildFocus(llContainer, oldTopView);
			}
		}
	}
	
	/**
	 * @param action 如果为LOAD_INIT或LOAD_UNREAD则添加到底部，否则添加到顶部
	 * @param sm 服务消息
	 */
	private void genSmView(int action, ServingMessage sm) {
		// Type 0 is a message from the user, drawn on the right. Any other type comes from the
		// service and is handled by genProviderSmView.
		if (sm.getType() == 0) { //用户的主动申请
			View timeView = View.inflate(this, R.layout.pl_msg_time_view, null);
			TextView tvTime = (TextView) timeView.findViewById(R.id.tv_time);
			tvTime.setText(DatetimeUtil.convertDateTime(sm.getMakeDate()));
			
			View newChild = genUserSmView(sm);
			// Appending adds the message first and then its time. Prepending inserts the time at 0
			// and then the message at 0, so both paths give the same [message, time] pair order.
			if (action == LOAD_INIT || action == LOAD_UNREAD) {
				llContainer.addView(newChild);
				llContainer.addView(timeView);
			} else {
				llContainer.addView(timeView, 0);
				llContainer.addView(newChild, 0);
			}
		} else {
			genProviderSmView(action, sm);
		}
	}	
	
	/**
	 * Builds an article card. Material types 1 and 3 show one large item, with or without a cover
	 * image. Any other type shows the first material as a highlighted header and the rest as
	 * smaller rows.
	 */
	private View genProviderSmCardView(ServingMessageCard delegateCard) {
		LinearLayout ll = (LinearLayout) View.inflate(this, 
				R.layout.item_sm_card, null);
		LinearLayout llCardContainer = (LinearLayout) 
				ll.findViewById(R.id.ll_sm_card_container);
		List<ServingMessageMaterial> materials = delegateCard.getMaterials();
		int count = materials.size();
		// The first material serves as the single item, and in the list layout as the header.
		ServingMessageMaterial material = materials.get(0);
		int materialType = delegateCard.getMaterialType();
		
		if (materialType == 1 || materialType == 3) {
			ViewGroup viewGroupSingle = (ViewGroup) View.inflate(this, 
					R.layout.item_sm_card_highlight_single, null);
			viewGroupSingle.setBackgroundResource(R.drawable.card_round_selector);
			ImageView ivSingle = (ImageView) viewGroupSingle.findViewById(R.id.iv_highlight_single);
			TextView tvSingleTitle = (TextView) viewGroupSingle.findViewById(R.id.tv_highlight_single_title);
			TextView tvSingleCtime = (TextView) viewGroupSingle.findViewById(R.id.tv_highlight_single_time);
			TextView tvSingleSummary = (TextView) viewGroupSingle.findViewById(R.id.tv_highlight_single_summary);
			
			if (materialType == 1) {	//带图
				LoadImageUtil.loadImage(this, material.getCoverUrl(), 
						R.drawable.sm_card_hightlight_default_image, 
						R.drawable.sm_card_hightlight_default_image, ivSingle);
			} else {
				ivSingle.setVisibility(View.GONE);
			}
			
			tvSingleTitle.setText(material.getTitle());
			tvSingleCtime.setText(DatetimeUtil.convertDateTime(delegateCard.getMakeDate()));
			tvSingleSummary.setText(material.getSummary());
			
			llCardContainer.addView(viewGroupSingle);
			// Tags hold the material id, which OnCardItemClickListener appends to the material
			// URL.
			viewGroupSingle.setTag(material.getId());
			viewGroupSingle.setOnClickListener(onCardItemClickListener);
		} else {
			for (int i = 0; i < count; i++) {
				ViewGroup viewGroup = (ViewGroup) View.inflate(this, 
						R.layout.item_sm_card_highlight, null);
				ImageView iv = (ImageView) viewGroup.findViewById(R.id.iv_highlight);
				TextView tvHighlikeTitle = (TextView) viewGroup.findViewById(R.id.tv_highlight);
				ServingMessageMaterial m = materials.get(i);
				View divider = new View(this);
				divider.setBackgroundResource(R.drawable.card_divider_line);

				// Background and divider rules: the header gets the top background and a divider;
				// middle rows get the common background and a divider; the last row gets the
				// bottom background and no divider.
				if (i == 0) {
					viewGroup.setBackgroundResource(R.drawable.card_top_selector);
					LoadImageUtil.loadImage(this, m.getCoverUrl(), 
							R.drawable.sm_card_hightlight_default_image,
							R.drawable.sm_card_hightlight_default_image, iv);
					tvHighlikeTitle.setText(m.getTitle());
					llCardContainer.addView(viewGroup);
					llCardContainer.addView(divider);
					viewGroup.setTag(m.getId());
					viewGroup.setOnClickListener(onCardItemClickListener);
				} else {
					LinearLayout llItem = (LinearLayout) View.inflate(this, 
							R.layout.item_sm_card_normal, null);
					ImageView ivNormal = (ImageView) llItem.findViewById(R.id.iv_card_normal);
					TextView tvNormal = (TextView) llItem.findViewById(R.id.tv_card_normal);
					
					LoadImageUtil.loadImage(this, m.getCoverUrl(), 
							R.drawable.sm_card_normal_default_image, 
							R.drawable.sm_card_normal_default_image, ivNormal);
					tvNormal.setText(m.getTitle());
					llCardContainer.addView(llItem);
					if (i == count - 1) {
						llItem.setBackgroundResource(R.drawable.card_bottom_selector);
					} else {
						llItem.setBackgroundResource(R.drawable.card_common_selector);
						llCardContainer.addView(divider);
					}
					llItem.setTag(m.getId());
					llItem.setOnClickListener(onCardItemClickListener);
				}
			}
		}
		return ll;
	}
	
	/**
	 * Builds a left-side bubble for a service message, using the service's logo and name. When a
	 * card is passed, its msgContent is used as the text instead of the message content.
	 */
	private View genProviderSmRegularView(ServingMessage sm, ServingMessageCard msc) {
		LinearLayout ll = (LinearLayout) View.inflate(this, R.layout.item_pl_list_left, null);
		ImageView ivAvatar = (ImageView) ll.findViewById(R.id.iv_avatar);
		TextView tvBestName = (TextView) ll.findViewById(R.id.tv_name);
		LinearLayout llBackground = (LinearLayout) ll.findViewById(R.id.ll_pl_left);
		LinearLayout llContent = (LinearLayout) 
				View.inflate(this, R.layout.pl_left_content_container, null);
		TextView tv = (TextView) llContent.findViewById(R.id.tv_content);
		BetterHorizontalScrollView hScrollView = (BetterHorizontalScrollView) 
				llContent.findViewById(R.id.hs_attach_pic_container);
		LinearLayout llAttachFileContainer = (LinearLayout) 
				llContent.findViewById(R.id.ll_attach_file_container);
		LoadImageUtil.loadImage(this, serving.getLogo(), R.drawable.default_serving_logo,
				R.drawable.default_serving_logo, ivAvatar);
		// Clicking the service avatar does nothing.
		ivAvatar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			}
		});
		tvBestName.setText(serving.getName());
	
		String content = null;
		if (msc == null) {
			content = sm.getContent();
		} else {
			content = msc.getMsgContent();
		}
		if (StringUtil.isEmpty(content)) {
			tv.setVisibility(View.GONE);
		} else {
			WeiboContentUtil.setServiceContent(this, content, tv);
		}
		// -2 and -1 are LayoutParams WRAP_CONTENT and MATCH_PARENT. Attachments can widen the
		// bubble or stretch it to full width.
		int contentWidth = -2;

		int attachPicCount = sm.getAttachPics().size();
		if (attachPicCount > 0) {
			hScrollView.setVisibility(View.VISIBLE);
			this.setAttachPicView(hScrollView, sm);
			int attachPicSize = getResources().getDimensionPixelSize(R.dimen.attach_pic_size);
			// Width of the picture strip: the first picture plus (size + 3dp) for each further
			// one, plus 12dp of padding. With size 80px, 3 pictures and density 1, that is 80 +
			// 2×83 + 12 = 258. The text estimate is 12dp + 16dp per trimmed character (92 for 5
			// characters), so 258 wins. It turns into MATCH_PARENT if it exceeds the screen width
			// minus 113dp.
			int attachPicContainerWidth = attachPicSize + 
					(attachPicCount - 1) * 
					(attachPicSize + DensityUtil.dip2px(this, 3))
					+ DensityUtil.dip2px(this, 12);
			contentWidth = DensityUtil.dip2px(this, 12 + 16 * (content == null ? 0 : content.trim().length()));
			contentWidth = attachPicContainerWidth > contentWidth ? 
					attachPicContainerWidth : contentWidth;
			int wrap = App.getScreenWidth() - DensityUtil.dip2px(this, 113); 
			if (contentWidth > wrap) {
				contentWidth = -1;
			}
		} else {
			hScrollView.setVisibility(View.GONE);
		}

		int attachFileCount = sm.getAttachFiles().size();
		if (attachFileCount > 0) {
			llAttachFileContainer.setVisibility(View.VISIBLE);
			this.setAttachFileView(llAttachFileContainer, sm.getAttachFiles());
			// File rows always take the full width.
			contentWidth = -1;
		} else {
			llAttachFileContainer.setVisibility(View.GONE);
		}
		
		//小模板链接
		AttachTinyLink attachTinyLink = sm.getAttachTinyLink();
		// A tiny link hides the plain text and shows a link block, which opens through
		// onClickTinyLink. It also forces full width.
		if (attachTinyLink != null) {
			tv.setVisibility(View.GONE);
			LinearLayout tinyLinkContainer = (LinearLayout) 
					llContent.findViewById(R.id.ll_tiny_link);
			TextView tvTintLinkTitle = (TextView) 
					tinyLinkContainer.findViewById(R.id.tv_tiny_link_title);
			TextView tvTinkLinkContent = (TextView) 
					tinyLinkContainer.findViewById(R.id.tv_tiny_link_content);
			ImageView ivTinyLinkIcon = (ImageView) 
					tinyLinkContainer.findViewById(R.id.iv_tiny_link_icon);
			
			attachTinyLink = sm.getAttachTinyLink();
			tvTintLinkTitle.setText(attachTinyLink.getTitle());
			tvTinkLinkContent.setText(attachTinyLink.getContent());
			LoadImageUtil.loadImage(this, attachTinyLink.getThumbUrl(), R.drawable.default_attach_image,
					R.drawable.default_attach_image, ivTinyLinkIcon);
			tinyLinkContainer.setTag(attachTinyLink);
			tinyLinkContainer.setOnClickListener(onClickTinyLink);
			contentWidth = -1;
		}
		
		llContent.setLayoutParams(
				new android.widget.LinearLayout.LayoutParams(contentWidth, -2));
		llBackground.addView(llContent);  
		
		return ll;
	}

	private void genProviderSmView(int action, ServingMessage sm) {
		List<ServingMessageCard> cardList = sm.getCards();
		// A transaction card takes priority: when present, it is the only thing shown for this
		// message, with margins on all sides.
		ServingMessageTransactionCard transactionCard = sm.getServingMessageTransactionCard();
		if (transactionCard != null) {
			View smTransactionView = View.inflate(this, R.layout.item_serving_message_transaction_card, null);
			TextView transactionTitle = (TextView) smTransactionView.findViewById(R.id.tv_title);
			transactionTitle.setText(transactionCard.getTitle());
			
			TextView transactionCtime = (TextView) smTransactionView.findViewById(R.id.tv_ctime);
			String time = DatetimeUtil.toTimeString(transactionCard.getCtime(), "MM-dd HH:mm");
			transactionCtime.setText(time);
			
			TextView transactionMoney = (TextView) smTransactionView.findViewById(R.id.tv_money);
			// The amount is shown after a currency sign; the time uses the "MM-dd HH:mm" pattern.
			transactionMoney.setText("￥" + transactionCard.getMoney());
			
			TextView transactionDetil = (TextView) smTransactionView.findViewById(R.id.tv_detail);
			transactionDetil.setText(transactionCard.getTransactinDetailDisplayString());
			
			android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			int p = getResources().getDimensionPixelSize(R.dimen.double_common_margin);
			params.setMargins(p, p, p, p);

			
			LinearLayout transactionDetilContainer = (LinearLayout) smTransactionView.findViewById(R.id.ll_state);
			transactionDetilContainer.setTag(transactionCard);
			// Tapping the state area opens the card's relevancy URL through onClickShowDetail.
			transactionDetilContainer.setOnClickListener(onClickShowDetail);
			
			View timeView = View.inflate(this, R.layout.pl_msg_time_view, null);
			TextView tvTime = (TextView) timeView.findViewById(R.id.tv_time);
			tvTime.setText(DatetimeUtil.convertDateTime(sm.getMakeDate()));

			if (action == LOAD_INIT || action == LOAD_UNREAD) {
				llContainer.addView(smTransactionView, params);
				llContainer.addView(timeView);
			} else {
				llContainer.addView(timeView, 0);
				llContainer.addView(smTransactionView, 0, params);
			}
			return;
		}
		
		
		// Without cards, the message becomes one regular bubble. With cards, each card becomes its
		// own [bubble, time] pair, all with the message's time.
		if (cardList == null || cardList.size() == 0) {
			View newChild = genProviderSmRegularView(sm, null);
			View timeView = View.inflate(this, R.layout.pl_msg_time_view, null);
			TextView tvTime = (TextView) timeView.findViewById(R.id.tv_time);
			tvTime.setText(DatetimeUtil.convertDateTime(sm.getMakeDate()));

			if (action == LOAD_INIT || action == LOAD_UNREAD) {
				llContainer.addView(newChild);
				llContainer.addView(timeView);
			} else {
				llContainer.addView(timeView, 0);
				llContainer.addView(newChild, 0);
			}
		} else {
			for (ServingMessageCard msc : cardList) {
				int type = msc.getMsgType();
				View newChild = null;
				View timeView = View.inflate(this, R.layout.pl_msg_time_view, null);
				TextView tvTime = (TextView) timeView.findViewById(R.id.tv_time);
				tvTime.setText(DatetimeUtil.convertDateTime(sm.getMakeDate()));

				// Type 1 is drawn as a text bubble and type 5 as an article card. Any other type
				// returns at once, so cards after it in the list are not rendered.
				if (type == 1) {
					newChild = genProviderSmRegularView(sm, msc);
				} else if (type == 5) {
					newChild = genProviderSmCardView(msc);
				}else {
					return ;
				}

				if (action == LOAD_INIT || action == LOAD_UNREAD) {
					llContainer.addView(newChild);
					llContainer.addView(timeView);
				} else {
					llContainer.addView(timeView, 0);
					llContainer.addView(newChild, 0);
				}
			}
		}

	}
	
	
	/**
	 * Builds a right-side bubble for one of the user's own messages, and tags it with the message
	 * so updateUserSmItemToServingMessageListView can find it later.
	 */
	private View genUserSmView(ServingMessage sm) {
		LinearLayout ll = (LinearLayout) View.inflate(this, R.layout.item_pl_list_right, null);
		ImageView ivAvatar = (ImageView) ll.findViewById(R.id.iv_avatar);
		LinearLayout llBackground = (LinearLayout) ll.findViewById(R.id.ll_pl_right);
		LinearLayout llContent = (LinearLayout) View.inflate(this, R.layout.pl_right_content_container, null);
		ProgressBar prgSending = (ProgressBar) llContent.findViewById(R.id.prg_sending_pl);
		ImageView ivSendFailuer = (ImageView) llContent.findViewById(R.id.iv_send_failuer);
		int sendSatus = sm.getSendStatus();
		// Status 2 shows the progress spinner. Status 1 shows a failure icon, and tapping it
		// resends through onSendingNGListener. Status 0 makes both INVISIBLE, so the bubble keeps
		// the same layout space.
		if (sendSatus == 2) {	//正在发送
			prgSending.setVisibility(View.VISIBLE);
			ivSendFailuer.setVisibility(View.GONE);
		} else if (sendSatus == 1) {	//发送失败
			prgSending.setVisibility(View.GONE);
			ivSendFailuer.setVisibility(View.VISIBLE);
			ivSendFailuer.setTag(R.integer.global_image_tag_one, sm);
			ivSendFailuer.setOnClickListener(onSendingNGListener);
		} else if (sendSatus == 0) {
			prgSending.setVisibility(View.INVISIBLE);
			ivSendFailuer.setVisibility(View.INVISIBLE);
		}

		TextView tv = (TextView) llContent.findViewById(R.id.tv_content);
		BetterHorizontalScrollView hScrollView = (BetterHorizontalScrollView) llContent
				.findViewById(R.id.hs_attach_pic_container);
		LinearLayout llAttachFileContainer = 
				(LinearLayout) llContent.findViewById(R.id.ll_attach_file_container);
		
		LoadImageUtil.loadImage(this, sm.getMakerFace(), R.drawable.default_avatar, R.drawable.default_avatar, ivAvatar);
		ivAvatar.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The avatar opens the sender's profile.
				CommonOperation.showUserInfo(sm.getMaker(), ServingMessageActivity.this);
			}
		});

		String content = sm.getContent();
		//如果内容为null，或者内容为[图片]，则直接将其隐藏
		if (StringUtil.isEmpty(content) || content.equals(getString(R.string.pic))) {
			tv.setVisibility(View.GONE);
		} else {
			tv.setText(content);
		}
		int contentWidth = -2;
		
		int attachPicCount = sm.getAttachPics().size();
		if (attachPicCount > 0) {
			hScrollView.setVisibility(View.VISIBLE);
			this.setAttachPicView(hScrollView, sm);
			int attachPicSize = getResources().getDimensionPixelSize(R.dimen.attach_pic_size);
			// Same sizing as the service bubble with wider allowances: 40dp padding, a 40dp text
			// base, and a limit of the screen width minus 66dp.
			int attachPicContainerWidth = attachPicSize + 
					(attachPicCount - 1) * 
					(attachPicSize + DensityUtil.dip2px(this, 3))
					+ DensityUtil.dip2px(this, 40);
			contentWidth = DensityUtil.dip2px(this, 28 +12 + 16 * (content == null ? 0 : content.trim().length()));
			contentWidth = attachPicContainerWidth > contentWidth ? 
					attachPicContainerWidth : contentWidth;
			int wrap = App.getScreenWidth() - DensityUtil.dip2px(App.getAppContext(), 66); 
			if (contentWidth > wrap) {
				contentWidth = -1;
			}
		} else {
			hScrollView.setVisibility(View.GONE);
		}
		

		int attachFileCount = sm.getAttachFiles().size();
		if (attachFileCount > 0) {
			llAttachFileContainer.setVisibility(View.VISIBLE);
			this.setAttachFileView(llAttachFileContainer, sm.getAttachFiles());
			contentWidth = -1;
		} else {
			llAttachFileContainer.setVisibility(View.GONE);
		}

		llContent.setLayoutParams(
				new android.widget.LinearLayout.LayoutParams(contentWidth, -2));
		llBackground.addView(llContent);  
		ll.setTag(TAG_SERVING_MESSAGE_OBJECT, sm);

		return ll;
	}

	/**
	 * Fills the horizontal strip with one thumbnail per attached picture. Each thumbnail shows the
	 * default image until LoadImageUtil replaces it.
	 */
	private void setAttachPicView(View hScrollView, ServingMessage sm) {
		ArrayList<AttachPic> attachPics = sm.getAttachPics();
		LinearLayout llContainer = (LinearLayout) 
				hScrollView.findViewById(R.id.ll_attach_pic_cotainer);
		llContainer.removeAllViews();
		android.widget.LinearLayout.LayoutParams picParams = 
				new android.widget.LinearLayout.LayoutParams(
						ImageZoomUtil.ATTACH_PIC_MAX_SIZE, ImageZoomUtil.ATTACH_PIC_MAX_SIZE);
		// Every thumbnail after the first gets a 3dp left margin; the first gets none.
		picParams.setMargins(DensityUtil.dip2px(this, 3), 0, 0, 0);
		
		android.widget.LinearLayout.LayoutParams singleImageParams = 
				new android.widget.LinearLayout.LayoutParams(
						ImageZoomUtil.ATTACH_PIC_MAX_SIZE, ImageZoomUtil.ATTACH_PIC_MAX_SIZE);
		singleImageParams.setMargins(0, 0, 0, 0);
		
		final int status = sm.getSendStatus();
		int picCount = attachPics.size();
		for (int i = 0; i < picCount; i++) {
			ImageView iv = new ImageView(this);
			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			iv.setFocusable(false);
			// Each thumbnail carries its index and the full picture list, so the browser can open
			// at the tapped picture.
			iv.setTag(ATTACH_PIC_INDEX_TAG, i);
			iv.setTag(ATTACH_PIC_LISTENER_TAG, attachPics);
			//未发送成功则不添加点击事件
			if (status == 0) {
				iv.setOnClickListener(onAttachPicClickListener);
			} else {
				iv.setOnClickListener(null);
			}
			iv.setImageResource(R.drawable.default_attach_image);
			if (i == 0) {
				llContainer.addView(iv, singleImageParams);
			} else {
				llContainer.addView(iv, picParams);
			}
			LoadImageUtil.loadImage(this, attachPics.get(i).getThumbUrl(),
					R.drawable.default_attach_image,
					R.drawable.default_attach_image, iv);
		}
	}
	

	/**
	 * Adds one row per attached file, with its name and formatted size. A tap opens the file
	 * through CommonOperation.
	 */
	private void setAttachFileView(LinearLayout llAttachFileContainer, List<AttachFile> attachFiles) {
		View.OnClickListener onAttachFileClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CommonOperation.openAttachFile(ServingMessageActivity.this, (AttachFile) v.getTag());
			}
		};
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
		for (AttachFile af : attachFiles) {
			View ll = View.inflate(this, R.layout.item_attach_file_in_message, null);
			TextView tvName = (TextView) ll.findViewById(R.id.tv_file_name);
			TextView tvSize = (TextView) ll.findViewById(R.id.tv_file_size);
			tvName.setText(af.getName());
			tvSize.setText(FileUtil.getFileSizeString(af.getSize()));
			ll.setTag(af);
			ll.setOnClickListener(onAttachFileClickListener);
			llAttachFileContainer.addView(ll, params);
		}
	}

	/**
	 * Click handlers shared by all generated views. Each one reads its data from the clicked
	 * view's tag.
	 */
	private OnCardItemClickListener onCardItemClickListener = new OnCardItemClickListener();
	private View.OnClickListener onClickTinyLink = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Opens the tiny link in the in-app WebActivity, with its URL and title.
			AttachTinyLink attachTinyLink = (AttachTinyLink) v.getTag();
			Intent intent = new Intent(ServingMessageActivity.this, WebActivity.class);
			intent.putExtra("url", attachTinyLink.getUrl());
			intent.putExtra("title", attachTinyLink.getTitle());
			startActivity(intent);
		}
	};

	private View.OnClickListener onClickShowDetail = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ServingMessageTransactionCard card = (ServingMessageTransactionCard) v.getTag();
			SCWebUtil.openWeb(ServingMessageActivity.this, card.getRelevancy(), card.getTitle());
		}
	};
	
	private View.OnClickListener onSendingNGListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The failed message was stored under global_image_tag_one in genUserSmView, and it is
			// republished as it is.
			ServingMessage loseSm = (ServingMessage) v.getTag(R.integer.global_image_tag_one);
			publishHelper.publish(loseSm);
		}
	};

	private View.OnClickListener onAttachPicClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(ServingMessageActivity.this, ImageBrowserActivity.class);
			// Reads the two tags set in setAttachPicView and opens ImageBrowserActivity at the
			// tapped index.
			intent.putExtra("index", (Integer) v.getTag(ATTACH_PIC_INDEX_TAG));
			intent.putExtra("pics", (ArrayList<AttachPic>) v.getTag(ATTACH_PIC_LISTENER_TAG));
			ServingMessageActivity.this.startActivity(intent);
		}
	};
	/*
	 * 点击卡片跳转
	 */
	private class OnCardItemClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The tag is a material id boxed as Integer, set in genProviderSmCardView.
			int cardId = (Integer) v.getTag();
			SCWebUtil.openWeb(
					ServingMessageActivity.this, 
					AppConfig.SERVING_MATERIAL_URL + cardId, 
					null);
		}
	}
	
	/**
	 * 父菜单点击事件，显示子菜单或者打开相应菜单
	 *
	 */
	private class OnParentMenuItemClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// A menu with sub-menus opens the popup; a menu without any runs directly through
			// doMenu.
			ServingMenu menu = (ServingMenu) v.getTag();
			List<ServingMenu> subMenus = menu.getSubMenus();
			if (subMenus != null && subMenus.size() > 0) {
				showSubMenuView(v, subMenus);
			} else {
				doMenu(menu);
			}
		}
		
	}

	@Override
	public void onEmojiconBackspaceClicked(View v) {
		// Both emoji callbacks edit edtContent, so the TextWatcher updates the send and plus
		// buttons.
		EmojiconsFragment.backspace(edtContent);
	}

	@Override
	public void onEmojiconClicked(Emojicon emojicon) {
		EmojiconsFragment.input(edtContent, emojicon);
	}
	

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onSelectImageSingleResultEvent(OnSelectImageSingleEvent e) {
		// Results for other requesters are ignored. The temp image list is replaced with the
		// single image and published immediately, with no confirmation step.
		if (requesterId != e.getRequesterId()) {
			return;
		}
		publishHelper.getAddedTempImagelist().clear();
		publishHelper.getAddedTempImagelist().add(e.getImage());
		publishHelper.publish();
	}
	
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onSelectImageMultipleResultEvent(OnSelectImageMultipleEvent e) {
		// Same as the single case, but the whole selection replaces the temp list before it is
		// published.
		if (requesterId != e.getRequesterId()) {
			return;
		}
		publishHelper.getAddedTempImagelist().clear();
		publishHelper.getAddedTempImagelist().addAll(e.getImageList());
		publishHelper.publish();
	}
	
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onInsertOrUpdateServingAndServingMessageEvent(InsertOrUpdateServingAndServingMessageEvent e) {
		Serving serving = e.getServing();
		List<ServingMessage> servingMessageList = e.getServingMessageList();
		if (serving == null) {
			return;
		}
		
		if (!this.serving.equals(serving)) {
			return;
		}
		
		// Keeps the newer Serving object, so later menu actions and drafts use the updated data.
		this.serving = serving;
		//订阅状态发生改变则直接返回到前一个界面
		if (!this.serving.isSubscribed()) {
			finish();
			return;
		}
		
		//服务界面信息发生改变
		if (e.isServingParamsHasChanged()) {
			tvHeaderCenter.setText(this.serving.getName());
			List<ServingMenu> menus = this.serving.getServingMenus();
			if (menus != null && menus.size() > 0) {	//默认展示目录菜单
				llOperationModeSwitcher.setVisibility(View.VISIBLE);
				llOperationModeSwitcher.setOnClickListener(this);
				llMenuOperation.setVisibility(View.VISIBLE);
				llChatOperation.setVisibility(View.GONE);
				
				initOrUpdateParentMenuView();
			} else {	//默认展示交互班
				llOperationModeSwitcher.setVisibility(View.GONE);
				llMenuOperation.setVisibility(View.GONE);
				llChatOperation.setVisibility(View.VISIBLE);
			}
		}
		
		if (servingMessageList == null) {
			return;
		}
		
		// The user's own messages that are already shown are updated in place and removed from the
		// incoming list, so they are not appended twice. What remains is appended at the bottom.
		Iterator<ServingMessage> iterator = servingMessageList.iterator();
		while (iterator.hasNext()) {
			ServingMessage serMessage = iterator.next();
			if (serMessage.getType() == 0 && servingMsgList.indexOf(serMessage) != -1) {
				updateUserSmItemToServingMessageListView(serMessage);
				iterator.remove();
			}
		}
		addItemToServingMessageListView((ArrayList<ServingMessage>)servingMessageList);
	}
}
