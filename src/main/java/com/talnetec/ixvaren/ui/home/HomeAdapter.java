/*
 * Renders the home feed as a ListView with two row types: regular posts, and card posts (any Weibo
 * whose getCardWeibo() is non-null). getView inflates a row or reuses one, caches its child views
 * in a holder stored under a keyed tag, and binds author, text, repost, thumbnails, audio,
 * counters and action buttons. The Weibo shown by each row is also written into view tags, and the
 * listener fields read it back to open detail, compose, image, video or attachment screens. Likes
 * and card read state are changed locally, stored through WeiboDao and sent to WeiboBiz, then
 * notifyDataSetChanged redraws the rows. Audio status changes from the shared player redraw the
 * list in the same way.
 */
package com.talnetec.ixvaren.ui.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ixvaren.android.utils.DensityUtil;
import cn.ixvaren.android.utils.PromptOkCancel;
import cn.ixvaren.android.utils.image.load.LoadImageUtil;
import cn.ixvaren.android.view.loadingview.impl.SimpleLoadingView;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;
import cn.ixvaren.java.utils.DatetimeUtil;

import com.talnetec.ixvaren.AppConfig;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.adapter.ZYAdapter;
import com.talnetec.ixvaren.api.biz.WeiboBiz;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.local.data.WeiboDao;
import com.talnetec.ixvaren.model.AttachAudio;
import com.talnetec.ixvaren.model.AttachFile;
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
import com.talnetec.ixvaren.util.ui.WebActivity;
import com.talnetec.ixvaren.util.ui.WeiboContentUtil;
import com.talnetec.ixvaren.util.ui.image.ImageZoomUtil;
import com.talnetec.ixvaren.widget.AudioPlayingImageView;
import com.talnetec.ixvaren.widget.BetterHorizontalScrollView;

import java.util.ArrayList;
import java.util.List;

public class HomeAdapter extends ZYAdapter {

	/**
	 * Both keys are string resource ids, because View.setTag(int, Object) needs resource ids as
	 * keys. Each picture thumbnail carries its index under the first key and the full picture list
	 * under the second.
	 */
	public static final int ATTACH_PIC_INDEX_TAG = R.string.convertview_viewholder_tag;
	public static final int ATTACH_PIC_LISTENER_TAG = R.string.convertview_clicklistener_tag;

	/**
	 * Row type ids must lie in 0..count-1 for the ListView recycler, so with a count of 2 only 0
	 * and 1 are valid.
	 */
	private static final int ITEM_VIEW_TYPE_FIRST = 0;
	private static final int ITEM_VIEW_TYPE_SECOND = 1;
	private static final int ITME_VIEW_TYPE_COUNT = 2;

	public HomeAdapter(List<BaseModel> list, Context context) {
		super(list, context);
	}

	public HomeAdapter(List<BaseModel> list, BaseFragment fragment) {
		super(list, fragment);
	}

	@Override
	public int getItemViewType(int position) {
		// Every list item is cast to Weibo, so any other BaseModel in the inherited list throws
		// ClassCastException here.
		Weibo wb = (Weibo) baseModelList.get(position);
		if (wb.getCardWeibo() != null)
			return ITEM_VIEW_TYPE_SECOND;

		return ITEM_VIEW_TYPE_FIRST;
	}

	@Override
	public int getViewTypeCount() {
		// Two recycler pools let ListView hand getView only a convertView inflated for the same
		// row type, so the holder casts further down match the layout.
		return ITME_VIEW_TYPE_COUNT;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int viewType = getItemViewType(position);
		ViewHolder1 vh = null;
		ViewHolder2 vh2 = null;

		// On a fresh row, each child is looked up once and kept in the holder, and recycled rows
		// then skip findViewById entirely.
		if (convertView == null) {
			if (viewType == ITEM_VIEW_TYPE_FIRST) {
				convertView = View.inflate(context, R.layout.item_home_list,
						null);
				vh = new ViewHolder1();
				vh.tvCreatorTip = (TextView) convertView
						.findViewById(R.id.tv_creator_tip);
				vh.ivAvatar = (ImageView) convertView
						.findViewById(R.id.iv_avatar);
				vh.tvUsername = (TextView) convertView
						.findViewById(R.id.tv_name);

				vh.tvWeiboTimeAndFrom = (TextView) convertView
						.findViewById(R.id.tv_time_and_frome);

				vh.tvWeiboContent = (TextView) convertView
						.findViewById(R.id.tv_weibo_content);

				vh.btnShowDetail = (Button) convertView
						.findViewById(R.id.btn_show_detail);
				vh.llTranspondModule = (LinearLayout) convertView
						.findViewById(R.id.ll_trans_weibo_module);
				vh.hsAttachPicModule = (HorizontalScrollView) convertView
						.findViewById(R.id.hs_attach_pic_module);
				vh.tvActionTranspond = (TextView) convertView
						.findViewById(R.id.tv_wb_action_transpond);
				vh.tvActionComment = (TextView) convertView
						.findViewById(R.id.tv_wb_action_comment);
				vh.tvActionLike = (TextView) convertView
						.findViewById(R.id.tv_wb_action_like);
				vh.tvActionMore = (TextView) convertView
						.findViewById(R.id.tv_wb_action_more);
				vh.rlAudio = (RelativeLayout) convertView
						.findViewById(R.id.rl_audio_module);
				vh.ivStartPlay = (ImageView) convertView
						.findViewById(R.id.iv_start_play);
				vh.ivLoading = (RotatableImageView) convertView
						.findViewById(R.id.iv_loading);
				vh.ivPlaying = (AudioPlayingImageView) convertView
						.findViewById(R.id.iv_audio_playing);
				vh.tvDuration = (TextView) convertView
						.findViewById(R.id.tv_audio_durantion);
				vh.tvAttachFileCount = (TextView) convertView
						.findViewById(R.id.tv_attach_file_count);
				vh.tvTransWeiboHasDedeted = (TextView) convertView
						.findViewById(R.id.tv_trans_wb_has_deleted_prompt);
				vh.llActionTranspond = (LinearLayout) convertView
						.findViewById(R.id.ll_wb_action_transpond);
				vh.llActionComment = (LinearLayout) convertView
						.findViewById(R.id.ll_wb_action_comment);
				vh.llActionLike = (LinearLayout) convertView
						.findViewById(R.id.ll_wb_action_like);
				vh.llActionMore = (LinearLayout) convertView
						.findViewById(R.id.ll_wb_action_more);
				vh.ivLike = (ImageView) convertView.findViewById(R.id.iv_like);

				// The holder sits under its own key so it does not clash with the Weibo stored
				// under the click-listener key.
				convertView.setTag(R.string.convertview_viewholder_tag, vh);
			} else {
				convertView = View
						.inflate(context, R.layout.item_home_list_card, null);
				vh2 = new ViewHolder2();
				vh2.rlRead = (RelativeLayout) convertView
						.findViewById(R.id.rl_read);
				vh2.ivRead = (ImageView) convertView.findViewById(R.id.iv_read);
				vh2.tvTitle = (TextView) convertView
						.findViewById(R.id.tv_summary);
				vh2.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
				convertView
						.setTag(R.string.convertview_viewholder_tag, vh2);
			}

		} else {
			if (viewType == ITEM_VIEW_TYPE_FIRST) {
				vh = (ViewHolder1) convertView
						.getTag(R.string.convertview_viewholder_tag);
			} else {
				vh2 = (ViewHolder2) convertView
						.getTag(R.string.convertview_viewholder_tag);
			}
		}

		Weibo weibo = (Weibo) baseModelList.get(position);
		// Rewritten on every bind because recycled rows change items, and
		// generalConvertViewListener and cardConvertViewListener read the current item from this
		// tag.
		convertView.setTag(R.string.convertview_clicklistener_tag, weibo);

		int wbId = weibo.getWeiboId();
		if (viewType == ITEM_VIEW_TYPE_FIRST) {
			LoadImageUtil.loadImage(context, weibo.getUserface(),
					R.drawable.default_avatar, R.drawable.default_avatar,
					vh.ivAvatar);
			// avatarListener reads the post back from this key to find the user id.
			vh.ivAvatar.setTag(R.integer.global_image_tag_one, weibo);
			vh.ivAvatar.setOnClickListener(avatarListener);
			vh.tvUsername.setText(weibo.getUsername());

			// A negative id marks a post that is still being sent, so all four actions are
			// disabled and the row click is cleared further down. The else branch has to re-enable
			// them, or a recycled row would keep the disabled state.
			if (wbId < 0) {
				vh.tvWeiboTimeAndFrom.setText(R.string.sending_weibo);
				vh.llActionComment.setEnabled(false);
				vh.llActionLike.setEnabled(false);
				vh.llActionMore.setEnabled(false);
				vh.llActionTranspond.setEnabled(false);
			} else {
				vh.tvWeiboTimeAndFrom
						.setText(genSecondLineTextViewContent(weibo));
				vh.llActionComment.setEnabled(true);
				vh.llActionLike.setEnabled(true);
				vh.llActionMore.setEnabled(true);
				vh.llActionTranspond.setEnabled(true);
			}

			// The false flag is used for the outer post, while setTranspondWeibo passes true for
			// the reposted one.
			WeiboContentUtil.setWeiboDetailContent(context, weibo,
					vh.tvWeiboContent, false);
			vh.tvWeiboContent.setTag(R.string.convertview_clicklistener_tag,
					weibo);
			// Tapping the text also opens the detail screen, but the listener skips this when a
			// clickable word span took the tap.
			vh.tvWeiboContent.setOnClickListener(generalConvertViewListener);

			// The detail button appears only when there is a shared source. A non-null Sina URL
			// takes precedence and opens WebActivity; otherwise showDetail uses the source id and
			// type. The listener is replaced on each bind so it captures this row's post.
			final SharedSource ss = weibo.getSharedSource();
			if (ss == null) {
				vh.btnShowDetail.setVisibility(View.GONE);
			} else {
				vh.btnShowDetail.setVisibility(View.VISIBLE);
				if (weibo.getSinaWeiboUrl() != null) {
					vh.btnShowDetail.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(context, WebActivity.class);
							
							intent.putExtra("url", weibo.getSinaWeiboUrl());
							context.startActivity(intent);
						}
					});
				} else {
					vh.btnShowDetail
					.setOnClickListener(new View.OnClickListener() {
	
						@Override
						public void onClick(View v) {
							showDetail(ss.getSourceId(), ss.getSourceType());
						}
					});
				}
			}

			// The repost module is bound in place from the row's own views, and hidden again when
			// a recycled row shows a post without a repost.
			Weibo transpond = weibo.getTranspond();
			if (transpond != null) {
				vh.llTranspondModule.setVisibility(View.VISIBLE);
				setTranspondWeibo(weibo, transpond, vh.llTranspondModule);
			} else {
				vh.llTranspondModule.setVisibility(View.GONE);
			}

			if (weibo.isTransWbHasDel()) {
				vh.tvTransWeiboHasDedeted.setVisibility(View.VISIBLE);
			} else {
				vh.tvTransWeiboHasDedeted.setVisibility(View.GONE);
			}

			// The outer post's thumbnails show only when there is no repost and the reposted post
			// was not deleted; a repost shows its inner post's thumbnails inside the repost module
			// instead. The picture and video lists are read with size(), so they must be non-null.
			ArrayList<AttachPic> attachPics = weibo.getAttachPics();
			if (transpond == null && !weibo.isTransWbHasDel()
					&& (attachPics.size() > 0 || weibo.getAttachVideos().size() > 0)) {
				vh.hsAttachPicModule.setVisibility(View.VISIBLE);
				vh.hsAttachPicModule.setTag(weibo);
				setAttachPicView(vh.hsAttachPicModule, attachPics, weibo.getAttachVideos());
			} else {
				vh.hsAttachPicModule.setVisibility(View.GONE);
			}

			// Counters are capped for display: 99 shows as "99", while 100 or more shows as "99+".
			// The same rule is used for reposts and likes below.
			int comment = weibo.getComment();
			if (comment >= 100) {
				vh.tvActionComment.setText("99+");
			} else {
				vh.tvActionComment.setText(comment + "");
			}

			int transpondCount = weibo.getTranspondCount();
			if (transpondCount >= 100) {
				vh.tvActionTranspond.setText("99+");
			} else {
				vh.tvActionTranspond.setText(transpondCount + "");
			}

			int likes = weibo.getLikes();
			if (likes >= 100) {
				vh.tvActionLike.setText("99+");
			} else {
				vh.tvActionLike.setText(likes + "");
			}

			// The audio widgets mirror the ZYAudio status, and audioStatusChangeLis calls
			// notifyDataSetChanged whenever the player changes it, so this block redraws the new
			// state. A status other than the three listed leaves the widgets as they were.
			ZYAudio audio = weibo.getAudio();
			if (audio == null) {
				vh.rlAudio.setVisibility(View.GONE);
			} else {
				vh.rlAudio.setVisibility(View.VISIBLE);
				vh.rlAudio.setTag(audio);
				vh.rlAudio.setOnClickListener(audioClickList);
				// The duration is followed by a double-quote character, so a duration of 12 reads
				// as 12".
				vh.tvDuration.setText(audio.getDuration() + "\"");

				if (audio.getStatus() == ZYAudio.AudioStatus.IDLE) {
					vh.ivStartPlay.setVisibility(View.VISIBLE);
					vh.ivPlaying.hide();
					vh.ivLoading.hideFinishAnim();
				} else if (audio.getStatus() == ZYAudio.AudioStatus.PLAYING) {
					vh.ivStartPlay.setVisibility(View.GONE);
					vh.ivPlaying.show();
					vh.ivLoading.hideFinishAnim();
				} else if (audio.getStatus() == ZYAudio.AudioStatus.LOADING) {
					vh.ivStartPlay.setVisibility(View.GONE);
					vh.ivPlaying.hide();
					vh.ivLoading.showStartAnim();
				}
			}

			// Files and audio clips are counted together, so 2 files plus 1 clip shows "3", and a
			// tap lists all three in showAttachFileDialog.
			int attachCount = weibo.getAttacheFiles().size()
					+ weibo.getAttachAudios().size();
			if (attachCount > 0) {
				vh.tvAttachFileCount.setVisibility(View.VISIBLE);
				vh.tvAttachFileCount.setText(attachCount + "");
			} else {
				vh.tvAttachFileCount.setVisibility(View.GONE);
			}

			vh.tvActionLike.setSelected(weibo.hasLike());
			vh.ivLike.setSelected(weibo.hasLike());

			// Each action view carries the post in its plain tag, and bottomOperationListener
			// tells the actions apart by view id.
			vh.llActionComment.setTag(weibo);
			vh.llActionTranspond.setTag(weibo);
			vh.llActionLike.setTag(weibo);
			vh.llActionMore.setTag(weibo);
			vh.tvAttachFileCount.setTag(weibo);

			vh.llActionComment.setOnClickListener(bottomOperationListener);
			vh.llActionTranspond.setOnClickListener(bottomOperationListener);
			vh.llActionLike.setOnClickListener(bottomOperationListener);
			vh.llActionMore.setOnClickListener(bottomOperationListener);
			vh.tvAttachFileCount.setOnClickListener(bottomOperationListener);
			// Posts still being sent cannot open the detail screen.
			if (wbId < 0)
				convertView.setOnClickListener(null);
			else
				convertView.setOnClickListener(generalConvertViewListener);
		} else {
			// For a card row, the read flag picks the icon and whether the read area is clickable.
			// Once a card is read, its listener is removed so setRead is not offered again.
			CardWeibo cardWeibo = weibo.getCardWeibo();

			vh2.rlRead.setTag(weibo);
			if (weibo.isRead()) {
				vh2.rlRead.setOnClickListener(null);
				vh2.ivRead.setImageResource(R.drawable.card_weibo_have_been_read);
			} else {
				vh2.ivRead.setImageResource(R.drawable.card_weibo_to_read);
				vh2.rlRead.setOnClickListener(cardReadStateListener);
			}

			vh2.tvTitle.setText(cardWeibo.getTitle());
			vh2.tvTime.setText(DatetimeUtil.toTimeString(cardWeibo.getTime()));
			convertView.setOnClickListener(cardConvertViewListener);
		}

		return convertView;
	}

	/**
	 * Takes the card out of the list and reinserts it before the first read item, in list order,
	 * whose id is smaller than the card's id. Unread items are skipped. Example: read ids 9, 5, 2
	 * and card 7: at 9, the check 7 < 9 and the next id 5 < 7 insert it before 5, giving 9, 7, 5,
	 * 2. A card with id 1 finds no slot and is appended at the end.
	 */
	private void changeCardWeiboPosition(Weibo weibo) {
		baseModelList.remove(weibo);
		final int wbId = weibo.getWeiboId();

		// The size is captured after the removal. Every insertion is followed by a break or
		// happens on the final pass, so the stale size never lets the loop read past the end.
		for (int i = 0, size = baseModelList.size(); i < size; i++) {
			Weibo wb = (Weibo) baseModelList.get(i);
			if (wb.isRead()) {
				if (i == size - 1) {
					if (wbId > wb.getWeiboId()) {
						baseModelList.add(baseModelList.indexOf(wb), weibo);
					}
				} else if (i < size - 1) {
					if (wbId > wb.getWeiboId()) {
						baseModelList.add(baseModelList.indexOf(wb), weibo);
						break;
					} else {
						Weibo next = (Weibo) baseModelList.get(i + 1);
						if (wb.isRead() && next.isRead() && wbId < wb.getWeiboId()
								&& wbId > next.getWeiboId()) {
							baseModelList.add(baseModelList.indexOf(next), weibo);
							break;
						}
					}

				}
			}
		}
		// This runs when no read item has a smaller id, or no item is read at all.
		if (!baseModelList.contains(weibo)) {
			baseModelList.add(weibo);
		}

	}

	/**
	 * Uses the fragment's wait view when the adapter was built with a fragment; otherwise the
	 * context must be a BaseActivity. The server call comes first, so if it throws, the local read
	 * flag and the DAO row stay unchanged.
	 */
	final private void setRead(final Weibo weibo) {
		final SimpleLoadingView waitingView = baseFragment != null ? baseFragment
				.getWaitView() : ((BaseActivity) context)
				.getSimpleLoadingView();

		new BizDataAsyncTask<Void>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				waitingView.show();
			}

			@Override
			protected void onPostExecute(Boolean success) {
				super.onPostExecute(success);
				waitingView.hide();
			}

			@Override
			protected Void doExecute() throws ZYException, BizFailure {
				WeiboBiz.setCardWeiboRead(weibo.getWeiboId());
				weibo.setRead(true);
				WeiboDao.getInstance().updateOneWeibo(weibo);
				return null;
			}

			@Override
			protected void onExecuteSucceeded(Void result) {
				// Reordering happens only after the task succeeds, and the redraw then shows the
				// read icon with its click removed.
				changeCardWeiboPosition(weibo);
				notifyDataSetChanged();
			}
		}.execute();
	}

	/**
	 * Builds one dialog list with file names first and audio names after them. Example: with 2
	 * files and 1 clip, entries 0 and 1 open files and entry 2 opens audio clip 0.
	 */
	final private void showAttachFileDialog(
			final List<AttachFile> attachFiles, final List<AttachAudio> attachAudios) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		String[] items = new String[attachFiles.size() + attachAudios.size()];
		int index = 0;
		for (int i = 0; i < attachFiles.size(); i++) {
			items[i] = attachFiles.get(i).getName();
		}
		// audio names follow the file names
		index = attachFiles.size();
		for (int i = 0; i < attachAudios.size(); i++) {
			items[i + index] = attachAudios.get(i).getName();
		}
		builder.setItems(items, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Any index up to the last file selects a file; every later index is shifted back
				// by the file count to find the audio clip.
				if (which <= attachFiles.size() - 1) {
					CommonOperation.openAttachFile(context,
							attachFiles.get(which));
				} else {
					CommonOperation.openAttachAudio(context,
							attachAudios.get(which - attachFiles.size()));
				}
			}
		});
		builder.setTitle(R.string.attachfile_list);
		builder.setCancelable(true);
		builder.create().show();
	}

	/**
	 * Caches the child views of a regular post row so a recycled row can be rebound without
	 * lookups.
	 */
	public class ViewHolder1 {
		public TextView tvCreatorTip;
		ImageView ivAvatar;
		ImageView ivLike;
		TextView tvUsername;
		TextView tvWeiboTimeAndFrom;
		TextView tvWeiboContent;
		TextView tvActionTranspond;
		TextView tvActionComment;
		TextView tvActionLike;
		TextView tvActionMore;
		HorizontalScrollView hsAttachPicModule;
		Button btnShowDetail;
		LinearLayout llTranspondModule;
		RelativeLayout rlAudio;
		ImageView ivStartPlay;
		RotatableImageView ivLoading;
		AudioPlayingImageView ivPlaying;
		TextView tvDuration;
		TextView tvAttachFileCount;
		TextView tvTransWeiboHasDedeted;
		LinearLayout llActionTranspond;
		LinearLayout llActionComment;
		LinearLayout llActionLike;
		LinearLayout llActionMore;
	}

	/**
	 * Caches the child views of a card row.
	 */
	public class ViewHolder2 {
		RelativeLayout rlRead;
		ImageView ivRead;
		TextView tvTitle;
		TextView tvTime;
	}

	/**
	 * Reads the post from the container's tag, so callers must set that tag before calling. The
	 * container is cleared first because recycled rows still hold the thumbnails of the previous
	 * post.
	 */
	private void setAttachPicView(View view, ArrayList<AttachPic> data, ArrayList<AttachVideo> videos) {
		Weibo weibo = (Weibo) view.getTag();
		int wbId = weibo.getWeiboId();
		LinearLayout llAttachPicCotainer = (LinearLayout) view
				.findViewById(R.id.ll_attach_pic_cotainer);
		llAttachPicCotainer.removeAllViews();

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				ImageZoomUtil.ATTACH_PIC_MAX_SIZE,
				ImageZoomUtil.ATTACH_PIC_MAX_SIZE);
		// Every thumbnail after the first gets a 10dp left gap, converted to pixels for this
		// device; the first one sits flush.
		layoutParams.setMargins(DensityUtil.dip2px(context, 10f), 0, 0, 0);

		LinearLayout.LayoutParams firstLayoutParams = new LinearLayout.LayoutParams(
				ImageZoomUtil.ATTACH_PIC_MAX_SIZE,
				ImageZoomUtil.ATTACH_PIC_MAX_SIZE);
		firstLayoutParams.setMargins(0, 0, 0, 0);
		
		// Videos come first, then pictures, and this order sets both the on-screen order and the
		// index arithmetic below.
		List<BaseModel> listBaseModels = new ArrayList<BaseModel>();
		listBaseModels.addAll(videos);
		listBaseModels.addAll(data);

		View imageContainer = null;
		for (int i = 0; i < listBaseModels.size(); i++) {
			BaseModel item = listBaseModels.get(i);
			if (item instanceof AttachPic) {
				AttachPic attachPic = (AttachPic) item;
				ImageView imageView = new ImageView(context);
				imageContainer = imageView;
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.setFocusable(false);

				// The index is relative to the picture list. Example: with 2 videos and 3
				// pictures, the first picture sits at i = 2 and stores 0, which matches its
				// position in data for the image browser.
				imageView.setTag(ATTACH_PIC_INDEX_TAG, i - videos.size());
				imageView.setTag(ATTACH_PIC_LISTENER_TAG, data);
				LoadImageUtil.loadImage(context,
						attachPic.getThumbMiddleUrl(),
						R.drawable.default_attach_image,
						R.drawable.default_attach_image, imageView);
				// Only positive ids get a click, so posts still being sent, with negative ids, and
				// any post with id 0 stay inert.
				if (wbId > 0)
					imageView.setOnClickListener(attachPicListener);
				else
					imageView.setOnClickListener(null);
			} else if (item instanceof AttachVideo) {
				AttachVideo attachVideo = (AttachVideo) item;
				imageContainer = View.inflate(context, R.layout.item_video_in_weibo_list, null);
				ImageView imageView = (ImageView) imageContainer.findViewById(R.id.iv_image);
				
				LoadImageUtil.loadImage(context, attachVideo.getImageUrl(), 
						R.drawable.default_attach_image, 
						R.drawable.default_attach_image, imageView);
				imageContainer.setTag(attachVideo);
				
				if (weibo.getWeiboId() > 0) {
					imageContainer.setOnClickListener(attachVideoListener);
				} else {
					imageContainer.setOnClickListener(null);
				}
				
			}

			// The first child gets the params without a margin, whatever its kind.
			if (i == 0) {
				llAttachPicCotainer.addView(imageContainer, firstLayoutParams);
			} else {
				llAttachPicCotainer.addView(imageContainer, layoutParams);
			}

		}

	}

	/**
	 * 生成第二行TextView的内容
	 */
	protected String genSecondLineTextViewContent(Weibo weibo) {
		return DatetimeUtil.convertDateTime(weibo.getTimestamp()) + "  " + weibo.getFromString();
	}

	/**
	 * 设置转发部分的微博内容
	 */
	private void setTranspondWeibo(Weibo outerWeibo, 
			Weibo transWeibo, LinearLayout llTransWeiboModule) {
		TextView tvTransWeiboContent = (TextView) llTransWeiboModule
				.findViewById(R.id.tv_trans_weibo_content);
		Button btnTransShowDetail = (Button) llTransWeiboModule
				.findViewById(R.id.btn_trans_show_detail);
		BetterHorizontalScrollView bhsTransAttachPicModule = (BetterHorizontalScrollView) llTransWeiboModule
				.findViewById(R.id.hs_trans_attach_pic_module);
		final TextView tvTransAttachFileCount = (TextView) llTransWeiboModule
				.findViewById(R.id.tv_trans_attach_file_count);

		RelativeLayout rlTransAudio = (RelativeLayout) llTransWeiboModule
				.findViewById(R.id.rl_trans_audio_module);
		TextView tvTransDuration = (TextView) llTransWeiboModule
				.findViewById(R.id.tv_trans_audio_durantion);
		ImageView ivTransStartPlay = (ImageView) llTransWeiboModule
				.findViewById(R.id.iv_trans_start_play);
		AudioPlayingImageView ivTransPlaying = (AudioPlayingImageView) llTransWeiboModule
				.findViewById(R.id.iv_trans_audio_playing);
		RotatableImageView ivTransLoading = (RotatableImageView) llTransWeiboModule
				.findViewById(R.id.iv_trans_loading);

		ZYAudio audio = transWeibo.getAudio();
		if (audio == null) {
			rlTransAudio.setVisibility(View.GONE);
		} else {
			rlTransAudio.setVisibility(View.VISIBLE);
			rlTransAudio.setTag(audio);

			rlTransAudio.setOnClickListener(audioClickList);
			tvTransDuration.setText(audio.getDuration() + "\"");
			if (audio.getStatus() == ZYAudio.AudioStatus.IDLE) {
				ivTransStartPlay.setVisibility(View.VISIBLE);
				ivTransPlaying.hide();
				ivTransLoading.hideFinishAnim();
			} else if (audio.getStatus() == ZYAudio.AudioStatus.PLAYING) {
				ivTransStartPlay.setVisibility(View.GONE);
				ivTransPlaying.show();
				ivTransLoading.hideFinishAnim();
			} else if (audio.getStatus() == ZYAudio.AudioStatus.LOADING) {
				ivTransStartPlay.setVisibility(View.GONE);
				ivTransPlaying.hide();
				ivTransLoading.showStartAnim();
			}
		}

		// The listener is attached in every case, but the count view below is visible only when
		// there is at least one file or clip.
		tvTransAttachFileCount.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showAttachFileDialog(transWeibo.getAttacheFiles(), transWeibo.getAttachAudios());
			}
		});

		tvTransWeiboContent.setText(transWeibo.getContent());
		WeiboContentUtil.setWeiboDetailContent(context, transWeibo,
				tvTransWeiboContent, true);
		// The tag holds the outer post, so tapping the reposted text opens the outer post's detail
		// screen.
		tvTransWeiboContent.setTag(R.string.convertview_clicklistener_tag,
				outerWeibo);
		tvTransWeiboContent.setOnClickListener(generalConvertViewListener);

		final SharedSource ss = transWeibo.getSharedSource();
		// The button is hidden only for a common post that has no shared source. In every other
		// case it shows, and falls back to the post's own revelancy id and relType when there is
		// no shared source.
		if (transWeibo.isCommonWeibo() && ss == null) {
			btnTransShowDetail.setVisibility(View.GONE);
		} else {
			btnTransShowDetail.setVisibility(View.VISIBLE);
			if (transWeibo.getSinaWeiboUrl() != null) {
				btnTransShowDetail.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context, WebActivity.class);
						
						intent.putExtra("url", transWeibo.getSinaWeiboUrl());
						((Activity) context).startActivity(intent);
						
					}
				});
			} else {
				btnTransShowDetail.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (ss != null) {
							showDetail(ss.getSourceId(), ss.getSourceType());
						} else {
							showDetail(transWeibo.getRevelancy(),
									transWeibo.getRelType());
						}
					}
				});
			}
		}

		// Repost thumbnails show when the inner post has pictures or videos, as for the outer post.
		if (transWeibo.getAttachPics().size() > 0 || transWeibo.getAttachVideos().size() > 0) {
			bhsTransAttachPicModule.setVisibility(View.VISIBLE);
			bhsTransAttachPicModule.setTag(transWeibo);
			setAttachPicView(bhsTransAttachPicModule, transWeibo.getAttachPics(), transWeibo.getAttachVideos());
		} else {
			bhsTransAttachPicModule.setVisibility(View.GONE);
		}

		int attachCount = transWeibo.getAttacheFiles().size()
				+ transWeibo.getAttachAudios().size();
		if (attachCount > 0) {
			tvTransAttachFileCount.setVisibility(View.VISIBLE);
			tvTransAttachFileCount.setText(attachCount + "");
		} else {
			tvTransAttachFileCount.setVisibility(View.GONE);
		}
	}

	/**
	 * Only the supply and demand types open SupplyDemandDetailActivity, marked with the matching
	 * "from" value; every other type does nothing. The context must be an Activity.
	 */
	private void showDetail(int sourceId, int sourceType) {
		Intent intent = new Intent();
		Bundle b = new Bundle();
		b.putInt("id", sourceId);

		switch (sourceType) {
		case Weibo.REL_TYPE_SUPPLY:
			intent.setClass(context, SupplyDemandDetailActivity.class);
			b.putInt("from", SupplyDemand.SupplyDemandType.SUPPLY.getVal());
			intent.putExtras(b);
			((Activity) context).startActivity(intent);
			break;
		case Weibo.REL_TYPE_DEMAND:
			intent.setClass(context, SupplyDemandDetailActivity.class);
			b.putInt("from", SupplyDemand.SupplyDemandType.DEMAND.getVal());
			intent.putExtras(b);
			((Activity) context).startActivity(intent);
			break;

		default:
			break;
		}
	}

	// ---------------------------------------------
	// Listeners

	View.OnClickListener generalConvertViewListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// When a clickable word span in the text took the tap, the detail screen is not
			// opened. The shared audio player is reset before leaving the list.
			if (!WeiboContentUtil.MyClickableSpan.isWordClicked) {
				ZYAudioPlayer.getInstance().resetPlayer();
				Weibo weibo = (Weibo) v
						.getTag(R.string.convertview_clicklistener_tag);
				// The screen is started for a result, so the hosting Activity receives it under
				// SHOW_WEIBO_DETAIL.
				Intent intent = new Intent(context, WeiboDetailActivity.class);
				intent.putExtra("weibo", weibo);
				((Activity) context).startActivityForResult(intent,
						AppConfig.RequestCode.SHOW_WEIBO_DETAIL);
			}
		}

	};

	View.OnClickListener cardConvertViewListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Card rows carry their post under the same listener key set at the start of binding.
			Weibo weibo = (Weibo) v
					.getTag(R.string.convertview_clicklistener_tag);
			Intent intent = new Intent(context, CardWeiboDetailActivity.class);
			intent.putExtra("weibo", weibo);
			context.startActivity(intent);
		}
	};

	View.OnClickListener cardReadStateListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The read area's plain tag holds the post, and marking it read is asked for in a
			// confirmation dialog before setRead runs.
			final Weibo weibo = (Weibo) v.getTag();

			new PromptOkCancel(context) {

				@Override
				protected void onOk() {
					setRead(weibo);
				}
			}.show(R.string.card_weibo_read_prompt);
		}
	};

	View.OnClickListener bottomOperationListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent;
			Weibo weibo;
			weibo = (Weibo) v.getTag();

			// The view id chooses the action. Repost and comment both open CreateWeiboActivity
			// with a different action code and request code, and the post is passed as "data".
			switch (v.getId()) {
			case R.id.ll_wb_action_transpond:
				intent = new Intent(context, CreateWeiboActivity.class);
				intent.putExtra(AppConfig.ActionCode.ACTION_KEY,
						AppConfig.ActionCode.TRANSPOND_WEIBO);
				intent.putExtra("data", weibo);
				((Activity) context).startActivityForResult(intent,
						AppConfig.RequestCode.TRANSPOND_WEIBO);
				break;
			case R.id.ll_wb_action_comment:
				intent = new Intent(context, CreateWeiboActivity.class);
				intent.putExtra(AppConfig.ActionCode.ACTION_KEY,
						AppConfig.ActionCode.COMMENT_WEIBO);
				intent.putExtra("data", weibo);
				((Activity) context).startActivityForResult(intent,
						AppConfig.RequestCode.COMMENT_WEIBO);
				break;
			case R.id.ll_wb_action_like:
				changeLikeStatus(weibo);
				break;
			case R.id.ll_wb_action_more:
				// The wait view is chosen in the same way as in setRead.
				SimpleLoadingView simpleLoadingView = baseFragment != null ? baseFragment
						.getWaitView() : ((BaseActivity) context)
						.getSimpleLoadingView();
				WeiboMoreOperationUtil.showMoreOperationDialog(context,
						simpleLoadingView, weibo,
						new WeiboMoreOperationUtil.onWeiboChangedListener() {

							@Override
							public void onWeiboChanged(Weibo changedWeibo) {
								// A post deleted from the menu is removed from the list; any other
								// change keeps it in place and only redraws it.
								if (changedWeibo.isDel()) {
									baseModelList.remove(changedWeibo);
								}
								notifyDataSetChanged();
							}
						});
				break;
			case R.id.tv_attach_file_count:
				showAttachFileDialog(weibo.getAttacheFiles(), weibo.getAttachAudios());
			default:
				break;
			}

		}
	};

	View.OnClickListener avatarListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Weibo weibo = (Weibo) v
					.getTag(R.integer.global_image_tag_one);
			// The avatar view stores the post under the global image key, and the post's uid
			// selects whose profile opens.
			CommonOperation.showUserInfo(weibo.getUid(), context);
		}
	};

	/**
	 * Likes are updated optimistically: the flag and count flip locally, the change is stored and
	 * redrawn, and then the server call is chosen from the state before the flip. Example: liked
	 * with 5 likes becomes unliked with 4, and unlikeWeibo is sent.
	 */
	private void changeLikeStatus(final Weibo weibo) {
		final boolean tag = weibo.hasLike();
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
				if (tag) {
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

	View.OnClickListener attachPicListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The index and the picture list both come from the tags set in setAttachPicView, so
			// the browser opens on the tapped picture within that post's pictures.
			Intent intent = new Intent(context, ImageBrowserActivity.class);
			intent.putExtra("index",
					(Integer) v.getTag(ATTACH_PIC_INDEX_TAG));
			intent.putExtra("pics",
					(ArrayList<AttachPic>) v.getTag(ATTACH_PIC_LISTENER_TAG));

			((Activity) context).startActivity(intent);
		}
	};
	
	View.OnClickListener attachVideoListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Each video container carries its AttachVideo in the plain tag, which supplies the
			// play URL and the title.
			AttachVideo attachVideo = (AttachVideo) v.getTag();
			Intent intent = new Intent(context, PlayVideoActivity.class);
			intent.putExtra("url", attachVideo.getVideoPlayUrl());
			intent.putExtra("title", attachVideo.getName());
			context.startActivity(intent);
		}
	};

	View.OnClickListener audioClickList = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The clip comes from the audio module's tag. The shared player is given the status
			// listener so the list can follow its changes.
			ZYAudio audio = (ZYAudio) v.getTag();
			ZYAudioPlayer.getInstance().manageAudio(audio, audioStatusChangeLis);
		}
	};

	private ZYAudioPlayer.OnAudioStatusChangeListener audioStatusChangeLis = new ZYAudioPlayer.OnAudioStatusChangeListener() {

		@Override
		public void onAudioStatusChange(ZYAudio audio) {
			// Any status change redraws every visible row, and getView then maps each clip's
			// status onto its widgets.
			notifyDataSetChanged();
		}
	};
}
