/*
 * Shows each notice-center message as a list row with a logo, a title, an optional timestamp and a
 * colored card, and opens the card's link when the row is tapped. getView reuses recycled rows
 * through a ViewHolder kept in a view tag, and setTimeView decides from the previous item whether
 * the time is shown. getView also stores the row's message in a second tag, which the one shared
 * click listener reads back. Every item in the backing list is cast to NoticeCenterMessage, so the
 * list must hold only that type.
 */
package com.talnetec.ixvaren.ui.message.notice_center;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ixvaren.android.utils.image.load.LoadImageUtil;
import cn.ixvaren.java.utils.DatetimeUtil;
import cn.ixvaren.java.utils.StringUtil;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.adapter.ZYAdapter;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.NoticeCenterMessage;
import com.talnetec.ixvaren.model.NoticeMessageLeftCard;
import com.talnetec.ixvaren.ui.web.SCWebUtil;
import com.talnetec.ixvaren.util.DangJianUtils;

import java.util.List;

public class NoticeCenterMessageAdapter extends ZYAdapter {

	public NoticeCenterMessageAdapter(List<BaseModel> baseModelList, Context context) {
		super(baseModelList, context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row already carries its holder, because the ViewHolder constructor stored it
		// under convertview_viewholder_tag, so findViewById runs only once per inflated row.
		ViewHolder vh = null;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.notice_center_message_item_left_card,
					null);
			vh = new ViewHolder(convertView);
		} else {
			vh = (ViewHolder) convertView.getTag(R.string.convertview_viewholder_tag);
		}
		// A list item that is not a NoticeCenterMessage throws ClassCastException here.
		NoticeCenterMessage msg = (NoticeCenterMessage) baseModelList.get(position);
		setTimeView(vh, position);
    	LoadImageUtil.loadImage(context, msg.getLogo(),R.drawable.default_notice_center_logo,R.drawable.default_notice_center_logo, vh.ivAvatar);
		vh.tvTitle.setText(msg.getTitle());
		NoticeMessageLeftCard back = msg.getLeftCard();
		//设置卡片标题样式
		vh.tvCardTitle.setBackgroundResource(back.getCardTitleBgRes());
		vh.tvCardTitle.setText(back.getTitle());
		//设置卡片的消息
		vh.tvCardMsg.setText(back.getMessage());
		//设置查看详情的文本的颜色
		vh.tvShowDetail.setTextColor(ContextCompat.getColor(context, back.getShowDetailTextColorRes()));
		// Rows are recycled, so visibility is set in both branches; otherwise a row could keep the
		// hidden or shown state of the message it displayed before.
		Spanned formItemSpanned = back.getFormItemString();
		if (formItemSpanned == null) {
			vh.tvCardContent.setVisibility(View.GONE);
		} else {
			vh.tvCardContent.setVisibility(View.VISIBLE);
			vh.tvCardContent.setText(formItemSpanned);
		}
		Spanned extraItemString = back.getExtraItemString();
		if (extraItemString == null) {
			vh.tvCardExtraContent.setVisibility(View.GONE);
		} else {
			vh.tvCardExtraContent.setVisibility(View.VISIBLE);
			vh.tvCardExtraContent.setText(extraItemString);
		}
		//设置卡片背景
		int pl = vh.content.getPaddingLeft();
		int pt = vh.content.getPaddingTop();
		int pr = vh.content.getPaddingRight();
		int pb = vh.content.getPaddingBottom();
		vh.content.setBackgroundResource(back.getCardBgRes());
		//设置背景会重置padding，需要重新设置
		vh.content.setPadding(pl, pt, pr, pb);
		//如果跳转连接为空，则显示完整的消息文本  另外 默认不显示查看详情，需要设置了跳转链接才会显示它
		if (StringUtil.isEmpty(back.getTargetUrl())) {
			vh.tvCardContent.setMaxLines(Integer.MAX_VALUE);
			vh.tvShowDetail.setVisibility(View.GONE);
		} else {
			// Rows with a link cap the content at five lines and end it with an ellipsis; the full
			// text is reached through the linked page.
			vh.tvCardContent.setMaxLines(5);
			vh.tvCardContent.setEllipsize(TextUtils.TruncateAt.END);
			vh.tvShowDetail.setVisibility(View.VISIBLE);
		}
		
		// The message is kept on the row so the shared listener can tell which message was tapped
		// without knowing its position.
		convertView.setTag(R.string.convertview_clicklistener_tag, msg);
		convertView.setOnClickListener(onItemClick);
		return convertView;
	}
	
	/**
	 * Hides the timestamp when this message was created less than 100 time units after the
	 * previous one, which groups close messages under one time. For example, with previous 1000
	 * and current 1050 the difference is 50 and the time is hidden; with current 1200 it is shown.
	 * The first row compares against 0.
	 */
	private void setTimeView(ViewHolder vh, int position) {
		long prevCtime = 0;
		int prevIndex = position - 1;
		if (prevIndex >= 0) {
			prevCtime = ((NoticeCenterMessage) baseModelList.get(prevIndex)).getCtime();
		}
		NoticeCenterMessage msg = (NoticeCenterMessage) baseModelList.get(position);
		long curCtime = msg.getCtime();
		if (curCtime - prevCtime < 100) {
			vh.tvTime.setVisibility(View.GONE);
		} else {
			vh.tvTime.setVisibility(View.VISIBLE);
		}
		// The text is set even when the view is hidden, so the row is ready if later binding makes
		// it visible.
		vh.tvTime.setText(DatetimeUtil.convertDateTime(msg.getCtime()));
	}
	
	/**
	 * One listener instance serves every row. It does nothing when the message has no card or the
	 * card's target URL is empty. Otherwise it opens the URL in a web page titled with the card
	 * title.
	 */
	private View.OnClickListener onItemClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			NoticeCenterMessage msg = (NoticeCenterMessage) v
					.getTag(R.string.convertview_clicklistener_tag);
			if (null == msg.getLeftCard() || StringUtil.isEmpty(msg.getLeftCard().getTargetUrl())) {
				return;
			}
			String url = msg.getLeftCard().getTargetUrl();
			//根据推送消息来源判断是否为党建通知，需要进行另外处理
			if(msg.getFrom().contains("党建")){
				url = DangJianUtils.processUrl(url);
			}
			SCWebUtil.openWeb(context, url, msg.getLeftCard().getTitle());
		}
	};

	/**
	 * Caches the row's child views. The constructor registers the holder on the row, which is what
	 * lets getView reuse it.
	 */
	private class ViewHolder {
		ImageView ivAvatar;
		TextView tvTitle;
		TextView tvTime;
		TextView tvCardTitle;
		TextView tvCardMsg;
		TextView tvCardContent;
		TextView tvCardExtraContent;
		TextView tvShowDetail;
		View content;

		public ViewHolder(View convertView) {
			ivAvatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
			tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
			tvTime = (TextView) convertView.findViewById(R.id.tv_time);
			tvCardTitle = (TextView) convertView.findViewById(R.id.tv_card_title);
			tvCardMsg = (TextView) convertView.findViewById(R.id.tv_card_msg);
			tvCardContent = (TextView) convertView.findViewById(R.id.tv_card_content);
			tvCardExtraContent = (TextView) convertView.findViewById(R.id.tv_card_extra_content);
			tvShowDetail = (TextView) convertView.findViewById(R.id.tv_show_detail);
			content = convertView.findViewById(R.id.content);
			convertView.setTag(R.string.convertview_viewholder_tag, this);
		}
	}
}
