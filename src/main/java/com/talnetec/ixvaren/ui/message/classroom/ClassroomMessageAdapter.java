/*
 * Binds classroom chat messages to list rows of eight layouts. getItemViewType sorts each
 * ClassroomMessage by who sent it and by its first card, files or pictures. getView inflates the
 * matching layout once and caches a ViewHolder on the recycled row. It then fills the time label
 * and the shared header (body text, classroom logo, name, send status) before calling one fill
 * method for that type. Row widgets hold their data in view tags, which a few shared click
 * listeners read back to open profiles, resend, open files, browse pictures or open material
 * pages; setClassroom must be called before any row is bound.
 */
package com.talnetec.ixvaren.ui.message.classroom;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.talnetec.ixvaren.model.Classroom;
import com.talnetec.ixvaren.model.ClassroomMessage;
import com.talnetec.ixvaren.model.ClassroomMessageCard;
import com.talnetec.ixvaren.model.ClassroomMessageMaterial;
import com.talnetec.ixvaren.ui.web.SCWebUtil;
import com.talnetec.ixvaren.util.CommonOperation;
import com.talnetec.ixvaren.util.ui.ImageBrowserActivity;
import com.talnetec.ixvaren.util.ui.WeiboContentUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends ZYAdapter, which supplies the baseModelList and context fields used here; every list
 * entry is cast to ClassroomMessage, so the list must hold only those.
 */
public class ClassroomMessageAdapter extends ZYAdapter {
	/**
	 * View type ids 0 to 7; getViewTypeCount returns 8, so a new type needs a value below that
	 * count and a case in both switches of getView.
	 */
	private static final int TYPE_RIGHT_COMMON = 0;  
	private static final int TYPE_RIGHT_IMAGE = 1;  
	private static final int TYPE_LEFT_COMMON = 2;
	private static final int TYPE_LEFT_IMAGE = 3;
	private static final int TYPE_LEFT_FILE = 4;
	
	private static final int TYPE_MIDDLE_MATERIAL_SINGLE = 5;
	private static final int TYPE_MIDDLE_MATERIAL_SINGLE_TEXT_ONLY = 6;
	private static final int TYPE_MIDDLE_MATERIAL_MUTIPLE = 7;
	
	/**
	 * Width left for message content once the end margin and the avatar margins and size are taken
	 * from the screen width; computed once in the constructor.
	 */
	private int maxContentWidth;
	/**
	 * Shared by all picture thumbnails: the first has no left margin, the others a left margin of
	 * one gap.
	 */
	private LinearLayout.LayoutParams firstAttachImageLp, commonAttachImageLp;

	private Classroom classroom;
	
	/**
	 * Opens the maker's profile only for messages from a user, reading the message from tag1 that
	 * setBaseView puts on the avatar; tapping the avatar of any other sender does nothing.
	 */
	private OnClickListener avatarOnClick = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			ClassroomMessage msg = (ClassroomMessage) v.getTag(R.integer.tag1);
			if (msg.getType() == ClassroomMessage.TYPE_FROM_USER) {
				CommonOperation.showUserInfo(msg.getMaker(), context);
			} 
		}
	};
	
	/**
	 * Asks the hosting screen to resend the message kept as the failure icon's plain tag; does
	 * nothing when the context is not a ClassroomMessageActivity1.
	 */
	private OnClickListener sendNgIconClick = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (context instanceof ClassroomMessageActivity1) {
				ClassroomMessageActivity1 clmActivity = (ClassroomMessageActivity1) context;
				clmActivity.resend((ClassroomMessage) v.getTag());
			}
		}
	};
	
	/**
	 * Opens the AttachFile that fillItemTypeFileCard stores as the content view's tag.
	 */
	private OnClickListener attachFileClick = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			CommonOperation.openAttachFile(context, (AttachFile)v.getTag());
		}
	};
	
	private int contentStartOrEndMargin;
	
	public ClassroomMessageAdapter(List<BaseModel> baseModelList, Context context) {
		super(baseModelList, context);
		int screenWidth = App.getScreenWidth();
		
		Resources resources = context.getResources(); 
		
		contentStartOrEndMargin = resources.getDimensionPixelSize(R.dimen.pl_item_content_start_or_end_margin);
		int gap = resources.getDimensionPixelSize(R.dimen.pl_item_attach_image_horizontal_margin);
		
		// Example: a 1080 px screen with an end margin of 40, avatar start margin 20, avatar size
		// 120 and avatar-content margin 20 leaves 880 px.
		maxContentWidth = screenWidth
				- contentStartOrEndMargin 
				- resources.getDimensionPixelSize(R.dimen.pl_item_avatar_start_margin)
				- resources.getDimensionPixelSize(R.dimen.pl_item_avatar_size)
				- resources.getDimensionPixelSize(R.dimen.pl_item_avatar_content_margin);
		
		// Three square thumbnails per row with two gaps between them: with 880 px and a gap of 10,
		// each side is (880 - 20) / 3 = 286 px, as integer division drops the remainder.
		int width = (maxContentWidth - gap * 2) / 3;
		
		firstAttachImageLp = new LinearLayout.LayoutParams(width, width);
		commonAttachImageLp = new LinearLayout.LayoutParams(width, width);
		commonAttachImageLp.setMargins(gap, 0, 0, 0);
	}
	
	/**
	 * Provider messages are first sorted by their first card: a text card gives the left common
	 * row, and a mixed card gives one of the three material rows by material type. A mixed card
	 * with any other material type, or no cards at all, falls through to the attachment checks.
	 * Messages from anyone else only choose between the right image row and the right common row.
	 */
	@Override
	public int getItemViewType(int position) {
		ClassroomMessage message = (ClassroomMessage) baseModelList.get(position);
		if (message.getType() == ClassroomMessage.TYPE_FROM_PROVIDER) {
			List<ClassroomMessageCard> cards = message.getCards();
			if (null != cards && cards.size() != 0) {
				int cardType = cards.get(0).getMsgType(); 
				if (cardType == ClassroomMessageCard.MSG_TYPE_TEXT) {
					return TYPE_LEFT_COMMON;
				} else if (cardType == ClassroomMessageCard.MSG_TYPE_MIX){
					int materialType = cards.get(0).getMaterialType();
					if (materialType == ClassroomMessageCard.MATERIAL_TYPE_SINGLE) {
						//单图文
						return TYPE_MIDDLE_MATERIAL_SINGLE;
					} else if (materialType == ClassroomMessageCard.MATERIAL_TYPE_SINGLE_TEXT_ONLY){
						//单文本
						return TYPE_MIDDLE_MATERIAL_SINGLE_TEXT_ONLY;
					} else if (materialType == ClassroomMessageCard.MATERIAL_TYPE_MUTIPLE){
						//多图文
						return TYPE_MIDDLE_MATERIAL_MUTIPLE;
					}
				}
			}
			// Files are checked before pictures, so a provider message with both gets the file
			// card and its pictures are not drawn.
			if (message.getAttachFiles() != null && message.getAttachFiles().size() > 0) {
				return TYPE_LEFT_FILE;
			}

			if (message.getAttachPics() != null && message.getAttachPics().size() > 0) {
				return TYPE_LEFT_IMAGE;
			} 
			return TYPE_LEFT_COMMON;
		} else {
			if (message.getAttachPics() != null && message.getAttachPics().size() > 0) {
				return TYPE_RIGHT_IMAGE;
			} 
			return TYPE_RIGHT_COMMON;
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		ViewHolder viewHolder = null;
		// ListView only passes back a convertView of the same view type, so the cached holder
		// always matches the layout chosen here.
		if (convertView == null) {
			int layout = 0;
			switch (type) {
			case TYPE_RIGHT_COMMON:
				layout = R.layout.pl_item_right_common;
				break;
			case TYPE_RIGHT_IMAGE:
				layout = R.layout.pl_item_right_image;
				break;
			case TYPE_LEFT_COMMON:
				layout = R.layout.pl_item_left_common;
				break;
			case TYPE_LEFT_IMAGE:
				layout = R.layout.pl_item_left_image;
				break;
			case TYPE_LEFT_FILE:
				layout = R.layout.pl_item_left_card_file;
				break;
			case TYPE_MIDDLE_MATERIAL_SINGLE:
				layout = R.layout.pl_item_middle_material_single_card;
				break;
			case TYPE_MIDDLE_MATERIAL_SINGLE_TEXT_ONLY:
				layout = R.layout.pl_item_middle_material_single_text_only_card;
				break;
			case TYPE_MIDDLE_MATERIAL_MUTIPLE:
				layout = R.layout.pl_item_middle_material_mutiple_card;
				break;
			}
			convertView = View.inflate(context, layout, null);
			viewHolder = new ViewHolder(convertView);
			// The holder is stored under a resource-id key so it does not clash with the other
			// tags set on rows.
			convertView.setTag(R.string.convertview_viewholder_tag, viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag(R.string.convertview_viewholder_tag);
		} 
		
		final ClassroomMessage message = (ClassroomMessage) baseModelList.get(position);
		
		// Time and header are bound for every type; the switch below fills only the parts specific
		// to a type, and the two common rows need nothing more.
		setTimeView(viewHolder, position);
		
		setBaseView(viewHolder, message);
		
		switch (type) {
		case TYPE_RIGHT_IMAGE:
		case TYPE_LEFT_IMAGE:
			fillItemTypeImage(viewHolder, message);
			break;
		case TYPE_LEFT_FILE:
			fillItemTypeFileCard(viewHolder, message);
			break;
		case TYPE_MIDDLE_MATERIAL_SINGLE:
			fillItemTypeMaterialSingleCard(viewHolder, message);
			break;
		case TYPE_MIDDLE_MATERIAL_SINGLE_TEXT_ONLY:
			fillItemTypeMaterialSingleTextOnlyCard(viewHolder, message);
			break;
		case TYPE_MIDDLE_MATERIAL_MUTIPLE:
			fillItemTypeMaterialMultipleCard(viewHolder, message);
			break;

		default:
			break;
		}
		
		return convertView;
	}

	/**
	 * Shows the timestamp only when this message's make date is at least 100 past the previous
	 * message's, in whatever units getMakeDate uses. The first row compares against 0. Example:
	 * previous 1000 and current 1050 give 50, which hides the label; current 1100 gives 100, which
	 * shows it. The text is set even when hidden, so a recycled row never keeps an older time.
	 */
	private void setTimeView(ViewHolder viewHolder, int position) {
		long lastItemTime = 0; // 记录上一个item的时间，默认为0
		if (position > 0) {
			ClassroomMessage lastMessage = (ClassroomMessage) baseModelList.get(position - 1);
			lastItemTime = lastMessage.getMakeDate();
		}
		
		ClassroomMessage item = (ClassroomMessage) baseModelList.get(position);
		long intervalLessThan5Min = item.getMakeDate() - lastItemTime;
		if (intervalLessThan5Min >= 100 * 1) { // 与上一条的间隔足够大时显示时间
			viewHolder.tvTime.setVisibility(View.VISIBLE);
		} else {
			viewHolder.tvTime.setVisibility(View.GONE);
		}
		
		viewHolder.tvTime.setText(DatetimeUtil.convertDateTime(item.getMakeDate()));
	}

	/**
	 * Each widget is null-checked because ViewHolder looks up every id in every layout, and ids
	 * absent from the inflated layout stay null. Body text is only set when the content view is a
	 * TextView, so card layouts whose content is a container keep their own children. Avatar and
	 * name always come from the classroom, not from the message's maker.
	 */
	private void setBaseView(ViewHolder viewHolder, ClassroomMessage message) {
		// 消息的正文
		if (viewHolder.content != null) {
			if (viewHolder.content instanceof TextView) {
				WeiboContentUtil.setMessageContent(message.getContent(), (TextView) viewHolder.content);
			}
		}
		
		// 班级的头像
		if (viewHolder.ivAvatar != null) {
			LoadImageUtil.loadImage(context, classroom.getLogo(), R.drawable.default_avatar, R.drawable.default_avatar, viewHolder.ivAvatar);
			viewHolder.ivAvatar.setTag(R.integer.tag1, message);
			viewHolder.ivAvatar.setOnClickListener(avatarOnClick);
		}
		
		// 班级名称
		if (viewHolder.tvName != null) {
			viewHolder.tvName.setText(classroom.getName());
		}
		
		if (viewHolder.statusView != null) {
			// Status 0 hides the status area, 2 shows the progress bar, and 1 shows the failure
			// icon and makes it tappable to resend. Any other nonzero value shows the area but
			// leaves both children's visibility as the recycled row had it.
			int status = message.getSendStatus();
			if (status == 0) {
				viewHolder.statusView.setVisibility(View.GONE);
			} else {
				// 如果指定了状态（不再是默认的发送状态），显示状态View
				viewHolder.statusView.setVisibility(View.VISIBLE);
				if (status == 2) {
					viewHolder.pbSending.setVisibility(View.VISIBLE);
					viewHolder.ivSendNg.setVisibility(View.GONE);
				} else if (status == 1) {
					viewHolder.pbSending.setVisibility(View.GONE);
					viewHolder.ivSendNg.setVisibility(View.VISIBLE);
					viewHolder.ivSendNg.setTag(message);
					viewHolder.ivSendNg.setOnClickListener(sendNgIconClick);
				}
			}
			// Retagged whenever the status area exists, so the icon's tag follows the row's
			// current message.
			viewHolder.ivSendNg.setTag(message);
		}
	}
	
	/**
	 * Opens the material page whose Integer id tag is appended to the course material base URL;
	 * every material card and child row sets that tag before attaching this listener.
	 */
	private OnClickListener onClickReadAllArticle = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int materialId = (Integer)v.getTag();
			String url = AppConfig.COURSE_MATERIAL_URL + materialId;
			SCWebUtil.openWeb(context, url, null);
		}
	};
	
	//填充单图文卡片
	@SuppressWarnings("unchecked")
	private void fillItemTypeMaterialSingleCard(ViewHolder viewHolder, ClassroomMessage message){
		// Uses the first material of the first card; getItemViewType only checks that a card
		// exists, so that card must also hold at least one material.
		ClassroomMessageMaterial material = message.getCards().get(0).getMaterials().get(0);
		LoadImageUtil.loadImage(context, material.getCoverUrl(), R.drawable.sm_card_hightlight_default_image, R.drawable.sm_card_hightlight_default_image, viewHolder.ivMaterialSingleHighlight);
		viewHolder.tvMaterialSingleHighlight.setText(material.getTitle());
		//如果简介为空，需要隐藏简介控件
		String summary = material.getSummary();
		if (StringUtil.isEmpty(summary)) {
			viewHolder.tvMaterialSingleSummary.setVisibility(View.GONE);
		} else{
			// Visibility is restored here because a recycled row may have hidden the summary for
			// an earlier message.
			viewHolder.tvMaterialSingleSummary.setVisibility(View.VISIBLE);	
			viewHolder.tvMaterialSingleSummary.setText(summary);
		}
		
		viewHolder.llCardMaterialSingle.setTag(material.getId());
		viewHolder.llCardMaterialSingle.setOnClickListener(onClickReadAllArticle);
	}
	
	//填充单文本卡片
	@SuppressWarnings("unchecked")
	private void fillItemTypeMaterialSingleTextOnlyCard(ViewHolder viewHolder, ClassroomMessage message){
		ClassroomMessageMaterial material = message.getCards().get(0).getMaterials().get(0);
		viewHolder.tvCardMaterialSingleTextOnlyHighlight.setText(material.getTitle());
		// Unlike the single picture card, the summary is set even when empty, so its view stays
		// visible.
		viewHolder.tvCardMaterialSingleTextOnlySummary.setText(material.getSummary());
	
		viewHolder.llCardMaterialSingleTextOnly.setTag(material.getId());
		viewHolder.llCardMaterialSingleTextOnly.setOnClickListener(onClickReadAllArticle);
	}

	//填充多图文子项
	@SuppressWarnings("unchecked")
	private void fillItemTypeMaterialMultipleCard(ViewHolder viewHolder, ClassroomMessage message){
		// The first material fills the header; every later one becomes a child row below it.
		ClassroomMessageMaterial material = message.getCards().get(0).getMaterials().get(0);
		LoadImageUtil.loadImage(context, material.getCoverUrl(), R.drawable.sm_card_hightlight_default_image, R.drawable.sm_card_hightlight_default_image, viewHolder.ivMaterialMutipleHighlight);
		viewHolder.tvMaterialMutipleHighlight.setText(material.getTitle());
		viewHolder.flCardMaterialMutipleHeader.setTag(material.getId());
		viewHolder.flCardMaterialMutipleHeader.setOnClickListener(onClickReadAllArticle);
		
		List<ClassroomMessageMaterial> materials = (List<ClassroomMessageMaterial>) message.getCards().get(0).getMaterials();
		// Example: a recycled row that showed 4 materials holds the default child plus 3 added
		// ones; the 3 are removed, then a message with 2 materials adds 1 back.
		if (((LinearLayout)viewHolder.content).getChildCount()>= 2) {
			//如果承载item的容器View有多个子项,删除除了第一项的其他项(第一项为默认子项)
			((LinearLayout)viewHolder.content).removeViews(1, ((LinearLayout)viewHolder.content).getChildCount()-1);
		}
		//从第二项开始，依次添加其他子项
		for (int i = 1; i < materials.size(); i++) {
			ClassroomMessageMaterial otherMaterial = materials.get(i);
			// Each extra material gets a newly inflated row 65.5 dp high (converted to pixels)
			// with its own title, cover and click to its material page.
			ViewGroup itemMaterialMutipl = (ViewGroup) View.inflate(context, R.layout.item_sm_material_mutiple_child, null);
			itemMaterialMutipl.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(context, 65.5f)));
			((TextView)itemMaterialMutipl.findViewById(R.id.tv_card_material_mutiple_child_title)).setText(otherMaterial.getTitle());
			ImageView mRightAngleImageView = (ImageView)itemMaterialMutipl.findViewById(R.id.iv_card_material_mutiple_child_cover);
			LoadImageUtil.loadImage(context, otherMaterial.getCoverUrl(), R.drawable.sm_card_normal_default_image, R.drawable.sm_card_normal_default_image, mRightAngleImageView);
			LinearLayout llCardMaterialMutipleChild = (LinearLayout)itemMaterialMutipl.findViewById(R.id.ll_card_material_mutiple_child);
			llCardMaterialMutipleChild.setTag(otherMaterial.getId());
			llCardMaterialMutipleChild.setOnClickListener(onClickReadAllArticle);
			((LinearLayout)viewHolder.content).addView(itemMaterialMutipl);
		}
	}
	
	
	/**
	 * Shows only the first attached file, with size text and a type icon that FileUtil picks from
	 * the file name; tapping anywhere on the content view opens the file.
	 */
	private void fillItemTypeFileCard(ViewHolder viewHolder, ClassroomMessage message) {
		AttachFile file = message.getAttachFiles().get(0);
		viewHolder.tvFileName.setText(file.getName());
		viewHolder.tvFileSize.setText(FileUtil.getFileSizeString(file.getSize()));
		int iconResId = FileUtil.getFileTypeIcon(file.getName());
		
		// 类型图标
		viewHolder.ivFileTypeIcon.setImageResource(iconResId);
		
		viewHolder.content.setTag(file);
		viewHolder.content.setOnClickListener(attachFileClick);
	}

	/**
	 * Starts the image browser with the tapped picture's index and the whole picture list, both
	 * read from the tags set in fillItemTypeImage.
	 */
	private OnClickListener attachPicClick = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(context, ImageBrowserActivity.class);
			intent.putExtra("index", (Integer)v.getTag(R.integer.tag1));
			intent.putExtra("pics", (ArrayList<AttachPic>)v.getTag(R.integer.tag2));
			context.startActivity(intent);
		}
	};
	
	private void fillItemTypeImage(ViewHolder viewHolder, ClassroomMessage message) {
		// A recycled row still holds the previous message's thumbnails, so they are cleared before
		// new ones are added.
		viewHolder.llImageContainer.removeAllViews();
		List<AttachPic> pics = (List<AttachPic>) message.getAttachPics();
		
		// One equal-sized thumbnail per picture, all in one horizontal container; each carries its
		// own index and the shared list for the browser.
		for (int i = 0; i < pics.size(); i++) {
			ImageView imageView = new ImageView(context);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			
			imageView.setFocusable(false);
			imageView.setTag(R.integer.tag1, i);
			imageView.setTag(R.integer.tag2, pics);
			
			// Pictures only open in the browser when the send status is 0; otherwise the listener
			// is cleared so a reused view cannot keep an old one.
			if (message.getSendStatus() == 0) { // 发送成功
				imageView.setOnClickListener(attachPicClick);
			} else {
				imageView.setOnClickListener(null);
			}
			// 第一张图片没有左边距
			if (i == 0) {
				imageView.setLayoutParams(firstAttachImageLp);
			} else {
				imageView.setLayoutParams(commonAttachImageLp);
			}
			
			viewHolder.llImageContainer.addView(imageView);
			
			LoadImageUtil.loadImage(context, pics.get(i).getThumbUrl(), 
					R.drawable.default_attach_image, R.drawable.default_attach_image, imageView);
		}
	}

	/**
	 * Holds fields for every widget id any of the eight layouts may contain; ids missing from the
	 * inflated layout leave their field null, so each fill method only touches fields its own
	 * layout provides.
	 */
	private class ViewHolder {
		private ImageView ivAvatar;
		private TextView tvTime;
		private TextView tvName;
		private View statusView;
		private ProgressBar pbSending;
		private ImageView ivSendNg;
		private LinearLayout llImageContainer;
		
		// 文件卡片
		private TextView tvFileName;
		private TextView tvFileSize;
		private ImageView ivFileTypeIcon;
		
		// 正文
		private View content;
		
		// 交易卡片
		private TextView tvTransactionCardTitle, tvTransactionCardCtime, 
				tvTransactionCardMoney, tvTransactionCardDetail;
		private LinearLayout llTransactionCardShowDetail;
		
		//单图文卡片
		private ImageView ivMaterialSingleHighlight;
		private TextView tvMaterialSingleHighlight;
		//简介
		private TextView tvMaterialSingleSummary;
		//整个单图文卡片
		private LinearLayout llCardMaterialSingle;
		
		//单文本卡片
		//高亮
		private TextView tvCardMaterialSingleTextOnlyHighlight;
		//整个单文本卡片
		private LinearLayout llCardMaterialSingleTextOnly;
		//单文本简介
		private TextView tvCardMaterialSingleTextOnlySummary;
		
		//多图文卡片
		private FrameLayout flCardMaterialMutipleHeader;
		private ImageView ivMaterialMutipleHighlight;
		private TextView tvMaterialMutipleHighlight;
		
		public ViewHolder(View view) {
			ivAvatar = (ImageView) view.findViewById(R.id.iv_avatar);
			tvTime = (TextView) view.findViewById(R.id.tv_time);
			tvName = (TextView) view.findViewById(R.id.tv_name);
			statusView = view.findViewById(R.id.fl_pl_msg_status_view);
			pbSending = (ProgressBar) view.findViewById(R.id.pb_sending);
			ivSendNg = (ImageView) view.findViewById(R.id.iv_send_failuer);
			llImageContainer = (LinearLayout) view.findViewById(R.id.ll_image_container);
			tvFileName = (TextView) view.findViewById(R.id.tv_file_name);
			tvFileSize = (TextView) view.findViewById(R.id.tv_file_size);
			ivFileTypeIcon = (ImageView) view.findViewById(R.id.iv_file_type_icon);
			content = view.findViewById(R.id.content);
			tvTransactionCardTitle = (TextView) view.findViewById(R.id.tv_transaction_card_title);
			tvTransactionCardCtime = (TextView) view.findViewById(R.id.tv_transaction_card_ctime);
			tvTransactionCardMoney = (TextView) view.findViewById(R.id.tv_transaction_card_money);
			tvTransactionCardDetail = (TextView) view.findViewById(R.id.tv_transaction_card_detail);
			llTransactionCardShowDetail = (LinearLayout) view.findViewById(R.id.ll_transaction_card_show_detail);
			
			//单图文卡片
			ivMaterialSingleHighlight = (ImageView) view.findViewById(R.id.iv_material_single_highlight);
			tvMaterialSingleHighlight = (TextView) view.findViewById(R.id.tv_material_single_highlight);
			tvMaterialSingleSummary = (TextView) view.findViewById(R.id.tv_card_material_single_card_only_summary);
			llCardMaterialSingle = (LinearLayout) view.findViewById(R.id.ll_card_material_single);
			
			//单文本卡片
			tvCardMaterialSingleTextOnlyHighlight = (TextView) view.findViewById(R.id.tv_card_material_single_text_only_highlight);
			llCardMaterialSingleTextOnly = (LinearLayout) view.findViewById(R.id.ll_card_material_single_text_only);
			tvCardMaterialSingleTextOnlySummary = (TextView) view.findViewById(R.id.tv_card_material_single_text_only_summary);
			
			//多图文卡片
			flCardMaterialMutipleHeader = (FrameLayout) view.findViewById(R.id.fl_card_material_mutiple_header);
			ivMaterialMutipleHighlight = (ImageView) view.findViewById(R.id.iv_material_mutiple_highlight);
			tvMaterialMutipleHighlight = (TextView) view.findViewById(R.id.tv_material_mutiple_highlight);
		}
	}

	
	/**
	 * Must be set before rows are bound, since setBaseView reads the logo and name from it for
	 * every row that has an avatar or name view.
	 */
	public void setClassroom(Classroom classroom) {
		this.classroom = classroom;
	}
	
	/**
	 * Must match the eight type constants 0 to 7; ListView requires every getItemViewType result
	 * to be below this count.
	 */
	@Override
	public int getViewTypeCount() {
		return 8;
	}
}
