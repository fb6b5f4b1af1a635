/*
 * Renders a chat conversation as a ListView, one row per letter, choosing one of nineteen row
 * layouts by direction (sent or received) and by attachment kind, then filling it. getItemViewType
 * decides the row type. getView inflates the matching layout on first use and fills it through
 * setTimeView, setBaseView and one type-specific fill method. Every fill method stores the letter
 * or its model in view tags, and shared click and long-click listeners read those tags back to
 * open details, play audio, resend, delete or withdraw. setPlMessage must be called before the
 * list is drawn, because row typing reads the conversation it stores.
 */
package com.talnetec.ixvaren.ui.message.pl;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ixvaren.android.utils.DensityUtil;
import cn.ixvaren.android.utils.FileUtil;
import cn.ixvaren.android.utils.PromptOkCancel;
import cn.ixvaren.android.utils.TextUtil;
import cn.ixvaren.android.utils.image.load.LoadImageUtil;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;
import cn.ixvaren.java.utils.DatetimeUtil;
import cn.ixvaren.java.utils.StringUtil;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.AppConfig;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.adapter.ZYAdapter;
import com.talnetec.ixvaren.api.biz.PersonalLetterBiz;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.local.data.PLMsgDao;
import com.talnetec.ixvaren.local.data.PLMsgGroupDao;
import com.talnetec.ixvaren.model.AttachFile;
import com.talnetec.ixvaren.model.AttachPic;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.LightAppCard;
import com.talnetec.ixvaren.model.PLCardApproval;
import com.talnetec.ixvaren.model.PLCardNotificationApproval;
import com.talnetec.ixvaren.model.PLMessage;
import com.talnetec.ixvaren.model.PersonalLetter;
import com.talnetec.ixvaren.model.RepairAppCard;
import com.talnetec.ixvaren.model.SharedSource;
import com.talnetec.ixvaren.model.SupplyDemand;
import com.talnetec.ixvaren.ui.home.app.cloud_disk.model.CloudNode;
import com.talnetec.ixvaren.ui.home.app.supply_demand.SupplyDemandDetailActivity;
import com.talnetec.ixvaren.ui.listview.RotatableImageView;
import com.talnetec.ixvaren.ui.message.event.InsertOrUpdatePlMsgGroupAndPlMsgEvent;
import com.talnetec.ixvaren.ui.web.SCWebUtil;
import com.talnetec.ixvaren.util.CommonOperation;
import com.talnetec.ixvaren.util.audio.ZYAudio;
import com.talnetec.ixvaren.util.audio.ZYAudioPlayer;
import com.talnetec.ixvaren.util.ui.ImageBrowserActivity;
import com.talnetec.ixvaren.util.ui.WebAppActivity;
import com.talnetec.ixvaren.util.ui.WeiboContentUtil;
import com.talnetec.ixvaren.widget.AudioPlayingImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Left types are received letters, right types are sent letters, and tip and middle types are
 * centred rows; the values run without gaps from 0 to 18 so that getViewTypeCount can return 19.
 */
public class PersonalLetterAdapter extends ZYAdapter {
    private static final int TYPE_LEFT_COMMON = 0;
    private static final int TYPE_LEFT_IMAGE = 1;
    private static final int TYPE_LEFT_CARD = 2;
    private static final int TYPE_LEFT_APPROVAL_CARD = 3;
    private static final int TYPE_LEFT_VOICE = 4;
    private static final int TYPE_LEFT_FILE = 5;
    private static final int TYPE_LEFT_LIGHT_APP_CARD = 6;
    private static final int TYPE_RIGHT_COMMON = 7;
    private static final int TYPE_RIGHT_IMAGE = 8;
    private static final int TYPE_RIGHT_CARD = 9;
    private static final int TYPE_RIGHT_APPROVAL_CARD = 10;
    private static final int TYPE_RIGHT_VOICE = 11;
    private static final int TYPE_RIGHT_FILE = 12;
    private static final int TYPE_RIGHT_LIGHT_APP_CARD = 13;
    private static final int TYPE_TIP_COMMON = 14;
    private static final int TYPE_TIP_APPROVAL = 15;
    private static final int TYPE_MIDDLE_REPAIR_CARD = 16;
    private static final int TYPE_LEFT_SHARED_SOURCE_CARD = 17;
    public static final int TYPE_RIGHT_SHARED_SOURCE_CARD = 18;
    /**
     * Conversation the letters belong to, set through setPlMessage; getItemViewType reads its type
     * to decide who sent a common letter.
     */
    private PLMessage plMessage;
    /**
     * Widest a bubble may be, in pixels: the screen width minus the avatar and its margins and the
     * opposite side margin, computed once in the constructor.
     */
    private int maxContentWidth;
    private int contentStartOrEndMargin;
    /**
     * Layout params for the first thumbnail in a row (no margin) and for the ones after it (left
     * margin); the same two instances are set on every image view the adapter creates.
     */
    private LinearLayout.LayoutParams firstAttachImageLp;
    private LinearLayout.LayoutParams commonAttachImageLp;
    /**
     * Voice bubble width is voiceViewMinWidth plus voiceViewWidthUnit for each second of audio.
     */
    private int voiceViewMinWidth;
    private int voiceViewWidthUnit;

    public PersonalLetterAdapter(List<BaseModel> dataSource, Context context) {
        super(dataSource, context);

        int screenWidth = App.getScreenWidth();
        contentStartOrEndMargin = context.getResources().getDimensionPixelSize(R.dimen.pl_item_content_start_or_end_margin);
        int horizontalMargin = context.getResources().getDimensionPixelSize(R.dimen.pl_item_attach_image_horizontal_margin);
        maxContentWidth = screenWidth
                - contentStartOrEndMargin
                - context.getResources().getDimensionPixelSize(R.dimen.pl_item_avatar_start_margin)
                - context.getResources().getDimensionPixelSize(R.dimen.pl_item_avatar_size)
                - context.getResources().getDimensionPixelSize(R.dimen.pl_item_avatar_content_margin);
        // Three thumbnails and the two gaps between them fill the content width exactly, apart
        // from rounding; e.g. maxContentWidth 800 and margin 10 give (800 - 20) / 3 = 260, and 3 *
        // 260 + 2 * 10 = 800.
        int attachImageWidth = (maxContentWidth - horizontalMargin * 2) / 3;

        firstAttachImageLp = new LinearLayout.LayoutParams(attachImageWidth, attachImageWidth);
        commonAttachImageLp = new LinearLayout.LayoutParams(attachImageWidth, attachImageWidth);
        commonAttachImageLp.setMargins(horizontalMargin, 0, 0, 0);

        voiceViewMinWidth = DensityUtil.dip2px(context, 80);
        // Spreads the space above the 80dp minimum over 60 steps, so a 60-second clip reaches
        // about maxContentWidth; e.g. max 800 and min 240 give (560) / 60 = 9 by integer division,
        // and a 10-second clip is 240 + 9 * 10 = 330 px wide.
        voiceViewWidthUnit = (maxContentWidth - voiceViewMinWidth) / 60;
    }

    /**
     * The checks run in a fixed priority, so a letter carrying several attachments gets the first
     * matching type; reordering them changes which layout a letter gets.
     */
    @Override
    public int getItemViewType(int position) {
        PersonalLetter pl = ((PersonalLetter) baseModelList.get(position));

        // A withdrawn letter becomes a plain tip row whatever it carried, so its original content
        // is no longer drawn.
        if (pl.isWithdraw()) {
            return TYPE_TIP_COMMON;
        }

        if (pl.getType() == PersonalLetter.TYPE_COMMON) {
            // Repair cards are centred and are checked before sender detection, so they never take
            // a left or right layout.
            if (pl.getRepairAppCard() != null) {
                return TYPE_MIDDLE_REPAIR_CARD;
            }

            boolean isSend;
            // In an end-to-end conversation every letter comes from the current user, so the
            // sending terminal decides the side (phone means sent); in other conversations the
            // sender id is compared with the current user's id.
            if (plMessage.getType() == PLMessage.MESSAGE_TYPE_END_TO_END) {
                isSend = (pl.getTerminal() == PersonalLetter.TERMINAL_PHONE);
            } else {
                isSend = (pl.getFromUid() == App.getCurrentUser().getId());
            }

            if (isSend) {
                // 发出消息
                if ((pl.getAttachFiles() != null && pl.getAttachFiles().size() > 0) || pl.getCloudFile() != null)
                    return TYPE_RIGHT_FILE;

                if (pl.getAttachPictures() != null && pl.getAttachPictures().size() > 0)
                    return TYPE_RIGHT_IMAGE;

                if (pl.getAudio() != null)
                    return TYPE_RIGHT_VOICE;

                if (pl.getApproval() != null)
                    return TYPE_RIGHT_APPROVAL_CARD;

                if (pl.getLightAppCard() != null)
                    return TYPE_RIGHT_LIGHT_APP_CARD;

                if (pl.getSharedSource() != null)
                    return TYPE_RIGHT_SHARED_SOURCE_CARD;

                return TYPE_RIGHT_COMMON;
            } else {
                // Same priority for received letters: file, image, voice, approval, light app
                // card, shared source, then plain text.
                if ((pl.getAttachFiles() != null && pl.getAttachFiles().size() > 0) || pl.getCloudFile() != null)
                    return TYPE_LEFT_FILE;

                if (pl.getAttachPictures() != null && pl.getAttachPictures().size() > 0)
                    return TYPE_LEFT_IMAGE;

                if (pl.getAudio() != null)
                    return TYPE_LEFT_VOICE;

                if (pl.getApproval() != null)
                    return TYPE_LEFT_APPROVAL_CARD;

                if (pl.getLightAppCard() != null)
                    return TYPE_LEFT_LIGHT_APP_CARD;

                if (pl.getSharedSource() != null)
                    return TYPE_LEFT_SHARED_SOURCE_CARD;

                return TYPE_LEFT_COMMON;
            }
        } else {
            // Letters whose type is not common are tips; those carrying an approval notification
            // get the clickable approval tip layout.
            if (pl.getNotificationApproval() != null) {
                return TYPE_TIP_APPROVAL;
            }

            return TYPE_TIP_COMMON;
        }
    }

    /**
     * Must be at least one greater than the largest type constant (18), because ListView recycles
     * rows per type and requires every type to fall in [0, count).
     */
    @Override
    public int getViewTypeCount() {
        return 19;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        int type = getItemViewType(position);
        if (convertView == null) {
            int layoutId = 0;
            switch (type) {
                case TYPE_LEFT_COMMON:
                    layoutId = R.layout.pl_item_left_common;
                    break;
                case TYPE_LEFT_IMAGE:
                    layoutId = R.layout.pl_item_left_image;
                    break;
                case TYPE_LEFT_CARD:
                    layoutId = R.layout.pl_item_left_card;
                    break;
                case TYPE_LEFT_APPROVAL_CARD:
                    layoutId = R.layout.pl_item_left_card_approval;
                    break;
                case TYPE_LEFT_VOICE:
                    layoutId = R.layout.pl_item_left_voice;
                    break;
                case TYPE_LEFT_FILE:
                    layoutId = R.layout.pl_item_left_card_file;
                    break;
                case TYPE_LEFT_LIGHT_APP_CARD:
                    layoutId = R.layout.pl_item_left_light_app_card;
                    break;
                case TYPE_LEFT_SHARED_SOURCE_CARD:
                    layoutId = R.layout.pl_item_left_card_share_source;
                    break;
                case TYPE_RIGHT_COMMON:
                    layoutId = R.layout.pl_item_right_common;
                    break;
                case TYPE_RIGHT_IMAGE:
                    layoutId = R.layout.pl_item_right_image;
                    break;
                case TYPE_RIGHT_CARD:
                    layoutId = R.layout.pl_item_right_card;
                    break;
                case TYPE_RIGHT_APPROVAL_CARD:
                    layoutId = R.layout.pl_item_right_card_approval;
                    break;
                case TYPE_RIGHT_VOICE:
                    layoutId = R.layout.pl_item_right_voice;
                    break;
                case TYPE_RIGHT_FILE:
                    layoutId = R.layout.pl_item_right_card_file;
                    break;
                case TYPE_RIGHT_LIGHT_APP_CARD:
                    layoutId = R.layout.pl_item_right_light_app_card;
                    break;
                case TYPE_RIGHT_SHARED_SOURCE_CARD:
                    layoutId = R.layout.pl_item_right_card_share_source;
                    break;
                case TYPE_TIP_APPROVAL:
                    layoutId = R.layout.pl_item_tip_approval;
                    break;
                case TYPE_TIP_COMMON:
                    layoutId = R.layout.pl_item_tip_common;
                    break;
                case TYPE_MIDDLE_REPAIR_CARD:
                    layoutId = R.layout.pl_item_card_repair;
                    break;
            }

            // Inflating without a parent leaves the layout's root params unset; the ListView
            // applies its own when the row is added.
            convertView = View.inflate(context, layoutId, null);

            vh = new ViewHolder(convertView);
            // The holder is stored under a keyed tag, so the plain tag of the row view stays free.
            convertView.setTag(R.string.convertview_viewholder_tag, vh);
        } else {
            vh = (ViewHolder) convertView.getTag(R.string.convertview_viewholder_tag);
        }

        PersonalLetter pl = (PersonalLetter) baseModelList.get(position);

        // The common steps (time header, content text, avatar, name, send status) run for every
        // type before the type-specific fill.
        setTimeView(vh, position);

        setBaseView(vh, pl, type);

        // Plain text, tip and generic card rows need nothing beyond setBaseView; each other type
        // calls the fill method that binds its holder fields.
        switch (type) {
            case TYPE_LEFT_COMMON:
                break;
            case TYPE_LEFT_IMAGE:
                fillItemTypeImage(vh, pl);
                break;
            case TYPE_LEFT_CARD:
                break;
            case TYPE_LEFT_APPROVAL_CARD:
                fillItemTypeApprovalCard(true, vh, pl);
                break;
            case TYPE_LEFT_VOICE:
                fillItemTypeVoice(true, vh, pl);
                break;
            case TYPE_LEFT_FILE:
                fillItemTypeFileCard(vh, pl);
                break;
            case TYPE_LEFT_LIGHT_APP_CARD:
                fillItemTypeLightAppCard(true, vh, pl);
                break;
            case TYPE_RIGHT_COMMON:
                break;
            case TYPE_RIGHT_IMAGE:
                fillItemTypeImage(vh, pl);
                break;
            case TYPE_RIGHT_CARD:
                break;
            case TYPE_RIGHT_APPROVAL_CARD:
                fillItemTypeApprovalCard(false, vh, pl);
                break;
            case TYPE_LEFT_SHARED_SOURCE_CARD:
                fillItemTypeShareSourceCard(vh, pl);
            break;
            case TYPE_RIGHT_SHARED_SOURCE_CARD:
                fillItemTypeShareSourceCard(vh, pl);
                break;
            case TYPE_RIGHT_VOICE:
                fillItemTypeVoice(false, vh, pl);
                break;
            case TYPE_RIGHT_FILE:
                fillItemTypeFileCard(vh, pl);
                break;
            case TYPE_RIGHT_LIGHT_APP_CARD:
                fillItemTypeLightAppCard(false, vh, pl);
                break;
            case TYPE_TIP_APPROVAL:
                fillItemTypeTipApproval(vh, pl);
                break;
            case TYPE_TIP_COMMON:
                break;
            case TYPE_MIDDLE_REPAIR_CARD:
                fillItemTypeRepairCard(vh, pl);
                break;
        }

        return convertView;
    }

    /**
     * Shows the time header only when this letter's mtime is at least 100 greater than the
     * previous letter's, so letters sent close together share one header; the text is set even
     * when hidden.
     */
    private void setTimeView(ViewHolder vh, int position) {
        int prevPosition = position - 1;
        // With no previous letter the reference time stays 0, so the first row shows its header
        // whenever its mtime is 100 or more.
        long lastPersonalLetterMtime = 0;
        if (prevPosition >= 0) {
            PersonalLetter lastPersonalLetter = (PersonalLetter) baseModelList.get(prevPosition);
            lastPersonalLetterMtime = lastPersonalLetter.getMtime();
        }

        PersonalLetter pl = (PersonalLetter) baseModelList.get(position);

        if ((pl.getMtime() - lastPersonalLetterMtime) >= 100) {
            vh.tvTime.setVisibility(View.VISIBLE);
        } else {
            vh.tvTime.setVisibility(View.GONE);
        }
        vh.tvTime.setText(DatetimeUtil.convertDateTime(pl.getMtime()));
    }

    /**
     * Binds the parts shared by all layouts; each holder field is null-checked because not every
     * layout contains every view.
     */
    private void setBaseView(ViewHolder vh, PersonalLetter pl, int type) {
        if (vh.content != null) {
            // Every row's content carries the letter under tag10, which itemLongClick reads to
            // build its menu.
            vh.content.setTag(R.integer.tag10, pl);
            vh.content.setOnLongClickListener(itemLongClick);
            if (vh.content instanceof TextView) {
                // Received and sent plain text use different link colours for contrast with their
                // bubble backgrounds; other text content uses the helper's default colouring.
                if (type == TYPE_LEFT_COMMON) {
                    WeiboContentUtil.setMessageContent(pl.getContent(), (TextView) vh.content,
                            context.getResources().getColor(R.color.pl_msg_left_url_text));
                } else if (type == TYPE_RIGHT_COMMON) {
                    WeiboContentUtil.setMessageContent(pl.getContent(), (TextView) vh.content,
                            context.getResources().getColor(R.color.white));
                } else {
                    WeiboContentUtil.setMessageContent(pl.getContent(), (TextView) vh.content);
                }
            }
        }

        int msgType = pl.getType();
        // Tip rows have no avatar, name or send status, so binding stops here.
        if (msgType == PersonalLetter.TYPE_TIP || msgType == PersonalLetter.TYPE_TIP_KICK_MEMBER) {
            return;
        }

        if (vh.ivAvatar != null) {
            LoadImageUtil.loadImage(context, pl.getFromFace(), R.drawable.default_avatar,
                    R.drawable.default_avatar, vh.ivAvatar);
            vh.ivAvatar.setTag(R.integer.tag1, pl);
            vh.ivAvatar.setOnClickListener(avatarOnClick);
        }

        if (vh.tvName != null) {
            vh.tvName.setText(pl.getFromUname());
        }

        // Send status 0 hides the status area, 2 shows the progress spinner, and 1 shows the
        // failure icon that resends on click; any other nonzero value shows the area but leaves
        // both child views as the recycled row had them.
        if (vh.statusView != null) {
            int status = pl.getSendStatus();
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

                    vh.ivSendNg.setTag(pl);
                    vh.ivSendNg.setOnClickListener(sendNgIconClick);
                }
            }
            vh.ivSendNg.setTag(pl);
        }
    }

    /**
     * Builds the tip text from the approval notification and the sender's name; the content view
     * of this layout is cast to TextView and carries the letter as its plain tag for
     * approvalTipClick.
     */
    private void fillItemTypeTipApproval(ViewHolder vh, PersonalLetter pl) {
        TextView tipTv = (TextView) vh.content;
        PLCardNotificationApproval nf = pl.getNotificationApproval();
        tipTv.setText(nf.genDisplayOnPersonalLetterListContent(context, pl.getFromUname()));

        vh.content.setTag(pl);
        vh.content.setOnClickListener(approvalTipClick);
    }

    /**
     * Shows the duration with a trailing double quote as the seconds mark, sets the play, loading
     * and playing indicators from the audio's current status, and sizes the bubble by duration.
     */
    private void fillItemTypeVoice(boolean isLeft, ViewHolder vh, PersonalLetter pl) {
        ZYAudio audio = pl.getAudio();
        final int duration = audio.getDuration();
        vh.tvVoiceDuration.setText(duration + "\"");

        // Exactly one of the three indicators is visible per status, so a recycled row never keeps
        // another audio's animation.
        switch (audio.getStatus()) {
            case IDLE:
                vh.ivVoiceStart.setVisibility(View.VISIBLE);
                vh.ivVoiceLoading.hideFinishAnim();
                vh.ivVoicePlaying.hide();
                break;
            case LOADING:
                vh.ivVoiceStart.setVisibility(View.GONE);
                vh.ivVoiceLoading.showStartAnim();
                vh.ivVoicePlaying.hide();
                break;
            case PLAYING:
                vh.ivVoiceStart.setVisibility(View.GONE);
                vh.ivVoiceLoading.hideFinishAnim();
                vh.ivVoicePlaying.show();
                break;
        }

        int width = voiceViewMinWidth + voiceViewWidthUnit * duration;
        // The content's parent differs between the two voice layouts, so the left side needs
        // LinearLayout params and the right side RelativeLayout params aligned to the parent's
        // right edge; params of the wrong class would not match the parent.
        if (isLeft) {
            // The unread dot shows only on received audio, whenever the read state is nonzero;
            // voiceClick clears it.
            vh.voiceUnread.setVisibility(pl.getAudioReadState() != 0 ? View.VISIBLE : View.GONE);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, 0, contentStartOrEndMargin, 0);
            vh.content.setLayoutParams(lp);
        } else {
            vh.voiceUnread.setVisibility(View.GONE);

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(contentStartOrEndMargin, 0, 0, 0);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            vh.content.setLayoutParams(lp);
        }

        // The click handler reads the audio from tag1 and the letter from tag2, while tag10 serves
        // the long-press menu.
        vh.content.setTag(R.integer.tag1, audio);
        vh.content.setTag(R.integer.tag2, pl);
        vh.content.setTag(R.integer.tag10, pl);
        vh.content.setOnClickListener(voiceClick);
        vh.content.setOnLongClickListener(itemLongClick);
    }

    /**
     * Hands the audio to the shared player, which reports each status change; when playback starts
     * on an audio whose read state is 1, it is set to 0 and saved, and the list is redrawn every
     * time so the indicators follow the status.
     */
    private View.OnClickListener voiceClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final ZYAudio audio = (ZYAudio) v.getTag(R.integer.tag1);
            final PersonalLetter pl = (PersonalLetter) v.getTag(R.integer.tag2);

            ZYAudioPlayer.getInstance().manageAudio(audio, new ZYAudioPlayer.OnAudioStatusChangeListener() {
                @Override
                public void onAudioStatusChange(ZYAudio audio) {
                    if (audio.getStatus() == ZYAudio.AudioStatus.PLAYING) {
                        if (pl.getAudioReadState() == 1) {
                            pl.setAudioReadState(0);
                            PLMsgDao.getInstance().insertOrUpdatePersonlLetter(pl);
                        }
                    }
                    notifyDataSetChanged();
                }
            });
        }
    };

    /**
     * The left (received) card gets the apply label and the right (sent) card the approve label;
     * the approval model is stored as the content's plain tag for approvalCardClick.
     */
    private void fillItemTypeApprovalCard(boolean isApply, ViewHolder vh, PersonalLetter pl) {
        vh.tvApprovalCardType.setText(isApply ? R.string.apply : R.string.approve);

        PLCardApproval approval = pl.getApproval();

        vh.tvApprovalCardTitle.setText(approval.getDisplayTemplateName());
        vh.tvApprovalCardContent.setText(approval.getDisplayFormContent());

        vh.content.setTag(approval);
        vh.content.setTag(R.integer.tag10, pl);
        vh.content.setOnClickListener(approvalCardClick);
        vh.content.setOnLongClickListener(itemLongClick);
    }

    /**
     * Source type 11 is labelled as demand and 10 as supply; any other type sets no label, so a
     * recycled row keeps whichever label it showed before.
     */
    private void fillItemTypeShareSourceCard(ViewHolder vh, PersonalLetter pl) {
        String content = pl.getContent();
        SharedSource sharedSource = pl.getSharedSource();
        int sourceType = sharedSource.getSourceType();

        if (sourceType == 11) {
            vh.tvShareSourceCardType.setText(R.string.demand_info);
        }

        if (sourceType == 10) {
            vh.tvShareSourceCardType.setText(R.string.supply_info);
        }

        vh.tvShareSourceCardFromContent.setText(content);
        vh.content.setTag(sharedSource);
        vh.content.setTag(R.integer.tag10, pl);
        vh.content.setOnClickListener(supplyDemandCardClick);
        vh.content.setOnLongClickListener(itemLongClick);
    }

    /**
     * Opens the workflow page in an in-app web view, using the apply URL when the current user is
     * the applicant and the approve URL otherwise; both are a root URL with the approval id
     * appended, e.g. the apply root followed by 42 for approval 42.
     */
    private View.OnClickListener approvalCardClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PLCardApproval approval = (PLCardApproval) v.getTag();

            String url;
            if (approval.getApplyerId() == App.getCurrentUser().getId()) {
                url = AppConfig.WORKFLOW_APPLY_ROOT_URL + approval.getId();
            } else {
                url = AppConfig.WORKFLOW_APPROVE_ROOT_URL + approval.getId();
            }

            Intent intent = new Intent(context, WebAppActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("title", approval.getTemplateName());
            context.startActivity(intent);
        }
    };

    /**
     * Opens the supply or demand detail screen for the shared source id; "from" is set only for
     * source types 10 and 11, so any other type opens the screen without it.
     */
    private View.OnClickListener supplyDemandCardClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SharedSource sharedSource = (SharedSource) v.getTag();
            int sourceId = sharedSource.getSourceId();
            int sourceType = sharedSource.getSourceType();

            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putInt("id", sourceId);
            intent.setClass(context, SupplyDemandDetailActivity.class);
            if (sourceType == 11) {
                bundle.putInt("from", SupplyDemand.SupplyDemandType.DEMAND.getVal());
            } else if (sourceType == 10) {
                bundle.putInt("from", SupplyDemand.SupplyDemandType.SUPPLY.getVal());
            }
            intent.putExtras(bundle);
            context.startActivity(intent);
        }
    };

    /**
     * Fills title, message and the optional form and extra lines, colouring the title background
     * and the detail link from the card, and hiding each optional line when its text is null so
     * recycled rows don't show stale text.
     */
    private void fillItemTypeLightAppCard(boolean isLeft, ViewHolder vh, PersonalLetter pl) {
        LightAppCard lightAppCard = pl.getLightAppCard();

        vh.tvLightAppCardTitle.setText(lightAppCard.getTitle());
        vh.tvLightAppCardTitle.setBackgroundResource(lightAppCard.getCardTitleBgRes());
        vh.tvLightAppCardMessage.setText(lightAppCard.getMessage());

        vh.tvShowDetail.setTextColor(context.getResources().getColor(lightAppCard.getShowDetailTextColorRes()));

        vh.content.setTag(lightAppCard);
        vh.content.setTag(R.integer.tag10, pl);
        vh.content.setOnClickListener(lightAppCardClick);
        vh.content.setOnLongClickListener(itemLongClick);

        if (lightAppCard.getFormItemString() == null) {
            vh.tvLightAppCardFormContent.setVisibility(View.GONE);
        } else {
            vh.tvLightAppCardFormContent.setVisibility(View.VISIBLE);
            vh.tvLightAppCardFormContent.setText(lightAppCard.getFormItemString());
        }
        if (lightAppCard.getExtraItemString() == null) {
            vh.tvLightAppCardExtraContent.setVisibility(View.GONE);
        } else {
            vh.tvLightAppCardExtraContent.setVisibility(View.VISIBLE);
            vh.tvLightAppCardExtraContent.setText(lightAppCard.getExtraItemString());
        }

        // Padding is saved before the background is replaced because setting a background resource
        // can reset the view's padding from the drawable; restoring it keeps the bubble's inner
        // spacing.
        int left = vh.content.getPaddingLeft();
        int top = vh.content.getPaddingTop();
        int right = vh.content.getPaddingRight();
        int bottom = vh.content.getPaddingBottom();

        vh.content.setBackgroundResource(lightAppCard.getCardBgRes(isLeft));

        vh.content.setPadding(left, top, right, bottom);
    }

    /**
     * The creation time is shown as month-day hour:minute only when it is nonzero, content only
     * when not empty, and the detail line only when the item list has entries; the item list must
     * not be null.
     */
    private void fillItemTypeRepairCard(ViewHolder vh, PersonalLetter pl) {
        RepairAppCard repairAppCard = pl.getRepairAppCard();
        vh.tvRepairCardTitle.setText(repairAppCard.getTitle());
        long ctime = repairAppCard.getCtime();
        if (ctime != 0) {
            vh.tvRepairCardCtime.setVisibility(View.VISIBLE);
            vh.tvRepairCardCtime.setText(DatetimeUtil.toTimeString(ctime, "MM-dd HH:mm"));
        } else {
            vh.tvRepairCardCtime.setVisibility(View.GONE);
        }

        String content = repairAppCard.getContent();
        if (!StringUtil.isEmpty(content)) {
            vh.tvRepairCardContent.setVisibility(View.VISIBLE);
            vh.tvRepairCardContent.setText(content);
        } else {
            vh.tvRepairCardContent.setVisibility(View.GONE);
        }

        if (repairAppCard.getPersonalLetterLightAppItemList().size() != 0) {
            vh.tvRepairCardDetail.setVisibility(View.VISIBLE);
            vh.tvRepairCardDetail.setText(repairAppCard.getTransactinDetailDisplayString());
        } else {
            vh.tvRepairCardDetail.setVisibility(View.GONE);
        }

        // Only the show-detail strip is clickable; it carries the repair card for repairCardClick.
        vh.llRepairCardShowDetail.setTag(repairAppCard);
        vh.llRepairCardShowDetail.setOnClickListener(repairCardClick);
    }

    /**
     * Only open type 0 opens the card's target URL in the in-app web view; other open types do
     * nothing on click.
     */
    private View.OnClickListener lightAppCardClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LightAppCard card = (LightAppCard) v.getTag();
            if (card.getOpenType() == 0) {
                Intent intent = new Intent(context, WebAppActivity.class);
                intent.putExtra("url", card.getTargetUrl());
                context.startActivity(intent);
            }
        }
    };

    /**
     * Opens the card's relevancy link through the web helper, titled with the card title.
     */
    private View.OnClickListener repairCardClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            RepairAppCard repairAppCard = (RepairAppCard) v.getTag();
            SCWebUtil.openWeb(context, repairAppCard.getRelevancy(), repairAppCard.getTitle());
        }
    };

    /**
     * Uses the first local attachment when the list is non-empty, otherwise the cloud file, the
     * same order getItemViewType checks; the chosen object becomes the content's plain tag.
     */
    private void fillItemTypeFileCard(ViewHolder vh, PersonalLetter pl) {
        if (pl.getAttachFiles() != null && pl.getAttachFiles().size() > 0) {
            AttachFile attachFile = pl.getAttachFiles().get(0);
            vh.tvFileName.setText(attachFile.getName());
            vh.tvFileSize.setText(FileUtil.getFileSizeString(attachFile.getSize()));
            vh.ivFileTypeIcon.setImageResource(FileUtil.getFileTypeIcon(attachFile.getName()));

            vh.content.setTag(attachFile);
        } else if (pl.getCloudFile() != null) {
            CloudNode cloudNode = pl.getCloudFile();
            vh.tvFileName.setText(cloudNode.getName());
            vh.tvFileSize.setText(FileUtil.getFileSizeString(cloudNode.getSize()));
            vh.ivFileTypeIcon.setImageResource(FileUtil.getFileTypeIcon(cloudNode.getName()));

            vh.content.setTag(cloudNode);
        }

        vh.content.setOnClickListener(attachFileClick);
        vh.content.setTag(R.integer.tag10, pl);
        vh.content.setOnLongClickListener(itemLongClick);
    }

    /**
     * Tells the two file kinds apart by the runtime class of the tag; a cloud file is opened with
     * a loading view shown while it is fetched.
     */
    private View.OnClickListener attachFileClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Object fileObj = v.getTag();
            if (fileObj instanceof AttachFile) {
                AttachFile attachFile = (AttachFile) fileObj;
                CommonOperation.openAttachFile(context, attachFile);
            } else if (fileObj instanceof CloudNode) {
                CloudNode cloudFile = (CloudNode) fileObj;
                CommonOperation.openCloudFile(context, getSimpleLoadingView(), cloudFile);
            }
        }
    };

    /**
     * The container is cleared first because a recycled row still holds the previous letter's
     * thumbnails; then one image view is added per picture.
     */
    private void fillItemTypeImage(ViewHolder vh, PersonalLetter pl) {
        vh.llImageContainer.removeAllViews();

        List<AttachPic> attachPictures = pl.getAttachPictures();
        for (int i = 0; i < attachPictures.size(); i++) {
            ImageView imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setFocusable(false);

            // Each thumbnail carries the letter (tag10), its own index (tag1) and the whole
            // picture list (tag2), so a click can open the browser at the tapped picture.
            imageView.setTag(R.integer.tag10, pl);
            imageView.setTag(R.integer.tag1, i);
            imageView.setTag(R.integer.tag2, attachPictures);

            // Click and long-press are attached only when the send status is 0; otherwise both are
            // cleared so a recycled view doesn't keep listeners from a sent letter.
            if (pl.getSendStatus() == 0) {
                imageView.setOnClickListener(attachPicClick);
                imageView.setOnLongClickListener(itemLongClick);
            } else {
                // 发送中或发送失败，禁止点击查看图片
                imageView.setOnClickListener(null);
                imageView.setOnLongClickListener(null);
            }

            // Only the first thumbnail has no left margin, so the row starts flush with the bubble
            // and the later ones are spaced apart.
            if (i == 0) {
                imageView.setLayoutParams(firstAttachImageLp);
            } else {
                imageView.setLayoutParams(commonAttachImageLp);
            }
            vh.llImageContainer.addView(imageView);

            LoadImageUtil.loadImage(context, attachPictures.get(i).getThumbUrl(),
                    R.drawable.default_attach_image, R.drawable.default_attach_image, imageView);
        }
    }

    /**
     * Opens the image browser at the tapped index with the full list; the cast requires the stored
     * list to be an ArrayList.
     */
    private View.OnClickListener attachPicClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(context, ImageBrowserActivity.class);
            intent.putExtra("index", (Integer) v.getTag(R.integer.tag1));
            intent.putExtra("pics", (ArrayList<AttachPic>) v.getTag(R.integer.tag2));
            context.startActivity(intent);
        }
    };

    /**
     * Resolves the workflow URL the same way as approvalCardClick, but from the notification's
     * applicant and approval id.
     */
    private View.OnClickListener approvalTipClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PersonalLetter pl = (PersonalLetter) v.getTag();
            PLCardNotificationApproval nf = pl.getNotificationApproval();

            String url;
            if (nf.getApplyerId() == App.getCurrentUser().getId()) {
                url = AppConfig.WORKFLOW_APPLY_ROOT_URL + nf.getApprovalId();
            } else {
                url = AppConfig.WORKFLOW_APPROVE_ROOT_URL + nf.getApprovalId();
            }

            Intent intent = new Intent(context, WebAppActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("title", nf.getTemplateName());
            context.startActivity(intent);
        }
    };

    /**
     * Opens the profile of the letter's sender, read from the avatar's tag1.
     */
    private View.OnClickListener avatarOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PersonalLetter pl = (PersonalLetter) v.getTag(R.integer.tag1);
            CommonOperation.showUserInfo(pl.getFromUid(), context);
        }
    };


    /**
     * Resending is delegated to the hosting list activity; in any other context the failure icon
     * does nothing.
     */
    private View.OnClickListener sendNgIconClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (context instanceof PersonalLetterListActivity) {
                ((PersonalLetterListActivity) context).resend((PersonalLetter) v.getTag());
            }
        }
    };

    /**
     * Menu actions are matched by comparing the chosen label with the same localized strings used
     * to build the array, so both must come from the same resources.
     */
    private void showPlMessageLongDialog(final PersonalLetter pl, final String[] array) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setItems(array, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String item = array[which];

                // Deletion asks for confirmation first and then runs deletePlMessage.
                if (item.equals(context.getString(R.string.delete))) {
                    new PromptOkCancel(context) {
                        @Override
                        protected void onOk() {
                            deletePlMessage(pl);
                        }
                    }.show(R.string.prompt, R.string.confirm_delete_this_weibo);
                } else if (item.equals(context.getString(R.string.transpond))) {
                    // Forwarding opens the compose screen in choose-members mode with the letter
                    // passed as an extra.
                    Intent intent = new Intent(context, CreateMessageActivity.class);
                    intent.putExtra(AppConfig.ActionCode.ACTION_KEY, AppConfig.ActionCode.CHOOSE_MEMBERS_FOR_TRANSPOND);
                    intent.putExtra("personal_letter", pl);
                    context.startActivity(intent);
                } else if (item.equals(context.getString(R.string.copy))) {
                    TextUtil.copy(pl.getContent(), context);
                } else if (item.equals(context.getString(R.string.withdraw))) {
                    withdrawMessage(pl);
                }
            }
        });
        AlertDialog ad = builder.create();
        ad.setCanceledOnTouchOutside(true);
        ad.show();
    }

    /**
     * Builds the long-press menu from the letter's state and always returns true, so the long
     * press is consumed and no click follows it.
     */
    private View.OnLongClickListener itemLongClick = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            final PersonalLetter pl = (PersonalLetter) v.getTag(R.integer.tag10);
            // 发送若失败，只支持删除操作
            int type = pl.getType();
            // Letters of type 2 or 3 and withdrawn letters get no menu.
            if (type == 2 || type == 3 ||
                    pl.isWithdraw()) {
                return true;
            }
            // 消息正在发送
            String[] array;
            // A letter still sending (status 2) gets no menu; a failed one (status 1) can only be
            // deleted.
            if (pl.getSendStatus() == 2) {
                return true;
            } else if (pl.getSendStatus() == 1) {
                array = new String[]{context.getString(R.string.delete)};
            } else {
                // Letters with audio, pictures, a cloud file, an approval, a light app card or a
                // repair card can be deleted or forwarded; other letters can also be copied as
                // text.
                if (pl.getAudio() != null ||
                        (pl.getAttachPictures() != null && pl.getAttachPictures().size() > 0) ||
                        pl.getCloudFile() != null || pl.getApproval() != null ||
                        pl.getLightAppCard() != null || pl.getRepairAppCard() != null) {
                    array = new String[]{
                            context.getString(R.string.delete),
                            context.getString(R.string.transpond)
                    };
                } else {
                    array = new String[]{
                            context.getString(R.string.delete),
                            context.getString(R.string.transpond),
                            context.getString(R.string.copy),
                    };
                }

                // The current user's own letters get a withdraw entry appended, except light app
                // cards; e.g. an own plain text letter gets delete, forward, copy and withdraw.
                if (pl.getFromUid() == App.getCurrentUser().getId() && pl.getLightAppCard() == null) {
                    array = Arrays.copyOf(array, array.length + 1);
                    array[array.length - 1] = context.getString(R.string.withdraw);
                }
            }

            showPlMessageLongDialog(pl, array);
            return true;
        }
    };

    /**
     * Deletes the letter from the local store in the background; it is removed from the list and
     * the list redrawn only after that succeeds, so a failed delete leaves the row in place.
     */
    private void deletePlMessage(final PersonalLetter pl) {
        new BizDataAsyncTask<Void>(getSimpleLoadingView()) {

            @Override
            protected Void doExecute() throws ZYException, BizFailure {
                PLMsgDao.getInstance().deleteOnePersonalLetter(pl.getMessageId());
                return null;
            }

            @Override
            protected void onExecuteSucceeded(Void result) {
                baseModelList.remove(pl);
                notifyDataSetChanged();
            }
        }.execute();
    }

    /**
     * Must be called before the list is drawn, because getItemViewType reads the conversation type
     * for every common letter.
     */
    public void setPlMessage(PLMessage plMessage) {
        this.plMessage = plMessage;
    }

    /**
     * Asks the server to withdraw the letter first; if that call throws, the local steps after it
     * are skipped.
     */
    private void withdrawMessage(final PersonalLetter pl) {
        new BizDataAsyncTask<Void>(getSimpleLoadingView()) {
            @Override
            protected Void doExecute() throws ZYException, BizFailure {
                PersonalLetterBiz.withdrawMessage(pl.getMessageId());
                PLMsgGroupDao plMsgGroupDao = PLMsgGroupDao.getInstance();
                PLMsgDao plMsgDao = PLMsgDao.getInstance();

                // Marking the letter withdrawn and saving it makes getItemViewType turn it into a
                // tip row once the list is redrawn.
                pl.setWithdraw(true);
                plMsgDao.insertOrUpdatePersonlLetter(pl);
                PLMessage plMessage = plMsgGroupDao.getPlMsgByGroupId(pl.getListId());
                if (plMessage != null) {
                    // The conversation summary is updated and an event posted only when the
                    // withdrawn letter is the newest one in its group, so the summary shows the
                    // withdrawn state instead of the old text.
                    PersonalLetter lastPersonalLetter = plMsgDao.getLatestPersonalLetterByGroupId(pl.getListId());

                    // 当前撤回的消息就是最后一条消息，更新最后一条消息内容
                    if (lastPersonalLetter != null && lastPersonalLetter.equals(pl)) {
                        plMessage.setLastMessage(pl);
                        plMsgGroupDao.insertOrUpdateOnePlMsgGroup(plMessage);
                        EventBus.getDefault().post(new InsertOrUpdatePlMsgGroupAndPlMsgEvent(plMessage));
                    }
                }
                return null;
            }

            @Override
            protected void onExecuteSucceeded(Void result) {
                notifyDataSetChanged();
            }
        }.execute();
    }

    /**
     * Caches the row's child views once per inflated layout; ids not present in a layout stay
     * null, and the fill methods rely on each type being paired with the layout that contains its
     * views.
     */
    private class ViewHolder {
        private View content;
        private ImageView ivAvatar;
        private TextView tvTime;
        private TextView tvName;
        private View statusView;
        private ProgressBar pbSending;
        private ImageView ivSendNg;

        private LinearLayout llImageContainer;

        private TextView tvCardTitle;
        private TextView tvCardMessage;
        private ImageView ivCardIcon;

        private TextView tvApprovalCardType;
        private TextView tvApprovalCardTitle;
        private TextView tvApprovalCardContent;

        private TextView tvVoiceDuration;
        private View voiceUnread;
        private ImageView ivVoiceStart;
        private RotatableImageView ivVoiceLoading;
        private AudioPlayingImageView ivVoicePlaying;

        private TextView tvFileName;
        private TextView tvFileSize;
        private ImageView ivFileTypeIcon;

        private TextView tvRepairCardTitle;
        private TextView tvRepairCardCtime;
        private TextView tvRepairCardContent;
        private TextView tvRepairCardDetail;
        private LinearLayout llRepairCardShowDetail;

        private TextView tvLightAppCardTitle;
        private TextView tvLightAppCardMessage;
        private TextView tvLightAppCardFormContent;
        private TextView tvLightAppCardExtraContent;
        private TextView tvShowDetail;
        private TextView tvLightAppCardCtime;

        private TextView tvShareSourceCardType;
        private TextView tvShareSourceCardFromContent;

        /**
         * Looks up every known id regardless of the row type, so one holder class serves all
         * nineteen layouts.
         */
        public ViewHolder(View convertView) {
            ivAvatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
            tvTime = (TextView) convertView.findViewById(R.id.tv_time);
            tvName = (TextView) convertView.findViewById(R.id.tv_name);
            statusView = convertView.findViewById(R.id.fl_pl_msg_status_view);
            pbSending = (ProgressBar) convertView.findViewById(R.id.pb_sending);
            ivSendNg = (ImageView) convertView.findViewById(R.id.iv_send_failuer);

            llImageContainer = (LinearLayout) convertView.findViewById(R.id.ll_image_container);

            tvCardTitle = (TextView) convertView.findViewById(R.id.tv_card_title);
            tvCardMessage = (TextView) convertView.findViewById(R.id.tv_card_message);
            ivCardIcon = (ImageView) convertView.findViewById(R.id.iv_card_icon);

            tvApprovalCardType = (TextView) convertView.findViewById(R.id.tv_approval_card_type);
            tvApprovalCardTitle = (TextView) convertView.findViewById(R.id.tv_approval_card_title);
            tvApprovalCardContent = (TextView) convertView.findViewById(R.id.tv_approval_card_form_content);

            tvVoiceDuration = (TextView) convertView.findViewById(R.id.tv_audio_durantion);
            voiceUnread = convertView.findViewById(R.id.no_read_icon);
            ivVoiceStart = (ImageView) convertView.findViewById(R.id.iv_start_play);
            ivVoiceLoading = (RotatableImageView) convertView.findViewById(R.id.iv_loading);
            ivVoicePlaying = (AudioPlayingImageView) convertView.findViewById(R.id.iv_audio_playing);

            tvFileName = (TextView) convertView.findViewById(R.id.tv_file_name);
            tvFileSize = (TextView) convertView.findViewById(R.id.tv_file_size);
            ivFileTypeIcon = (ImageView) convertView.findViewById(R.id.iv_file_type_icon);

            tvRepairCardTitle = (TextView) convertView.findViewById(R.id.tv_repair_card_title);
            tvRepairCardCtime = (TextView) convertView.findViewById(R.id.tv_repair_card_ctime);
            tvRepairCardContent = (TextView) convertView.findViewById(R.id.tv_repair_card_content);
            tvRepairCardDetail = (TextView) convertView.findViewById(R.id.tv_repair_card_detail);
            llRepairCardShowDetail = (LinearLayout) convertView.findViewById(R.id.ll_repair_card_show_detail);

            tvLightAppCardTitle = (TextView) convertView.findViewById(R.id.tv_light_app_card_title);
            tvLightAppCardMessage = (TextView) convertView.findViewById(R.id.tv_light_app_card_message);
            tvLightAppCardFormContent = (TextView) convertView.findViewById(R.id.tv_light_app_card_form_content);
            tvLightAppCardExtraContent = (TextView) convertView.findViewById(R.id.tv_light_app_card_extra_content);
            tvShowDetail = (TextView) convertView.findViewById(R.id.tv_show_detail);

            tvShareSourceCardType = (TextView) convertView.findViewById(R.id.tv_share_source_card_type);
            tvShareSourceCardFromContent = (TextView) convertView.findViewById(R.id.tv_share_source_card_form_content);

            // The view with id content is the bubble that receives most tags and listeners; its
            // class differs between layouts, so callers cast it where they need a TextView.
            content = convertView.findViewById(R.id.content);
        }
    }
}
