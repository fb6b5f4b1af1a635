/*
 * Binds a list of liked posts to rows, each showing the liker's avatar and name, the time and
 * source, the post content, a strip of videos and pictures, a count of files and audios, and an
 * audio player. getView fills a recycled row through its ViewHolder, then branches on whether the
 * liked post still exists. setAttachPicView builds the strip from the post stored in the strip's
 * tag, and the click listeners read what they need back from view tags. Audio taps go to the
 * shared ZYAudioPlayer, whose status callback calls notifyDataSetChanged so each visible row
 * redraws its play, loading or playing icon from the audio's own status.
 */
package com.talnetec.ixvaren.ui.my.notification;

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
import cn.ixvaren.android.utils.image.load.LoadImageUtil;
import cn.ixvaren.java.utils.DatetimeUtil;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.adapter.ZYAdapter;
import com.talnetec.ixvaren.model.AttachAudio;
import com.talnetec.ixvaren.model.AttachFile;
import com.talnetec.ixvaren.model.AttachPic;
import com.talnetec.ixvaren.model.AttachVideo;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.LikedWeibo;
import com.talnetec.ixvaren.model.SupplyDemand;
import com.talnetec.ixvaren.model.Weibo;
import com.talnetec.ixvaren.ui.home.WeiboDetailActivity1;
import com.talnetec.ixvaren.ui.home.app.live.PlayVideoActivity;
import com.talnetec.ixvaren.ui.home.app.supply_demand.SupplyDemandDetailActivity;
import com.talnetec.ixvaren.ui.listview.RotatableImageView;
import com.talnetec.ixvaren.util.CommonOperation;
import com.talnetec.ixvaren.util.audio.ZYAudio;
import com.talnetec.ixvaren.util.audio.ZYAudioPlayer;
import com.talnetec.ixvaren.util.ui.ImageBrowserActivity;
import com.talnetec.ixvaren.util.ui.WebActivity;
import com.talnetec.ixvaren.util.ui.WeiboContentUtil;
import com.talnetec.ixvaren.util.ui.image.ImageZoomUtil;
import com.talnetec.ixvaren.widget.AudioPlayingImageView;

import java.util.ArrayList;
import java.util.List;

public class LikeAdapter extends ZYAdapter  {

	/**
	 * These are keys for setTag(int, Object), which Android accepts only as resource ids. The
	 * index key holds a picture's position within the picture list and the listener key holds that
	 * list; attachPicListener reads both back.
	 */
	public static final int ATTACH_PIC_INDEX_TAG = R.string.convertview_viewholder_tag;
	public static final int ATTACH_PIC_LISTENER_TAG = R.string.convertview_clicklistener_tag;

	/**
	 * The list must hold LikedWeibo items, since getView casts each entry without a check.
	 */
	public LikeAdapter(List<BaseModel> baseModelList, Context context) {
		super(baseModelList, context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// A new row inflates the layout and caches its child views in a ViewHolder stored as the
		// row's tag, while a recycled row reuses that holder. Every branch below must therefore
		// reset visibility and listeners, or the row keeps the state of the item it showed before.
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_like_list, null);
			viewHolder = new ViewHolder();
			viewHolder.ivAvatar = (ImageView) convertView
					.findViewById(R.id.iv_avatar);
			viewHolder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
			viewHolder.tvTimeAndForm = (TextView) convertView
					.findViewById(R.id.tv_time_and_frome);
			viewHolder.tvWeiboContent = (TextView) convertView
					.findViewById(R.id.tv_weibo_content);
			viewHolder.btnShowDetail = (Button) convertView.findViewById(R.id.btn_show_detail);
			viewHolder.hsAttachPicModule = (HorizontalScrollView) convertView.findViewById(R.id.hs_attach_pic_module);
			viewHolder.tvAttachFileCount = (TextView) convertView.findViewById(R.id.tv_attach_file_count);
			viewHolder.rlAudio = (RelativeLayout) convertView.findViewById(R.id.rl_audio_module);
			viewHolder.ivStartPlay = (ImageView) convertView.findViewById(R.id.iv_start_play);
			viewHolder.ivLoading = (RotatableImageView) convertView.findViewById(R.id.iv_loading);
			viewHolder.ivPlaying = (AudioPlayingImageView) convertView.findViewById(R.id.iv_audio_playing);
			viewHolder.tvDuration = (TextView) convertView.findViewById(R.id.tv_audio_durantion);
			
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// The listeners below capture these final references, so each click acts on the item this
		// row was last bound to.
		final LikedWeibo likedWeibo = (LikedWeibo) baseModelList.get(position);

		LoadImageUtil.loadImage(
				context, 
				likedWeibo.getUface(), 
				R.drawable.default_avatar, 
				R.drawable.default_avatar, 
				viewHolder.ivAvatar);
		viewHolder.ivAvatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CommonOperation.showUserInfo(likedWeibo.getUid(), context);
			}
		});
		viewHolder.tvName.setText(likedWeibo.getUname());
		
		final Weibo weibo = likedWeibo.getWeibo();
		// When the liked post is gone, the row shows only the like time and a deleted notice. The
		// row click is cleared so that a recycled row does not open a post it showed earlier.
		if (weibo == null) {
			viewHolder.tvTimeAndForm.setText(DatetimeUtil.convertDateTime(likedWeibo.getCtime()));
			viewHolder.tvWeiboContent.setText(R.string.weibo_has_deleted_by_author);
			viewHolder.btnShowDetail.setVisibility(View.GONE);
			viewHolder.hsAttachPicModule.setVisibility(View.GONE);
			viewHolder.tvAttachFileCount.setVisibility(View.GONE);
			convertView.setOnClickListener(null);
		} else {
			// The text is the time, two spaces, the localized "from" string, then the organization
			// name, with no space between the last two.
			viewHolder.tvTimeAndForm.setText(DatetimeUtil.convertDateTime(likedWeibo.getCtime()) + "  " + context.getString(R.string.from)+likedWeibo.getOrgName());
			// 解析微博内容
			WeiboContentUtil.setWeiboDetailContent(context, weibo, viewHolder.tvWeiboContent, false);
			// 查看详细
			if (weibo.isCommonWeibo()) {
				viewHolder.btnShowDetail.setVisibility(View.GONE);
			} else {
				viewHolder.btnShowDetail.setVisibility(View.VISIBLE);
				viewHolder.btnShowDetail
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showDetail(weibo);
					}
				});
			}
			
			// The module is shown when there are pictures or videos. setAttachPicView itself only
			// fills in videos and pictures.
			if (weibo.getAttachPics().size() <= 0 && weibo.getAttachVideos().size() <= 0) {
				viewHolder.hsAttachPicModule.setVisibility(View.GONE);
			} else {
				viewHolder.hsAttachPicModule.setVisibility(View.VISIBLE);
				// setAttachPicView reads the post back from this tag, so the tag must be set
				// before that call.
				viewHolder.hsAttachPicModule.setTag(weibo);
				// 设置图片附件
				setAttachPicView(viewHolder.hsAttachPicModule, weibo.getAttachPics(), weibo.getAttachVideos());
			}
			
			if (weibo.getAttacheFiles().size() > 0) {
				viewHolder.tvAttachFileCount.setVisibility(View.VISIBLE);
				viewHolder.tvAttachFileCount.setText(weibo.getAttacheFiles()
						.size() + "");
			} else {
				viewHolder.tvAttachFileCount.setVisibility(View.GONE);
			}

			// The audio module is driven by the status kept on the ZYAudio object itself, so it
			// survives row rebinding. The view holds the audio in its tag so that audioClickList
			// can hand it to the player.
			ZYAudio audio = weibo.getAudio();
			if (audio == null) {
				viewHolder.rlAudio.setVisibility(View.GONE);
			} else {
				viewHolder.rlAudio.setVisibility(View.VISIBLE);
				viewHolder.rlAudio.setTag(audio);
				viewHolder.rlAudio.setOnClickListener(audioClickList);
				viewHolder.tvDuration.setText(audio.getDuration() + "\"");

				// 设置音频状态(空闲、加载中、播放中)
				if (audio.getStatus() == ZYAudio.AudioStatus.IDLE) {
					viewHolder.ivStartPlay.setVisibility(View.VISIBLE);
					viewHolder.ivPlaying.hide();
					viewHolder.ivLoading.hideFinishAnim();
				} else if (audio.getStatus() == ZYAudio.AudioStatus.PLAYING) {
					viewHolder.ivStartPlay.setVisibility(View.GONE);
					viewHolder.ivPlaying.show();
					viewHolder.ivLoading.hideFinishAnim();
				} else if (audio.getStatus() == ZYAudio.AudioStatus.LOADING) {
					viewHolder.ivStartPlay.setVisibility(View.GONE);
					viewHolder.ivPlaying.hide();
					viewHolder.ivLoading.showStartAnim();
				}
			}

			// This count replaces the one set above and adds audio attachments. For example, 2
			// files and 1 audio show "3", and two empty lists hide the view.
			int attachCount = weibo.getAttacheFiles().size()
					+ weibo.getAttachAudios().size();
			
			if (attachCount > 0) {
				viewHolder.tvAttachFileCount.setVisibility(View.VISIBLE);
				viewHolder.tvAttachFileCount.setText(attachCount + "");
			} else {
				viewHolder.tvAttachFileCount.setVisibility(View.GONE);
			}

			// The listener is set even while the count is hidden; the dialog it opens lists files
			// first, then audios.
			viewHolder.tvAttachFileCount.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showAttachFileDialog(weibo.getAttacheFiles(), weibo.getAttachAudios());
				}
			});
			
			// Tapping the row opens the post's detail screen with the Weibo as the "weibo" extra,
			// so Weibo must be Serializable or Parcelable for this putExtra to compile.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, WeiboDetailActivity1.class);
					intent.putExtra("weibo", weibo);
					context.startActivity(intent);
				}
			});
		
		}
		
		return convertView;
	}
	
	// 附件列表对话框(仅文件)
	private void showAttachFileDialog(final List<AttachFile> files) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		String[] fileNames = new String[files.size()];
		for (int i=0;i<files.size();i++) {
			fileNames[i] = files.get(i).getName();
		}
		
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				CommonOperation.openAttachFile(context, files.get(which));
			}
		};
		
		builder.setItems(fileNames, listener);
		builder.setTitle(R.string.attachfile_list);
		builder.setCancelable(true);
		builder.create().show();
	}
	
	// 附件列表对话框(文件和音频)
	private void showAttachFileDialog(final List<AttachFile> files, final List<AttachAudio> audios) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		int count = 0;
		// The array holds files first, then audios. Because count is only advanced in the first
		// loop, it ends at files.size(), so audio i lands at files.size() + i.
		String[] fileNames = new String[files.size() + audios.size()];
		for (int i = 0; i < files.size(); i++) {
			fileNames[count++] = files.get(i).getName();
		}
		
		for (int i = 0; i < audios.size(); i++) {
			fileNames[count + i] = audios.get(i).getName();
		}

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// This maps the tapped row back to its list. With 2 files and 1 audio, which 0 and
				// 1 open files, and which 2 opens audios.get(2 - 2), the first audio.
				if (which <= files.size() - 1) {
					CommonOperation.openAttachFile(context, files.get(which));
				} else {
					CommonOperation.openAttachAudio(context, audios.get(which - files.size()));
				}
			}
		};

		builder.setItems(fileNames, listener);
		builder.setTitle(R.string.attachfile_list);
		builder.setCancelable(true);
		builder.create().show();
	}
	
	/**
	 * Opens the target of a linked post, sending its relevance id as "id". Type 10 opens the
	 * supply-demand detail screen with the supply type value as "from", and type 11 does the same
	 * with the demand value. Any other type starts nothing.
	 */
	private void showDetail(Weibo weibo) {
		int type = weibo.getRelType();
		int targetId = weibo.getRevelancy();
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putInt("id", targetId);
		// putExtras copies the bundle at this point, so the "from" values are put on the intent
		// directly.
		intent.putExtras(bundle);
		switch (type) {
		
		case 10 : {
			intent.setClass(context, SupplyDemandDetailActivity.class);
			intent.putExtra("from", SupplyDemand.SupplyDemandType.SUPPLY.getVal());
			context.startActivity(intent);
			break;
		}
		case 11 : {
			intent.setClass(context, SupplyDemandDetailActivity.class);
			intent.putExtra("from", SupplyDemand.SupplyDemandType.DEMAND.getVal());
			context.startActivity(intent);
			break;
		}
		}
	}
	
	/**
	 * 动态添加图片和视频
	 * @param container
	 * @param pics
	 * @param videos
	 */
	private void setAttachPicView(final View container, ArrayList<AttachPic> pics, ArrayList<AttachVideo> videos) {
		// The container's tag must be the Weibo set by getView. Only posts with a positive id get
		// click listeners on their thumbnails.
		Weibo weibo = (Weibo) container.getTag();
		int pkId = weibo.getWeiboId();
		LinearLayout layout = (LinearLayout) container.findViewById(R.id.ll_attach_pic_cotainer);
		// Children from the previous binding are cleared first, since the row and its strip are
		// recycled.
		layout.removeAllViews();
		
		// Every thumbnail is a square of ATTACH_PIC_MAX_SIZE pixels. All but the first get a 10dp
		// left gap, so the strip starts flush with its edge.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ImageZoomUtil.ATTACH_PIC_MAX_SIZE, ImageZoomUtil.ATTACH_PIC_MAX_SIZE);
		layoutParams.setMargins(DensityUtil.dip2px(context, 10), 0, 0, 0);
		LinearLayout.LayoutParams firstLayoutParams = new LinearLayout.LayoutParams(ImageZoomUtil.ATTACH_PIC_MAX_SIZE, ImageZoomUtil.ATTACH_PIC_MAX_SIZE);
		firstLayoutParams.setMargins(0, 0, 0, 0);
		
		// Videos come first and pictures after them, in one list, which is why picture indexes are
		// shifted below.
		List<BaseModel> list = new ArrayList<BaseModel>();
		list.addAll(videos);
		list.addAll(pics);
		
		View view = null;
		
		for (int i=0; i<list.size(); i++) {
			BaseModel base = list.get(i);
			if (base instanceof AttachPic) {
				AttachPic attachPic = (AttachPic) base;
				view = new ImageView(context);
				
				ImageView imageView = (ImageView) view;
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.setFocusable(false);
				// The index counts pictures only. With 2 videos and 3 pictures, the item at i = 2
				// gets index 0, matching its position in the pics list stored under the other tag
				// for the image browser.
				imageView.setTag(ATTACH_PIC_INDEX_TAG, i - videos.size());
				imageView.setTag(ATTACH_PIC_LISTENER_TAG, pics);
				LoadImageUtil.loadImage(context, attachPic.getThumbMiddleUrl(), R.drawable.default_attach_image, R.drawable.default_attach_image, imageView);
				if (pkId > 0)
					imageView.setOnClickListener(attachPicListener);
				else  
					imageView.setOnClickListener(null);
			} else if (base instanceof AttachVideo) {
				AttachVideo attachVideo = (AttachVideo) base;
				// Video cells show the video's preview image and keep the AttachVideo in the view
				// tag for attachVideoListener.
				view = View.inflate(context, R.layout.item_video_in_weibo_list, null);
			
				ImageView imageView = (ImageView) view.findViewById(R.id.iv_image);
				LoadImageUtil.loadImage(context, attachVideo.getImageUrl(), R.drawable.default_attach_image, R.drawable.default_attach_image, imageView);
			
				view.setTag(attachVideo);
				if (weibo.getWeiboId() > 0)
					view.setOnClickListener(attachVideoListener);
				else  
					view.setOnClickListener(null);
			}
			
			if (i == 0) {
				layout.addView(view, firstLayoutParams);
			} else {
				layout.addView(view, layoutParams);
			}
		}
	}
	
	View.OnClickListener onVideoClicklist = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Weibo weibo = (Weibo) v.getTag();
			
			AttachVideo tag = weibo.getAttachVideos().get(0);
			Intent intent = new Intent(context, PlayVideoActivity.class);
			intent.putExtra("url", tag.getVideoPlayUrl());
			intent.putExtra("title", tag.getName());
			context.startActivity(intent);
		}
	};
	
	
	/**
	 * Passes the ZYAudio stored in the audio module's tag, together with audioStatusChangeLis, to
	 * the shared ZYAudioPlayer.
	 */
	View.OnClickListener audioClickList = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			ZYAudio tag = (ZYAudio) v.getTag();
			ZYAudioPlayer.getInstance().manageAudio(tag, audioStatusChangeLis);
		}

	};

	// 音频状态改变的回调函数
	private ZYAudioPlayer.OnAudioStatusChangeListener audioStatusChangeLis = new ZYAudioPlayer.OnAudioStatusChangeListener() {

		@Override
		public void onAudioStatusChange(ZYAudio audio) {
			// This rebinds all visible rows rather than one, so any row showing this audio picks
			// up its new status in getView.
			notifyDataSetChanged();
		}
	};
	
	/**
	 * Opens the image browser at the tapped picture, passing its index among the pictures and the
	 * full picture list. Context is cast to Activity here, so the adapter must be built with an
	 * Activity context or the click throws ClassCastException.
	 */
	View.OnClickListener attachPicListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent(context, ImageBrowserActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("index", (Integer)v.getTag(ATTACH_PIC_INDEX_TAG));
			bundle.putSerializable("pics", (ArrayList<AttachPic>)v.getTag(ATTACH_PIC_LISTENER_TAG));
			intent.putExtras(bundle);
			((Activity)context).startActivity(intent);
		};
	};
	
	/**
	 * Loads the tapped video's play URL in WebActivity; the AttachVideo comes from the cell tag
	 * set in setAttachPicView.
	 */
	View.OnClickListener attachVideoListener = new View.OnClickListener() {
		public void onClick(View v) {
			AttachVideo attachVideo = (AttachVideo) v.getTag();
			Intent intent = new Intent(context, WebActivity.class);
			intent.putExtra("url", attachVideo.getVideoPlayUrl());
			context.startActivity(intent);
		};
	};
	
	/**
	 * Caches a row's child views so recycled rows skip findViewById. One holder is created per
	 * inflated row and stored as that row's tag.
	 */
	private class ViewHolder {
		ImageView ivAvatar;
		TextView tvName;
		TextView tvTimeAndForm;
		TextView tvWeiboContent;
		Button btnShowDetail;
		HorizontalScrollView hsAttachPicModule;
		TextView tvAttachFileCount;
		RelativeLayout rlAudio;
		ImageView ivStartPlay;
		RotatableImageView ivLoading;
		AudioPlayingImageView ivPlaying;
		TextView tvDuration;
	}

}
