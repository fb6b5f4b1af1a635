/*
 * Renders a chat-style list of ServingMessage items in nine row layouts, choosing one per row from
 * the sender, the transaction card, the first card's message and material type, and the
 * attachments. getView inflates a layout only when no recycled row is given, caches its widgets in
 * a ViewHolder kept under a keyed tag, then fills the shared parts (time header, text, avatar,
 * name, send status) before the type-specific filler runs. The provider's logo and name come from
 * the Serving given to setServing, which setBaseView reads for any row whose layout has an avatar
 * or name view, so it has to be set before rows are drawn. The click listeners are shared fields
 * that read what they need back from view tags.
 */
package com.talnetec.ixvaren.ui.message.serving;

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
import cn.ixvaren.java.utils.StringUtil;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.AppConfig;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.adapter.ZYAdapter;
import com.talnetec.ixvaren.model.AttachFile;
import com.talnetec.ixvaren.model.AttachPic;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.Serving;
import com.talnetec.ixvaren.model.ServingMessage;
import com.talnetec.ixvaren.model.ServingMessageCard;
import com.talnetec.ixvaren.model.ServingMessageMaterial;
import com.talnetec.ixvaren.model.ServingMessageTransactionCard;
import com.talnetec.ixvaren.ui.web.SCWebUtil;
import com.talnetec.ixvaren.util.CommonOperation;
import com.talnetec.ixvaren.util.ui.ImageBrowserActivity;
import com.talnetec.ixvaren.util.ui.WeiboContentUtil;

import java.util.ArrayList;
import java.util.List;

public class ServingMessageAdapter extends ZYAdapter {

	/**
	 * Row type ids; ListView uses them as indexes into its recycler, so they must stay distinct
	 * and within 0 to getViewTypeCount() - 1.
	 */
	private static final int TYPE_RIGHT_COMMON = 0;

	private static final int TYPE_RIGHT_IMAGE = 1;

	private static final int TYPE_LEFT_COMMON = 2;

	private static final int TYPE_LEFT_IMAGE = 3;

	/** 文件卡片 */
	private static final int TYPE_LEFT_FILE = 4;

	/** 交易卡片 */
	private static final int TYPE_MIDDLE_TRANSACTION_CARD = 5;

	/** 單文素材 */
	private static final int TYPE_MIDDLE_MATERIAL_SINGLE = 6;

	/** 單文素材文字模式 */
	private static final int TYPE_MIDDLE_MATERIAL_SINGLE_TEXT_ONLY = 7;

	/** 多文素材 */
	private static final int TYPE_MIDDLE_MATERIAL_MUTIPLE = 8;

	/** 联系服务的基本信息，用于取头像、昵称 */
	private Serving serving;

	/**
	 * Thumbnail sizes shared by every attached image view: the first has no left margin and the
	 * others get a column-gap margin, so three fit side by side within maxContentWidth.
	 */
	private LinearLayout.LayoutParams firstAttachImageLp, commonAttachImageLp;

	/**
	 * Width left for a message bubble: screen width minus the content margin, the avatar start
	 * margin, the avatar size and the avatar-to-content gap.
	 */
	private int maxContentWidth;

	private int contentStartOrEndMargin;

	/**
	 * Sizes are worked out once from the screen width, so every row of this adapter uses the same
	 * thumbnail size.
	 */
	public ServingMessageAdapter(List<BaseModel> listData, Context context) {
		super(listData, context);
		int screenWidth = App.getScreenWidth();
		contentStartOrEndMargin = context.getResources()
				.getDimensionPixelSize(R.dimen.pl_item_content_start_or_end_margin);

		int columnSpaceWidth = context.getResources()
				.getDimensionPixelSize(R.dimen.pl_item_attach_image_horizontal_margin);

		maxContentWidth = screenWidth - contentStartOrEndMargin
				- context.getResources().getDimensionPixelSize(R.dimen.pl_item_avatar_start_margin)
				- context.getResources().getDimensionPixelSize(R.dimen.pl_item_avatar_size)
				- context.getResources().getDimensionPixelSize(
				R.dimen.pl_item_avatar_content_margin);

		// Two column gaps are taken out before splitting the width three ways, e.g. 880 px wide
		// with 10 px gaps gives (880 - 20) / 3 = 286, and 3 × 286 + 2 × 10 = 878 fits; the
		// remainder of the integer division is left unused.
		int imageSize = (maxContentWidth - columnSpaceWidth * 2) / 3;
		firstAttachImageLp = new LinearLayout.LayoutParams(imageSize, imageSize);
		commonAttachImageLp = new LinearLayout.LayoutParams(imageSize, imageSize);
		commonAttachImageLp.setMargins(columnSpaceWidth, 0, 0, 0);
	}

	@Override
	public int getViewTypeCount() {
		// Must equal the number of TYPE_ constants (0 to 8).
		return 9;
	}

	@Override
	public int getItemViewType(int position) {
		// Every list item is cast to ServingMessage, so the list may hold nothing else. Provider
		// messages go by precedence: transaction card, then the first card's type, then file
		// attachments, then pictures, else plain text; any other message is a right-side row,
		// image or plain.
		ServingMessage msg = (ServingMessage) baseModelList.get(position);
		if (msg.getType() == ServingMessage.TYPE_FROM_PROVIDER) {

			if (msg.getServingMessageTransactionCard() != null) {
				return TYPE_MIDDLE_TRANSACTION_CARD;
			}

			// A mix card whose material type matches none of the three constants, or a card of any
			// other type, falls through to the attachment checks below.
			List<ServingMessageCard> cards = msg.getCards();
			if (cards != null && cards.size() != 0) {
				int cardType = cards.get(0).getMsgType();
				if (cardType == ServingMessageCard.MSG_TYPE_TEXT) {
					return TYPE_LEFT_COMMON;
				} else if (cardType == ServingMessageCard.MSG_TYPE_MIX) {

					// 素材消息

					int materialType = cards.get(0).getMaterialType();
					if (materialType == ServingMessageCard.MATERIAL_TYPE_SINGLE) {

						return TYPE_MIDDLE_MATERIAL_SINGLE;
					} else if (materialType == ServingMessageCard.MATERIAL_TYPE_SINGLE_TEXT_ONLY) {

						return TYPE_MIDDLE_MATERIAL_SINGLE_TEXT_ONLY;
					} else if (materialType == ServingMessageCard.MATERIAL_TYPE_MUTIPLE) {

						return TYPE_MIDDLE_MATERIAL_MUTIPLE;
					}

				}
			}

			// A file attachment wins over pictures, and the file card shows only the first file.
			if (msg.getAttachFiles() != null && msg.getAttachFiles().size() > 0) {

				return TYPE_LEFT_FILE;
			}

			if (msg.getAttachPics() != null && msg.getAttachPics().size() > 0) {
				return TYPE_LEFT_IMAGE;
			} else {
				return TYPE_LEFT_COMMON;
			}

		} else {

			if (msg.getAttachPics() != null && msg.getAttachPics().size() > 0) {

				return TYPE_RIGHT_IMAGE;
			} else {
				return TYPE_RIGHT_COMMON;
			}
		}

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// ListView hands back a convertView only from rows of the same view type, so a reused
		// view's holder always matches the layout that type needs. The holder sits under a keyed
		// tag, which leaves the view's plain tag free.
		View view = convertView;
		int type = getItemViewType(position);
		ViewHolder vh;
		if (view == null) {
			int layoutResId = 0;
			switch (type) {
				case TYPE_RIGHT_COMMON:
					layoutResId = R.layout.pl_item_right_common;
					break;
				case TYPE_RIGHT_IMAGE:
					layoutResId = R.layout.pl_item_right_image;
					break;
				case TYPE_LEFT_COMMON:
					layoutResId = R.layout.pl_item_left_common;
					break;
				case TYPE_LEFT_IMAGE:
					layoutResId = R.layout.pl_item_left_image;
					break;
				case TYPE_LEFT_FILE:
					layoutResId = R.layout.pl_item_left_card_file;
					break;

				case TYPE_MIDDLE_TRANSACTION_CARD:
					layoutResId = R.layout.pl_item_middle_transaction_card;
					break;

				case TYPE_MIDDLE_MATERIAL_SINGLE:
					layoutResId = R.layout.pl_item_middle_material_single_card;
					break;
				case TYPE_MIDDLE_MATERIAL_SINGLE_TEXT_ONLY:
					layoutResId = R.layout.pl_item_middle_material_single_text_only_card;
					break;
				case TYPE_MIDDLE_MATERIAL_MUTIPLE:
					layoutResId = R.layout.pl_item_middle_material_mutiple_card;
					break;

			}

			view = View.inflate(context, layoutResId, null);
			vh = new ViewHolder(view);
			view.setTag(R.string.convertview_viewholder_tag, vh);
		} else {
			vh = (ViewHolder) view.getTag(R.string.convertview_viewholder_tag);
		}

		ServingMessage msg = (ServingMessage) baseModelList.get(position);
		setTimeView(vh, position);
		setBaseView(vh, msg);
		// Plain text rows need nothing beyond setBaseView.
		switch (type) {
			case TYPE_RIGHT_COMMON:
				break;
			case TYPE_RIGHT_IMAGE:
				fillItemTypeImage(vh, msg);
				break;
			case TYPE_LEFT_COMMON:
				break;
			case TYPE_LEFT_IMAGE:
				fillItemTypeImage(vh, msg);
				break;
			case TYPE_LEFT_FILE:
				fillItemTypeFileCard(vh, msg);
				break;

			case TYPE_MIDDLE_TRANSACTION_CARD:
				fillItemTypeTransactionCard(vh, msg);
				break;

			case TYPE_MIDDLE_MATERIAL_SINGLE:
				fillItemTypeMaterialSingleCard(vh, msg);
				break;

			case TYPE_MIDDLE_MATERIAL_SINGLE_TEXT_ONLY:
				fillItemTypeMaterialSingleTextOnlyCard(vh, msg);
				break;

			case TYPE_MIDDLE_MATERIAL_MUTIPLE:
				fillItemTypeMaterialMultipleCard(vh, msg);
				break;

		}

		return view;
	}

	/**
	 * Shows the time header only when this message is at least 100 make-date units after the
	 * previous row's, e.g. previous 5000 and current 5050 differ by 50, so the header is hidden.
	 * The first row is compared with 0. The text is set even when hidden, so a recycled header
	 * never shows another row's time.
	 */
	private void setTimeView(ViewHolder vh, int position) {
		int lastPosition = position - 1;
		long lastTime = 0;
		if (lastPosition >= 0) {
			lastTime = ((ServingMessage) baseModelList.get(lastPosition)).getMakeDate();
		}

		ServingMessage current = (ServingMessage) baseModelList.get(position);
		if (current.getMakeDate() - lastTime >= 100) {
			vh.tvTime.setVisibility(View.VISIBLE);
		} else {
			vh.tvTime.setVisibility(View.GONE);
		}

		vh.tvTime.setText(DatetimeUtil.convertDateTime(current.getMakeDate()));

	}

	/**
	 * Widgets are null-checked because the layouts differ: image rows have no text content, and in
	 * the multiple-material card the content view is a LinearLayout, which the instanceof check
	 * skips.
	 */
	private void setBaseView(ViewHolder vh, ServingMessage msg) {

		if (vh.content != null && vh.content instanceof TextView) { // 有可能为空，如图片类型的消息

			WeiboContentUtil
					.setMessageContent(msg.getContent(), (TextView) vh.content);
		}

		// The avatar always shows the serving's logo; the message is tagged so that avatarOnClick
		// can check who sent it.
		if (vh.ivAvatar != null) {
			LoadImageUtil.loadImage(context, serving.getLogo(),
					R.drawable.default_avatar,
					R.drawable.default_avatar, vh.ivAvatar);
			vh.ivAvatar.setTag(R.integer.tag1, msg);
			vh.ivAvatar.setOnClickListener(avatarOnClick);
		}
		if (vh.tvName != null) {
			vh.tvName.setText(serving.getName());
		}

		// Send status 0 hides the whole status area, 2 shows the spinner and 1 shows the failure
		// icon, which resends on tap.
		if (vh.statusView != null) {
			int status = msg.getSendStatus();
			if (status == 0) {
				vh.statusView.setVisibility(View.GONE);
			} else {
				vh.statusView.setVisibility(View.VISIBLE);
				if (status == 2) {
					vh.pbSending.setVisibility(View.VISIBLE);
					vh.ivSendNg.setVisibility(View.GONE);
				} else if (status == 1) {
					vh.pbSending.setVisibility(View.GONE);
					vh.ivSendNg.setVisibility(View.VISIBLE);
					vh.ivSendNg.setTag(msg);
					vh.ivSendNg.setOnClickListener(sendNgIconClick);
				}
			}

			// Set whatever the status, so a recycled icon never carries the previous row's
			// message.
			vh.ivSendNg.setTag(msg);
		}
	}

	/**
	 * Reads the first material of the first card, so the card's material list must not be empty.
	 */
	private void fillItemTypeMaterialSingleCard(ViewHolder vh, ServingMessage msg) {
		ServingMessageMaterial material = msg.getCards().get(0).getMaterials().get(0);
		LoadImageUtil.loadImage(context,
				material.getCoverUrl(),
				R.drawable.sm_card_hightlight_default_image,
				R.drawable.sm_card_hightlight_default_image,
				vh.ivMaterialSingleHighlight);

		vh.tvMaterialSingleHighlight.setText(material.getTitle());

		// GONE rather than empty text, so a missing summary takes no space in the card.
		if (StringUtil.isEmpty(material.getSummary())) {
			vh.tvMaterialSingleSummary.setVisibility(View.GONE);
		} else {
			vh.tvMaterialSingleSummary.setVisibility(View.VISIBLE);
			vh.tvMaterialSingleSummary.setText(material.getSummary());
		}

		// The material id is stored as the tag; onClickReadAllArticle unboxes it to build the
		// article URL.
		vh.llCardMaterialSingle.setTag(material.getId());
		vh.llCardMaterialSingle.setOnClickListener(onClickReadAllArticle);
	}

	/**
	 * Unlike the single card with a cover, the summary is set even when empty and its view is
	 * never hidden.
	 */
	private void fillItemTypeMaterialSingleTextOnlyCard(ViewHolder vh, ServingMessage msg) {
		ServingMessageMaterial material = msg.getCards().get(0).getMaterials().get(0);
		vh.tvCardMaterialSingleTextOnlyHighlight.setText(material.getTitle());
		vh.tvCardMaterialSingleTextOnlySummary.setText(material.getSummary());
		vh.llCardMaterialSingleTextOnly.setTag(material.getId());
		vh.llCardMaterialSingleTextOnly.setOnClickListener(onClickReadAllArticle);
	}

	/**
	 * The first material fills the header with a cover, and every further material becomes a child
	 * row below it.
	 */
	private void fillItemTypeMaterialMultipleCard(ViewHolder vh, ServingMessage msg) {
		ServingMessageMaterial material = msg.getCards().get(0).getMaterials().get(0);

		LoadImageUtil.loadImage(context,
				material.getCoverUrl(),
				R.drawable.sm_card_hightlight_default_image,
				R.drawable.sm_card_hightlight_default_image,
				vh.ivMaterialMutipleHighlight);

		vh.tvMaterialMutipleHighlight.setText(material.getTitle());
		vh.flCardMaterialMutipleHeader.setTag(material.getId());
		vh.flCardMaterialMutipleHeader.setOnClickListener(onClickReadAllArticle);

		List<ServingMessageMaterial> materials = msg.getCards().get(0).getMaterials();
		// The content LinearLayout keeps the child rows from whichever message used it before, so
		// all but the header (child 0) are removed first, e.g. a view that showed 4 materials
		// drops 3 rows, then a 2-material message adds 1.
		if (((LinearLayout) vh.content).getChildCount() >= 2) {
			((LinearLayout) vh.content).removeViews(1, ((LinearLayout) vh.content).getChildCount() - 1);
		}
		for (int i = 1; i < materials.size(); i++) {
			ServingMessageMaterial _material = materials.get(i);
			ViewGroup childContent = (ViewGroup) View.inflate(context, R.layout.item_sm_material_mutiple_child, null);
			// Each child row is fixed at 65.5 dp, converted to pixels for this screen.
			childContent.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(context, 65.5f)));
			TextView tv = (TextView) childContent.findViewById(R.id.tv_card_material_mutiple_child_title);
			tv.setText(_material.getTitle());
			ImageView iv = (ImageView) childContent.findViewById(R.id.iv_card_material_mutiple_child_cover);
			LoadImageUtil.loadImage(context,
					_material.getCoverUrl(),
					R.drawable.sm_card_normal_default_image,
					R.drawable.sm_card_normal_default_image,
					iv);

			LinearLayout child = (LinearLayout) childContent.findViewById(R.id.ll_card_material_mutiple_child);
			child.setTag(_material.getId());
			child.setOnClickListener(onClickReadAllArticle);

			((LinearLayout) vh.content).addView(childContent);
		}

	}

	/**
	 * The date uses a month-day pattern and the amount gets a yuan sign in front. The card is
	 * tagged whatever its state, so onClickShowDetail can read its relevancy and title.
	 */
	private void fillItemTypeTransactionCard(ViewHolder vh, ServingMessage msg) {
		ServingMessageTransactionCard card = msg.getServingMessageTransactionCard();
		vh.tvTransactionCardTitle.setText(card.getTitle());
		vh.tvTransactionCardCtime.setText(DatetimeUtil.toTimeString(card.getCtime(), "MM月dd日"));
		vh.tvTransactionCardMoney.setText("￥" + card.getMoney());
		vh.tvTransactionCardDetail.setText(card.getTransactinDetailDisplayString());

		vh.llTransactionCardShowDetail.setTag(card);

		// With no relevancy the detail row and its divider are hidden; otherwise tapping the row
		// opens the relevancy value in the web view.
		if (StringUtil.isEmpty(card.getRelevancy())) {
			vh.llTransactionCardShowDetail.setVisibility(View.GONE);
			vh.detailBtnTopLine.setVisibility(View.GONE);
		} else {

			vh.detailBtnTopLine.setVisibility(View.VISIBLE);
			vh.llTransactionCardShowDetail.setVisibility(View.VISIBLE);
			vh.llTransactionCardShowDetail.setOnClickListener(onClickShowDetail);
		}
	}

	/**
	 * Shows only the first attached file, with its icon chosen from the file name; the tap handler
	 * reads the AttachFile back from the content view's tag.
	 */
	private void fillItemTypeFileCard(ViewHolder vh, ServingMessage msg) {
		AttachFile af = msg.getAttachFiles().get(0);
		vh.tvFileName.setText(af.getName());
		vh.tvFileSize.setText(FileUtil.getFileSizeString(af.getSize()));
		vh.ivFileTypeIcon.setImageResource(FileUtil.getFileTypeIcon(af.getName()));
		vh.content.setTag(af);
		vh.content.setOnClickListener(attachFileClick);
	}

	/**
	 * Rebuilds the thumbnails on every bind; removeAllViews comes first so that a recycled row
	 * does not keep the previous message's images.
	 */
	@SuppressWarnings("deprecation")
	private void fillItemTypeImage(ViewHolder vh, ServingMessage msg) {
		vh.llImageContainer.removeAllViews();
		List<AttachPic> pics = msg.getAttachPics();
		for (int i = 0; i < pics.size(); i++) {

			ImageView iv = new ImageView(context);
			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			iv.setFocusable(false);
			// Each thumbnail carries its index and the whole picture list, which is what
			// attachPicClick passes to the image browser.
			iv.setTag(R.integer.tag1, i);
			iv.setTag(R.integer.tag2, pics);

			// Thumbnails open the browser only when the send status is 0, the same status that
			// hides the status area.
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

			vh.llImageContainer.addView(iv);

			LoadImageUtil.loadImage(context,
					pics.get(i).getThumbUrl(),
					R.drawable.default_attach_image,
					R.drawable.default_attach_image, iv);
		}
	}

	public void setServing(Serving serving) {
		this.serving = serving;
	}

	/**
	 * Only rows sent by a user open the maker's profile; taps on provider rows do nothing.
	 */
	private View.OnClickListener avatarOnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			ServingMessage sm = (ServingMessage) v.getTag(R.integer.tag1);
			if (sm.getType() == ServingMessage.TYPE_FROM_USER) {
				CommonOperation.showUserInfo(sm.getMaker(), context);
			}
		}
	};

	/**
	 * Resending works only when the adapter's context is a ServingMessageActivity1; under any
	 * other host the tap is ignored.
	 */
	private View.OnClickListener sendNgIconClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (context instanceof ServingMessageActivity1) {
				((ServingMessageActivity1) context).resend((ServingMessage) v
						.getTag());
			}
		}
	};

	private View.OnClickListener attachFileClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			CommonOperation.openAttachFile(context, (AttachFile) v
					.getTag());
		}
	};

	/**
	 * Opens ImageBrowserActivity with the tapped index and the message's picture list; the cast
	 * requires that list to be an ArrayList.
	 */
	private View.OnClickListener attachPicClick = new View.OnClickListener() {

		@SuppressWarnings("unchecked")
		@Override
		public void onClick(View v) {
			int index = (Integer) v.getTag(R.integer.tag1);
			Intent intent = new Intent(context, ImageBrowserActivity.class);
			intent.putExtra("index", index);
			intent.putExtra("pics",
					(ArrayList<AttachPic>) v.getTag(R.integer.tag2));
			context.startActivity(intent);
		}
	};

	private View.OnClickListener onClickShowDetail = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			ServingMessageTransactionCard card = (ServingMessageTransactionCard) v.getTag();
			SCWebUtil.openWeb(context, card.getRelevancy(), card.getTitle());
		}
	};

	/**
	 * The tag must be an Integer material id; it is appended to the base URL, e.g. id 42 gives
	 * SERVING_MATERIAL_URL followed by "42", and the page opens with no title.
	 */
	private View.OnClickListener onClickReadAllArticle = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int materialId = ((int) v.getTag());
			String url = AppConfig.SERVING_MATERIAL_URL + materialId;
			SCWebUtil.openWeb(context, url, null);
		}
	};

	/**
	 * Built once for each inflated row by looking up every known id; ids absent from that layout
	 * leave their fields null. This is why setBaseView null-checks, while each type-specific
	 * filler relies on its own layout having the ids it uses.
	 */
	private class ViewHolder {
		private ImageView ivAvatar;
		private TextView tvTime;
		private TextView tvName;
		private View statusView;
		private ProgressBar pbSending;
		private ImageView ivSendNg;
		private LinearLayout llImageContainer;
		private TextView tvFileName;
		private TextView tvFileSize;

		private ImageView ivFileTypeIcon;
		private View content;

		private TextView tvTransactionCardTitle;
		private TextView tvTransactionCardCtime;
		private TextView tvTransactionCardMoney;
		private TextView tvTransactionCardDetail;

		private View detailBtnTopLine;
		private LinearLayout llTransactionCardShowDetail;

		private ImageView ivMaterialSingleHighlight;
		private TextView tvMaterialSingleHighlight;
		private TextView tvMaterialSingleSummary;
		private LinearLayout llCardMaterialSingle;

		private TextView tvCardMaterialSingleTextOnlyHighlight;
		private LinearLayout llCardMaterialSingleTextOnly;
		private TextView tvCardMaterialSingleTextOnlySummary;

		private FrameLayout flCardMaterialMutipleHeader;
		private ImageView ivMaterialMutipleHighlight;
		private TextView tvMaterialMutipleHighlight;

		public ViewHolder(View v) {
			ivAvatar = (ImageView) v.findViewById(R.id.iv_avatar);
			tvTime = (TextView) v.findViewById(R.id.tv_time);
			tvName = (TextView) v.findViewById(R.id.tv_name);
			statusView = v.findViewById(R.id.fl_pl_msg_status_view);
			pbSending = (ProgressBar) v.findViewById(R.id.pb_sending);
			ivSendNg = (ImageView) v.findViewById(R.id.iv_send_failuer);
			llImageContainer = (LinearLayout) v
					.findViewById(R.id.ll_image_container);

			tvFileName = (TextView) v.findViewById(R.id.tv_file_name);
			tvFileSize = (TextView) v.findViewById(R.id.tv_file_size);
			ivFileTypeIcon = (ImageView) v
					.findViewById(R.id.iv_file_type_icon);

			content = v.findViewById(R.id.content);

			tvTransactionCardTitle = (TextView) v.findViewById(R.id.tv_transaction_card_title);
			tvTransactionCardCtime = (TextView) v.findViewById(R.id.tv_transaction_card_ctime);
			tvTransactionCardMoney = (TextView) v.findViewById(R.id.tv_transaction_card_money);
			tvTransactionCardDetail = (TextView) v.findViewById(R.id.tv_transaction_card_detail);

			detailBtnTopLine = v.findViewById(R.id.detail_btn_top_line);
			llTransactionCardShowDetail = (LinearLayout) v.findViewById(R.id.ll_transaction_card_show_detail);

			ivMaterialSingleHighlight = (ImageView) v.findViewById(R.id.iv_material_single_highlight);
			tvMaterialSingleHighlight = (TextView) v.findViewById(R.id.tv_material_single_highlight);
			tvMaterialSingleSummary = (TextView) v.findViewById(R.id.tv_card_material_single_card_only_summary);
			llCardMaterialSingle = (LinearLayout) v.findViewById(R.id.ll_card_material_single);

			tvCardMaterialSingleTextOnlyHighlight = (TextView) v.findViewById(R.id.tv_card_material_single_text_only_highlight);
			llCardMaterialSingleTextOnly = (LinearLayout) v.findViewById(R.id.ll_card_material_single_text_only);
			tvCardMaterialSingleTextOnlySummary = (TextView) v.findViewById(R.id.tv_card_material_single_text_only_summary);

			flCardMaterialMutipleHeader = (FrameLayout) v.findViewById(R.id.fl_card_material_mutiple_header);
			ivMaterialMutipleHighlight = (ImageView) v.findViewById(R.id.iv_material_mutiple_highlight);
			tvMaterialMutipleHighlight = (TextView) v.findViewById(R.id.tv_material_mutiple_highlight);

		}
	}
}
