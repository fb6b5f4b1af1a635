/*
 * Lists the comments on a weibo with avatar, name, content, time, a reply button and an optional
 * audio player, and handles taps on them. getView tags each Comment onto its clickable views, and
 * the shared listeners read it back. A tap either opens CreateWeiboActivity to reply or, for the
 * comment's author or an admin, opens a reply/delete dialog. Deleting runs an async task that
 * removes the comment on the server, lowers the weibo's comment count and saves it locally, then
 * removes the row and posts an InsertOrUpdateWeiboEvent. Audio taps go to the shared
 * ZYAudioPlayer, whose status callback redraws the list. The context must be a BaseActivity.
 */
package com.talnetec.ixvaren.ui.home.action;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ixvaren.android.utils.PromptOkCancel;
import cn.ixvaren.android.utils.image.load.LoadImageUtil;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;
import cn.ixvaren.java.utils.DatetimeUtil;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.AppConfig;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.WeiboBiz;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.local.data.WeiboDao;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.Comment;
import com.talnetec.ixvaren.ui.BaseActivity;
import com.talnetec.ixvaren.ui.home.CreateWeiboActivity;
import com.talnetec.ixvaren.ui.home.event.InsertOrUpdateWeiboEvent;
import com.talnetec.ixvaren.ui.listview.RotatableImageView;
import com.talnetec.ixvaren.util.CommonOperation;
import com.talnetec.ixvaren.util.audio.ZYAudio;
import com.talnetec.ixvaren.util.audio.ZYAudioPlayer;
import com.talnetec.ixvaren.util.ui.WeiboContentUtil;
import com.talnetec.ixvaren.widget.AudioPlayingImageView;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class WeiboCommentAdapter extends WeiboActionContentAdapter {

    public WeiboCommentAdapter(List<BaseModel> baseModelList, Context context) {
        super(baseModelList, context);
    }

    /**
     * Holds the latest delete task; each new delete replaces it.
     */
    private BizDataAsyncTask<Void> deleteCommentTask;

    @SuppressLint("ViewTag")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // With no row to reuse, the layout is inflated and all views are looked up once, including
        // the audio views. Reused rows get the holder back from the tag.
        if (null == convertView) {
            holder = new ViewHolder();

            convertView = View.inflate(context, R.layout.item_comment_list,
                    null);
            holder.ivAvatar = (ImageView) convertView
                    .findViewById(R.id.iv_avatar);
            holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
            holder.tvContent = (TextView) convertView
                    .findViewById(R.id.tv_comment_content);
            holder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
            holder.ivReply = (ImageView) convertView
                    .findViewById(R.id.iv_reply_comment);
            // audio模块
            holder.rlAudio = (RelativeLayout) convertView
                    .findViewById(R.id.rl_audio_module);
            holder.ivStartPlay = (ImageView) convertView
                    .findViewById(R.id.iv_start_play);
            holder.ivLoading = (RotatableImageView) convertView
                    .findViewById(R.id.iv_loading);
            holder.ivPlaying = (AudioPlayingImageView) convertView
                    .findViewById(R.id.iv_audio_playing);
            holder.tvDuration = (TextView) convertView
                    .findViewById(R.id.tv_audio_durantion);

            convertView.setTag(R.string.convertview_viewholder_tag, holder);
        } else {
            holder = (ViewHolder) convertView
                    .getTag(R.string.convertview_viewholder_tag);

        }

        // Every entry must be a Comment, or this cast throws ClassCastException.
        Comment comment = (Comment) baseModelList.get(position);

        LoadImageUtil.loadImage(context, comment.getUserface(), R.drawable.default_avatar, R.drawable.default_avatar, holder.ivAvatar);
        holder.ivAvatar.setTag(R.integer.global_image_tag_one, comment);
        holder.ivAvatar.setOnClickListener(avatarClickListener);

        holder.tvName.setText(comment.getUname());
        // Formatting the content uses weibo, so setWeibo should be called before rows are bound.
        WeiboContentUtil.setCommentContet(context, comment, weibo,
                holder.tvContent);
        holder.tvTime.setText(DatetimeUtil.convertDateTime(comment
                .getTimestamp()));

        // The current user's own comments hide the reply button. Other comments are tagged under
        // the second image tag so that replyCommentListener can read them.
        if (comment.getUid() == App.getCurrentUser().getId()) {
            holder.ivReply.setVisibility(View.GONE);
        } else {
            holder.ivReply.setVisibility(View.VISIBLE);
            holder.ivReply.setTag(R.integer.global_image_tag_two, comment);
            holder.ivReply.setOnClickListener(replyCommentListener);
        }

        ZYAudio zyAudio = comment.getAudio();

        // Both branches set visibility because a reused row may have shown audio for a different
        // comment.
        if (zyAudio == null) {
            holder.rlAudio.setVisibility(View.GONE);
        } else {
            holder.rlAudio.setVisibility(View.VISIBLE);
            // The audio is stored under the default tag, which audioClickList reads.
            holder.rlAudio.setTag(zyAudio);
            holder.rlAudio.setOnClickListener(audioClickList);
            // The duration is followed by a double quote, so a duration of 12 shows as 12".
            holder.tvDuration.setText(zyAudio.getDuration() + "\"");

            // The three indicators are set together so that only one shows: the play icon when
            // idle, the animation while playing, and the spinner while loading.
            if (zyAudio.getStatus() == ZYAudio.AudioStatus.IDLE) { // 空闲状态，显示startPlay
                holder.ivStartPlay.setVisibility(View.VISIBLE);
                holder.ivPlaying.hide();
                holder.ivLoading.hideFinishAnim();
            } else if (zyAudio.getStatus() == ZYAudio.AudioStatus.PLAYING) { // 播放状态，显示播放动画
                holder.ivStartPlay.setVisibility(View.GONE);
                holder.ivPlaying.show();
                holder.ivLoading.hideFinishAnim();
            } else if (zyAudio.getStatus() == ZYAudio.AudioStatus.LOADING) { // 加载状态，显示加载动画
                holder.ivStartPlay.setVisibility(View.GONE);
                holder.ivPlaying.hide();
                holder.ivLoading.showStartAnim();
            }
        }

        // The content view gets the same tag and listener as the row, so a tap on the text area
        // acts like a row tap unless a clickable word was hit.
        holder.tvContent.setTag(R.string.convertview_clicklistener_tag,
                comment);
        holder.tvContent.setOnClickListener(convertViewListener);

        convertView.setTag(R.string.convertview_clicklistener_tag, comment);
        convertView.setOnClickListener(convertViewListener);

        return convertView;
    }

    private View.OnClickListener convertViewListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // 判断点击的是textview而不是textview中的文字
            if (!WeiboContentUtil.MyClickableSpan.isWordClicked) {
                Comment comment = (Comment) v
                        .getTag(R.string.convertview_clicklistener_tag);
                // Comments with a negative id ignore taps.
                if (comment.getCommentId() < 0) {
                    return;
                }

                // 判断评论是不是我自己发表的
                if (comment.getUid() == App.getCurrentUser().getId()
                        || App.getCurrentUser().isAdmin()) {
                    showCommentOperationDialog(comment);
                } else {
                    replyComment(comment);
                }
            }

        }
    };

    /**
     * 回复
     */
    private View.OnClickListener replyCommentListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Comment comment = (Comment) v
                    .getTag(R.integer.global_image_tag_two);
            // Comments with a negative id cannot be replied to.
            if (comment.getCommentId() < 0) {
                return;
            }

            replyComment(comment);

        }
    };

    private View.OnClickListener avatarClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Comment comment = (Comment) v
                    .getTag(R.integer.global_image_tag_one);
            CommonOperation.showUserInfo(comment.getUid(), context);
        }
    };

    /**
     * Opens the compose screen in comment mode with the weibo, the comment id and a prefix of the
     * form name(uid): . For example, name A and uid 7 give "A(7): ". The result comes back to the
     * activity under COMMENT_WEIBO.
     */
    private void replyComment(Comment comment) {
        Intent intent = new Intent(context, CreateWeiboActivity.class);
        intent.putExtra(AppConfig.ActionCode.ACTION_KEY, AppConfig.ActionCode.COMMENT_WEIBO);
        intent.putExtra("data", weibo);
        intent.putExtra("commentId", comment.getCommentId());
        intent.putExtra("username", comment.getUname() + "("
                + comment.getUid() + "): ");

        ((Activity) context).startActivityForResult(intent, AppConfig.RequestCode.COMMENT_WEIBO);
    }

    // 点击评论时，弹出操作窗口（回复、删除）
    private void showCommentOperationDialog(final Comment comment) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setItems(R.array.comment_operation,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the index of the tapped entry in R.array.comment_operation: 0
                        // replies, 1 deletes after confirmation, and any other index does nothing.
                        switch (which) {
                            case 0:
                                replyComment(comment);
                                break;

                            case 1:
                                // deleteComment runs only when the user confirms with OK.
                                new PromptOkCancel(context) {
                                    @Override
                                    protected void onOk() {
                                        deleteComment(comment);
                                    }
                                }.show(R.string.prompt,
                                        R.string.confirm_delete_this_weibo);
                                break;

                            default:
                                break;
                        }
                    }
                });
        builder.setCancelable(true);
        builder.create().show();
    }

    // 删除
    private void deleteComment(final Comment comment) {

        deleteCommentTask = new BizDataAsyncTask<Void>() {

            @Override
            protected void onPreExecute() {
                // The loading view is shown before the task runs and hidden in onPostExecute.
                super.onPreExecute();
                ((BaseActivity) context).getSimpleLoadingView().show();
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                ((BaseActivity) context).getSimpleLoadingView().hide();
            }

            @Override
            protected Void doExecute() throws ZYException, BizFailure {
                // The server delete runs first, so if it throws, the local count is not changed.
                WeiboBiz.deleteComment(comment.getCommentId());
                // The count is clamped at zero: a count of 0 stays 0 instead of becoming -1.
                int commentCount = weibo.getComment() - 1;
                if (commentCount < 0)
                    commentCount = 0;
                weibo.setComment(commentCount);
                WeiboDao.getInstance().updateOneWeibo(weibo);
                return null;
            }

            @Override
            protected void onExecuteSucceeded(Void result) {
                // The row is removed only after success. The event lets other holders of this
                // weibo update before the list is redrawn.
                baseModelList.remove(comment);

                // 通知外部更新
                EventBus.getDefault().post(new InsertOrUpdateWeiboEvent(weibo));

                notifyDataSetChanged();
            }
        };

        deleteCommentTask.execute();
    }

    private class ViewHolder {
        ImageView ivAvatar;
        TextView tvName;
        TextView tvContent;
        TextView tvTime;
        ImageView ivReply;

        // audio_module相关控件
        RotatableImageView ivLoading;
        RelativeLayout rlAudio;
        ImageView ivStartPlay;
        AudioPlayingImageView ivPlaying;
        TextView tvDuration;
    }

    // audio点击监听
    View.OnClickListener audioClickList = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // 获取点击的audio
            final ZYAudio audio = (ZYAudio) v.getTag();
            // The audio was tagged on the module in getView, and the player reports status changes
            // back through audioStatusChangeLis.
            ZYAudioPlayer.getInstance().manageAudio(audio,
                    audioStatusChangeLis);
        }
    };

    private ZYAudioPlayer.OnAudioStatusChangeListener audioStatusChangeLis = new ZYAudioPlayer.OnAudioStatusChangeListener() {

        @Override
        public void onAudioStatusChange(ZYAudio audio) {
            // Any status change redraws the whole list, so getView picks each row's indicators
            // from its audio's current status.
            notifyDataSetChanged();
        }
    };
}
