/*
 * Shows a course's chat as a mixed list. Plain messages appear as bubbles, on the left for others
 * and on the right for the current user, while common messages that carry a card appear as a card
 * row. getItemViewType picks one of five types per message, and getView inflates the matching
 * layout and fills only the views that layout has. It then attaches click behaviour: right bubbles
 * resend a failed message and cards run their own click action. Each message is tagged onto its
 * row for the listeners.
 */
package com.talnetec.ixvaren.ui.teaching.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.ixvaren.android.utils.image.load.LoadImageUtil;
import cn.ixvaren.java.utils.DatetimeUtil;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.adapter.ZYAdapter;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.ui.teaching.course.CourseMessageListActivity;
import com.talnetec.ixvaren.ui.teaching.model.TCourseMessage;

import java.util.List;

public class CourseMessageAdapter extends ZYAdapter {

    /**
     * Values 0 to 4 serve as view-type indexes, so each must stay below getViewTypeCount.
     */
    private static final int ITEM_TYPE_COMMON_LEFT = 0;
    private static final int ITEM_TYPE_COMMON_RIGHT = 1;
    private static final int ITEM_TYPE_COMMON_CARD_CENTER = 2;
    private static final int ITEM_TYPE_COMMON_CARD_LEFT = 3;
    private static final int ITEM_TYPE_COMMON_CARD_RIGHT = 4;

    @Override
    public int getItemViewType(int position) {
        TCourseMessage message = (TCourseMessage) baseModelList.get(position);
        if (message.getType() == TCourseMessage.TYPE_COMMON) {
            if (message.getCommonCard() != null) {
                if (message.getCommonCard().getPosition().equals("center")) {
                    return ITEM_TYPE_COMMON_CARD_CENTER;
                }
                // Card left/right types use the centred card layout in getView.
                if (message.getSender().getId() == App.getCurrentUser().getId()) {
                    return ITEM_TYPE_COMMON_CARD_RIGHT;
                } else {
                    return ITEM_TYPE_COMMON_CARD_LEFT;
                }
            } else {
                if (message.getSender().getId() == App.getCurrentUser().getId()) {
                    return ITEM_TYPE_COMMON_RIGHT;
                } else {
                    return ITEM_TYPE_COMMON_LEFT;
                }
            }
        } else {
            // Messages of any other type are shown as plain bubbles, placed by sender.
            if (message.getSender().getId() == App.getCurrentUser().getId()) {
                return ITEM_TYPE_COMMON_RIGHT;
            } else {
                return ITEM_TYPE_COMMON_LEFT;
            }
        }
    }

    public CourseMessageAdapter(List<BaseModel> baseModelList, Context context) {
        super(baseModelList, context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Computed once and used by both the inflate and the bind switches, so a recycled row's
        // layout matches its bind branch.
        final int itemType = getItemViewType(position);
        ViewHolder holder;
        if (convertView == null) {
            switch (itemType) {
                case ITEM_TYPE_COMMON_LEFT:
                    convertView = View.inflate(context, R.layout.item_course_mseeage_common_left, null);
                    break;
                case ITEM_TYPE_COMMON_RIGHT:
                    convertView = View.inflate(context, R.layout.item_course_message_common_right, null);
                    break;
                case ITEM_TYPE_COMMON_CARD_LEFT:
                case ITEM_TYPE_COMMON_CARD_RIGHT:
                case ITEM_TYPE_COMMON_CARD_CENTER:
                    convertView = View.inflate(context, R.layout.item_course_message_common_card_center, null);
                    break;
            }

            // Fields missing from the inflated layout stay null; each bind branch touches only
            // views its layout provides.
            holder = new ViewHolder(convertView);
            convertView.setTag(R.string.convertview_viewholder_tag, holder);
        } else {
            holder = (ViewHolder) convertView
                    .getTag(R.string.convertview_viewholder_tag);
        }

        TCourseMessage message = (TCourseMessage) baseModelList.get(position);

        holder.tvTime.setText(DatetimeUtil.convertDateTime(message.getTimestamp()));

        switch (itemType) {
            case ITEM_TYPE_COMMON_LEFT:
                LoadImageUtil.loadImage(context, message.getSender().getMediumAvatar(),
                        R.drawable.default_avatar, R.drawable.default_avatar, holder.ivAvatar);

                holder.tvName.setText(message.getSender().getName());
                holder.tvContent.setText(message.getContent());
                convertView.setOnClickListener(null);
                break;
            case ITEM_TYPE_COMMON_RIGHT:
                LoadImageUtil.loadImage(context, message.getSender().getMediumAvatar(),
                        R.drawable.default_avatar, R.drawable.default_avatar, holder.ivAvatar);
                holder.tvContent.setText(message.getContent());
                // Only the current user's bubbles get the resend listener.
                convertView.setOnClickListener(clickCommon);
                break;
            case ITEM_TYPE_COMMON_CARD_LEFT:
            case ITEM_TYPE_COMMON_CARD_RIGHT:
            case ITEM_TYPE_COMMON_CARD_CENTER:
                holder.tvCardTitle.setText(message.getCommonCard().getTitle());
                holder.tvCardMessage.setText(message.getContent());
                convertView.setOnClickListener(clickCommonCard);
                break;
        }


        // Stored after binding, so both listeners read the message this row was drawn for.
        convertView.setTag(R.string.convertview_clicklistener_tag, message);

        // Only layouts with a progress bar show send state; the failure icon is read without its
        // own check, so those layouts need both views.
        if (holder.pbSending != null) {
            int status = message.getSendStatus();
            // 1: 发送中, 2: 发送失败
            holder.pbSending.setVisibility(status == 1
                    ? View.VISIBLE : View.INVISIBLE);
            // Any status other than 1 or 2 hides both indicators.
            holder.ivSendNg.setVisibility(status == 2
                    ? View.VISIBLE : View.INVISIBLE);
        }

        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the five type constants; ListView sizes its recycle pools from this count and
        // hands back convert views only of the same type.
        return 5;
    }

    private class ViewHolder {
        ImageView ivAvatar;
        TextView tvName;
        TextView tvContent;
        TextView tvTime;
        ProgressBar pbSending;
        ImageView ivSendNg;
        TextView tvCardTitle;
        TextView tvCardMessage;

        public ViewHolder(View root) {
            ivAvatar = (ImageView) root.findViewById(R.id.iv_avatar);
            tvName = (TextView) root.findViewById(R.id.tv_name);
            tvContent = (TextView) root.findViewById(R.id.tv_content);
            tvTime = (TextView) root.findViewById(R.id.tv_time);
            pbSending = (ProgressBar) root.findViewById(R.id.pb_sending);
            ivSendNg = (ImageView) root.findViewById(R.id.iv_send_ng);
            tvCardTitle = (TextView) root.findViewById(R.id.tv_card_title);
            tvCardMessage = (TextView) root.findViewById(R.id.tv_card_message);
        }
    }


    private View.OnClickListener clickCommon = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            TCourseMessage message =
                    (TCourseMessage) v.getTag(R.string.convertview_clicklistener_tag);
            // 发送失败的消息点击后重新发送
            if (message.getSendStatus() == 2) {
                ((CourseMessageListActivity) context).publishHelper
                        .publish(message);
            }
        }
    };

    private View.OnClickListener clickCommonCard = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            TCourseMessage message =
                    (TCourseMessage) v.getTag(R.string.convertview_clicklistener_tag);
            // The card itself handles the click, given the context and the message's course id.
            if (message.getCommonCard() != null) {
                message.getCommonCard()
                        .onClickCard(context, message.getCourseId());
            }
        }
    };
}
