/*
 * Binds a list of Weibo posts to two row layouts, a plain post row and a card row, choosing by
 * whether the post carries a CardWeibo. getView reuses rows through a ViewHolder kept as a view
 * tag, then fills the sub-views through the set…View helpers. Most clickable views get the post
 * under tag R.integer.tag1, and shared listeners read it back to open detail, compose, video or
 * image screens, toggle a like, or mark a card read. Marking a card read moves it among the read
 * items. Like changes, menu actions and audio player status changes all end in
 * notifyDataSetChanged so the rows redraw.
 */
package com.talnetec.ixvaren.ui.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ixvaren.android.utils.PromptOkCancel;
import cn.ixvaren.android.utils.image.load.LoadImageUtil;
import cn.ixvaren.android.view.loadingview.impl.SimpleLoadingView;
import cn.ixvaren.android.view.ninegrid.NineGridView;
import cn.ixvaren.android.view.ninegrid.NineGridViewAdapter;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;
import cn.ixvaren.java.utils.DatetimeUtil;
import cn.ixvaren.java.utils.StringUtil;

import com.talnetec.ixvaren.AppConfig;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.adapter.ZYAdapter;
import com.talnetec.ixvaren.api.biz.WeiboBiz;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.local.data.WeiboDao;
import com.talnetec.ixvaren.model.AttachPic;
import com.talnetec.ixvaren.model.AttachVideo;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.CardWeibo;
import com.talnetec.ixvaren.model.SharedSource;
import com.talnetec.ixvaren.model.SupplyDemand;
import com.talnetec.ixvaren.model.Weibo;
import com.talnetec.ixvaren.ui.BaseActivity;
import com.talnetec.ixvaren.ui.fragment.BaseFragment;
import com.talnetec.ixvaren.ui.home.app.live.PlayVideoActivity;
import com.talnetec.ixvaren.ui.home.app.supply_demand.SupplyDemandDetailActivity;
import com.talnetec.ixvaren.ui.listview.RotatableImageView;
import com.talnetec.ixvaren.util.CommonOperation;
import com.talnetec.ixvaren.util.WeiboMoreOperationUtil;
import com.talnetec.ixvaren.util.audio.ZYAudio;
import com.talnetec.ixvaren.util.audio.ZYAudioPlayer;
import com.talnetec.ixvaren.util.ui.ImageBrowserActivity;
import com.talnetec.ixvaren.util.ui.WeiboContentUtil;
import com.talnetec.ixvaren.widget.AudioPlayingImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * 微博适配器
 * 
 */
public class HomeAdapter1 extends ZYAdapter {
	// 微博有两种类型：普通微博和卡片微博

	private static final int TYPE_CARD = 1;
	/**
	 * The two type values must stay in the range 0 to getViewTypeCount() - 1, because ListView
	 * uses them as indexes into its recycle pools.
	 */
	private static final int TYPE_COMMEN = 0;

	/**
	 * With a fragment, the loading view for setRead and the more-actions dialog comes from
	 * baseFragment.getWaitView().
	 */
	public HomeAdapter1(List<BaseModel> baseModelList, BaseFragment fragment) {
		super(baseModelList, fragment);
	}

	/**
	 * Without a fragment, setRead and the more-actions dialog cast this context to BaseActivity,
	 * and showDetail and several listeners cast it to Activity. The context passed here must
	 * therefore be a BaseActivity for those paths to work.
	 */
	public HomeAdapter1(List<BaseModel> baseModelList, Context context) {
		super(baseModelList, context);
	}

	@Override
	public int getViewTypeCount() {
		// This must match the number of distinct values getItemViewType can return, which is
		// TYPE_COMMEN and TYPE_CARD.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Every element of baseModelList is assumed to be a Weibo. Any other BaseModel subtype
		// would fail this cast.
		Weibo weibo = (Weibo) baseModelList.get(position);
		if (weibo.getCardWeibo() != null) {
			return TYPE_CARD;
		} else {
			return TYPE_COMMEN;
		}
	}

	/**
	 * Subclasses can override this to return false, which hides the whole transpond/comment/like
	 * bar in setWeiboActionView.
	 */
	protected boolean needSetWeiboAction() {
		return true;
	}

	/*
	 * 根据item对应的type填充View
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The type is resolved first so that a fresh row inflates the matching layout. ListView
		// only hands back a convertView that was created for the same type.
		int type = getItemViewType(position);
		ViewHolder holder = null;

		if (convertView == null) {
			switch (type) {
			case TYPE_COMMEN:
				convertView = View
						.inflate(context, R.layout.item_weibo_list, null);
				holder = new ViewHolder(convertView);
				break;
			case TYPE_CARD:
				convertView = View.inflate(context,
						R.layout.item_card_weibo_list1, null);
				holder = new ViewHolder(convertView);
				break;
			default:
				break;
			}
		} else {
			// This key differs from R.integer.tag1, which holds the bound Weibo on the same root
			// view, so the holder and the post can both be stored as tags without overwriting each
			// other.
			holder = (ViewHolder) convertView
					.getTag(R.string.convertview_viewholder_tag);
		}

		Weibo weibo = (Weibo) baseModelList.get(position);
		int weiboId = weibo.getWeiboId();

		switch (type) {
		case TYPE_COMMEN:
			// 头像
			LoadImageUtil.loadImage(context, weibo.getUserface(),
					R.drawable.default_avatar, R.drawable.default_avatar,
					holder.ivAvatar);
			// The avatar carries the post so that weiboActionClickListener can resolve its uid in
			// the R.id.iv_avatar case.
			holder.ivAvatar.setTag(R.integer.tag1, weibo);
			holder.ivAvatar.setOnClickListener(weiboActionClickListener);
			// 用户名
			holder.tvUsername.setText(weibo.getUsername());

			// A negative id marks a post that is still being sent. BaseWeiboClickListener also
			// ignores clicks on such posts.
			if (weiboId < 0) {
				// 如果微博id小于零，则表示这条微博正在发送过程中，故其时间从应用角度来说有所变化
				holder.tvWeiboTimeAndFrom.setText(R.string.sending_weibo);
			} else {
				// 时间和来源
				holder.tvWeiboTimeAndFrom
						.setText(genSecondLineTextViewContent(weibo));
			}
			// The content view is hidden when empty, but it still receives the tag and listener
			// below, so it stays consistent if a recycled row later shows text.
			if (StringUtil.isEmpty(weibo.getContent())) {
				holder.tvWeiboContent.setVisibility(View.GONE);
			} else {
				holder.tvWeiboContent.setVisibility(View.VISIBLE);
				// 微博内容
				WeiboContentUtil.setWeiboDetailContent(context, weibo,
						holder.tvWeiboContent, false);
			}
			holder.tvWeiboContent.setTag(R.integer.tag1, weibo);
			holder.tvWeiboContent.setOnClickListener(weiboClickListener);
			// 更多操作
			holder.ivMoreAction.setTag(R.integer.tag1, weibo);
			holder.ivMoreAction.setOnClickListener(weiboActionClickListener);

			// 图片
			setVideoAndPicView(weibo, holder.nineGridView);

			// 语音
			setVoiceView(weibo, holder.voiceView);

			// ss is final so the anonymous listener can capture it. The listener is rebuilt on
			// every bind so that a recycled row opens the current post's source.
			final SharedSource ss = weibo.getSharedSource();
			// 如果微博带有共享的内容，则显示共享的应用
			if (ss == null) {
				holder.tvShowAppDetail.setVisibility(View.GONE);
			} else {
				holder.tvShowAppDetail.setVisibility(View.VISIBLE);
				holder.tvShowAppDetail.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						showDetail(ss.getSourceId(), ss.getSourceType());
					}
				});
			}

			// 附件提示
			setAttachFileCountPromptView(weibo, holder.attachFilePromptView);

			// When the reposted original was deleted, this prompt is shown, and setVideoAndPicView
			// also hides the media grid for the post.
			if (weibo.isTransWbHasDel()) {
				holder.tvPromptTransWeiboHasDel.setVisibility(View.VISIBLE);
			} else {
				holder.tvPromptTransWeiboHasDel.setVisibility(View.GONE);
			}

			// 转发微博
			setTranspondWeiboView(weibo, holder.transpondWeiboView);

			// 操作View
			setWeiboActionView(weibo, holder.weiboActionView);

			break;
		case TYPE_CARD:
			// Only the card layout holds the card views. The holder fields for plain rows are null
			// in this layout, so this branch touches only the card fields.
			CardWeibo cardWeibo = weibo.getCardWeibo();

			// A read card has its click listener removed and uses the selected state to show that
			// it was read. An unread card keeps the post as a tag, and a click opens the
			// confirmation prompt in weiboActionClickListener's iv_card_weibo_state case.
			if (weibo.isRead()) {
				holder.ivCardWeiboState.setOnClickListener(null);
				holder.ivCardWeiboState.setSelected(true);
			} else {
				holder.ivCardWeiboState.setSelected(false);
				holder.ivCardWeiboState.setTag(R.integer.tag1, weibo);
				holder.ivCardWeiboState
						.setOnClickListener(weiboActionClickListener);
			}

			holder.tvCardWeiboTitle.setText("     " + cardWeibo.getTitle());
			holder.tvCardWeiboMessage.setText(cardWeibo.getContent());
			holder.tvCardWeiboTime.setText(DatetimeUtil.toTimeString(cardWeibo
					.getTime()));
			break;
		}

		// The root view of both row types routes taps through weiboClickListener. That listener
		// tells cards from plain posts by getCardWeibo().
		convertView.setTag(R.integer.tag1, weibo);
		convertView.setOnClickListener(weiboClickListener);

		return convertView;
	}

	// ==========================================================
	// set view begin
	// ==========================================================
	/**
	 * 设置图片和视频的View
	 * 
	 * @param weibo
	 * @param nineGridView
	 */
	private void setVideoAndPicView(Weibo weibo, NineGridView nineGridView) {
		// The grid shows the post's own media only when it is not a repost, its original is not
		// deleted, and the list is non-empty. For a repost, setTranspondWeiboView calls this
		// method again with the reposted post and the nested grid.
		if (weibo.getTranspond() == null
				&& !weibo.isTransWbHasDel()
				&& weibo.getVideoAndPicList().size() > 0) {
			nineGridView.setVisibility(View.VISIBLE);
			// Every grid shares the single nineGridImageAdapter instance. Per-row data is passed
			// through setData.
			nineGridView.setAdapter(nineGridImageAdapter);
			nineGridView.setData(weibo.getVideoAndPicList());
		} else {
			nineGridView.setVisibility(View.GONE);
		}
	}

	/**
	 * 设置语音的View
	 * 
	 * @param weibo
	 * @param voiceView
	 */
	private void setVoiceView(Weibo weibo, View voiceView) {
		ZYAudio audio = weibo.getAudio();

		if (audio == null) {
			voiceView.setVisibility(View.GONE);
		} else {
			voiceView.setVisibility(View.VISIBLE);

			TextView tvDuration = (TextView) voiceView
					.findViewById(R.id.tv_audio_durantion);
			ImageView ivStartPlay = (ImageView) voiceView
					.findViewById(R.id.iv_start_play);
			RotatableImageView ivLoading = (RotatableImageView) voiceView
					.findViewById(R.id.iv_loading);
			AudioPlayingImageView ivAudioPlaying = (AudioPlayingImageView) voiceView
					.findViewById(R.id.iv_audio_playing);
			// The audio object is stored under the default tag, not R.integer.tag1. audioClickList
			// reads it back with getTag().
			voiceView.setTag(audio);
			voiceView.setOnClickListener(audioClickList);

			tvDuration.setText(audio.getDuration() + "\"");

			// Each of the three handled statuses sets all three indicators explicitly, so a
			// recycled row does not keep an icon from the previous item. Any other status leaves
			// the indicators as they were.
			if (audio.getStatus() == ZYAudio.AudioStatus.IDLE) {
				ivStartPlay.setVisibility(View.VISIBLE);
				ivAudioPlaying.hide();
				ivLoading.hideFinishAnim();
			} else if (audio.getStatus() == ZYAudio.AudioStatus.PLAYING) {
				ivStartPlay.setVisibility(View.GONE);
				ivAudioPlaying.show();
				ivLoading.hideFinishAnim();
			} else if (audio.getStatus() == ZYAudio.AudioStatus.LOADING) {
				ivStartPlay.setVisibility(View.GONE);
				ivAudioPlaying.hide();
				ivLoading.showStartAnim();
			}
		}
	}

	private void setAttachFileCountPromptView(Weibo weibo, View attachFilePromptView) {
		// Only attachments whose display type is file are counted. Zero hides the prompt, and any
		// other count is formatted by StringUtil.genNewMsgCountStringMax99.
		int fileCount = weibo.getTypeDataListOfDisplayTypeFile().size();

		if (fileCount == 0) {
			attachFilePromptView.setVisibility(View.GONE);
		} else {
			attachFilePromptView.setVisibility(View.VISIBLE);
			TextView tvAttachFileCount = (TextView) attachFilePromptView
					.findViewById(R.id.tv_attach_file_count);
			tvAttachFileCount.setText(StringUtil.genNewMsgCountStringMax99(fileCount));
		}
	}

	private void setWeiboActionView(Weibo weibo, View weiboActionView) {
		// The bar is hidden when the needSetWeiboAction hook returns false.
		if (!needSetWeiboAction()) {
			weiboActionView.setVisibility(View.GONE);
		} else {
			weiboActionView.setVisibility(View.VISIBLE);

			// 转发视图
			View llTranspond = weiboActionView.findViewById(R.id.ll_transpond);
			// 评论视图
			View llComment = weiboActionView.findViewById(R.id.ll_comment);
			// 喜欢视图
			View llLike = weiboActionView.findViewById(R.id.ll_like);

			// The three action views share one listener, which tells them apart by view id, so
			// each one must carry the post under R.integer.tag1.
			llTranspond.setTag(R.integer.tag1, weibo);
			llTranspond.setOnClickListener(weiboActionClickListener);

			llComment.setTag(R.integer.tag1, weibo);
			llComment.setOnClickListener(weiboActionClickListener);

			llLike.setTag(R.integer.tag1, weibo);
			llLike.setOnClickListener(weiboActionClickListener);

			TextView tvTranspondCount = (TextView) weiboActionView
					.findViewById(R.id.tv_transpond_count);
			TextView tvCommentCount = (TextView) weiboActionView
					.findViewById(R.id.tv_comment_count);
			TextView tvLikeCount = (TextView) weiboActionView
					.findViewById(R.id.tv_like_count);

			// Appending "" turns the count into a String. Passing the int directly to setText
			// would select the resource-id overload.
			tvTranspondCount.setText(weibo.getTranspondCount() + "");
			tvCommentCount.setText(weibo.getComment() + "");
			tvLikeCount.setText(weibo.getLikes() + "");

			ImageView ivLikeState = (ImageView) weiboActionView
					.findViewById(R.id.iv_like_state);
			// The like icon's selected state mirrors hasLike(). changeLikeStatus toggles that flag
			// and then refreshes the list.
			ivLikeState.setSelected(weibo.hasLike());
		}
	}

	private void setTranspondWeiboView(Weibo weibo, View transpondWeiboView) {
		final Weibo transWeibo = weibo.getTranspond();
		if (transWeibo != null) {
			transpondWeiboView.setVisibility(View.VISIBLE);

			TextView tvContent = (TextView) transpondWeiboView
					.findViewById(R.id.tv_trans_weibo_content);
			WeiboContentUtil.setWeiboDetailContent(context, transWeibo,
					tvContent, true);
			// The tag is the reposted post, not the outer post, so tapping the quoted text opens
			// the original.
			tvContent.setTag(R.integer.tag1, transWeibo);
			tvContent.setOnClickListener(weiboClickListener);

			// The same visibility rules from setVideoAndPicView apply, now checked against
			// transWeibo's own repost and deleted flags.
			setVideoAndPicView(
					transWeibo,
					(NineGridView) transpondWeiboView
							.findViewById(R.id.trans_weibo_image));
			setVoiceView(transWeibo,
					transpondWeiboView
							.findViewById(R.id.trans_weibo_voice_view));

			final SharedSource ss = transWeibo.getSharedSource();
			TextView tvShowAppDetail = (TextView) transpondWeiboView
					.findViewById(R.id.tv_show_app_detail);
			// The detail link is hidden only for a plain post with no shared source. Otherwise the
			// click opens the shared source, or falls back to the post's relevancy id and rel
			// type. showDetail starts an activity only for the demand and supply types.
			if (transWeibo.isCommonWeibo() && ss == null) { // 如果转发的微博是普通微博，那么只有在共享了外部内容时才会显示检索外部内容的view
				tvShowAppDetail.setVisibility(View.GONE);
			} else {
				tvShowAppDetail.setVisibility(View.VISIBLE);
				tvShowAppDetail.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (ss != null) { // 如果转发的微博附带有共享的内容，则显示共享内容
							showDetail(ss.getSourceId(), ss.getSourceType());
						} else { // 否则显示转发微博所关联的内容
							showDetail(transWeibo.getRevelancy(),
									transWeibo.getRelType());
						}
					}
				});
			}

			// The attachment count for the reposted post uses the container inside the repost
			// view.
			setAttachFileCountPromptView(transWeibo,
					transpondWeiboView.findViewById(R.id.rl_trans_weibo_attach_container));
		} else {
			transpondWeiboView.setVisibility(View.GONE);
		}
	}

	// ==========================================================
	// set view end
	// ==========================================================

	/**
	 * 按微博id将已读的cardWeibo重新插入到列表中已读微博之间的对应位置
	 */
	private void changeCardWeiboPosition(Weibo weibo) {
		// The list is not sorted here: the card is removed first so its old slot does not count
		// while searching, and it is re-added before the first read item with a smaller id, or
		// between two read neighbours whose ids bracket it. Example: read ids 9, 5, 2 and card id
		// 7 gives 9, 7, 5, 2. If no read item matches, the card is appended to the end of the
		// list.
		baseModelList.remove(weibo);
		int weiboId = weibo.getWeiboId();
		int size = baseModelList.size();

		for (int i = 0; i < size; i++) {
			Weibo item = (Weibo) baseModelList.get(i);
			if (item.isRead()) {
				// The last item has no following neighbour to bracket the card, so only the
				// larger-id test applies. The loop ends after this index, so no break is needed
				// here.
				if (i == size - 1) { // 如果是列表中最后一条微博，id更大时插在其前面
					if (weiboId > item.getWeiboId()) {
						baseModelList.add(baseModelList.indexOf(item), weibo);
					}
				} else if (i < size - 1) {
					if (weiboId > item.getWeiboId()) {
						baseModelList.add(baseModelList.indexOf(item), weibo);
						break;
					} else {
						Weibo next = (Weibo) baseModelList.get(i + 1);
						if(item.isRead() && next.isRead() && weiboId < item.getWeiboId() && weiboId > next.getWeiboId()){
							baseModelList.add(baseModelList.indexOf(next), weibo);
							break;
						} 
					}
				}
			} 
		}
		if (!baseModelList.contains(weibo)) {
			baseModelList.add(weibo);
		}
	}
	
	private void setRead(final Weibo weibo) {
		// The waiting view is chosen once and captured, so the same view is shown in onPreExecute
		// and hidden in onPostExecute.
		final SimpleLoadingView waitingView = (baseFragment != null) ? baseFragment.getWaitView()
				: ((BaseActivity) context).getSimpleLoadingView();

		new BizDataAsyncTask<Void>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				waitingView.show();
			}

			@Override
			protected Void doExecute() throws ZYException, BizFailure {
				WeiboBiz.setCardWeiboRead(weibo.getWeiboId());
				weibo.setRead(true);
				WeiboDao.getInstance().updateOneWeibo(weibo);
				return null;
			}

			@Override
			protected void onPostExecute(Boolean success) {
				// The waiting view is hidden whatever the outcome, because onPostExecute receives
				// the success flag but does not branch on it.
				super.onPostExecute(success);
				waitingView.hide();
			}

			@Override
			protected void onExecuteSucceeded(Void data) {
				// 如果是卡片微博，设置已读之后需要改变其在列表中的位置
				changeCardWeiboPosition(weibo);
				notifyDataSetChanged();
			}
		}.execute();
	}

	// ==========================================================
	// common
	// ==========================================================
	/**
	 * 生成第二行内容
	 */
	protected String genSecondLineTextViewContent(Weibo weibo) {
		// The result is the converted timestamp, two spaces, then the source text, for example a
		// time string followed by "  " and the source. It is protected so subclasses can change
		// the second line.
		return DatetimeUtil.convertDateTime(weibo.getTimestamp()) + "  "
				+ weibo.getFromString();
	}

	// ==========================================================
	// ui
	// ==========================================================
	private void showDetail(int sourceId, int sourceType) {
		// The source id travels under "id". Demand and supply types add "from" with the matching
		// SupplyDemandType value and open SupplyDemandDetailActivity. Any other type builds the
		// intent but starts nothing.
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putInt("id", sourceId);

		switch (sourceType) {
		case Weibo.REL_TYPE_DEMAND:
			intent.setClass(context, SupplyDemandDetailActivity.class);
			bundle.putInt("from", SupplyDemand.SupplyDemandType.DEMAND.getVal());
			intent.putExtras(bundle);
			((Activity) context).startActivity(intent);
			break;
		case Weibo.REL_TYPE_SUPPLY:
			intent.setClass(context, SupplyDemandDetailActivity.class);
			bundle.putInt("from", SupplyDemand.SupplyDemandType.SUPPLY.getVal());
			intent.putExtras(bundle);
			((Activity) context).startActivity(intent);
			break;
		default:
			break;
		}
	}

	// ==========================================================
	// listener
	// ==========================================================
	private abstract class BaseWeiboClickListener implements
			View.OnClickListener {

		/**
		 * This key must be the same R.integer.tag1 that getView and the set…View helpers use when
		 * tagging views with the post.
		 */
		public static final int WEIBO_OBJ_TAG = R.integer.tag1;

		public void onClick(View view) {
			// Every view that gets one of these listeners must already carry a Weibo under this
			// key, or the getWeiboId() call below has no post to read.
			Weibo weibo = (Weibo) view.getTag(WEIBO_OBJ_TAG);

			// 如果微博id为负数（如正在发送中），此时不做任何处理
			if (weibo.getWeiboId() < 0) {
				return;
			}

			onClickWeibo(weibo, view);
		}

		abstract public void onClickWeibo(Weibo weibo, View view);
	}

	private View.OnClickListener weiboClickListener = new BaseWeiboClickListener() {

		@Override
		public void onClickWeibo(Weibo weibo, View view) {
			// A card opens CardWeiboDetailActivity1 with a plain startActivity. A plain post opens
			// WeiboDetailActivity1 for a result under SHOW_WEIBO_DETAIL. A plain post does nothing
			// while WeiboContentUtil.MyClickableSpan.isWordClicked is set, so a tap on a span
			// inside the text is not also taken as a tap on the whole post.
			if (weibo.getCardWeibo() != null) { // 若果是配置卡片，则跳转到配置卡片详情页面
				Intent intent = new Intent(context,
						CardWeiboDetailActivity1.class);
				intent.putExtra("weibo", weibo);
				context.startActivity(intent);
			}
				// 如果点击的是链接（而并非微博整体），则不做处理
				else if (!WeiboContentUtil.MyClickableSpan.isWordClicked) {
					// 点击普通微博时先停止播放音频
					ZYAudioPlayer.getInstance().resetPlayer();

					// Audio playback is reset before leaving, so a clip does not keep playing
					// under the detail screen.
					Intent intent = new Intent(context,
							WeiboDetailActivity1.class);
					intent.putExtra("weibo", weibo);
					((Activity) context).startActivityForResult(intent,
							AppConfig.RequestCode.SHOW_WEIBO_DETAIL);
				}
		}
	};

	private View.OnClickListener weiboActionClickListener = new BaseWeiboClickListener() {

		@Override
		public void onClickWeibo(final Weibo weibo, View view) {
			Intent intent;
			// The view ids here match the views that getView and setWeiboActionView wire to this
			// listener. Any other id falls through to default and does nothing.
			switch (view.getId()) {
			case R.id.ll_transpond:
				// Transpond and comment both open CreateWeiboActivity with the post under "data".
				// They differ only in action code and request code, which the host activity uses
				// to tell the results apart.
				intent = new Intent(context, CreateWeiboActivity.class);
				intent.putExtra(AppConfig.ActionCode.ACTION_KEY,
						AppConfig.ActionCode.TRANSPOND_WEIBO);
				intent.putExtra("data", weibo);
				((Activity) context).startActivityForResult(intent,
						AppConfig.RequestCode.TRANSPOND_WEIBO);
				break;
			case R.id.ll_comment:
				intent = new Intent(context, CreateWeiboActivity.class);
				intent.putExtra(AppConfig.ActionCode.ACTION_KEY, AppConfig.ActionCode.COMMENT_WEIBO);
				intent.putExtra("data", weibo);
				((Activity) context).startActivityForResult(intent,
						AppConfig.RequestCode.COMMENT_WEIBO);
				break;
			case R.id.ll_like:
				changeLikeStatus(weibo);
				break;
			case R.id.iv_avatar:
				CommonOperation.showUserInfo(weibo.getUid(), context);
				break;
			case R.id.iv_more_action:
				SimpleLoadingView svw = null;
				if (baseFragment != null) {
					svw = baseFragment.getWaitView();
				} else {
					svw = ((BaseActivity) context).getSimpleLoadingView();
				}
				WeiboMoreOperationUtil.showMoreOperationDialog(context, svw,
						weibo, new WeiboMoreOperationUtil.onWeiboChangedListener() {
					@Override
					public void onWeiboChanged(Weibo weibo) {
						// The callback uses the Weibo passed to it. A deleted post is removed from
						// the list, and the list is refreshed in either case.
						if (weibo.isDel()) {
							baseModelList.remove(weibo);
						}

						notifyDataSetChanged();
					}
				});
				break;
			case R.id.iv_card_weibo_state:
				// Marking a card read needs confirmation first. setRead runs only from onOk.
				new PromptOkCancel(context) {
					@Override
					protected void onOk() {
						setRead(weibo);
					}
				}.show(R.string.card_weibo_read_prompt);
				break;

			default:
				break;
			}
		}
	};

	private void changeLikeStatus(final Weibo weibo) {
		// tag keeps the state from before the toggle, and it decides which request to send.
		// Example: hasLike true with 5 likes becomes false with 4, which is saved to WeiboDao and
		// redrawn, and then unlikeWeibo is called. The local change is made before the request
		// runs.
		final boolean tag = weibo.hasLike();

		if (weibo.hasLike()) {
			weibo.setHasLike(false);
			weibo.setLikes(weibo.getLikes() - 1);
		} else {
			weibo.setHasLike(true);
			weibo.setLikes(weibo.getLikes() + 1);
		}

		// 更新表
		WeiboDao.getInstance().updateOneWeibo(weibo);
		notifyDataSetChanged();

		new BizDataAsyncTask<Void>() {

			@Override
			protected Void doExecute() throws ZYException, BizFailure {
				if (tag) {
					WeiboBiz.unlikeWeibo(weibo.getWeiboId());
				} else {
					WeiboBiz.likeWeibo(weibo.getWeiboId());
				}

				return null;
			}

			@Override
			protected void onExecuteSucceeded(Void data) {
			}
		}.execute();
	}

	/**
	 * One adapter instance serves every NineGridView in the list, both the post grids and the
	 * repost grids.
	 */
	private NineGridImageAdapter nineGridImageAdapter = new NineGridImageAdapter();

	public static class NineGridImageAdapter extends
			NineGridViewAdapter<Object> {

		@Override
		protected void onDisplayItem(Context context, View itemView,
				Object object) {
			ImageView ivImage = (ImageView) itemView.findViewById(R.id.iv_pic);
			ImageView ivMark = (ImageView) itemView
					.findViewById(R.id.iv_video_mark);

			// Both the image and the video mark are sized to the cell's current width and height,
			// so the mark overlays the whole thumbnail.
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					itemView.getWidth(), itemView.getHeight());

			ivImage.setLayoutParams(lp);
			ivMark.setLayoutParams(lp);

			// A video shows its mark overlay and loads the video's image URL. A picture hides the
			// mark and loads its middle-size thumbnail.
			if (object instanceof AttachVideo) {
				AttachVideo video = (AttachVideo) object;

				ivMark.setVisibility(View.VISIBLE);
				LoadImageUtil.loadImage(context, video.getImageUrl(),
						R.drawable.default_attach_image,
						R.drawable.default_attach_image, ivImage);

			}
			// 附件为图片
			else if (object instanceof AttachPic) {
				ivMark.setVisibility(View.GONE);
				LoadImageUtil.loadImage(context,
						((AttachPic) object).getThumbMiddleUrl(),
						R.drawable.default_attach_image,
						R.drawable.default_attach_image, ivImage);
			}
		}

		@Override
		protected void onItemClick(Context context, View itemView, int index,
				List<Object> object) {
			super.onItemClick(context, itemView, index, object);
			Object obj = object.get(index);

			// 附件是视频
			if (obj instanceof AttachVideo) {
				AttachVideo video = (AttachVideo) obj;

				Intent intent = new Intent(context, PlayVideoActivity.class);
				intent.putExtra("url", video.getVideoPlayUrl());
				intent.putExtra("title", video.getName());
				context.startActivity(intent);

			}
			// 附件为图片
			else if (obj instanceof AttachPic) {
				// The image browser receives only pictures. If position 0 is a video, the picture
				// list starts at 1 and the index shifts down by one. Example: for [video, pic,
				// pic], tapping index 2 sends two pics with index 1. Every entry after the start
				// must be an AttachPic, or the cast below fails.
				Intent intent = new Intent(context, ImageBrowserActivity.class);

				ArrayList<AttachPic> pics = new ArrayList<AttachPic>();
				int picStartIndex = 0;
				int initialIndex = -1;
				if (object.get(0) instanceof AttachVideo) {
					picStartIndex = 1;
					initialIndex = (index - 1);
				} else {
					initialIndex = index;
				}

				for (int i = picStartIndex; i < object.size(); i++) {
					pics.add((AttachPic) object.get(i));
				}

				intent.putExtra("index", initialIndex);
				intent.putExtra("pics", pics);
				((Activity) context).startActivity(intent);
			}
		}

		@Override
		protected View genItemView(Context context) {
			// Each grid cell inflates the layout that holds iv_pic and iv_video_mark, the two
			// views onDisplayItem looks up.
			return View.inflate(context,
					R.layout.weibo_video_and_pic_attach_ning_grid_item, null);
		}
	}

	/**
	 * The ZYAudio is read from the view's default tag, which setVoiceView sets. The player gets
	 * audioStatusChangeLis so that status changes come back to this adapter.
	 */
	View.OnClickListener audioClickList = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			ZYAudio audio = (ZYAudio) v.getTag();
			ZYAudioPlayer.getInstance().manageAudio(audio, audioStatusChangeLis);
		}
	};

	/**
	 * Any status change redraws the whole list, so setVoiceView reads each audio's new status and
	 * updates its indicators.
	 */
	private ZYAudioPlayer.OnAudioStatusChangeListener audioStatusChangeLis = new ZYAudioPlayer.OnAudioStatusChangeListener() {

		@Override
		public void onAudioStatusChange(ZYAudio audio) {
			notifyDataSetChanged();
		}
	};

	// ==========================================================
	// 内部类
	// ==========================================================

	private class ViewHolder {
		TextView tvUsername; // 用户名
		ImageView ivAvatar; // 头像
		TextView tvWeiboContent; // 微博内容
		TextView tvWeiboTimeAndFrom; // 时间和来源
		ImageView ivMoreAction; // 更多操作
		NineGridView nineGridView;
		View voiceView; // 语音视图
		TextView tvShowAppDetail; // 显示内部应用
		TextView tvPromptTransWeiboHasDel; // 提示原微博已删除
		View transpondWeiboView; // 转发的微博
		View weiboActionView; // 微博操作视图
		View attachFilePromptView; // 附件提示
		TextView tvCardWeiboTitle;
		TextView tvCardWeiboMessage;
		TextView tvCardWeiboTime;
		ImageView ivCardWeiboState;

		/**
		 * The constructor looks up the views of both layouts. findViewById returns null for ids
		 * the inflated layout does not contain, which is why each getView branch touches only its
		 * own fields. The holder stores itself on the root view, and getView reads it back when
		 * the row is reused.
		 */
		public ViewHolder(View baseView) {
			tvUsername = (TextView) baseView.findViewById(R.id.tv_name);
			ivAvatar = (ImageView) baseView.findViewById(R.id.iv_avatar);
			tvWeiboContent = (TextView) baseView
					.findViewById(R.id.tv_weibo_content);
			tvWeiboTimeAndFrom = (TextView) baseView
					.findViewById(R.id.tv_time_and_from);
			ivMoreAction = (ImageView) baseView.findViewById(R.id.iv_more_action);
			nineGridView = (NineGridView) baseView.findViewById(R.id.nine_grid_view);
			voiceView = baseView.findViewById(R.id.voice_view);
			tvShowAppDetail = (TextView) baseView
					.findViewById(R.id.tv_show_app_detail);
			tvPromptTransWeiboHasDel = (TextView) baseView
					.findViewById(R.id.tv_prompt_trans_weibo_is_del);
			transpondWeiboView = baseView.findViewById(R.id.transpond_weibo_view);
			weiboActionView = baseView.findViewById(R.id.weibo_action_view);
			attachFilePromptView = baseView
					.findViewById(R.id.attach_file_prompt_view);

			tvCardWeiboTitle = (TextView) baseView
					.findViewById(R.id.tv_card_weibo_title);
			tvCardWeiboMessage = (TextView) baseView
					.findViewById(R.id.tv_card_weibo_message);
			tvCardWeiboTime = (TextView) baseView
					.findViewById(R.id.tv_card_weibo_ctime);

			ivCardWeiboState = (ImageView) baseView
					.findViewById(R.id.iv_card_weibo_state);

			baseView.setTag(R.string.convertview_viewholder_tag, this);
		}
	}
}
