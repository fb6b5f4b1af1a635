/*
 * Binds a conversation's message list to list-view rows, choosing one of several row layouts per
 * message by whether the current user sent it and by what it carries: a file, pictures, audio, an
 * approval, or plain text. getView works out the row type, inflates a row or reuses one with its
 * ViewHolder, then runs setTimeView and setBaseView for every row before a fill method for that
 * type. The fill methods store the message and its payload as view tags. The shared click and
 * long-click listeners read those tags back to play audio, open files, pictures or approval pages,
 * or offer delete, forward and copy. Width fields computed once in the constructor size the
 * picture thumbnails and the voice bubbles.
 */
package com.talnetec.ixvaren.ui.message.osr;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.AppConfig;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.adapter.ZYAdapter;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.local.data.OneStepRelationMessageDao;
import com.talnetec.ixvaren.model.AttachFile;
import com.talnetec.ixvaren.model.AttachPic;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.OneStepRelationMessage;
import com.talnetec.ixvaren.model.PLCardApproval;
import com.talnetec.ixvaren.ui.home.app.cloud_disk.model.CloudNode;
import com.talnetec.ixvaren.ui.listview.RotatableImageView;
import com.talnetec.ixvaren.ui.message.pl.CreateMessageActivity;
import com.talnetec.ixvaren.util.CommonOperation;
import com.talnetec.ixvaren.util.audio.ZYAudio;
import com.talnetec.ixvaren.util.audio.ZYAudioPlayer;
import com.talnetec.ixvaren.util.ui.ImageBrowserActivity;
import com.talnetec.ixvaren.util.ui.WebAppActivity;
import com.talnetec.ixvaren.util.ui.WeiboContentUtil;
import com.talnetec.ixvaren.widget.AudioPlayingImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Every entry of the inherited baseModelList is cast to OneStepRelationMessage in getView,
 * setTimeView and the listeners, so the list must hold only that type; rows are removed from it
 * after a successful delete.
 */
public class OneStepRelationMessageAdapter extends ZYAdapter {
    /**
     * Gap kept on the side of a voice bubble away from the avatar: a right margin for left rows
     * and a left margin for right rows. It is also subtracted when computing maxContentWidth.
     */
    private int contentStartOrEndMargin;
    /**
     * Widest a message body may be: the screen width minus the avatar's start margin, size and
     * content gap and the far-side margin.
     */
    private int maxContentWidth;
    /**
     * Layout for the first thumbnail in a row, which has no leading margin so it lines up with the
     * content edge.
     */
    private LinearLayout.LayoutParams firstAttachImageLp;
    /**
     * Layout for every thumbnail after the first, with a left margin that separates it from the
     * thumbnail before it.
     */
    private LinearLayout.LayoutParams commonAttachImageLp;
    /**
     * Voice bubble width for a zero-second clip, 80dp converted to pixels.
     */
    private int voiceViewMinWidth;
    /**
     * Pixels added to a voice bubble per second of duration.
     */
    private int voiceViewWidthUnit;

    /**
     * Row type ids returned by getItemViewType. The list view needs each id to be below
     * getViewTypeCount, which is 20, so ids up to 19 are allowed.
     */
    private static final int TYPE_LEFT_COMMON = 0;
    private static final int TYPE_LEFT_IMAGE = 1;
    private static final int TYPE_LEFT_CARD = 2;
    private static final int TYPE_LEFT_APPROVAL_CARD = 3;
    private static final int TYPE_LEFT_VOICE = 4;
    private static final int TYPE_LEFT_FILE = 5;

    private static final int TYPE_RIGHT_COMMON = 6;
    private static final int TYPE_RIGHT_IMAGE = 7;
    private static final int TYPE_RIGHT_CARD = 8;
    private static final int TYPE_RIGHT_APPROVAL_CARD = 9;
    private static final int TYPE_RIGHT_VOICE = 16;
    private static final int TYPE_RIGHT_FILE = 17;

    private static final int TYPE_TIP_COMMON = 18;
    private static final int TYPE_TIP_APPROVAL = 19;

    /**
     * All sizes are derived once here from the screen width and dimension resources, so rows share
     * the same LayoutParams objects and bind without recomputing them.
     */
    public OneStepRelationMessageAdapter(List<BaseModel> baseModelList, Context context) {
        super(baseModelList, context);
        int screenWidth = App.getScreenWidth();
        contentStartOrEndMargin = context.getResources().getDimensionPixelSize(R.dimen.pl_item_content_start_or_end_margin);
        int attachImageMarginInLayout = context.getResources().getDimensionPixelSize(R.dimen.pl_item_attach_image_horizontal_margin);
        // For example, with a 1080px screen, a 40px far margin, a 30px avatar start margin, a
        // 120px avatar and a 20px avatar gap, this gives 1080 - 40 - 30 - 120 - 20 = 870px.
        maxContentWidth = screenWidth - contentStartOrEndMargin - context.getResources().getDimensionPixelSize(R.dimen.pl_item_avatar_start_margin) - context.getResources().getDimensionPixelSize(R.dimen.pl_item_avatar_size) - context.getResources().getDimensionPixelSize(R.dimen.pl_item_avatar_content_margin);
        // Three thumbnails and two gaps fill the content width. With 870px and a 15px gap, the
        // result is (870 - 30) / 3 = 280px square, and integer division drops any remainder.
        int attachImageWidth = (maxContentWidth - (attachImageMarginInLayout * 2)) / 3;
        firstAttachImageLp = new LinearLayout.LayoutParams(attachImageWidth, attachImageWidth);
        commonAttachImageLp = new LinearLayout.LayoutParams(attachImageWidth, attachImageWidth);
        commonAttachImageLp.setMargins(attachImageMarginInLayout, 0, 0, 0);
        voiceViewMinWidth = DensityUtil.dip2px(context, 80);
        // Sixty steps span the range from the minimum width to the full content width. With 870px
        // and a 240px minimum, the step is 630 / 60 = 10px, so a 60-second clip reaches 870px and
        // a 6-second clip is 300px.
        voiceViewWidthUnit = (maxContentWidth - voiceViewMinWidth) / 60;
    }

    @Override
    public int getItemViewType(int position) {
        // Must give the same answer for a position as the fill method chosen in getView, because
        // the inflated layout has to contain the views that method uses.
        OneStepRelationMessage msg = (OneStepRelationMessage) baseModelList.get(position);
        // A message is on the left unless its sender id equals the current user's id.
        boolean isLeft = msg.getFromUid() == App.getCurrentUser().getId() ? false : true;
        if (isLeft) {
            // Checks run in a fixed order, so attached or cloud files win over pictures, pictures
            // over audio, and audio over approval. Anything else is a plain text row.
            if ((msg.getAttachFiles() != null && msg.getAttachFiles().size() > 0) || msg.getCloudFile() != null) {
                return TYPE_LEFT_FILE;
            }
            if (msg.getAttachPictures() != null && msg.getAttachPictures().size() > 0) {
                return TYPE_LEFT_IMAGE;
            } else if (msg.getAudio() != null) {
                return TYPE_LEFT_VOICE;
            } else if (msg.getApproval() != null) {
                return TYPE_LEFT_APPROVAL_CARD;
            }
            return TYPE_LEFT_COMMON;
        } else {
            if ((msg.getAttachFiles() != null && msg.getAttachFiles().size() > 0) || msg.getCloudFile() != null) {
                return TYPE_RIGHT_FILE;
            }
            if (msg.getAttachPictures() != null && msg.getAttachPictures().size() > 0) {
                return TYPE_RIGHT_IMAGE;
            } else if (msg.getAudio() != null) {
                return TYPE_RIGHT_VOICE;
            } else if (msg.getApproval() != null) {
                return TYPE_RIGHT_APPROVAL_CARD;
            }
            return TYPE_RIGHT_COMMON;
        }
    }

    @Override
    public int getViewTypeCount() {
        // Fixed upper bound on type ids rather than a count of distinct ones. The largest id used
        // is 19, which fits below it.
        return 20;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The type decides which layout to inflate and which fill method runs. A recycled row
        // handed back by the list view already has this type's layout.
        int type = getItemViewType(position);

        ViewHolder vh = null;
        // New rows inflate the layout for their type and cache a ViewHolder in a keyed tag. The
        // keyed tag leaves the plain tag free for other data.
        if (convertView == null) {
            int layoutId = 0;
            switch (type) {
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
                case TYPE_TIP_COMMON:
                    layoutId = R.layout.pl_item_tip_common;
                    break;
                case TYPE_TIP_APPROVAL:
                    layoutId = R.layout.pl_item_tip_approval;
                    break;
            }
            // If the type matches no case, layoutId stays 0 and the inflate cannot find a layout.
            convertView = View.inflate(context, layoutId, null);
            vh = new ViewHolder(convertView);
            convertView.setTag(R.string.convertview_viewholder_tag, vh);
        } else {
            // Reused rows get their ViewHolder back from the same tag key it was stored under,
            // which skips repeated findViewById calls.
            vh = (ViewHolder) convertView.getTag(R.string.convertview_viewholder_tag);
        }

        OneStepRelationMessage msg = (OneStepRelationMessage) baseModelList.get(position);
        // Timestamp and shared header run for every row type, before the type-specific fill
        // overwrites content tags and listeners where it needs to.
        setTimeView(vh, position);
        setBaseView(vh, msg);

        // Common and card types need nothing beyond what setBaseView already bound.
        switch (type) {
            case TYPE_LEFT_COMMON:
                break;
            case TYPE_RIGHT_COMMON:
                break;
            case TYPE_LEFT_IMAGE:
            case TYPE_RIGHT_IMAGE:
                fillItemTypeImage(vh, msg);
                break;
            case TYPE_LEFT_CARD:
                break;
            case TYPE_RIGHT_CARD:
                break;
            case TYPE_LEFT_APPROVAL_CARD:
                fillItemTypeApprovalCard(true, vh, msg);
                break;
            case TYPE_RIGHT_APPROVAL_CARD:
                fillItemTypeApprovalCard(false, vh, msg);
                break;
            case TYPE_LEFT_VOICE:
                fillItemTypeVoice(true, vh, msg);
                break;
            case TYPE_RIGHT_VOICE:
                fillItemTypeVoice(false, vh, msg);
                break;
            case TYPE_LEFT_FILE:
            case TYPE_RIGHT_FILE:
                fillItemTypeFileCard(vh, msg);
                break;
            case TYPE_TIP_COMMON:
                break;
            case TYPE_TIP_APPROVAL:
                break;
        }
        return convertView;
    }

    private void setTimeView(ViewHolder vh, int position) {
        // Compares against the previous row's mtime. The first row compares against 0, so its time
        // shows whenever its mtime is at least 100.
        long mtimeOfPrevOSRM = position - 1 >= 0 ? ((OneStepRelationMessage) baseModelList.get(position - 1)).getMtime() : 0;
        OneStepRelationMessage msg = (OneStepRelationMessage) baseModelList.get(position);
        // The time label shows only when this message is at least 100 mtime units after the one
        // above it. For example, a previous mtime of 1000 with a current one of 1050 gives 50, so
        // the label is hidden.
        if ((msg.getMtime() - mtimeOfPrevOSRM) >= 100) {
            vh.tvTime.setVisibility(View.VISIBLE);
        } else {
            vh.tvTime.setVisibility(View.GONE);
        }
        // The text is set even when the label is hidden, so it is already filled if the row's
        // visibility changes on a later bind.
        vh.tvTime.setText(DatetimeUtil.convertDateTime(msg.getMtime()));
    }

    private void setBaseView(ViewHolder vh, OneStepRelationMessage msg) {
        // Rows without a view of id content skip this block. Text content is rendered through
        // WeiboContentUtil, while other content views only get the message tag and long-click
        // menu.
        if (vh.content != null) {
            vh.content.setTag(R.integer.tag10, msg);
            vh.content.setOnLongClickListener(itemLongClick);
            if (vh.content instanceof TextView) {
                WeiboContentUtil.setMessageContent(msg.getContent(), (TextView) vh.content);
            }
        }
        // Shows the default avatar both as the placeholder and when loading fails.
        LoadImageUtil.loadImage(context, msg.getFromFace(), R.drawable.default_avatar, R.drawable.default_avatar, vh.ivAvatar);

        // The sender is read back from this tag when the avatar is tapped.
        vh.ivAvatar.setTag(R.integer.tag1, msg);
        vh.ivAvatar.setOnClickListener(avatarOnClick);

        if (vh.tvName != null) vh.tvName.setText(msg.getFromUname());

        // sendStatus 0 hides the indicator, 2 shows the spinner, and 1 shows the failure icon,
        // which can be tapped to resend. Layouts without a status view skip this.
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
            // Re-tags the failure icon whatever the status, so a recycled row never keeps a tag
            // pointing at the previous message.
            vh.ivSendNg.setTag(msg);
        }
    }

    private View.OnClickListener avatarOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag was set in setBaseView for the message now bound to this row.
            OneStepRelationMessage msg = (OneStepRelationMessage) v.getTag(R.integer.tag1);
            CommonOperation.showUserInfo(msg.getFromUid(), context);
        }
    };

    private View.OnClickListener sendNgIconClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Resend only works when the context is the list activity. With any other context the
            // tap does nothing.
            if (context instanceof OneStepRelationMessageListActivity) {
                ((OneStepRelationMessageListActivity) context).resend((OneStepRelationMessage) v.getTag());
            }
        }
    };

    /**
     * Holds every view any row layout might contain. Fields whose id is missing from the inflated
     * layout are null, so each fill method only touches the fields its own layout provides.
     */
    private class ViewHolder {
        private ImageView ivAvatar;
        private TextView tvTime; // 时间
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

        private View content;

        /**
         * Looks up all ids once per inflated row. findViewById returns null for ids the layout
         * does not contain.
         */
        public ViewHolder(View view) {
            ivAvatar = (ImageView) view.findViewById(R.id.iv_avatar);
            tvTime = (TextView) view.findViewById(R.id.tv_time);
            tvName = (TextView) view.findViewById(R.id.tv_name);
            statusView = view.findViewById(R.id.fl_pl_msg_status_view);
            pbSending = (ProgressBar) view.findViewById(R.id.pb_sending);
            ivSendNg = (ImageView) view.findViewById(R.id.iv_send_failuer);

            llImageContainer = (LinearLayout) view.findViewById(R.id.ll_image_container);

            tvCardTitle = (TextView) view.findViewById(R.id.tv_card_title);
            tvCardMessage = (TextView) view.findViewById(R.id.tv_card_message);
            ivCardIcon = (ImageView) view.findViewById(R.id.iv_card_icon);

            tvApprovalCardType = (TextView) view.findViewById(R.id.tv_approval_card_type);
            tvApprovalCardTitle = (TextView) view.findViewById(R.id.tv_approval_card_title);
            tvApprovalCardContent = (TextView) view.findViewById(R.id.tv_approval_card_form_content);

            tvVoiceDuration = (TextView) view.findViewById(R.id.tv_audio_durantion);
            voiceUnread = view.findViewById(R.id.no_read_icon);
            ivVoiceStart = (ImageView) view.findViewById(R.id.iv_start_play);
            ivVoiceLoading = (RotatableImageView) view.findViewById(R.id.iv_loading);
            ivVoicePlaying = (AudioPlayingImageView) view.findViewById(R.id.iv_audio_playing);

            tvFileName = (TextView) view.findViewById(R.id.tv_file_name);
            tvFileSize = (TextView) view.findViewById(R.id.tv_file_size);
            ivFileTypeIcon = (ImageView) view.findViewById(R.id.iv_file_type_icon);

            content = view.findViewById(R.id.content);
        }
    }

    /**
     * Called only for audio rows, where getAudio is non-null by the check in getItemViewType.
     */
    private void fillItemTypeVoice(boolean isLeft, ViewHolder vh, OneStepRelationMessage msg) {
        ZYAudio audio = msg.getAudio();
        int duration = audio.getDuration();
        vh.tvVoiceDuration.setText(duration + "\"");
        // Exactly one of the three indicators shows for each status: the start icon when idle, the
        // spinning loader while loading, and the playing animation during playback.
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

        // With the constructor example of a 240px minimum and a 10px step, a 12-second clip gets
        // 240 + 12 * 10 = 360px.
        int width = voiceViewMinWidth + (voiceViewWidthUnit * duration);
        if (isLeft) {
            // On received clips, an audioReadState of 0 hides the unread dot and any other value
            // shows it.
            vh.voiceUnread.setVisibility(msg.getAudioReadState() == 0 ? View.GONE : View.VISIBLE);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, 0, contentStartOrEndMargin, 0);
            // Left layouts place content inside a LinearLayout, so the params must be of that
            // type.
            vh.content.setLayoutParams(lp);
        } else {
            // The user's own clips never show the unread dot.
            vh.voiceUnread.setVisibility(View.GONE);
            // Right layouts place content inside a RelativeLayout. The bubble is pinned to the
            // right edge with the margin on its left.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(contentStartOrEndMargin, 0, 0, 0);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            vh.content.setLayoutParams(lp);
        }

        // Separate tag keys let voiceClick read the audio and the message, and itemLongClick read
        // the message, from the same view.
        vh.content.setTag(R.integer.tag1, audio);
        vh.content.setTag(R.integer.tag2, msg);
        vh.content.setTag(R.integer.tag10, msg);
        vh.content.setOnClickListener(voiceClick);
        vh.content.setOnLongClickListener(itemLongClick);
    }

    private View.OnClickListener voiceClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final ZYAudio audio = (ZYAudio) v.getTag(R.integer.tag1);
            final OneStepRelationMessage msg = (OneStepRelationMessage) v.getTag(R.integer.tag2);

            // The player decides what a tap does based on the clip's state and reports every
            // status change through this listener.
            ZYAudioPlayer.getInstance().manageAudio(audio, new ZYAudioPlayer.OnAudioStatusChangeListener() {
                @Override
                public void onAudioStatusChange(ZYAudio audio) {
                    // The first time a received clip starts playing, it is marked read and saved,
                    // so the unread dot does not come back after reloading.
                    if (audio.getStatus() == ZYAudio.AudioStatus.PLAYING &&
                            msg.getAudioReadState() == 1) {
                        msg.setAudioReadState(0);
                        OneStepRelationMessageDao.getInstance().insertOrUpdateOneStepRelationMessage(msg);
                    }
                    // A full refresh rebinds every voice row, so the indicators follow the status
                    // change.
                    notifyDataSetChanged();
                }
            });
        }
    };

    /**
     * Left rows label the card as an application and right rows as an approval. Called only when
     * getApproval is non-null.
     */
    private void fillItemTypeApprovalCard(boolean isLeft, ViewHolder vh, OneStepRelationMessage msg) {
        // 审批类型
        vh.tvApprovalCardType.setText(isLeft ? R.string.apply : R.string.approve);
        PLCardApproval approval = msg.getApproval();
        // 表单名称
        vh.tvApprovalCardTitle.setText(approval.getDisplayTemplateName());
        vh.tvApprovalCardContent.setText(approval.getDisplayFormContent());
        // The approval goes in the plain tag for approvalCardClick, and the message goes in the
        // tag10 key for the long-click menu.
        vh.content.setTag(approval);
        vh.content.setTag(R.integer.tag10, msg);
        vh.content.setOnClickListener(approvalCardClick);
        vh.content.setOnLongClickListener(itemLongClick);
    }

    private View.OnClickListener approvalCardClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PLCardApproval approval = (PLCardApproval) v.getTag();
            // When the current user is the applicant, the apply page opens; otherwise the approve
            // page does. Either way the approval id is appended to the base URL.
            String url = approval.getApplyerId() == App.getCurrentUser().getId() ?
                    AppConfig.WORKFLOW_APPLY_ROOT_URL + approval.getId() :
                    AppConfig.WORKFLOW_APPROVE_ROOT_URL + approval.getId();

            Intent intent = new Intent(context, WebAppActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("title", approval.getTemplateName());
            context.startActivity(intent);
        }
    };

    /**
     * Uses the same precedence as getItemViewType: the first attached file wins over a cloud file.
     * Only the first of several attachments is shown.
     */
    private void fillItemTypeFileCard(ViewHolder vh, OneStepRelationMessage msg) {
        if (msg.getAttachFiles() != null && msg.getAttachFiles().size() > 0) {
            AttachFile attachFile = msg.getAttachFiles().get(0);
            vh.tvFileName.setText(attachFile.getName());
            vh.tvFileSize.setText(FileUtil.getFileSizeString(attachFile.getSize()));
            vh.ivFileTypeIcon.setImageResource(FileUtil.getFileTypeIcon(attachFile.getName()));
            // The plain tag holds either an AttachFile or a CloudNode, and attachFileClick
            // branches on which one it is.
            vh.content.setTag(attachFile);
        } else if (msg.getCloudFile() != null) {
            CloudNode cloudNode = msg.getCloudFile();
            vh.tvFileName.setText(cloudNode.getName());
            vh.tvFileSize.setText(FileUtil.getFileSizeString(cloudNode.getSize()));
            vh.ivFileTypeIcon.setImageResource(FileUtil.getFileTypeIcon(cloudNode.getName()));
            vh.content.setTag(cloudNode);
        }
        // Set after either branch, so the long-click menu works on both kinds of file card.
        vh.content.setTag(R.integer.tag10, msg);
        vh.content.setOnClickListener(attachFileClick);
        vh.content.setOnLongClickListener(itemLongClick);
    }

    private View.OnClickListener attachFileClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Any other tag value makes the tap do nothing.
            Object attach = v.getTag();
            if (attach instanceof AttachFile) {
                AttachFile attachFile = (AttachFile) attach;
                CommonOperation.openAttachFile(context, attachFile);
            } else if (attach instanceof CloudNode) {
                CloudNode cloudNode = (CloudNode) attach;
                CommonOperation.openCloudFile(context, getSimpleLoadingView(), cloudNode);
            }
        }
    };

    private void fillItemTypeImage(ViewHolder vh, OneStepRelationMessage msg) {
        // A recycled row still holds the thumbnails of its previous message, so they are cleared
        // before new ones are added.
        vh.llImageContainer.removeAllViews();
        List<AttachPic> attachPictureList = msg.getAttachPictures();
        // One square thumbnail per attached picture, each tagged with its index and the whole list
        // so a tap can open the browser at that picture.
        for (int i = 0; i < attachPictureList.size(); i++) {
            ImageView iv = new ImageView(context);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iv.setFocusable(false);
            iv.setTag(R.integer.tag10, msg);
            iv.setTag(R.integer.tag1, i);
            iv.setTag(R.integer.tag2, attachPictureList);
            // Taps and long presses are wired only once the message is sent (status 0). For
            // pending or failed sends they are cleared, because the image views are newly created
            // each bind.
            if (msg.getSendStatus() == 0) {
                iv.setOnClickListener(attachPicClick);
                iv.setOnLongClickListener(itemLongClick);
            } else {
                iv.setOnClickListener(null);
                iv.setOnLongClickListener(null);
            }
            // Only the first thumbnail uses the margin-free params, so the row starts flush with
            // the content edge.
            if (i == 0) {
                iv.setLayoutParams(firstAttachImageLp);
            } else {
                iv.setLayoutParams(commonAttachImageLp);
            }
            vh.llImageContainer.addView(iv);
            // The view is added before loading starts, and the default image serves both as
            // placeholder and on failure.
            LoadImageUtil.loadImage(context,
                    attachPictureList.get(i).getThumbUrl(),
                    R.drawable.default_attach_image,
                    R.drawable.default_attach_image, iv);
        }
    }

    private View.OnClickListener attachPicClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(context, ImageBrowserActivity.class);
            // The tapped picture's index tells the browser where to start in the list.
            int index = (Integer) v.getTag(R.integer.tag1);
            intent.putExtra("index", index);
            // The list is put in the intent as a Serializable extra, so its elements must be
            // serializable too.
            intent.putExtra("pics", (ArrayList<AttachPic>) v.getTag(R.integer.tag2));
            context.startActivity(intent);
        }
    };

    private View.OnLongClickListener itemLongClick = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            final OneStepRelationMessage msg = (OneStepRelationMessage) v.getTag(R.integer.tag10);
            // Status 2 (sending) consumes the long press without showing a menu.
            int status = msg.getSendStatus();
            if (status == 2) {
                return true;
            }

            String items[];
            // A failed send offers delete only. A sent message with no audio, pictures, cloud file
            // or approval also offers copy, and other sent messages offer delete and forward.
            if (status == 1) {
                items = new String[]{context.getString(R.string.delete)};
            } else if (msg.getAudio() == null &&
                    (msg.getAttachPictures() == null || msg.getAttachPictures().size() <= 0) &&
                    msg.getCloudFile() == null &&
                    msg.getApproval() == null) {
                items = new String[]{context.getString(R.string.delete),
                        context.getString(R.string.transpond),
                        context.getString(R.string.copy)};
            } else {
                items = new String[]{context.getString(R.string.delete),
                        context.getString(R.string.transpond)};
            }

            showOSRMMessageLongDialog(msg, items);
            // Returning true consumes the press so no click fires after it.
            return true;
        }
    };

    private void showOSRMMessageLongDialog(OneStepRelationMessage msg,
                                           final String[] items) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Final copy so the anonymous listener below can use the message.
        final OneStepRelationMessage msg2 = msg;
        builder.setItems(items,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The menu label is matched against string resources rather than a fixed
                        // position, because the item list differs by status and content.
                        String selected = items[which];
                        // Deleting asks for confirmation first, and only the OK button starts the
                        // deletion.
                        if (selected.equals(context.getString(R.string.delete))) {
                            new PromptOkCancel(context) {
                                @Override
                                protected void onOk() {
                                    deletePlMessage(msg2);
                                }

                            }.show(R.string.prompt, R.string.confirm_delete_this_weibo);
                        } else if (selected.equals(context
                                .getString(R.string.transpond))) {
                            // Forwarding opens the compose screen with the action code for
                            // choosing recipients and the message as an extra.
                            Intent weiboIntent = new Intent(context,
                                    CreateMessageActivity.class);
                            weiboIntent.putExtra(
                                    AppConfig.ActionCode.ACTION_KEY,
                                    AppConfig.ActionCode.CHOOSE_MEMBERS_FOR_TRANSPOND_ONESTEPRELATION);
                            weiboIntent.putExtra("one_step_relation", msg2);
                            context.startActivity(weiboIntent);
                        } else if (selected.equals(context
                                .getString(R.string.copy))) {
                            // Copy is only offered for text-only messages, so the content copied
                            // here is the message text.
                            TextUtil.copy(msg2.getContent(), context);
                        }
                    }
                });
        AlertDialog dialog = builder.create();
        // A tap outside the dialog closes it without choosing anything.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    // 删除消息
    private void deletePlMessage(final OneStepRelationMessage msg) {
        // Runs through BizDataAsyncTask with the shared loading view.
        new BizDataAsyncTask<Void>(getSimpleLoadingView()) {
            @Override
            protected Void doExecute() throws ZYException, BizFailure {
                // The stored message is deleted by its message id.
                OneStepRelationMessageDao.getInstance().deleteOneOneStepRelationMessage(msg.getMessageId());
                return null;
            }

            @Override
            protected void onExecuteSucceeded(Void v) {
                // The row leaves the list only after the stored message is deleted, and the
                // refresh removes it from the screen.
                baseModelList.remove(msg);
                notifyDataSetChanged();
            }
        }.execute();
    }
}
