/*
 * Renders the rows of one meeting's message list in a ListView, using one of seven layouts per
 * message. getItemViewType classifies each MeetingMessage by sender side, first card type and
 * attachments. getView then inflates or recycles the layout for that type and caches its views in
 * a ViewHolder. It fills the shared parts (time header, text, avatar, name, send status) and then
 * the parts specific to the type. Thumbnail sizes are computed once in the constructor from the
 * screen width, and setMeeting must be called before rows are drawn because every avatar and name
 * comes from that meeting.
 */
package com.talnetec.ixvaren.ui.message.meeting;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.ixvaren.android.utils.DensityUtil;
import cn.ixvaren.android.utils.FileUtil;
import cn.ixvaren.android.utils.image.load.LoadImageUtil;
import cn.ixvaren.java.utils.DatetimeUtil;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.AppConfig;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.adapter.ZYAdapter;
import com.talnetec.ixvaren.model.AttachFile;
import com.talnetec.ixvaren.model.AttachPic;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.Meeting;
import com.talnetec.ixvaren.model.MeetingMessage;
import com.talnetec.ixvaren.model.MeetingMessageCard;
import com.talnetec.ixvaren.model.MeetingMessageMaterial;
import com.talnetec.ixvaren.ui.web.SCWebUtil;
import com.talnetec.ixvaren.util.CommonOperation;
import com.talnetec.ixvaren.util.ui.ImageBrowserActivity;
import com.talnetec.ixvaren.util.ui.WeiboContentUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Row type ids 0 to 6 must stay contiguous and below getViewTypeCount, because ListView uses them
 * as indexes into its recycling pools.
 */
public class MeetingMessageAdapter extends ZYAdapter {
	
	private static final int TYPE_RIGHT_COMMON = 0;
	
	private static final int TYPE_RIGHT_IMAGE = 1;
	
	private static final int TYPE_LEFT_COMMON = 2;
	
	private static final int TYPE_LEFT_IMAGE = 3;
	
	private static final int TYPE_LEFT_FILE = 4;
	
	private static final int TYPE_MIDDLE_MATERIAL_SINGLE = 5;
	
	private static final int TYPE_MIDDLE_MATERIAL_MUTIPLE = 6;
	
	
	
	/**
	 * Supplies the logo and name shown on every row; it is set by setMeeting and read on each
	 * getView.
	 */
	private Meeting meeting;
	
	/**
	 * Width in pixels left for message content after the side margin, the avatar start margin, the
	 * avatar size and the gap between avatar and content.
	 */
	private int maxContentWidth;
	
	/**
	 * Both layout params share one square size; the first thumbnail in a row has no margin, and
	 * every later one uses commonAttachImageLp with the horizontal gap on its left.
	 */
	private LinearLayout.LayoutParams firstAttachImageLp;
	
	private LinearLayout.LayoutParams commonAttachImageLp;
	
	private int contentStartOrEndMargin;

	public MeetingMessageAdapter(List<BaseModel> baseModelList, Context context) {
		super(baseModelList, context);
		
		int itemContainerWidth = App.getScreenWidth();
		contentStartOrEndMargin 
			= context.getResources().getDimensionPixelSize(R.dimen.pl_item_content_start_or_end_margin);
		int attachImageHorizontalMargin
			= context.getResources().getDimensionPixelSize(R.dimen.pl_item_attach_image_horizontal_margin);
		
		// Example: a 1080 px screen with dimensions of 30, 24, 120 and 16 px gives 1080 - 30 - 24
		// - 120 - 16 = 890 px.
		maxContentWidth 
			= itemContainerWidth - contentStartOrEndMargin 
				- context.getResources().getDimensionPixelSize(R.dimen.pl_item_avatar_start_margin)
				- context.getResources().getDimensionPixelSize(R.dimen.pl_item_avatar_size)
				- context.getResources().getDimensionPixelSize(R.dimen.pl_item_avatar_content_margin);
		
		// Three thumbnails and two gaps fill one row; with 890 px and a 10 px gap, (890 - 20) / 3
		// = 290 px each, and integer division can leave up to 2 px unused.
		int imageTotalWidth = maxContentWidth - attachImageHorizontalMargin * 2;
		int imageSize = imageTotalWidth / 3;
		
		firstAttachImageLp = new LinearLayout.LayoutParams(imageSize, imageSize);
		commonAttachImageLp = new LinearLayout.LayoutParams(imageSize, imageSize);
		commonAttachImageLp.setMargins(attachImageHorizontalMargin, 0, 0, 0);
	}
	
	@Override
	public int getViewTypeCount() {
		// Must equal the number of TYPE_ constants so that every value returned by getItemViewType
		// has its own recycling pool.
		return 7;
	}
	
	@Override
	public int getItemViewType(int position) {
		// Provider messages are classified by their first card only: a text card or a mix card
		// with single or multiple materials decides the layout, and any other card falls through
		// to the attachment checks.
		MeetingMessage msg = (MeetingMessage) baseModelList.get(position);
		if (msg.getType() == MeetingMessage.TYPE_FROM_PROVIDER) {
			if (msg.getCards() != null && msg.getCards().size() != 0) {
				int msgType = msg.getCards().get(0).getMsgType();
				if (msgType == MeetingMessageCard.MSG_TYPE_TEXT) {
					return TYPE_LEFT_COMMON;
				} else if (msgType == MeetingMessageCard.MSG_TYPE_MIX) {
					int materialType = msg.getCards().get(0).getMaterialType();
					if (materialType == MeetingMessageCard.MATERIAL_TYPE_SINGLE) {
						return TYPE_MIDDLE_MATERIAL_SINGLE;
					} else if (materialType == MeetingMessageCard.MATERIAL_TYPE_MUTIPLE) {
						return TYPE_MIDDLE_MATERIAL_MUTIPLE;
					}
				}
			}
			
			// File attachments are checked before pictures, so a provider message with both shows
			// only the file card.
			if (msg.getAttachFiles() != null && msg.getAttachFiles().size() > 0) {
				return TYPE_LEFT_FILE;
			}
			
			if (msg.getAttachPics() != null && msg.getAttachPics().size() > 0) {
				return TYPE_LEFT_IMAGE;
			} else {
				return TYPE_LEFT_COMMON;
			}
		} else {
			// Messages that are not from the provider use right-side layouts and never show file
			// or material cards.
			if (msg.getAttachPics() != null && msg.getAttachPics().size() > 0) {
				return TYPE_RIGHT_IMAGE;
			} else {
				return TYPE_RIGHT_COMMON;
			}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		
		ViewHolder holder = null;
		
		// A recycled convertView always has the same type as this position because ListView pools
		// views by getItemViewType, so the holder stored on it matches the layout.
		if (convertView == null) {
			int resid = 0;
			
			switch (type) {
			case TYPE_RIGHT_COMMON: 
				resid = R.layout.pl_item_right_common;
				break;
				
			case TYPE_RIGHT_IMAGE: 
				resid = R.layout.pl_item_right_image;
				break;
				
			case TYPE_LEFT_COMMON: 
				resid = R.layout.pl_item_left_common;
				break;
				
			case TYPE_LEFT_IMAGE: 
				resid = R.layout.pl_item_left_image;
				break;
				
			case TYPE_LEFT_FILE: 
				resid = R.layout.pl_item_left_card_file;
				break;
				
			case TYPE_MIDDLE_MATERIAL_SINGLE:
				resid = R.layout.pl_item_middle_material_single_card;
				break;
				
			case TYPE_MIDDLE_MATERIAL_MUTIPLE:
				resid = R.layout.pl_item_middle_material_mutiple_card;
				break;
				
			}
			
			convertView = View.inflate(context, resid, null);
			holder = new ViewHolder(convertView);
			
			// Stored under a keyed tag so the holder can be read back when this view is recycled.
			convertView.setTag(R.string.convertview_viewholder_tag, holder);
		} else {
			holder = (ViewHolder) convertView.getTag(R.string.convertview_viewholder_tag);
		}
		
		MeetingMessage msg = (MeetingMessage) baseModelList.get(position);
		
		// Shared fields are filled first for every type; TYPE_LEFT_COMMON and TYPE_RIGHT_COMMON
		// rows need nothing beyond this.
		setTimeView(holder, position);
		setBaseView(holder, msg);
		
		switch (type) {
		case TYPE_LEFT_FILE: 
			fillItemTypeFileCard(holder, msg);
			break;
			
		case TYPE_LEFT_IMAGE: 
			fillItemTypeImage(holder, msg);
			break;	
			
		case TYPE_RIGHT_IMAGE: 
			fillItemTypeImage(holder, msg);
			break;
			
		case TYPE_MIDDLE_MATERIAL_SINGLE:
			fillItemTypeMaterialSingleCard(holder, msg);
			break;
			
		case TYPE_MIDDLE_MATERIAL_MUTIPLE:
			fillItemTypeMaterialMultipleCard(holder, msg);
			break;
		}
		
		return convertView;
	}
	
	/**
	 * Shows the time header only when this message's makeDate is at least 100 greater than the
	 * previous one's. Only positions of 2 or more read the previous item, so for positions 0 and 1
	 * beforeTime stays 0 and the header shows whenever their makeDate is 100 or more.
	 */
	private void setTimeView(ViewHolder holder,int position){
		long beforeTime = 0;//前一个通知的时间
		int beforePostion = position -1;
		
		if(beforePostion > 0){
			MeetingMessage modeInfor = (MeetingMessage) baseModelList.get(beforePostion);
			beforeTime = modeInfor.getMakeDate();
		}
		
		MeetingMessage bean = (MeetingMessage) baseModelList.get(position);
		long currentTime = bean.getMakeDate();
		
		if(currentTime - beforeTime >= 100){
			holder.tvTime.setVisibility(View.VISIBLE);
		}else{
			holder.tvTime.setVisibility(View.GONE);
		}
		
		// The text is set even when the header is hidden, so a recycled row never keeps another
		// message's time.
		String dateTime = DatetimeUtil.convertDateTime(bean.getMakeDate());
		holder.tvTime.setText(dateTime);
		
	}
	
	private void setBaseView(ViewHolder holder, MeetingMessage msg) {
		// Card layouts can bind a non-TextView to R.id.content (the multiple card treats it as a
		// LinearLayout), which is why the type is checked before setting the message text.
		if (holder.content != null && holder.content instanceof TextView) {
			WeiboContentUtil.setMessageContent(msg.getContent(), 
					(TextView) holder.content);
		}
		
		if (holder.ivAvatar != null) {
			// The avatar shows the meeting's logo rather than a per-message image; the message is
			// tagged so avatarOnClick can check its type and maker.
			LoadImageUtil.loadImage(context, meeting.getLogo(), R.drawable.default_avatar, R.drawable.default_avatar, holder.ivAvatar);
			holder.ivAvatar.setTag(R.integer.tag1, msg);
			holder.ivAvatar.setOnClickListener(avatarOnClick);
		}
		
		if (holder.tvName != null) {
			holder.tvName.setText(meeting.getName());
		}
		
		if (holder.statusView != null) {
			// Status 0 hides the indicator, 1 shows the failure icon that asks the activity to
			// resend, and 2 shows the progress bar; any other value shows the container and leaves
			// its children as they were.
			int sendStatus = msg.getSendStatus();
			
			if (sendStatus == 0) {
				holder.statusView.setVisibility(View.GONE);
			} else {
				holder.statusView.setVisibility(View.VISIBLE);
				
				if (sendStatus == 1) {
					holder.pbSending.setVisibility(View.GONE);
					holder.ivSendNg.setVisibility(View.VISIBLE);
					holder.ivSendNg.setTag(msg);
					holder.ivSendNg.setOnClickListener(sendNgIconClick);
				} else if (sendStatus == 2) {
					holder.pbSending.setVisibility(View.VISIBLE);
					holder.ivSendNg.setVisibility(View.GONE);
				}
			}
			
			holder.ivSendNg.setTag(msg);
		}
		
	}
	
	/**
	 * Expects the first card to hold at least one material; its cover, title and id fill the
	 * single card, and the id tag is what onClickReadAllArticle opens.
	 */
	private void fillItemTypeMaterialSingleCard(ViewHolder holder, MeetingMessage msg) {
		MeetingMessageMaterial material = msg.getCards().get(0).getMaterials().get(0);

		LoadImageUtil.loadImage(context, material.getCoverUrl(), R.drawable.sm_card_hightlight_default_image, R.drawable.sm_card_hightlight_default_image, holder.ivMaterialSingleHighlight);
		holder.tvMaterialSingleHighlight.setText(material.getTitle());
		holder.llCardMaterialSingle.setTag(material.getId());
		holder.llCardMaterialSingle.setOnClickListener(onClickReadAllArticle);
	}
	
	/**
	 * The first material fills the header, and each further material gets its own inflated row
	 * appended to the content LinearLayout.
	 */
	private void fillItemTypeMaterialMultipleCard(ViewHolder holder, MeetingMessage msg) {
		MeetingMessageMaterial material = msg.getCards().get(0).getMaterials().get(0);
		LoadImageUtil.loadImage(context, material.getCoverUrl(), R.drawable.sm_card_hightlight_default_image, R.drawable.sm_card_hightlight_default_image, holder.ivMaterialMutipleHighlight);
		holder.tvMaterialMutipleHighlight.setText(material.getTitle());
		holder.flCardMaterialMutipleHeader.setTag(material.getId());
		holder.flCardMaterialMutipleHeader.setOnClickListener(onClickReadAllArticle);
		
		List<MeetingMessageMaterial> materials = msg.getCards().get(0).getMaterials();
		
		// Rows from an earlier bind stay in a recycled view, so every child after the first is
		// removed before new rows are added; for example, a view holding 5 children keeps 1, and a
		// message with 3 materials then adds 2 rows.
		if (((LinearLayout) holder.content).getChildCount() >= 2) {
			((LinearLayout) holder.content).removeViews(1, ((LinearLayout) holder.content).getChildCount() - 1);
		}
		
		for (int i = 1; i < materials.size(); i++) {
			material = materials.get(i);
			ViewGroup child = (ViewGroup) View.inflate(context, R.layout.item_sm_material_mutiple_child, null);
			
			// Each extra row is a fixed 65.5 dp tall, converted to pixels for the screen density.
			child.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(context, 65.5f)));
			
			TextView tvTitle = (TextView) child.findViewById(R.id.tv_card_material_mutiple_child_title);
			tvTitle.setText(material.getTitle());
			ImageView ivCover = (ImageView) child.findViewById(R.id.iv_card_material_mutiple_child_cover);
			LoadImageUtil.loadImage(context, material.getCoverUrl(), R.drawable.sm_card_normal_default_image, R.drawable.sm_card_normal_default_image, ivCover);
			
			LinearLayout llChildContainer = (LinearLayout) child.findViewById(R.id.ll_card_material_mutiple_child);
			llChildContainer.setTag(material.getId());
			llChildContainer.setOnClickListener(onClickReadAllArticle);
			
			((LinearLayout) holder.content).addView(child);
		}
	}
	
	/**
	 * Only the first attached file is shown; the AttachFile tagged on the content view is the one
	 * attachFileClick opens.
	 */
	private void fillItemTypeFileCard(ViewHolder holder, MeetingMessage msg) {
		AttachFile attachFile = msg.getAttachFiles().get(0);
		holder.tvFileName.setText(attachFile.getName());
		holder.tvFileSize.setText(FileUtil.getFileSizeString(attachFile.getSize()));
		holder.ivFileTypeIcon.setImageResource(FileUtil.getFileTypeIcon(attachFile.getName()));
		holder.content.setTag(attachFile);
		holder.content.setOnClickListener(attachFileClick);
	}
	
	private void fillItemTypeImage(ViewHolder holder, MeetingMessage msg) {
		// Clears thumbnails left by a recycled view, then adds one ImageView for each attached
		// picture.
		holder.llImageContainer.removeAllViews();
		List<AttachPic> attachPics = msg.getAttachPics();
		for (int i = 0; i < attachPics.size(); i++) {
			ImageView iv = new ImageView(context);
			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			iv.setFocusable(false);
			iv.setTag(R.integer.tag1, i);
			iv.setTag(R.integer.tag2, attachPics);
			
			// 设置点击事件
			if (msg.getSendStatus() == 0) {
				iv.setOnClickListener(attachPicClick);
			} else {
				iv.setOnClickListener(null);
			}
			
			if (i == 0) {
				iv.setLayoutParams(firstAttachImageLp);
			} else {
				iv.setLayoutParams(commonAttachImageLp);
			}
			
			holder.llImageContainer.addView(iv);
			LoadImageUtil.loadImage(context, attachPics.get(i).getThumbUrl(), R.drawable.default_attach_image, R.drawable.default_attach_image, iv);
		}
	}
	
	private View.OnClickListener avatarOnClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Only messages of TYPE_FROM_USER open the maker's profile; the click is ignored for
			// any other type.
			MeetingMessage msg = (MeetingMessage) v.getTag(R.integer.tag1);
			if (msg.getType() == MeetingMessage.TYPE_FROM_USER) {
				CommonOperation.showUserInfo(msg.getMaker(), context);
			}
		}
	};
	
	private View.OnClickListener sendNgIconClick = new View.OnClickListener() {
		
		// Resending happens only when the adapter was created with a MeetingMessageActivity1 as
		// its context; with any other context the tap does nothing.
		@Override
		public void onClick(View v) {
			// 交由页面重发
			if (context instanceof MeetingMessageActivity1) {
				((MeetingMessageActivity1) context).resend((MeetingMessage) v.getTag());
			}
		}
	};
	
	private View.OnClickListener attachFileClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			AttachFile af = (AttachFile) v.getTag();
			CommonOperation.openAttachFile(context, af);
		}
	};
	
	private View.OnClickListener attachPicClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Reads the index and the full picture list tagged in fillItemTypeImage, so the
			// browser opens on the tapped picture; the cast needs getAttachPics to return an
			// ArrayList.
			int index = (Integer) v.getTag(R.integer.tag1);
			@SuppressWarnings("unchecked")
			List<AttachPic> attachPics = (List<AttachPic>) v.getTag(R.integer.tag2);
			Intent intent = new Intent(context, ImageBrowserActivity.class);
			intent.putExtra("index", index);
			intent.putExtra("pics", (ArrayList<AttachPic>) attachPics);
			context.startActivity(intent);
		}
	};
	
	private View.OnClickListener onClickReadAllArticle = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The tag is the material id set by the card fill methods, appended to
			// MEETING_MATERIAL_URL to form the page address.
			int materialId = (Integer) v.getTag();
			SCWebUtil.openWeb(context, AppConfig.MEETING_MATERIAL_URL + materialId, null);
		}
	};
	
	/**
	 * Must be called before rows render, because setBaseView dereferences meeting for every row
	 * that has an avatar or name view.
	 */
	public void setMeeting(Meeting meeting) {
		this.meeting = meeting;
	}
	
	
	private class ViewHolder {
		
		private ImageView ivAvatar;
		
		private TextView tvTime;
		
		private TextView tvName;
		
		private View content;
		
		private View statusView;
		
		private ProgressBar pbSending;
		
		private ImageView ivSendNg;
		
		private LinearLayout llImageContainer;
		
		private ImageView ivFileTypeIcon;
		
		private TextView tvFileName;
		
		private TextView tvFileSize;
		
		private ImageView ivMaterialSingleHighlight;
		
		private TextView tvMaterialSingleHighlight;
		
		private LinearLayout llCardMaterialSingle;
		
		private FrameLayout flCardMaterialMutipleHeader;
		
		private ImageView ivMaterialMutipleHighlight;
		
		private TextView tvMaterialMutipleHighlight;
		
		/**
		 * Each layout contains only some of these ids, and findViewById returns null for the rest,
		 * so each fill method may only touch fields that its type's layout provides.
		 */
		public ViewHolder(View root) {
			ivAvatar = (ImageView) root.findViewById(R.id.iv_avatar);
			tvTime = (TextView) root.findViewById(R.id.tv_time);
			tvName = (TextView) root.findViewById(R.id.tv_name);
			statusView = root.findViewById(R.id.fl_pl_msg_status_view);
			pbSending = (ProgressBar) root.findViewById(R.id.pb_sending);
			ivSendNg = (ImageView) root.findViewById(R.id.iv_send_failuer);
			llImageContainer = (LinearLayout) root.findViewById(R.id.ll_image_container);
			tvFileName = (TextView) root.findViewById(R.id.tv_file_name);
			tvFileSize = (TextView) root.findViewById(R.id.tv_file_size);
			ivFileTypeIcon = (ImageView) root.findViewById(R.id.iv_file_type_icon);
			content = root.findViewById(R.id.content);
			ivMaterialSingleHighlight = (ImageView) root.findViewById(R.id.iv_material_single_highlight);
			tvMaterialSingleHighlight = (TextView) root.findViewById(R.id.tv_material_single_highlight);
			llCardMaterialSingle = (LinearLayout) root.findViewById(R.id.ll_card_material_single);
			flCardMaterialMutipleHeader = (FrameLayout) root.findViewById(R.id.fl_card_material_mutiple_header);
			ivMaterialMutipleHighlight = (ImageView) root.findViewById(R.id.iv_material_mutiple_highlight);
			tvMaterialMutipleHighlight = (TextView) root.findViewById(R.id.tv_material_mutiple_highlight);
		}
	}

}
