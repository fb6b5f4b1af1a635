/*
 * Shows a single weibo in full: its author, content, pictures and videos, audio, attached files,
 * any transpond it carries, and three tabs for transponds, comments and likes. Each tab has its
 * own list view and adapter. onCreate reads a serialized Weibo from the launching intent, binds
 * views in initView and fills them in init. A posted runnable then records the scroll view's Y
 * position and opens the comment tab. While scrolling, a sticky copy of the tab bar appears once
 * the inline bar reaches that Y, and both bars are kept in step. Like toggles, activity results
 * and EventBus events update the model, the DAO and the shared lists in place.
 */
package com.talnetec.ixvaren.ui.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ixvaren.android.utils.DensityUtil;
import cn.ixvaren.android.utils.image.load.LoadImageUtil;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;
import cn.ixvaren.java.utils.DatetimeUtil;

import com.talnetec.ixvaren.AppConfig;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.WeiboBiz;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.local.data.WeiboDao;
import com.talnetec.ixvaren.model.AttachAudio;
import com.talnetec.ixvaren.model.AttachFile;
import com.talnetec.ixvaren.model.AttachPic;
import com.talnetec.ixvaren.model.AttachVideo;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.Comment;
import com.talnetec.ixvaren.model.SharedSource;
import com.talnetec.ixvaren.model.SupplyDemand;
import com.talnetec.ixvaren.model.Weibo;
import com.talnetec.ixvaren.ui.BaseSensorHeaderActivity;
import com.talnetec.ixvaren.ui.home.action.TranspondWeiboAdapter;
import com.talnetec.ixvaren.ui.home.action.TranspondWeiboListView;
import com.talnetec.ixvaren.ui.home.action.WeiboCommentAdapter;
import com.talnetec.ixvaren.ui.home.action.WeiboCommentListView;
import com.talnetec.ixvaren.ui.home.action.WeiboDetailScrollView;
import com.talnetec.ixvaren.ui.home.action.WeiboLikedUserAdapter;
import com.talnetec.ixvaren.ui.home.action.WeiboLikedUserListView;
import com.talnetec.ixvaren.ui.home.action.RefreshableListView;
import com.talnetec.ixvaren.ui.home.app.live.PlayVideoActivity;
import com.talnetec.ixvaren.ui.home.app.supply_demand.SupplyDemandDetailActivity;
import com.talnetec.ixvaren.ui.home.event.InsertOrUpdateCommentEvent;
import com.talnetec.ixvaren.ui.home.event.InsertOrUpdateWeiboEvent;
import com.talnetec.ixvaren.ui.home.event.TransferWeiboEvent;
import com.talnetec.ixvaren.ui.listview.RotatableImageView;
import com.talnetec.ixvaren.ui.my.UserInfoActivity;
import com.talnetec.ixvaren.ui.web.SCWebUtil;
import com.talnetec.ixvaren.util.CommonOperation;
import com.talnetec.ixvaren.util.WeiboMoreOperationUtil;
import com.talnetec.ixvaren.util.audio.ZYAudio;
import com.talnetec.ixvaren.util.audio.ZYAudioPlayer;
import com.talnetec.ixvaren.util.ui.ImageBrowserActivity;
import com.talnetec.ixvaren.util.ui.WebActivity;
import com.talnetec.ixvaren.util.ui.WeiboContentUtil;
import com.talnetec.ixvaren.util.ui.image.ImageZoomUtil;
import com.talnetec.ixvaren.widget.AudioPlayingImageView;
import com.talnetec.ixvaren.widget.BetterHorizontalScrollView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The activity registers itself as both scroll listeners in initView, so scroll callbacks only
 * arrive when that method has run.
 */
public class WeiboDetailActivity extends BaseSensorHeaderActivity implements
		WeiboDetailScrollView.OnScrollingListener, WeiboDetailScrollView.onScrolledToBottomListener {
	/**
	 * This is a string resource id used as a key for View.setTag(int, Object). That method needs
	 * ids defined in the app's resources, so an existing string id serves as the key.
	 */
	public static final int ATTACH_PIC_INDEX_TAG = R.string.convertview_viewholder_tag;

	public static final int ATTACH_PIC_LISTENER_TAG = R.string.convertview_clicklistener_tag;

	/**
	 * This is the main weibo, read from the intent. It can later be replaced by
	 * onTransferWeiboEvent and onInsertOrUpdateWeiboEvent. It stays null when only a weibo_id was
	 * passed.
	 */
	private Weibo weibo;
	private TextView tvTranspondTab;
	private TextView tvCommentTab;
	private TextView tvLikeTab;
	private TextView tvTranspondTabInSticky;
	private TextView tvCommentTabInSticky;
	private TextView tvLikeTabInSticky;
	/**
	 * These hold the tab chosen in the inline bar and its twin in the sticky bar, so switchView
	 * can deselect both when switching.
	 */
	private TextView curSelectedTabView;
	private TextView curSelectedTabViewInSticky;
	/**
	 * Zero means no tab has been selected yet. switchView uses this to skip its reset and
	 * repeat-click handling on the first call.
	 */
	private int curSelectedTabViewId;
	private LinearLayout llTabContainer;

	private LinearLayout llSticky;

	/**
	 * This is the adapter paired with curDisplayedListView. It is attached only if that list has
	 * no adapter yet.
	 */
	private BaseAdapter curAdapter;

	private WeiboCommentAdapter commentAdapter;

	private LinearLayout curDisplayedContentView;

	private WeiboCommentListView lvComment;

	private TranspondWeiboAdapter transpondAdapter;

	private TranspondWeiboListView lvTranspond;

	private WeiboLikedUserAdapter likeAdapter;

	private RefreshableListView curDisplayedListView;

	private LinearLayout llCommentContent;

	private LinearLayout llTranspondContent;

	private LinearLayout llLikeContent;

	private WeiboLikedUserListView lvLike;

	private WeiboDetailScrollView scrollView;

	/**
	 * It stays 0 until the posted runnable in onCreate runs. onScrolling compares the tab bar's
	 * current Y against it.
	 */
	private int stickyTabHeaderIndex; // 这是stickyTabHeader在Y轴的位置，在onCreate中通过scrollView.post记录

	/**
	 * This buffer is reused by every onScrolling call, so no array is allocated per scroll event.
	 */
	private int[] tabLocation = new int[2];

	/**
	 * The transpond, comment and like lists are backed by their adapters. Event handlers and
	 * onActivityResult change them in place and then call notifyDataSetChanged.
	 */
	private List<BaseModel> transpondWeiboList = new ArrayList<BaseModel>();

	private List<BaseModel> commentList = new ArrayList<BaseModel>();

	private List<BaseModel> likeUserList = new ArrayList<BaseModel>();

	private ImageView ivLike;

	/**
	 * Each like toggle builds a new task and overwrites this reference.
	 */
	private BizDataAsyncTask<Void> likeTask;

	/**
	 * Defaults to -1 when the intent has no group_id. It is only passed on to the more-operations
	 * dialog.
	 */
	private int groupId = -1;

	/**
	 * Shared DAO used to save locally changed counts and like state.
	 */
	private WeiboDao weiboDao = WeiboDao.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_weibo_detail);
		setHeaderCenterTextRes(R.string.weibo_body);
		setHeaderRightTextRes(R.string.more);

		Intent intent = getIntent();
		// Views are bound only when a full weibo object arrives. With just an id, initView never
		// runs, so scrollView stays unassigned and the post below is skipped.
		if (intent.hasExtra("weibo")) {
			weibo = (Weibo) intent.getSerializableExtra("weibo");

			// A missing group_id keeps the -1 default.
			groupId = intent.getIntExtra("group_id", -1);

			// 必须等数据获取完再初始化界面
			initView();
			// init reads views bound in initView, such as ivLike and the tab TextViews, so it must
			// run second.
			init();
		} else if (intent.hasExtra("weibo_id")) {
			// 只传入weibo_id时不初始化界面
		}

		if (scrollView == null) {
			return;
		}

		// Posting defers the work until after layout, so getLocationOnScreen returns the real Y
		// instead of 0. This runnable also picks the first tab, so no list is shown until it has
		// run.
		scrollView.post(new Runnable() {
			@Override
			public void run() {
				// 记录stickyTabHeader的位置
				int[] location = new int[2];
				scrollView.getLocationOnScreen(location);
				stickyTabHeaderIndex = location[1];

				// 为初始tabId赋值并且加载评论数据
				switchView(R.id.tv_comment_tab);
			}
		});

	}

	/**
	 * Binds the tab bars, the content panels and the list views, and gives each list view and
	 * adapter the same weibo. Adapters wrap the shared lists but are not attached here; switchView
	 * attaches them when their tab is first shown.
	 */
	private void initView() {
		llTabContainer = (LinearLayout) findViewById(R.id.ll_tab_container);
		// scrollView being non-null is what onCreate checks to know the views were bound.
		scrollView = (WeiboDetailScrollView) findViewById(R.id.scroll_view);
		scrollView.setOnScrollingListener(this);
		scrollView.setOnScrolledToBottomListener(this);

		// 转发，评论，赞导航条
		tvTranspondTab = (TextView) llTabContainer
				.findViewById(R.id.tv_transpond_tab);
		tvCommentTab = (TextView) llTabContainer
				.findViewById(R.id.tv_comment_tab);
		tvLikeTab = (TextView) llTabContainer.findViewById(R.id.tv_like_tab);

		// sticky tab
		llSticky = (LinearLayout) findViewById(R.id.ll_sticky);
		tvTranspondTabInSticky = (TextView) llSticky
				.findViewById(R.id.tv_sticky_transpond_tab);
		tvCommentTabInSticky = (TextView) llSticky
				.findViewById(R.id.tv_sticky_comment_tab);
		tvLikeTabInSticky = (TextView) llSticky
				.findViewById(R.id.tv_sticky_like_tab);

		llTranspondContent = (LinearLayout) findViewById(R.id.ll_transpond);
		llCommentContent = (LinearLayout) findViewById(R.id.ll_comment);
		llLikeContent = (LinearLayout) findViewById(R.id.ll_like);

		lvTranspond = (TranspondWeiboListView) findViewById(R.id.lv_transpond);
		lvTranspond.setWeibo(weibo);
		lvComment = (WeiboCommentListView) findViewById(R.id.lv_comment);
		lvComment.setWeibo(weibo);
		lvLike = (WeiboLikedUserListView) findViewById(R.id.lv_like);
		lvLike.setWeibo(weibo);

		ivLike = (ImageView) findViewById(R.id.iv_like);

		// Each adapter shares its list instance with this activity, so later changes to the list
		// show up after notifyDataSetChanged.
		transpondAdapter = new TranspondWeiboAdapter(transpondWeiboList, this);
		transpondAdapter.setWeibo(weibo);
		commentAdapter = new WeiboCommentAdapter(commentList, this);
		commentAdapter.setWeibo(weibo);
		likeAdapter = new WeiboLikedUserAdapter(likeUserList, this);
		likeAdapter.setWeibo(weibo);
	}

	/**
	 * Fills the header and body from weibo and wires the click targets. It assumes initView has
	 * already bound the tab TextViews and ivLike.
	 */
	private void init() {
		ImageView ivAvatar = (ImageView) findViewById(R.id.iv_avatar);
		LoadImageUtil.loadImage(this, weibo.getUserface(),
				R.drawable.default_avatar, R.drawable.default_avatar, ivAvatar);
		// Avatar clicks go to onClick, which opens the author's profile by uid.
		ivAvatar.setOnClickListener(this);

		TextView tvName = (TextView) findViewById(R.id.tv_name);
		tvName.setText(weibo.getUsername());

		TextView tvTimeAndForm = (TextView) findViewById(R.id.tv_time_and_frome);
		String timestamp = DatetimeUtil.convertDateTime(weibo.getTimestamp());
		// The result is the converted timestamp, two spaces, then the source string.
		timestamp += "  " + weibo.getFromString();
		tvTimeAndForm.setText(timestamp);

		TextView tvContent = (TextView) findViewById(R.id.tv_weibo_content);
		WeiboContentUtil.setWeiboDetailContent(this, weibo, tvContent, false);
		
		Button btnShowDetail = (Button) findViewById(R.id.btn_show_detail);
		
		// With no shared source the button is hidden. Otherwise a non-null Sina URL opens
		// WebActivity, and a null one opens the in-app supply/demand detail.
		final SharedSource sharedSource = weibo.getSharedSource();
		
		if (sharedSource == null) {
			btnShowDetail.setVisibility(View.GONE);
		} else {
			btnShowDetail.setVisibility(View.VISIBLE);
			if (weibo.getSinaWeiboUrl() != null) {
				btnShowDetail.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						Intent intent = new Intent(WeiboDetailActivity.this, WebActivity.class);
						intent.putExtra("url", weibo.getSinaWeiboUrl());
						startActivity(intent);
					}
				});
			}else {
				btnShowDetail.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showDetail(sharedSource.getSourceId(), sharedSource.getSourceType());
					}
				});
			}
		}

		BetterHorizontalScrollView hsAttachPic = (BetterHorizontalScrollView) findViewById(R.id.hs_attach_pic_module);
		// The picture strip is hidden when the weibo carries a transpond, when its transpond was
		// deleted, or when it has neither pictures nor videos.
		if (weibo.getTranspond() != null || weibo.isTransWbHasDel()
				|| (!(weibo.getAttachPics().size() > 0) && !(weibo.getAttachVideos().size() > 0))) {
			hsAttachPic.setVisibility(View.GONE);
		} else {
			hsAttachPic.setVisibility(View.VISIBLE);
			setAttachPicView(hsAttachPic, weibo.getAttachPics(), weibo.getAttachVideos());
		}

		// 展示音频
		ZYAudio audio = weibo.getAudio();
		RelativeLayout rlAudio = (RelativeLayout) findViewById(R.id.rl_audio_module);
		if (audio != null) {
			rlAudio.setVisibility(View.VISIBLE);
			// setVoiceView also sets the layout visible and attaches the shared audio click
			// listener.
			setVoiceView(audio, rlAudio);
		} else {
			rlAudio.setVisibility(View.GONE);
		}

		LinearLayout llAttachFile = (LinearLayout) findViewById(R.id.ll_attach_file_module);
		// 展示附件
		if (weibo.getTranspond() != null || weibo.isTransWbHasDel()
				|| (!(weibo.getAttacheFiles().size() > 0) && !(weibo
						.getAttachAudios().size() > 0))) {
			llAttachFile.setVisibility(View.GONE);
		} else {
			llAttachFile.setVisibility(View.VISIBLE);
			setAttachFileView(llAttachFile, weibo.getAttacheFiles(),
					weibo.getAttachAudios());
		}

		// 展示转发微博
		LinearLayout llTransWeibo = (LinearLayout) findViewById(R.id.ll_trans_weibo_module);
		if (weibo.getTranspond() != null) {
			llTransWeibo.setVisibility(View.VISIBLE);
			// The quoted weibo's own attachments are drawn inside this module by
			// setTranspondWeibo.
			setTranspondWeibo(weibo.getTranspond(), llTransWeibo);
		} else {
			llTransWeibo.setVisibility(View.GONE);
		}

		TextView tvDeletedPrompt = (TextView) findViewById(R.id.tv_trans_wb_has_deleted_prompt);
		if (weibo.isTransWbHasDel()) {
			tvDeletedPrompt.setVisibility(View.VISIBLE);
		} else {
			tvDeletedPrompt.setVisibility(View.GONE);
		}

		findViewById(R.id.ll_wb_action_transpond).setOnClickListener(this);
		findViewById(R.id.ll_wb_action_comment).setOnClickListener(this);
		findViewById(R.id.ll_wb_action_like).setOnClickListener(this);

		// The like icon's selected state mirrors hasLike and is flipped again in changeLikeStatus.
		ivLike.setSelected(weibo.hasLike());

		// Writes the current counts onto both tab bars.
		updateWeiboActionCountViews();

		// Both tab bars send clicks to onClick, which passes the id to switchView.
		tvTranspondTab.setOnClickListener(this);
		tvTranspondTabInSticky.setOnClickListener(this);
		tvCommentTab.setOnClickListener(this);
		tvCommentTabInSticky.setOnClickListener(this);
		tvLikeTab.setOnClickListener(this);
		tvLikeTabInSticky.setOnClickListener(this);
	}

	/**
	 * Three outcomes are possible. On the first call nothing is reset. Clicking the selected tab
	 * again scrolls the bar to the top if the sticky bar is showing, refreshes that list and
	 * returns. Clicking another tab deselects the old tab in both bars and hides its content. The
	 * new id is then mapped to its views, list and adapter.
	 */
	private void switchView(int tabId) {
		if (curSelectedTabViewId != 0) {
			// 判断是不是重复点中同一个tab
			if (curSelectedTabViewId == tabId) {
				// 如果是重复点中，也就是用户一直滑动到了局部的评论列表，然后又点击了评论tab，此时为了方便浏览，应滑动界面，让评论列表处于顶部
				if (llSticky.getVisibility() == View.VISIBLE) {
					// 使整个scrollView滚动，说明sticky已经被显示，也就是在继续向上滑
					scrollView.requestChildFocus(scrollView.getChildAt(0),
							llTabContainer);
				}

				// 刷新列表
				curDisplayedListView.refreshNew();
				return;
			} else {
				// 如果不是重复点中同一个tab，说明要切换tab，因此，不满足上面的条件
				// 还原上次点击的tab的样式
				curSelectedTabView.setSelected(false);
				curSelectedTabViewInSticky.setSelected(false);
				// 隐藏上次点中的tab所对应的content
				curDisplayedContentView.setVisibility(View.GONE);
			}
		}

		// 获取被点击tab的id
		curSelectedTabViewId = tabId;
		// Inline and sticky ids map to the same fields, so clicking either bar selects the same
		// tab in both. For example, tv_sticky_like_tab selects tvLikeTab, llLikeContent and
		// lvLike.
		switch (curSelectedTabViewId) {
		case R.id.tv_transpond_tab:
		case R.id.tv_sticky_transpond_tab:
			curSelectedTabView = tvTranspondTab;
			curSelectedTabViewInSticky = tvTranspondTabInSticky;
			curDisplayedContentView = llTranspondContent;
			curDisplayedListView = lvTranspond;
			curAdapter = transpondAdapter;
			break;
		case R.id.tv_comment_tab:
		case R.id.tv_sticky_comment_tab:
			curSelectedTabView = tvCommentTab;
			curSelectedTabViewInSticky = tvCommentTabInSticky;
			curDisplayedContentView = llCommentContent;
			curDisplayedListView = lvComment;
			curAdapter = commentAdapter;
			break;
		case R.id.tv_like_tab:
		case R.id.tv_sticky_like_tab:
			curSelectedTabView = tvLikeTab;
			curSelectedTabViewInSticky = tvLikeTabInSticky;
			curDisplayedContentView = llLikeContent;
			curDisplayedListView = lvLike;
			curAdapter = likeAdapter;
			break;
		}

		// 设置被点击的tab样式
		curSelectedTabView.setSelected(true);
		curSelectedTabViewInSticky.setSelected(true);
		// 显示被点击tab所对应的content
		curDisplayedContentView.setVisibility(View.VISIBLE);

		// 如果curDisplayedListView还没有adapter，则为绑定一个Adapter
		if (curDisplayedListView.getAdapter() == null) {
			// Attaching the adapter lazily binds each list the first time its tab is shown; after
			// that the adapter stays attached.
			curDisplayedListView.setAdapter(curAdapter);
		}
	}

	// 设置右边更多体系
	@Override
	protected void onClickHeaderRight() {
		
		// When the dialog reports a deletion, the local weibo is marked deleted and the page
		// closes. Other changes are ignored here.
		WeiboMoreOperationUtil.onWeiboChangedListener l = new WeiboMoreOperationUtil.onWeiboChangedListener() {
			
			@Override
			public void onWeiboChanged(Weibo weibo) {
				if (weibo.isDel()) {
					WeiboDetailActivity.this.weibo.setDel(true);
					finish();
				}
			}
		};
		
		// groupId is -1 if the intent had none.
		WeiboMoreOperationUtil.showMoreOperationDialog(this, getSimpleLoadingView(), weibo, l,groupId);
	}

	@Override
	public void onClick(View v) {

		super.onClick(v);

		switch (v.getId()) {
		case R.id.iv_avatar:
			// 打开个人信息
			Intent intent = new Intent(WeiboDetailActivity.this,
					UserInfoActivity.class);
			intent.putExtra("key_user_id", weibo.getUid());
			startActivity(intent);
			break;
		case R.id.ll_wb_action_comment: {
			// 评论
			Intent intent1 = new Intent(this, CreateWeiboActivity.class);
			intent1.putExtra(AppConfig.ActionCode.ACTION_KEY, AppConfig.ActionCode.COMMENT_WEIBO); // 注意传入的是原微博
			intent1.putExtra("data", weibo);
			// The result comes back in onActivityResult under COMMENT_WEIBO and updates the counts
			// and the comment list.
			startActivityForResult(intent1, AppConfig.RequestCode.COMMENT_WEIBO);
			break;
		}
		case R.id.ll_wb_action_like:
			// 喜欢
			changeLikeStatus();
			break;
		case R.id.ll_wb_action_transpond:
			// 转发微博
			Intent intent2 = new Intent(this, CreateWeiboActivity.class);
			intent2.putExtra(AppConfig.ActionCode.ACTION_KEY, AppConfig.ActionCode.TRANSPOND_WEIBO);
			intent2.putExtra("data", weibo);
			// The result comes back in onActivityResult under TRANSPOND_WEIBO, which copies the
			// new counts.
			startActivityForResult(intent2, AppConfig.RequestCode.TRANSPOND_WEIBO);
			break;
		case R.id.tv_comment_tab:
		case R.id.tv_like_tab:
		case R.id.tv_sticky_comment_tab:
		case R.id.tv_sticky_like_tab:
		case R.id.tv_sticky_transpond_tab:
		case R.id.tv_transpond_tab:
			// All six tab ids, inline and sticky, go to switchView.
			switchView(v.getId());
			break;
		}
	}
	
	/**
	 * For supply or demand sources this opens SupplyDemandDetailActivity with the source id and a
	 * matching from value. Any other source type does nothing.
	 */
	private void showDetail(int sourceId,int sourceType) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putInt("id", sourceId);
		switch (sourceType) {
		case Weibo.REL_TYPE_SUPPLY://供应
				
			intent.setClass(WeiboDetailActivity.this, SupplyDemandDetailActivity.class);
			bundle.putInt("from",SupplyDemand.SupplyDemandType.SUPPLY.getVal());
			intent.putExtras(bundle);
			startActivity(intent);
			break;
		case Weibo.REL_TYPE_DEMAND://求助
			
			intent.setClass(WeiboDetailActivity.this, SupplyDemandDetailActivity.class);
			bundle.putInt("from",SupplyDemand.SupplyDemandType.DEMAND.getVal());
			intent.putExtras(bundle);
			startActivity(intent);
		default:
			break;
		}
	}

	/**
	 * 封装附件图片的处理方法。加载图片。
	 */
	private void setAttachPicView(View hsAttachPic,
			ArrayList<AttachPic> attachPics, ArrayList<AttachVideo> attachVideos) {
		// 附加图片容器视图
		LinearLayout llAttachPicContainer = (LinearLayout) hsAttachPic
				.findViewById(R.id.ll_attach_pic_cotainer);
		// The container is cleared first so that a second call does not stack duplicate
		// thumbnails.
		llAttachPicContainer.removeAllViews();
		final LinearLayout.LayoutParams differentLayoutParams = new LinearLayout.LayoutParams(
				ImageZoomUtil.ATTACH_PIC_MAX_SIZE, ImageZoomUtil.ATTACH_PIC_MAX_SIZE);
		differentLayoutParams.setMargins(DensityUtil.dip2px(this, 10), 0, 0, 0);
		// 附加图片
		final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				ImageZoomUtil.ATTACH_PIC_MAX_SIZE, ImageZoomUtil.ATTACH_PIC_MAX_SIZE);
		layoutParams.setMargins(0, 0, 0, 0);
		View view = null;

		// 视频排在前面，图片排在后面，图片在图片集中的下标需减去视频数量
		List<BaseModel> baseModelList = new ArrayList<BaseModel>();
		baseModelList.addAll(attachVideos);
		baseModelList.addAll(attachPics);

		for (int i = 0; i < baseModelList.size(); i++) {
			BaseModel baseModel = baseModelList.get(i);
			if (baseModel instanceof AttachPic) {
				AttachPic attachPic = (AttachPic) baseModel;
				view = new ImageView(this);
				ImageView imageView = (ImageView) view;
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.setFocusable(false);
				// attachPicListener reads this index to open ImageBrowserActivity at the tapped
				// picture.
				imageView.setTag(
						ATTACH_PIC_INDEX_TAG,
						Integer.valueOf(i - attachVideos.size()));
				// 重新定义listener中所用到的图片集对象
				imageView.setTag(ATTACH_PIC_LISTENER_TAG, attachPics);

				LoadImageUtil.loadImage(this, attachPic.getThumbMiddleUrl(),
						R.drawable.default_attach_image,
						R.drawable.default_attach_image, imageView);

				imageView.setOnClickListener(attachPicListener);
			} else if (baseModel instanceof AttachVideo) {
				AttachVideo attachVideo = (AttachVideo) baseModel;
				view = View.inflate(this, R.layout.item_video_in_weibo_list,
						null);
				ImageView imageView = (ImageView) view
						.findViewById(R.id.iv_image);
				LoadImageUtil.loadImage(this, attachVideo.getImageUrl(),
						R.drawable.default_attach_image,
						R.drawable.default_attach_image, imageView);

				view.setTag(attachVideo);
				// A video opens the player only when the weibo has a positive id. Otherwise its
				// click listener is cleared.
				if (weibo.getWeiboId() > 0) {
					view.setOnClickListener(attachVideoListener);
				} else {
					view.setOnClickListener(null);
				}
			}

			// Every child, picture or video, gets the same square ATTACH_PIC_MAX_SIZE box with no
			// margins.
			llAttachPicContainer.addView(view, layoutParams);

		}
	}

	/**
	 * Adds one row for each file and then one for each audio. Rows are appended to whatever the
	 * module already holds.
	 */
	private void setAttachFileView(LinearLayout llAttachFileModule,
			List<AttachFile> attachFiles, List<AttachAudio> attachAudios) {
		for (final AttachFile attachFile : attachFiles) {
			TextView tvAttachFile = (TextView) View.inflate(this,
					R.layout.item_attach_file, null);
			tvAttachFile.setText(attachFile.getName());
			tvAttachFile.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					CommonOperation.openAttachFile(WeiboDetailActivity.this,
							attachFile);
				}
			});
			llAttachFileModule.addView(tvAttachFile);
		}

		for (final AttachAudio attachAudio : attachAudios) {
			TextView tvAttachFile = (TextView) View.inflate(this,
					R.layout.item_attach_file, null);
			tvAttachFile.setText(attachAudio.getName());
			tvAttachFile.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					CommonOperation.openAttachAudio(WeiboDetailActivity.this,
							attachAudio);
				}
			});
			llAttachFileModule.addView(tvAttachFile);
		}
	}

	/**
	 * Fills the quoted weibo's module, reusing setAttachPicView, setVoiceView and
	 * setAttachFileView. Clicks on its text, picture strip or frame open a new detail screen for
	 * the quoted weibo.
	 */
	private void setTranspondWeibo(final Weibo transWeibo,
			LinearLayout llTransWeibo) {
		// 设置转发微博布局监听
		View.OnClickListener onClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// 防止点击textView的clickableSpan之后跳转到微博详情页
				if (!WeiboContentUtil.MyClickableSpan.isWordClicked) {
					Intent intent = new Intent(WeiboDetailActivity.this,
							WeiboDetailActivity.class);
					intent.putExtra("weibo", transWeibo);
					startActivity(intent);
				}
			}
		};
		// 转发微博相关组件
		TextView tvTransWeiboContent = (TextView) llTransWeibo
				.findViewById(R.id.tv_trans_weibo_content);
		BetterHorizontalScrollView hsTransWeiboAttachPic = (BetterHorizontalScrollView) llTransWeibo
				.findViewById(R.id.hs_trans_attach_pic_module);
		// This one is looked up from the activity root rather than from llTransWeibo.
		LinearLayout llTransWeiboAttachFile = (LinearLayout) findViewById(R.id.ll_trans_attach_file_module);

		// 填充转发微博内容
		tvTransWeiboContent.setText(transWeibo.getContent());
		// The last argument is true for the quoted weibo, while init passes false for the main
		// one.
		WeiboContentUtil.setWeiboDetailContent(this, transWeibo, tvTransWeiboContent, true);
		tvTransWeiboContent.setOnClickListener(onClickListener);

		Button btnShowDetail = (Button) findViewById(R.id.btn_trans_show_detail);
		
		final SharedSource sharedSource = transWeibo.getSharedSource();
		
		// The button stays visible for quoted weibos that are not common ones, even without a
		// shared source. In that case showDetail gets the weibo's relevancy and relType.
		if (transWeibo.isCommonWeibo() && sharedSource == null) {
			btnShowDetail.setVisibility(View.GONE);
		}else {
			btnShowDetail.setVisibility(View.VISIBLE);
			if (transWeibo.getSinaWeiboUrl() != null) {
				btnShowDetail.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(WeiboDetailActivity.this, WebActivity.class);
						intent.putExtra("url", transWeibo.getSinaWeiboUrl());
						startActivity(intent);
					}
				});
			}else {
				btnShowDetail.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (sharedSource != null)
							showDetail(sharedSource.getSourceId(), sharedSource.getSourceType());
						else {
							showDetail(transWeibo.getRevelancy(), transWeibo.getRelType());
						}
					}
				});
			}
		}
		if (transWeibo.getAttachPics().size() > 0
				|| transWeibo.getAttachVideos().size() > 0) {
			hsTransWeiboAttachPic.setVisibility(View.VISIBLE);
			setAttachPicView(hsTransWeiboAttachPic,
					transWeibo.getAttachPics(), transWeibo.getAttachVideos());
			// A click on the strip's own area opens the quoted weibo. The thumbnails inside still
			// use their own picture and video listeners.
			hsTransWeiboAttachPic.setOnClickListener(onClickListener);
		} else {
			hsTransWeiboAttachPic.setVisibility(View.GONE);
		}
		
		// 展示音频
		ZYAudio audio = transWeibo.getAudio();
		RelativeLayout rlAudio = (RelativeLayout) findViewById(R.id.rl_trans_audio_module);
		if (audio != null) {
			rlAudio.setVisibility(View.VISIBLE);
			setVoiceView(audio, rlAudio);
		} else {
			rlAudio.setVisibility(View.GONE);
		}

		if (transWeibo.getAttacheFiles().size() > 0
				|| transWeibo.getAttachAudios().size() > 0) {
			llTransWeiboAttachFile.setVisibility(View.VISIBLE);
			setAttachFileView(llTransWeiboAttachFile,
					transWeibo.getAttacheFiles(), transWeibo.getAttachAudios());
		} else {
			llTransWeiboAttachFile.setVisibility(View.GONE);
		}

		llTransWeibo.setOnClickListener(onClickListener);
	}

	/**
	 * The like is applied locally first. hasLike and the count are flipped, saved to the DAO and
	 * shown, and then the server call runs in the background. For example, a liked weibo with 5
	 * likes becomes unliked with 4 and sends unlikeWeibo.
	 */
	private void changeLikeStatus() {
		// The state is captured before flipping, so the task sends the request that matches the
		// user's action, not the new flag.
		final boolean wasLiked = weibo.hasLike();
		
		if (weibo.hasLike()) {
			weibo.setHasLike(false);
			weibo.setLikes(weibo.getLikes() - 1);
		} else {
			weibo.setHasLike(true);
			weibo.setLikes(weibo.getLikes() + 1);
		}
		
		weiboDao.updateOneWeibo(weibo);
		ivLike.setSelected(weibo.hasLike());
		updateWeiboActionCountViews();

		likeTask = new BizDataAsyncTask<Void>() {

			@Override
			protected Void doExecute() throws ZYException, BizFailure {
				if (wasLiked) { // 传递进入该方法时的值
					WeiboBiz.unlikeWeibo(weibo.getWeiboId());
				} else {
					WeiboBiz.likeWeibo(weibo.getWeiboId());
				}
				return null;
			}

			@Override
			protected void onExecuteSucceeded(Void result) {
			}
		};
		likeTask.execute();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both branches expect data to hold the updated Weibo under "weibo" whenever the result
		// code signals success.
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case AppConfig.RequestCode.TRANSPOND_WEIBO:
			// 在转发某个微博后返回信息
			if (resultCode == AppConfig.ResultCode.TRANSPOND_WEIBO_OK) {
				Weibo transWeibo = (Weibo) data
						.getSerializableExtra("weibo");
				// Only the transpond and comment counts are copied. Everything else in the local
				// weibo is kept.
				weibo.setTranspondCount(transWeibo.getTranspondCount());
				weibo.setComment(transWeibo.getComment());
				weiboDao.updateOneWeibo(weibo);

				updateWeiboActionCountViews();
			}
			break;

		case AppConfig.RequestCode.COMMENT_WEIBO:
			// 评论后返回信息
			if (resultCode == AppConfig.ResultCode.COMMENT_WEIBO_OK) {
				Weibo transWeibo = (Weibo) data
						.getSerializableExtra("weibo");
				weibo.setTranspondCount(transWeibo.getTranspondCount());
				weibo.setComment(transWeibo.getComment());
				weiboDao.updateOneWeibo(weibo);

				Comment newComment = (Comment) data
						.getSerializableExtra("comment");
				// 0是为了插入到顶部。
				commentList.add(0, newComment);
				commentAdapter.notifyDataSetChanged();

				updateWeiboActionCountViews();

			}
			break;

		default:
			break;
		}
	}

	@Override
	protected void onPreFinish() {
		super.onPreFinish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
	}

	/**
	 * Builds "count label" for each tab; for example, a transpond count of 3 gives "3 " followed
	 * by the foward string. The same text goes on both the inline and sticky bars so they always
	 * match.
	 */
	private void updateWeiboActionCountViews() {
		String text = weibo.getTranspondCount() + " "
				+ getString(R.string.foward);
		tvTranspondTab.setText(text);
		tvTranspondTabInSticky.setText(text);

		text = weibo.getComment() + " " + getString(R.string.comment);
		tvCommentTab.setText(text);
		tvCommentTabInSticky.setText(text);

		text = weibo.getLikes() + " " + getString(R.string.like);
		tvLikeTab.setText(text);
		tvLikeTabInSticky.setText(text);
	}

	@Override
	public void onScrolling(int l, int t, int oldL, int oldT) {
		// Reads the inline bar's current Y. For example, if stickyTabHeaderIndex is 200 and the
		// bar is at 180, the sticky bar is shown; at 220 it is hidden.
		llTabContainer.getLocationInWindow(tabLocation);

		if (tabLocation[1] <= stickyTabHeaderIndex) {
			// 当llTabContainer的上边缘到达屏幕的上边缘时，显示sticky，否则隐藏它
			// 显示sticky，注意限定条件是到达屏幕的上边缘
			llSticky.setVisibility(View.VISIBLE);
		} else {
			// 隐藏sticky
			llSticky.setVisibility(View.GONE);
		}
	}

	@Override
	public void onScrolledToBottom() {
		// Before the posted runnable picks a tab there is no current list, so the callback does
		// nothing.
		if (curDisplayedListView != null) {
			curDisplayedListView.refreshFooter();
		}
	}

	/**
	 * These string ids are used only as setTag keys. They link the audio layout to its sub-views
	 * and its ZYAudio.
	 */
	private static final int TAG_AUDIO_LOADING_IMAGE_IVEW = R.string.agree;

	private static final int TAG_AUDIO_OBJECT = R.string.about;

	private static final int TAG_PLAYING_IMAGE_VIEW = R.string.all;

	private static final int TAG_START_PLAY_IMAGE_VIEW = R.string.address;

	/**
	 * Stores the audio's sub-views and the ZYAudio as tags on rlAudio, so one shared listener can
	 * serve both the main and quoted audio modules.
	 */
	private void setVoiceView(ZYAudio audio, RelativeLayout rlAudio) {
		ImageView ivStartPlay = (ImageView) rlAudio
				.findViewById(R.id.iv_audio_start_play);
		RotatableImageView ivAudioLoading = (RotatableImageView) rlAudio
				.findViewById(R.id.iv_audio_loading);
		AudioPlayingImageView ivPlaying = (AudioPlayingImageView) rlAudio
				.findViewById(R.id.iv_audio_playing);
		TextView tvDuration = (TextView) rlAudio
				.findViewById(R.id.tv_audio_durantion);

		rlAudio.setVisibility(View.VISIBLE);
		// A duration of 12 displays as 12".
		tvDuration.setText(audio.getDuration() + "\"");

		// 设置图像tag
		rlAudio.setTag(TAG_START_PLAY_IMAGE_VIEW, ivStartPlay);
		rlAudio.setTag(TAG_PLAYING_IMAGE_VIEW, ivPlaying);
		rlAudio.setTag(TAG_AUDIO_LOADING_IMAGE_IVEW, ivAudioLoading);
		// 设置audio的tag
		rlAudio.setTag(TAG_AUDIO_OBJECT, audio);
		// 设置listener
		rlAudio.setOnClickListener(onAudioClicklistener);
	}

	/**
	 * 附加图片的listener
	 */
	View.OnClickListener attachPicListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(WeiboDetailActivity.this,
					ImageBrowserActivity.class);
			// Reads the index and list stored by setAttachPicView. A view without these tags would
			// fail the unboxing or cast.
			int selectedIndex = (Integer) v.getTag(ATTACH_PIC_INDEX_TAG);
			intent.putExtra("index", selectedIndex);
			@SuppressWarnings("unchecked")
			List<AttachPic> attachPics = (ArrayList<AttachPic>) v
					.getTag(ATTACH_PIC_LISTENER_TAG);
			// The cast to ArrayList picks the Serializable putExtra overload.
			intent.putExtra("pics", (ArrayList<AttachPic>) attachPics);
			WeiboDetailActivity.this.startActivity(intent);
		}
	};

	/**
	 * 附加视频的listener
	 */
	View.OnClickListener attachVideoListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag is the AttachVideo set on the inflated video view in setAttachPicView.
			AttachVideo attachVideo = (AttachVideo) v.getTag();
			Intent intent = new Intent(WeiboDetailActivity.this,
					PlayVideoActivity.class);
			intent.putExtra("url", attachVideo.getVideoPlayUrl());
			intent.putExtra("title", attachVideo.getName());
			startActivity(intent);
		}
	};

	/**
	 * 播放视频的listener
	 */
	private View.OnClickListener onVideoClickLis = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// It expects an AttachVideo as the view's plain tag, the same way attachVideoListener
			// does.
			AttachVideo attachVideo = (AttachVideo) v.getTag();
			SCWebUtil.openWeb(WeiboDetailActivity.this,
					attachVideo.getVideoPlayUrl(), null);
		}
	};

	/**
	 * 播放音频的listener
	 */
	private View.OnClickListener onAudioClicklistener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// All four values come from the tags set in setVoiceView.
			ZYAudio audio = (ZYAudio) v.getTag(TAG_AUDIO_OBJECT);
			final ImageView ivStartPlay = (ImageView) v
					.getTag(TAG_START_PLAY_IMAGE_VIEW);
			final AudioPlayingImageView ivPlaying = (AudioPlayingImageView) v
					.getTag(TAG_PLAYING_IMAGE_VIEW);
			final RotatableImageView ivLoading = (RotatableImageView) v
					.getTag(TAG_AUDIO_LOADING_IMAGE_IVEW);
			final AudioPlayingImageView ivPlaying2 = ivPlaying;

			// The player reports status changes through this callback. IDLE shows the play icon,
			// PLAYING shows the playing animation, and LOADING shows the spinner.
			ZYAudioPlayer.getInstance().manageAudio(audio,
					new ZYAudioPlayer.OnAudioStatusChangeListener() {
						@Override
						public void onAudioStatusChange(ZYAudio audio) {

							if (audio.getStatus() == ZYAudio.AudioStatus.IDLE) { // 未曾播放
								ivStartPlay.setVisibility(View.VISIBLE);
								ivPlaying2.hide();
								ivLoading.hideFinishAnim();
							} else if (audio.getStatus() == ZYAudio.AudioStatus.PLAYING) { // 播放中
								ivStartPlay.setVisibility(View.GONE);
								ivPlaying2.show();
								ivLoading.hideFinishAnim();
							} else if (audio.getStatus() == ZYAudio.AudioStatus.LOADING) { // 加载中
								ivStartPlay.setVisibility(View.GONE);
								ivPlaying2.hide();
								ivLoading.showStartAnim();
							}
						}
					});

		}
	};

	@Override
	protected boolean needRegisterEventBus() {
		// Returning true opts this activity into delivery for the @Subscribe handlers below.
		return true;
	}

	/**
	 * MAIN mode delivers on the main thread, so handlers can change views and adapters directly.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onTransferWeiboEvent(TransferWeiboEvent event) {
		// Only the field is replaced. Adapters, list views and displayed text keep what they
		// already had.
		weibo = event.getWeibo();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onInsertOrUpdateWeiboEvent(InsertOrUpdateWeiboEvent event) {
		Weibo weibo = event.getWeibo();
		// A null transpondAdapter means initView never ran, which happens on an id-only launch.
		// Returning early also avoids calling equals on a null this.weibo.
		if (weibo == null || transpondAdapter == null) {
			return;
		}

		// Matching relies on Weibo.equals. A deleted main weibo closes the page; otherwise the new
		// object replaces the field and the counts are redrawn.
		if (this.weibo.equals(weibo)) { // 微博是主微博
			if (weibo.isDel()) { // 主微博被删除
				finish(); // 关闭本页
			} else {
				this.weibo = weibo;
				updateWeiboActionCountViews();
			}
		} else if (weibo.getTranspondId() == this.weibo.getWeiboId()) { // 微博是本微博的transpond
			int index = transpondWeiboList.indexOf(weibo);
			if (weibo.isDel()) {
				if (index != -1) {
					transpondWeiboList.remove(index);
				}
			} else {
				if (index == -1) { // 没有这个transpond
					transpondWeiboList.add(0, weibo);
				} else {
					transpondWeiboList.set(index, weibo);
				}
			}
			transpondAdapter.notifyDataSetChanged();
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onInsertOrUpdateCommentEvent(InsertOrUpdateCommentEvent event) {
		Comment comment = event.getComment();
		if (comment == null || commentAdapter == null) {
			return;
		}

		// Comments on other weibos are ignored.
		if (comment.getWeiboId() != weibo.getWeiboId()) {
			return;
		}

		int index = commentList.indexOf(comment);

		// Deleted comments are removed if present, new ones go to the top, and existing ones are
		// replaced. indexOf relies on Comment.equals.
		if (comment.HasDel()) {
			if (index != -1) {
				commentList.remove(index);
			}
		} else {
			if (index == -1) { // 没有这个comment
				commentList.add(0, comment);
			} else {
				commentList.set(index, comment);
			}
		}

		commentAdapter.notifyDataSetChanged();
	}

}
