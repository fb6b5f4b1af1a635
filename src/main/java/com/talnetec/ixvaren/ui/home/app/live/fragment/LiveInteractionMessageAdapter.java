/*
 * Renders a list of Weibo models as one of two row kinds: a full message row or a compact card row
 * with a read marker. The full row shows an avatar, content, a forwarded item, a picture and video
 * strip, an audio clip and an attachment count. getView picks the layout through getItemViewType
 * and reuses holders stored under the convertview_viewholder_tag key. It also stores each row's
 * Weibo under convertview_clicklistener_tag, so the shared click listeners can find their data.
 * Clicks open dialogs or activities, post a reply event on the EventBus, toggle likes or mark
 * cards read. Those actions and the audio player call notifyDataSetChanged, so getView runs again
 * against the changed model state; baseModelList, context and baseFragment are inherited from
 * ZYAdapter.
 */
package com.talnetec.ixvaren.ui.home.app.live.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ixvaren.android.utils.DensityUtil;
import cn.ixvaren.android.utils.image.load.LoadImageUtil;
import cn.ixvaren.android.view.loadingview.impl.SimpleLoadingView;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;
import cn.ixvaren.java.utils.DatetimeUtil;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.AppConfig;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.adapter.ZYAdapter;
import com.talnetec.ixvaren.api.biz.WeiboBiz;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.jobs.event.WillReplayLiveMessageEvent;
import com.talnetec.ixvaren.local.data.WeiboDao;
import com.talnetec.ixvaren.model.AttachAudio;
import com.talnetec.ixvaren.model.AttachFile;
import com.talnetec.ixvaren.model.AttachPic;
import com.talnetec.ixvaren.model.AttachVideo;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.CardWeibo;
import com.talnetec.ixvaren.model.LiveInteractionMessage;
import com.talnetec.ixvaren.model.SharedSource;
import com.talnetec.ixvaren.model.SupplyDemand;
import com.talnetec.ixvaren.model.Weibo;
import com.talnetec.ixvaren.ui.BaseActivity;
import com.talnetec.ixvaren.ui.home.CardWeiboDetailActivity;
import com.talnetec.ixvaren.ui.home.CreateWeiboActivity;
import com.talnetec.ixvaren.ui.home.app.live.PlayVideoActivity;
import com.talnetec.ixvaren.ui.home.app.supply_demand.SupplyDemandDetailActivity;
import com.talnetec.ixvaren.ui.listview.RotatableImageView;
import com.talnetec.ixvaren.util.CommonOperation;
import com.talnetec.ixvaren.util.WeiboMoreOperationUtil;
import com.talnetec.ixvaren.util.WeiboMoreOperationUtil.onWeiboChangedListener;
import com.talnetec.ixvaren.util.audio.ZYAudio;
import com.talnetec.ixvaren.util.audio.ZYAudio.AudioStatus;
import com.talnetec.ixvaren.util.audio.ZYAudioPlayer;
import com.talnetec.ixvaren.util.audio.ZYAudioPlayer.OnAudioStatusChangeListener;
import com.talnetec.ixvaren.util.ui.ImageBrowserActivity;
import com.talnetec.ixvaren.util.ui.WebActivity;
import com.talnetec.ixvaren.util.ui.WeiboContentUtil;
import com.talnetec.ixvaren.util.ui.image.ImageZoomUtil;
import com.talnetec.ixvaren.widget.AudioPlayingImageView;
import com.talnetec.ixvaren.widget.BetterHorizontalScrollView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class LiveInteractionMessageAdapter extends ZYAdapter{

	/**
	 * View type index for the full message row, returned when the item has no CardWeibo.
	 */
	private static final int ITEM_VIEW_TYPE_FIRST = 0;

	/**
	 * View type index for the card row; ListView expects indexes in the range 0 to
	 * ITME_VIEW_TYPE_COUNT minus 1.
	 */
	private static final int ITEM_VIEW_TYPE_SECOND = 1;

	/**
	 * Must equal the number of distinct values getItemViewType can return, which is two, so
	 * ListView keeps a separate recycle pool per layout.
	 */
	private static final int ITME_VIEW_TYPE_COUNT = 2;
	/**
	 * View.setTag(int, Object) only accepts resource ids as keys, so string resource ids serve as
	 * the keys for the picture index and the picture list.
	 */
	public static final int ATTACH_PIC_INDEX_TAG = R.string.convertview_viewholder_tag;
	public static final int ATTACH_PIC_LISTENER_TAG = R.string.convertview_clicklistener_tag;

	public LiveInteractionMessageAdapter(List<BaseModel> list, Context context) {
		super(list, context);
	}

	/**
	 * Attached to both the row and its content text; it does nothing while
	 * WeiboContentUtil.MyClickableSpan.isWordClicked is true.
	 */
	OnClickListener generalConvertViewListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (!WeiboContentUtil.MyClickableSpan.isWordClicked) {
				// The tag holds the Weibo stored by getView, so this cast succeeds only when the
				// list item is a LiveInteractionMessage; passing it to doCopy relies on that type
				// being a Weibo.
				final LiveInteractionMessage msg = (LiveInteractionMessage) v.getTag(R.string.convertview_clicklistener_tag);
				AlertDialog.Builder dialog = new AlertDialog.Builder(context);
				// The order of this array fixes the dialog indexes: 0 posts the reply event and 1
				// copies the text.
				dialog.setItems((new String[] { context.getString(R.string.reply), context.getString(R.string.copy) }),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case 0: // 回复此微博给特定用户
									// The adapter only posts the event; any EventBus subscriber
									// for WillReplayLiveMessageEvent decides how the reply is
									// composed.
									EventBus.getDefault().post(new WillReplayLiveMessageEvent(msg));
									break;
								case 1: // 复制
									doCopy(context, msg);
									break;
								}
							}
						});
				dialog.create().show();
			}
		}
	};

	// card weibo items use the card layout
	@Override
	public int getItemViewType(int position) {
		// Every list element is cast to Weibo, so a non-Weibo item would throw ClassCastException
		// here.
		if (((Weibo) baseModelList.get(position)).getCardWeibo() != null)
			return ITEM_VIEW_TYPE_SECOND;
		return ITEM_VIEW_TYPE_FIRST;
	}

	/**
	 * Opens the card detail screen with the whole Weibo as the "weibo" extra, which requires Weibo
	 * to be Parcelable or Serializable.
	 */
	View.OnClickListener cardConvertViewListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Weibo weibo = (Weibo) v.getTag(R.string.convertview_clicklistener_tag);
			Intent intent = new Intent(context, CardWeiboDetailActivity.class);
			intent.putExtra("weibo", weibo);
			context.startActivity(intent);
		}
	};

	/**
	 * Reads the plain tag set on rlRead in getView; the listener is attached only while the card
	 * is unread.
	 */
	OnClickListener cardReadStateListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Weibo weibo = (Weibo) v.getTag();
			setRead(weibo);
		}
	};

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// The type decides both which layout is inflated and which holder is read back from a
		// recycled view.
		int viewType = getItemViewType(position);

		ViewHolder viewHolder = null;
		CardViewHolder cardViewHolder = null;
		// Views are inflated only when ListView has no recycled view of this type to hand back.
		if (convertView == null) {
			if (viewType != ITEM_VIEW_TYPE_FIRST) {
				cardViewHolder = new CardViewHolder();
				// Inflated with a null parent, so the row's root layout parameters come from the
				// ListView when it is added.
				convertView = View.inflate(context, R.layout.item_home_list_card, null);
				cardViewHolder.rlRead = (RelativeLayout) convertView.findViewById(R.id.rl_read);
				cardViewHolder.ivRead = (ImageView) convertView.findViewById(R.id.iv_read);
				cardViewHolder.tvTitle = (TextView) convertView.findViewById(R.id.tv_summary);
				cardViewHolder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
				// The holder goes under a keyed tag, leaving the plain tag and the clicklistener
				// key free for other data.
				convertView.setTag(R.string.convertview_viewholder_tag, cardViewHolder);

			} else {

				convertView = View.inflate(context, R.layout.item_live_interaction_msg, null);
				viewHolder = new ViewHolder();
				viewHolder.tvCreatorTip = (TextView) convertView.findViewById(R.id.tv_creator_tip);
				viewHolder.ivAvatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
				viewHolder.tvUsername = (TextView) convertView.findViewById(R.id.tv_name);
				viewHolder.tvWeiboTimeAndFrom = (TextView) convertView.findViewById(R.id.tv_time_and_frome);
				viewHolder.tvWeiboContent = (TextView) convertView.findViewById(R.id.tv_weibo_content);
				viewHolder.btnShowDetail = (Button) convertView.findViewById(R.id.btn_show_detail);
				viewHolder.llTranspondModule = (LinearLayout) convertView.findViewById(R.id.ll_trans_weibo_module);
				viewHolder.hsAttachPicModule = (HorizontalScrollView) convertView.findViewById(R.id.hs_attach_pic_module);
				viewHolder.rlAudio = (RelativeLayout) convertView.findViewById(R.id.rl_audio_module);
				viewHolder.ivStartPlay = (ImageView) convertView.findViewById(R.id.iv_start_play);
				viewHolder.ivLoading = (RotatableImageView) convertView.findViewById(R.id.iv_loading);
				viewHolder.ivPlaying = (AudioPlayingImageView) convertView.findViewById(R.id.iv_audio_playing);
				viewHolder.tvDuration = (TextView) convertView.findViewById(R.id.tv_audio_durantion);
				viewHolder.tvAttachFileCount = (TextView) convertView.findViewById(R.id.tv_attach_file_count);
				viewHolder.tvTransWeiboHasDedeted = (TextView) convertView.findViewById(R.id.tv_trans_wb_has_deleted_prompt);
				convertView.setTag(R.string.convertview_viewholder_tag, viewHolder);
			}

		} else {
			// A recycled view always matches the requested type because ListView recycles per
			// type, so the cast to the matching holder class is valid.
			if (viewType != ITEM_VIEW_TYPE_FIRST)
				cardViewHolder = (CardViewHolder) convertView.getTag(R.string.convertview_viewholder_tag);
			else
				viewHolder = (ViewHolder) convertView.getTag(R.string.convertview_viewholder_tag);
		}

		Weibo weibo = (Weibo) baseModelList.get(position);
		// Stored on every bind, so the row listeners read the current item rather than the one
		// this recycled view showed before.
		convertView.setTag(R.string.convertview_clicklistener_tag, weibo);
		// A negative id marks a message still being sent; such rows show sending_weibo, get no row
		// click listener and have non-clickable attachments.
		int weiboId = weibo.getWeiboId();
		if (viewType == ITEM_VIEW_TYPE_FIRST) {

			LoadImageUtil.loadImage(context, weibo.getUserface(), R.drawable.default_avatar, R.drawable.default_avatar,
					viewHolder.ivAvatar);
			viewHolder.ivAvatar.setTag(R.integer.global_image_tag_one, weibo);
			viewHolder.ivAvatar.setOnClickListener(avatarListener);
			viewHolder.tvUsername.setText(weibo.getUsername());

			if (weiboId < 0) {
				viewHolder.tvWeiboTimeAndFrom.setText(R.string.sending_weibo);
			} else {
				// 设置微博时间、来源信息
				viewHolder.tvWeiboTimeAndFrom.setText(genSecondLineTextViewContent(weibo));
			}

			// 设置微博内容（细节显示规则 ）
			WeiboContentUtil.setWeiboDetailContent(context, weibo, viewHolder.tvWeiboContent, false);
			viewHolder.tvWeiboContent.setTag(R.string.convertview_clicklistener_tag, weibo);
			viewHolder.tvWeiboContent.setOnClickListener(generalConvertViewListener);

			final SharedSource sharedSource = weibo.getSharedSource();

			// 配置查看详情按钮是否显示
			if (weibo.isCommonWeibo() && sharedSource == null) {
				viewHolder.btnShowDetail.setVisibility(View.GONE);
			} else {
				viewHolder.btnShowDetail.setVisibility(View.VISIBLE);
				// 如果是从新浪接口获取的微数据，单独处理 查看详情
				if (weibo.getSinaWeiboUrl() != null) {
					viewHolder.btnShowDetail.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(context, WebActivity.class);
							intent.putExtra("url", weibo.getSinaWeiboUrl());
							context.startActivity(intent);
						}
					});
				} else {
					viewHolder.btnShowDetail.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// A shared source takes precedence; only without one does the
							// relevancy id and relType decide the target.
							if (sharedSource != null)
								showDetail(sharedSource.getSourceId(), sharedSource.getSourceType());
							else
								showDetail(weibo.getRevelancy(), weibo.getRelType());
						}
					});
				}
			}

			Weibo transpond = weibo.getTranspond();
			if (transpond != null) {
				viewHolder.llTranspondModule.setVisibility(View.VISIBLE);
				setTranspondWeibo(weibo, transpond, viewHolder.llTranspondModule);
			} else {
				viewHolder.llTranspondModule.setVisibility(View.GONE);
			}

			// Shows the deleted-forward prompt; the same flag also hides the outer picture strip
			// below.
			if (weibo.isTransWbHasDel()) {
				viewHolder.tvTransWeiboHasDedeted.setVisibility(View.VISIBLE);
			} else {
				viewHolder.tvTransWeiboHasDedeted.setVisibility(View.GONE);
			}

			ArrayList<AttachPic> pics = weibo.getAttachPics();

			// The outer strip is hidden when a forwarded item exists, when the forwarded item was
			// deleted, or when there are no pictures and no videos. For example, a row with a
			// forwarded item and three pictures shows no outer strip; the forwarded item fills its
			// own strip inside llTranspondModule.
			if (transpond != null || weibo.isTransWbHasDel() || (pics.size() <= 0 && weibo.getAttachVideos().size() <= 0)) {
				viewHolder.hsAttachPicModule.setVisibility(View.GONE);
			} else {
				viewHolder.hsAttachPicModule.setVisibility(View.VISIBLE);
				// The Weibo tag must be set before setAttachPicView, which reads it back from
				// view.getTag() to get the weibo id.
				viewHolder.hsAttachPicModule.setTag(weibo);
				setAttachPicView(viewHolder.hsAttachPicModule, pics, weibo.getAttachVideos());
			}

			weibo.getComment();

			// The audio status picks one of three indicator states; for any other status none of
			// the three views are changed, so they keep what the recycled row last showed.
			ZYAudio audio = weibo.getAudio();
			if (audio == null) {
				viewHolder.rlAudio.setVisibility(View.GONE);
			} else {
				viewHolder.rlAudio.setVisibility(View.VISIBLE);
				viewHolder.rlAudio.setTag(audio);
				viewHolder.rlAudio.setOnClickListener(audioClickList);
				// Duration is followed by a double-quote mark, so a duration of 12 shows as 12".
				viewHolder.tvDuration.setText(audio.getDuration() + "\"");
				if (audio.getStatus() == AudioStatus.IDLE) {
					viewHolder.ivStartPlay.setVisibility(View.VISIBLE);
					viewHolder.ivPlaying.hide();
					viewHolder.ivLoading.hideFinishAnim();
				} else if (audio.getStatus() == AudioStatus.PLAYING) {
					viewHolder.ivStartPlay.setVisibility(View.GONE);
					viewHolder.ivPlaying.show();
					viewHolder.ivLoading.hideFinishAnim();
				} else if (audio.getStatus() == AudioStatus.LOADING) {
					viewHolder.ivStartPlay.setVisibility(View.GONE);
					viewHolder.ivPlaying.hide();
					viewHolder.ivLoading.showStartAnim();
				}
			}

			// Files and audios are counted together, so 2 files and 1 audio show "3"; the same
			// lists fill the dialog opened from this view.
			int attachCount = weibo.getAttacheFiles().size() + weibo.getAttachAudios().size();
			if (attachCount > 0) {
				viewHolder.tvAttachFileCount.setVisibility(View.VISIBLE);
				viewHolder.tvAttachFileCount.setText(attachCount + "");
			} else {
				viewHolder.tvAttachFileCount.setVisibility(View.GONE);
			}
			viewHolder.tvAttachFileCount.setTag(weibo);
			// The listener is attached even when the count is hidden; bottomOperationListener
			// routes this tap by the tv_attach_file_count id.
			viewHolder.tvAttachFileCount.setOnClickListener(bottomOperationListener);

			if (weiboId < 0)
				convertView.setOnClickListener(null);
			else
				convertView.setOnClickListener(generalConvertViewListener);
		} else {
			// cardWeibo is non-null here because this branch is only reached when getItemViewType
			// found a CardWeibo.
			CardWeibo cardWeibo = weibo.getCardWeibo();
			cardViewHolder.rlRead.setTag(weibo);
			// Read cards clear the marker's listener and show the read image; unread cards get
			// cardReadStateListener, which triggers setRead.
			if (weibo.isRead()) {
				cardViewHolder.rlRead.setOnClickListener(null);
				cardViewHolder.ivRead.setImageResource(R.drawable.card_weibo_have_been_read);
			} else {
				cardViewHolder.ivRead.setImageResource(R.drawable.card_weibo_to_read);
				cardViewHolder.rlRead.setOnClickListener(cardReadStateListener);
			}
			cardViewHolder.tvTitle.setText(cardWeibo.getTitle());
			cardViewHolder.tvTime.setText(DatetimeUtil.toTimeString(cardWeibo.getTime()));
			// Any tap on the card row opens the card detail screen, while a tap on the read marker
			// is handled by its own listener.
			convertView.setOnClickListener(cardConvertViewListener);
		}

		return convertView;
	}

	/**
	 * Copies the content with every substring made of two colons, digits and two colons removed;
	 * "hi ::12:: there" is copied as "hi  there". It then reports copy_success through
	 * App.Logger.t.
	 */
	private static void doCopy(Context context, Weibo weibo) {
		ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		cmb.setText(weibo.getContent().replaceAll("::[0-9]+::", ""));
		App.Logger.t(context, R.string.copy_success);
	}

	/**
	 * Moves a card the user just marked read out of its slot and reinserts it among the read
	 * items, which are kept in descending weiboId order. Removal happens first so the loop never
	 * meets the moved item itself and len counts only the other entries. The loop skips unread
	 * items and inserts before the first read item with a smaller id, or between two adjacent read
	 * items whose ids bracket it. Example: read ids 9, 5 and a card with id 7 land as 9, 7, 5. If
	 * no read item has a smaller id, the card is appended at the end of the list.
	 */
	private void changeCardWeiboPosition(Weibo weibo) {
		// Removal uses equals on the list; if the card is not found the list is unchanged and the
		// reinsertion below still adds it.
		baseModelList.remove(weibo);

		int weiboId = weibo.getWeiboId();
		int len = baseModelList.size();
		for (int i = 0; i < len; i++) {
			Weibo thisWeibo = (Weibo) baseModelList.get(i);
			if (thisWeibo.isRead()) {
				// At the last element the card goes before it when its id is larger; no break is
				// needed because the loop ends after this index.
				if (i == len - 1) {
					if (weiboId > thisWeibo.getWeiboId()) {
						// indexOf returns the first equal element, which is index i as long as the
						// list holds no equal duplicates.
						int index = baseModelList.indexOf(thisWeibo);
						baseModelList.add(index, weibo);
					}
				} else if (i < len - 1) {
					if (weiboId > thisWeibo.getWeiboId()) {
						int index = baseModelList.indexOf(thisWeibo);
						baseModelList.add(index, weibo);
						break;
					} else {
						Weibo nextWeibo = (Weibo) baseModelList.get(i + 1);
						if (thisWeibo.isRead() && nextWeibo.isRead()) {
							if (weiboId < thisWeibo.getWeiboId() && weiboId > nextWeibo.getWeiboId()) {
								int index = baseModelList.indexOf(nextWeibo);
								baseModelList.add(index, weibo);
								break;
							}
						}
					}
				}
			}
		}
		// Covers an empty list and the case where every read item has a larger id, putting the
		// card at the very end.
		if (!baseModelList.contains(weibo))
			baseModelList.add(weibo);
	}

	/**
	 * Marks a card read on the server, then locally, then moves it among the read items. The
	 * server call comes first, so if it throws the local flag and the stored copy stay unread and
	 * no reordering happens.
	 */
	private void setRead(final Weibo weibo) {

		// The spinner comes from the fragment when one is set; otherwise context must be a
		// BaseActivity or this cast throws.
		final SimpleLoadingView waitingView = baseFragment != null ? baseFragment.getWaitView()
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
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				// Hides the spinner in onPostExecute, which runs whether or not doExecute threw.
				waitingView.hide();
			}

			@Override
			protected void onExecuteSucceeded(Void result) {
				// The list is reordered only after success, and notifyDataSetChanged makes
				// ListView redraw rows in the new order.
				changeCardWeiboPosition(weibo);
				notifyDataSetChanged();
			}
		}.execute();

	}

	/**
	 * Reads the Weibo from the avatar's own tag key and opens that user's profile by uid.
	 */
	OnClickListener avatarListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Weibo weibo = (Weibo) v.getTag(R.integer.global_image_tag_one);
			CommonOperation.showUserInfo(weibo.getUid(), context);
		}
	};

	OnClickListener bottomOperationListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The plain tag must hold a Weibo; the view id decides which action runs.
			final Weibo weibo = (Weibo) v.getTag();
			switch (v.getId()) {
			case R.id.ll_wb_action_transpond:
				Intent intent = new Intent(context, CreateWeiboActivity.class);
				intent.putExtra(AppConfig.ActionCode.ACTION_KEY, AppConfig.ActionCode.TRANSPOND_WEIBO);
				intent.putExtra("data", weibo);
				((Activity) context).startActivityForResult(intent, AppConfig.RequestCode.TRANSPOND_WEIBO);
				break;
			case R.id.ll_wb_action_comment:
				Intent intent1 = new Intent(context, CreateWeiboActivity.class);
				intent1.putExtra(AppConfig.ActionCode.ACTION_KEY, AppConfig.ActionCode.COMMENT_WEIBO);
				intent1.putExtra("data", weibo);
				((Activity) context).startActivityForResult(intent1, AppConfig.RequestCode.COMMENT_WEIBO);
				break;
			case R.id.ll_wb_action_like:
				changeLikeStatus(weibo);
				break;
			case R.id.ll_wb_action_more:
				SimpleLoadingView loadingView = null;
				if (baseFragment != null)
					loadingView = baseFragment.getWaitView();
				else
					loadingView = ((BaseActivity) context).getSimpleLoadingView();
				// Uses the same spinner source as setRead, with the same BaseActivity requirement
				// when there is no fragment.
				WeiboMoreOperationUtil.showMoreOperationDialog(context, loadingView, weibo, new onWeiboChangedListener() {

					@Override
					public void onWeiboChanged(Weibo weibo) {
						// The parameter shadows the outer weibo, so removal and the deleted check
						// act on the instance the dialog reports.
						if (weibo.isDel()) {
							baseModelList.remove(weibo);
						}
						notifyDataSetChanged();
					}
				});
				break;
			case R.id.tv_attach_file_count:
				showAttachFileDialog(weibo.getAttacheFiles(), weibo.getAttachAudios());
				break;
			}

		}
	};

	/**
	 * The index tag is the picture's position within pics, and the list tag is the whole pics
	 * list, so the browser opens at the tapped picture among all of them.
	 */
	OnClickListener attachPicListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(context, ImageBrowserActivity.class);
			int index = (Integer) v.getTag(ATTACH_PIC_INDEX_TAG);
			intent.putExtra("index", index);
			ArrayList<AttachPic> pics = (ArrayList<AttachPic>) v.getTag(ATTACH_PIC_LISTENER_TAG);
			intent.putExtra("pics", pics);
			((Activity) context).startActivity(intent);
		}
	};

	// 附加视频点击 事件
	OnClickListener attachVideoListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// The plain tag holds the AttachVideo set in setAttachPicView; its play URL and name
			// are passed to PlayVideoActivity.
			AttachVideo video = (AttachVideo) v.getTag();
			Intent intent = new Intent(context, PlayVideoActivity.class);
			intent.putExtra("url", video.getVideoPlayUrl());
			intent.putExtra("title", video.getName());
			context.startActivity(intent);
		}
	};

	/**
	 * Builds one dialog list with files first and audios after, and maps the chosen index back to
	 * the matching list.
	 */
	private void showAttachFileDialog(final List<AttachFile> files, final List<AttachAudio> audios) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		String[] items = new String[files.size() + audios.size()];
		for (int i = 0; i < files.size(); i++) {
			items[i] = files.get(i).getName();
		}

		// audio names follow the file names
		int len = files.size();
		for (int i = 0; i < audios.size(); i++) {
			items[i + len] = audios.get(i).getName();
		}

		builder.setItems(items, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Indexes below files.size() are files; the rest are audios shifted down by
				// files.size(). With 2 files and 1 audio, index 2 opens audios.get(0).
				if (which <= files.size() - 1) {
					CommonOperation.openAttachFile(context, files.get(which));
				} else {
					CommonOperation.openAttachAudio(context, audios.get(which - files.size()));
				}
			}
		});
		builder.setTitle(R.string.attachfile_list);
		builder.setCancelable(true);
		builder.create().show();

	}

	/**
	 * Hands the tapped clip to the shared ZYAudioPlayer instance along with audioStatusChangeLis.
	 */
	OnClickListener audioClickList = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			ZYAudio audio = (ZYAudio) v.getTag();
			ZYAudioPlayer.getInstance().manageAudio(audio, audioStatusChangeLis);
		}
	};

	/**
	 * Any status change redraws the whole list; getView then reads each clip's current status to
	 * pick its indicator.
	 */
	private OnAudioStatusChangeListener audioStatusChangeLis = new OnAudioStatusChangeListener() {

		@Override
		public void onAudioStatusChange(ZYAudio audio) {
			notifyDataSetChanged();
		}
	};

	/**
	 * Fills the container inside view with videos first and then pictures. Each child is a square
	 * of ATTACH_PIC_MAX_SIZE, and every child after the first gets a 10 dp left margin.
	 */
	private void setAttachPicView(View view, ArrayList<AttachPic> pics, ArrayList<AttachVideo> videos) {

		View attachView = null;

		Weibo weibo = (Weibo) view.getTag();
		int weiboId = weibo.getWeiboId();

		LinearLayout ll = (LinearLayout) view.findViewById(R.id.ll_attach_pic_cotainer);
		// The container belongs to a recycled row, so old children are cleared before the current
		// item's attachments are added.
		ll.removeAllViews();

		int pictureSize = ImageZoomUtil.ATTACH_PIC_MAX_SIZE;
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(pictureSize, pictureSize);
		lp.setMargins(DensityUtil.dip2px(context, 10), 0, 0, 0);

		LinearLayout.LayoutParams firstItemlp = new LinearLayout.LayoutParams(pictureSize, pictureSize);
		firstItemlp.setMargins(0, 0, 0, 0);

		List<BaseModel> list = new ArrayList<BaseModel>();
		list.addAll(videos);
		list.addAll(pics);

		for (int i = 0; i < list.size(); i++) {
			BaseModel model = list.get(i);
			if (model instanceof AttachPic) {
				AttachPic pic = (AttachPic) model;

				ImageView attachImage = new ImageView(context);
				attachView = attachImage;
				attachImage.setScaleType(ScaleType.CENTER_CROP);
				attachImage.setFocusable(false);

				// Subtracting the video count turns the combined position into a picture index;
				// with 2 videos and 3 pictures, positions 2 to 4 become 0 to 2.
				attachImage.setTag(ATTACH_PIC_INDEX_TAG, i - videos.size());
				attachImage.setTag(ATTACH_PIC_LISTENER_TAG, pics);
				LoadImageUtil.loadImage(context, pic.getThumbMiddleUrl(), R.drawable.default_attach_image,
						R.drawable.default_attach_image, attachImage);
				// Only items with a positive id get click listeners, so attachments of a message
				// still being sent cannot be opened.
				if (weiboId > 0)
					attachImage.setOnClickListener(attachPicListener);
				else
					attachImage.setOnClickListener(null);
			} else if (model instanceof AttachVideo) {
				AttachVideo video = (AttachVideo) model;
				View videoView = View.inflate(context, R.layout.item_video_in_weibo_list, null);
				attachView = videoView;
				ImageView ivImage = (ImageView) videoView.findViewById(R.id.iv_image);
				LoadImageUtil.loadImage(context, video.getImageUrl(), R.drawable.default_attach_image,
						R.drawable.default_attach_image, ivImage);
				videoView.setTag(video);
				if (weibo.getWeiboId() > 0)
					videoView.setOnClickListener(attachVideoListener);
				else
					videoView.setOnClickListener(null);

			}

			// The first child uses zero margins so the strip starts flush with its container.
			if (i == 0)
				ll.addView(attachView, firstItemlp);
			else
				ll.addView(attachView, lp);
		}

	}

	/**
	 * Joins the converted timestamp and the source string with two spaces.
	 */
	protected String genSecondLineTextViewContent(Weibo weibo) {
		return DatetimeUtil.convertDateTime(weibo.getTimestamp()) + "  " + weibo.getFromString();
	}

	/**
	 * Holds the card row's read marker, title and time views, looked up once at inflation.
	 */
	public class CardViewHolder {
		RelativeLayout rlRead;
		ImageView ivRead;
		TextView tvTitle;
		TextView tvTime;
	}

	/**
	 * Holds the full row's views, looked up once at inflation; tvCreatorTip is looked up but not
	 * set during binding.
	 */
	public class ViewHolder {
		ImageView ivAvatar;
		TextView tvUsername;
		TextView tvWeiboTimeAndFrom;
		TextView tvWeiboContent;
		Button btnShowDetail;
		LinearLayout llTranspondModule;
		HorizontalScrollView hsAttachPicModule;
		RelativeLayout rlAudio;
		ImageView ivStartPlay;
		RotatableImageView ivLoading;
		AudioPlayingImageView ivPlaying;
		TextView tvDuration;
		TextView tvAttachFileCount;
		TextView tvTransWeiboHasDedeted;
		TextView tvCreatorTip;
	}

	/**
	 * Binds the forwarded item into the views inside llTranspondModule, looking each one up on
	 * every bind instead of using a holder. Audio, detail button, strip and attachment count
	 * follow the same rules as the outer row. The content tap carries the outer weibo, so reply
	 * and copy act on the outer message.
	 */
	private void setTranspondWeibo(final Weibo weibo, final Weibo transWeibo, LinearLayout llTranspondModule) {

		TextView tvContent = (TextView) llTranspondModule.findViewById(R.id.tv_trans_weibo_content);
		Button btnShowDetail = (Button) llTranspondModule.findViewById(R.id.btn_trans_show_detail);
		BetterHorizontalScrollView hsAttachPicModule = (BetterHorizontalScrollView) llTranspondModule
				.findViewById(R.id.hs_trans_attach_pic_module);
		TextView tvAttachFileCount = (TextView) llTranspondModule.findViewById(R.id.tv_trans_attach_file_count);

		RelativeLayout rlAudio = (RelativeLayout) llTranspondModule.findViewById(R.id.rl_trans_audio_module);
		TextView tvDuration = (TextView) llTranspondModule.findViewById(R.id.tv_trans_audio_durantion);
		ImageView ivStartPlay = (ImageView) llTranspondModule.findViewById(R.id.iv_trans_start_play);
		AudioPlayingImageView ivPlaying = (AudioPlayingImageView) llTranspondModule.findViewById(R.id.iv_trans_audio_playing);
		RotatableImageView ivLoading  = (RotatableImageView) llTranspondModule.findViewById(R.id.iv_trans_loading);

		ZYAudio audio =transWeibo.getAudio();
		if (audio == null) {
			rlAudio.setVisibility(View.GONE);
		} else {
			rlAudio.setVisibility(View.VISIBLE);
			rlAudio.setTag(audio);
			rlAudio.setOnClickListener(audioClickList);
			tvDuration.setText(audio.getDuration() + "\"");
			if (audio.getStatus() == AudioStatus.IDLE) {
				ivStartPlay.setVisibility(View.VISIBLE);
				ivPlaying.hide();
				ivLoading.hideFinishAnim();
			} else if (audio.getStatus() == AudioStatus.PLAYING) {
				ivStartPlay.setVisibility(View.GONE);
				ivPlaying.show();
				ivLoading.hideFinishAnim();
			} else if (audio.getStatus() == AudioStatus.LOADING) {
				ivStartPlay.setVisibility(View.GONE);
				ivPlaying.hide();
				ivLoading.showStartAnim();
			}

		}

		// This listener reads the forwarded item's lists, not the outer one's, and is set even
		// when the count is hidden.
		tvAttachFileCount.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showAttachFileDialog(transWeibo.getAttacheFiles(), transWeibo.getAttachAudios());
			}
		});

		tvContent.setText(transWeibo.getContent());

		// 设置微博内容（细节显示规则 ）
		WeiboContentUtil.setWeiboDetailContent(context, transWeibo, tvContent, true);
		// Tagged with the outer weibo, not transWeibo, so generalConvertViewListener offers reply
		// and copy for the outer message.
		tvContent.setTag(R.string.convertview_clicklistener_tag, weibo);
		tvContent.setOnClickListener(generalConvertViewListener);

		final SharedSource sharedSource = transWeibo.getSharedSource();

		// 配置查看详情按钮是否显示
		if (transWeibo.isCommonWeibo() && sharedSource == null) {
			btnShowDetail.setVisibility(View.GONE);
		} else {
			btnShowDetail.setVisibility(View.VISIBLE);
			// 如果是从新浪接口获取的微数据，单独处理 查看详情
			if (transWeibo.getSinaWeiboUrl() != null) {
				btnShowDetail.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context, WebActivity.class);
						intent.putExtra("url", transWeibo.getSinaWeiboUrl());
						((Activity) context).startActivity(intent);
					}
				});
			} else {
				btnShowDetail.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (sharedSource != null)
							showDetail(sharedSource.getSourceId(), sharedSource.getSourceType());
						else
							showDetail(transWeibo.getRevelancy(), transWeibo.getRelType());
					}
				});
			}
		}

		ArrayList<AttachPic> pics = transWeibo.getAttachPics();

		// Like the outer row, the strip is hidden only when there are neither pictures nor
		// videos.
		if (pics.size() <= 0 && transWeibo.getAttachVideos().size() <= 0) {
			hsAttachPicModule.setVisibility(View.GONE);
		} else {
			hsAttachPicModule.setVisibility(View.VISIBLE);
			hsAttachPicModule.setTag(transWeibo);
			setAttachPicView(hsAttachPicModule, pics, transWeibo.getAttachVideos());
		}

		int attachCount = transWeibo.getAttacheFiles().size() + transWeibo.getAttachAudios().size();
		if (attachCount > 0) {
			tvAttachFileCount.setVisibility(View.VISIBLE);
			tvAttachFileCount.setText(attachCount + "");
		} else {
			tvAttachFileCount.setVisibility(View.GONE);
		}
	}

	/**
	 * Only supply and demand types open SupplyDemandDetailActivity, passing the id and the
	 * matching "from" value; any other type does nothing.
	 */
	private void showDetail(int id, int type) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putInt("id", id);
		switch (type) {
		case Weibo.REL_TYPE_SUPPLY:
			intent.setClass(context, SupplyDemandDetailActivity.class);
			bundle.putInt("from", SupplyDemand.SupplyDemandType.SUPPLY.getVal());
			intent.putExtras(bundle);
			((Activity) context).startActivity(intent);
			break;
		case Weibo.REL_TYPE_DEMAND:
			intent.setClass(context, SupplyDemandDetailActivity.class);
			bundle.putInt("from", SupplyDemand.SupplyDemandType.DEMAND.getVal());
			intent.putExtras(bundle);
			((Activity) context).startActivity(intent);
			break;
		default:
			break;
		}
	}

	/**
	 * Updates the like flag, count and stored copy, and redraws before the server call. The liked
	 * value captures the state before the flip, so the server call matches the user's tap. For
	 * example, 4 likes and not liked becomes 5 likes, followed by likeWeibo.
	 */
	private void changeLikeStatus(final Weibo weibo) {
		final boolean liked = weibo.hasLike();
		if (weibo.hasLike()) {
			weibo.setHasLike(false);
			weibo.setLikes(weibo.getLikes() - 1);
		} else {
			weibo.setHasLike(true);
			weibo.setLikes(weibo.getLikes() + 1);
		}
		WeiboDao.getInstance().updateOneWeibo(weibo);
		notifyDataSetChanged();

		new BizDataAsyncTask<Void>() {
			@Override
			protected Void doExecute() throws ZYException, BizFailure {

				if (liked) {
					WeiboBiz.unlikeWeibo(weibo.getWeiboId());
				} else {
					WeiboBiz.likeWeibo(weibo.getWeiboId());
				}
				return null;
			}

			@Override
			protected void onExecuteSucceeded(Void result) {
			}
		}.execute();
	}

	/**
	 * Returns the two layouts so ListView keeps separate recycle pools for full and card rows.
	 */
	@Override
	public int getViewTypeCount() {
		return ITME_VIEW_TYPE_COUNT;
	}

}
