/*
 * Binds each row of the "my weibo comments" list: the commenter's avatar and name, the prompt
 * text, the comment's own voice clip, and the weibo it belongs to (content, picture and video
 * strip, attachment count, voice clip and detail button), or a deleted notice when the comment has
 * no weibo. Click handling uses one listener instance per kind, shared by all rows, and each
 * listener reads its data back from a view tag, so getView and setAttachPicView must set the tag
 * before they assign the listener. Audio clicks go to the ZYAudioPlayer singleton, whose status
 * callback calls notifyDataSetChanged. That rebinds every row, and getView turns each ZYAudio's
 * status into the play, loading or playing icon. deleteComment removes a comment on the server in
 * a background task and drops it from the list when that succeeds.
 */
package com.talnetec.ixvaren.ui.my.notification;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ixvaren.android.utils.DensityUtil;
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
import com.talnetec.ixvaren.model.AttachAudio;
import com.talnetec.ixvaren.model.AttachFile;
import com.talnetec.ixvaren.model.AttachPic;
import com.talnetec.ixvaren.model.AttachVideo;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.Comment;
import com.talnetec.ixvaren.model.MyWeiboComment;
import com.talnetec.ixvaren.model.SupplyDemand;
import com.talnetec.ixvaren.model.Weibo;
import com.talnetec.ixvaren.ui.BaseActivity;
import com.talnetec.ixvaren.ui.home.CreateWeiboActivity;
import com.talnetec.ixvaren.ui.home.WeiboDetailActivity1;
import com.talnetec.ixvaren.ui.home.app.live.PlayVideoActivity;
import com.talnetec.ixvaren.ui.home.app.supply_demand.SupplyDemandDetailActivity;
import com.talnetec.ixvaren.ui.listview.RotatableImageView;
import com.talnetec.ixvaren.util.CommonOperation;
import com.talnetec.ixvaren.util.audio.ZYAudio;
import com.talnetec.ixvaren.util.audio.ZYAudioPlayer;
import com.talnetec.ixvaren.util.ui.ImageBrowserActivity;
import com.talnetec.ixvaren.util.ui.WeiboContentUtil;
import com.talnetec.ixvaren.util.ui.image.ImageZoomUtil;
import com.talnetec.ixvaren.widget.AudioPlayingImageView;

import java.util.ArrayList;
import java.util.List;

public class WeiboCommentAdapter extends ZYAdapter {

    /**
     * pattern for pic item view
     */
    public static final int ATTACH_PIC_INDEX_TAG = R.string.convertview_viewholder_tag;
    public static final int ATTACH_PIC_LISTENER_TAG = R.string.convertview_clicklistener_tag;

    public WeiboCommentAdapter(List<BaseModel> list, Context context) {
        super(list, context);
    }


    /**
     * Rows are recycled, so every visibility, text and listener below is set on both sides of each
     * branch; a row left untouched would still show the state of whatever item it displayed
     * before.
     */
    @SuppressLint("ViewTag")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            // Inflated with a null parent, so the row view is not attached to the list here.
            convertView = View.inflate(context, R.layout.item_my_commented_list, null);
            viewHolder = new ViewHolder();
            viewHolder.ivAvatar = (ImageView) convertView.findViewById(R.id.iv_avatar);
            viewHolder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
            viewHolder.tvTimeAndForm = (TextView) convertView.findViewById(R.id.tv_time_and_frome);
            viewHolder.ivReplyComment = (ImageView) convertView.findViewById(R.id.iv_reply_comment);
            viewHolder.tvPromptContent = (TextView) convertView.findViewById(R.id.tv_prompt_content);
            viewHolder.tvWeiboContent = (TextView) convertView.findViewById(R.id.tv_weibo_content);
            viewHolder.btnShowDetail = (Button) convertView.findViewById(R.id.btn_show_detail);
            viewHolder.hsAttachPicModule = (HorizontalScrollView) convertView.findViewById(R.id.hs_attach_pic_module);
            viewHolder.tvAttachFileCount = (TextView) convertView.findViewById(R.id.tv_attach_file_count);
            viewHolder.rlCommentAudio = (RelativeLayout) convertView.findViewById(R.id.rl_comment_audio_module);
            viewHolder.ivCommentStartPlay = (ImageView) convertView.findViewById(R.id.iv_comment_start_play);
            viewHolder.ivCommentLoading = (RotatableImageView) convertView.findViewById(R.id.iv_comment_loading);
            viewHolder.ivCommentPlaying = (AudioPlayingImageView) convertView.findViewById(R.id.iv_comment_audio_playing);
            viewHolder.tvCommentDuration = (TextView) convertView.findViewById(R.id.tv_comment_audio_durantion);
            viewHolder.rlAudio = (RelativeLayout) convertView.findViewById(R.id.rl_audio_module);
            viewHolder.ivStartPlay = (ImageView) convertView.findViewById(R.id.iv_start_play);
            viewHolder.ivLoading = (RotatableImageView) convertView.findViewById(R.id.iv_loading);
            viewHolder.ivPlaying = (AudioPlayingImageView) convertView.findViewById(R.id.iv_audio_playing);
            viewHolder.tvDuration = (TextView) convertView.findViewById(R.id.tv_audio_durantion);

            // The holder is stored under a key, not with plain setTag, because the same row view
            // also carries its MyWeiboComment under convertview_clicklistener_tag for
            // convertViewListener.
            convertView.setTag(R.string.convertview_viewholder_tag, viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag(R.string.convertview_viewholder_tag);
        }

        // The cast requires that every item in baseModelList is a MyWeiboComment.
        final MyWeiboComment weiboComment = (MyWeiboComment) baseModelList.get(position);
        // 设置头像
        LoadImageUtil.loadImage(context, weiboComment.getComment().getUserface(),
                R.drawable.default_avatar, R.drawable.default_avatar, viewHolder.ivAvatar);
        // A new listener is created on each bind so that it captures this row's comment and opens
        // the right user's profile after the row is recycled.
        viewHolder.ivAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CommonOperation.showUserInfo(weiboComment.getComment().getUid(),context);
            }
        });
        // 设置昵称
        viewHolder.tvName.setText(weiboComment.getComment().getUname());
        // A null weibo is taken as a weibo deleted by its author and selects the reduced layout
        // further down.
        final Weibo weibo = weiboComment.getComment().getWeibo();

        // 设置回复评论状态文字
        WeiboContentUtil.setCommentContet(context, weiboComment.getComment(), weibo,
                viewHolder.tvPromptContent);

        // 设置回复评论按钮
        viewHolder.ivReplyComment.setTag(R.string.convertview_clicklistener_tag, weiboComment);
        // The shared reply listener identifies the comment only through the tag set just above.
        viewHolder.ivReplyComment.setOnClickListener(ivReplayCommentListener);
        ZYAudio commentAudio = weiboComment.getComment().getAudio();
        // The comment's own voice clip uses the rlComment* views, which are separate from the
        // weibo's clip in rlAudio.
        if (commentAudio == null) {
            viewHolder.rlCommentAudio.setVisibility(View.GONE);
        } else {
            viewHolder.rlCommentAudio.setVisibility(View.VISIBLE);
            // The ZYAudio is stored as the row's plain tag because audioClickList reads it from
            // there.
            viewHolder.rlCommentAudio.setTag(commentAudio);
            viewHolder.rlCommentAudio.setOnClickListener(audioClickList);
            // The duration gets a double quote appended; for example, a duration of 12 shows as
            // 12".
            viewHolder.tvCommentDuration.setText(commentAudio.getDuration() + "\"");

            // Each status sets all three indicators (play icon, playing animation and loading
            // spinner), so a recycled row keeps no indicator from a different clip.
            if (commentAudio.getStatus() == ZYAudio.AudioStatus.IDLE) {
                viewHolder.ivCommentStartPlay.setVisibility(View.VISIBLE);
                viewHolder.ivCommentPlaying.hide();
                viewHolder.ivCommentLoading.hideFinishAnim();
            } else if (commentAudio.getStatus() == ZYAudio.AudioStatus.PLAYING) {
                viewHolder.ivCommentStartPlay.setVisibility(View.GONE);
                viewHolder.ivCommentPlaying.show();
                viewHolder.ivCommentLoading.hideFinishAnim();
            } else if (commentAudio.getStatus() == ZYAudio.AudioStatus.LOADING) {
                viewHolder.ivCommentStartPlay.setVisibility(View.GONE);
                viewHolder.ivCommentPlaying.hide();
                viewHolder.ivCommentLoading.showStartAnim();
            }
        }

        // 设置微博
        // 如果微博已经删除
        if (weibo == null) {
            // On this path the weibo audio row is hidden; the comment audio row is set above.
            viewHolder.rlAudio.setVisibility(View.GONE);
            // Without a weibo there is no source organisation, so only the comment time is shown.
            viewHolder.tvTimeAndForm.setText(DatetimeUtil.convertDateTime(weiboComment.getComment().getTimestamp()));
            viewHolder.tvWeiboContent.setText(R.string.weibo_has_deleted_by_author);
            viewHolder.btnShowDetail.setVisibility(View.GONE);
            viewHolder.hsAttachPicModule.setVisibility(View.GONE);
            viewHolder.tvAttachFileCount.setVisibility(View.GONE);
            // The row click is cleared so that a recycled row does not open the weibo it showed
            // before.
            convertView.setOnClickListener(null);
        } else {
            // 微博时间和来源
            viewHolder.tvTimeAndForm.setText(DatetimeUtil.convertDateTime(weiboComment.getComment().getTimestamp()) + "  " + context.getString(R.string.from) + weibo.getOrgName());
            WeiboContentUtil.setWeiboDetailContent(context, weibo, viewHolder.tvWeiboContent, false);

            // 如果是公用微博
            if (weibo.isCommonWeibo()) {
                viewHolder.btnShowDetail.setVisibility(View.GONE);
            } else {    // 如果是可处理的微博(关联供需)
                viewHolder.btnShowDetail.setVisibility(View.VISIBLE);
                viewHolder.btnShowDetail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showDetail(weibo);
                    }
                });
            }

            // 如果附件中有图片或视频 set附件
            if (weibo.getAttachPics().size() > 0 || weibo.getAttachVideos().size() > 0) {
                // The weibo has to be tagged on the strip before setAttachPicView is called,
                // because that method reads its weibo id from the tag.
                viewHolder.hsAttachPicModule.setVisibility(View.VISIBLE);
                viewHolder.hsAttachPicModule.setTag(weibo);
                setAttachPicView(viewHolder.hsAttachPicModule, weibo.getAttachPics(), weibo.getAttachVideos());
            } else {
                viewHolder.hsAttachPicModule.setVisibility(View.GONE);
            }

            ZYAudio audio = weibo.getAudio();
            if (audio == null) {
                viewHolder.rlAudio.setVisibility(View.GONE);
            } else {
                viewHolder.rlAudio.setVisibility(View.VISIBLE);
                viewHolder.rlAudio.setTag(audio);
                viewHolder.rlAudio.setOnClickListener(audioClickList);
                viewHolder.tvDuration.setText(audio.getDuration() + "\"");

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

            // 如果有文件及附件或音频， 显示文件的圖片 并且set显示列表
            int count = weibo.getAttacheFiles().size() + weibo.getAttachAudios().size();
            // Files and audio attachments are counted together; for example, 2 files and 1 audio
            // show "3", and tapping the count lists all 3.
            if (count > 0) {
                viewHolder.tvAttachFileCount.setVisibility(View.VISIBLE);
                viewHolder.tvAttachFileCount.setText(count + "");
            } else {
                viewHolder.tvAttachFileCount.setVisibility(View.GONE);
            }
            // The listener is set even while the count is hidden; it is only reachable when the
            // count is visible.
            viewHolder.tvAttachFileCount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showAttachFileDialog(weibo.getAttacheFiles(), weibo.getAttachAudios());
                }
            });

            // The row model is tagged so that the shared convertViewListener can find this row's
            // weibo.
            convertView.setTag(R.string.convertview_clicklistener_tag, weiboComment);
            convertView.setOnClickListener(convertViewListener);
        }

        return convertView;
    }

    /**
     * Opens CreateWeiboActivity in comment mode with the weibo, the comment id and a reply prefix
     * in the form "uname(uid): "; for example, uname abc and uid 42 give "abc(42): ".
     * startActivityForResult requires the adapter's context to be an Activity.
     */
    private OnClickListener ivReplayCommentListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            MyWeiboComment weiboComment = (MyWeiboComment) v.getTag(R.string.convertview_clicklistener_tag);
            Comment comment = weiboComment.getComment();
            Weibo weibo = comment.getWeibo();
            Intent intent = new Intent(context, CreateWeiboActivity.class);
            intent.putExtra(AppConfig.ActionCode.ACTION_KEY, AppConfig.ActionCode.COMMENT_WEIBO);
            intent.putExtra("data", weibo);
            intent.putExtra("commentId", comment.getCommentId());
            intent.putExtra("username", comment.getUname() + "(" + comment.getUid() + "): ");
            ((Activity) context).startActivityForResult(intent, AppConfig.RequestCode.COMMENT_WEIBO);
        }
    };

    /**
     * Attached only to rows whose comment has a weibo, so the weibo sent to WeiboDetailActivity1
     * here is the one bound to that row.
     */
    private OnClickListener convertViewListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            MyWeiboComment weiboComment = (MyWeiboComment) v.getTag(R.string.convertview_clicklistener_tag);
            Weibo weibo = weiboComment.getComment().getWeibo();
            Intent intent = new Intent(context, WeiboDetailActivity1.class);
            intent.putExtra("weibo", weibo);
            context.startActivity(intent);
        }
    };

    /**
     * Handles both the comment clip and the weibo clip: the ZYAudio comes from the plain tag set
     * in getView, and the player is given audioStatusChangeLis so that the icons follow each
     * change of state.
     */
    OnClickListener audioClickList = new OnClickListener() {
        @Override
        public void onClick(View v) {
            ZYAudio audio = (ZYAudio) v.getTag();
            ZYAudioPlayer.getInstance().manageAudio(audio, audioStatusChangeLis);
        }
    };

    /**
     * Any status change rebinds the whole list instead of one row, because getView derives all
     * audio icons from each ZYAudio's current status.
     */
    private ZYAudioPlayer.OnAudioStatusChangeListener audioStatusChangeLis = new ZYAudioPlayer.OnAudioStatusChangeListener() {
        @Override
        public void onAudioStatusChange(ZYAudio audio) {
            notifyDataSetChanged();
        }
    };

    /**
     * The index and picture list come from the tags set in setAttachPicView; the index counts
     * pictures only, so videos in front of them in the strip do not shift it.
     */
    OnClickListener attachPicListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(context, ImageBrowserActivity.class);
            intent.putExtra("index", (Integer) v.getTag(R.string.convertview_viewholder_tag));
            intent.putExtra("pics", (ArrayList) v.getTag(R.string.convertview_clicklistener_tag));
            ((Activity) context).startActivity(intent);
        }
    };

    /**
     * Expects a view tagged with a Weibo that has at least one video, and plays the first one.
     */
    View.OnClickListener onVideoClicklist = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            AttachVideo video = ((Weibo) (v.getTag())).getAttachVideos().get(0);
            Intent intent = new Intent(context, PlayVideoActivity.class);
            intent.putExtra("url", video.getVideoPlayUrl());
            intent.putExtra("title", video.getName());
            context.startActivity(intent);
        }
    };

    /**
     * Takes the AttachVideo tagged on the tile by setAttachPicView and passes its play URL and
     * name to PlayVideoActivity.
     */
    View.OnClickListener attachVideoListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            AttachVideo video = ((AttachVideo) (v.getTag()));
            Intent intent = new Intent(context, PlayVideoActivity.class);
            intent.putExtra("url", video.getVideoPlayUrl());
            intent.putExtra("title", video.getName());
            context.startActivity(intent);
        }
    };

    /**
     * 显示附件
     *
     * @param attachFiles
     * @param attachAudios
     */
    private void showAttachFileDialog(final List<AttachFile> attachFiles, final List<AttachAudio> attachAudios) {
        // Builds one list dialog holding both kinds of attachment: file names first, then audio
        // names.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        String[] strings = new String[attachFiles.size() + attachAudios.size()];
        int i = 0;
        for (; i < attachFiles.size(); i++) {
            strings[i] = attachFiles.get(i).getName();
        }
        // Audio names are placed after all file names, offset by the number of files.
        for (int audioIndex = 0; audioIndex < attachAudios.size(); audioIndex++) {
            strings[attachFiles.size() + audioIndex] = attachAudios.get(audioIndex).getName();
        }
        // The tapped position is mapped back to its kind: positions below the file count are
        // files, and the rest are audios at position minus the file count. For example, with 2
        // files and 3 audios, position 3 opens audio 1.
        builder.setItems(strings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // set文件附件
                if (which <= attachFiles.size() - 1) {
                    CommonOperation.openAttachFile(context, attachFiles.get(which));
                } else {
                    // set音频附件
                    CommonOperation.openAttachAudio(context, attachAudios.get(which - attachFiles.size()));
                }
            }
        });
        builder.setTitle(R.string.attachfile_list);
        builder.setCancelable(true);
        builder.create().show();
    }

    /**
     * 依据用户发的不同类型的微博 跳转到指定页面
     *
     * @param weibo
     */
    private void showDetail(final Weibo weibo) {
        // The weibo's revelancy value is passed as the "id" extra, and relType chooses between the
        // supply and demand versions of the same detail screen.
        int relType = weibo.getRelType();
        int revelancy = weibo.getRevelancy();
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putInt("id", revelancy);
        switch (relType) {
            case Weibo.REL_TYPE_SUPPLY:
                intent.setClass(context, SupplyDemandDetailActivity.class);
                bundle.putInt("from", SupplyDemand.SupplyDemandType.SUPPLY.getVal());
                intent.putExtras(bundle);
                ((Activity) context).startActivity(intent);
                break;
            case Weibo.REL_TYPE_DEMAND:
                intent.setClass(context, SupplyDemandDetailActivity.class);
                bundle.putInt("from", SupplyDemand.SupplyDemandType.DEMAND.getVal());
                intent.putExtras(bundle);
                ((Activity) context).startActivity(intent);
                break;

            // Any other relation type opens nothing.
            default:
                break;
        }
    }


    /**
     * 为附件图片容器设置图片
     *
     * @param view
     * @param pics
     * @param videos
     */
    private void setAttachPicView(View view, ArrayList<AttachPic> pics, ArrayList<AttachVideo> videos) {
        // Relies on getView tagging the container with its Weibo before this call.
        Weibo weibo = (Weibo) view.getTag();
        int weiboId = weibo.getWeiboId();

        LinearLayout root = (LinearLayout) view.findViewById(R.id.ll_attach_pic_cotainer);
        // The container is reused with the row, so old tiles are removed before new ones are
        // added.
        root.removeAllViews();

        // Every tile is a square of ATTACH_PIC_MAX_SIZE; only the first tile gets a 10dp left
        // margin, and the rest sit flush.
        LinearLayout.LayoutParams firstParams = new LinearLayout.LayoutParams(ImageZoomUtil.ATTACH_PIC_MAX_SIZE,
                ImageZoomUtil.ATTACH_PIC_MAX_SIZE);
        firstParams.setMargins(DensityUtil.dip2px(context, 10), 0, 0, 0);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ImageZoomUtil.ATTACH_PIC_MAX_SIZE,
                ImageZoomUtil.ATTACH_PIC_MAX_SIZE);
        params.setMargins(0, 0, 0, 0);

        // Videos come before pictures, so a picture's index in data is its picture index plus the
        // number of videos. For example, with 1 video and 3 pictures, data positions 1 to 3 become
        // picture indexes 0 to 2.
        List<BaseModel> data = new ArrayList<BaseModel>();
        data.addAll(videos);
        data.addAll(pics);
        for (int i = 0; i < data.size(); i++) {
            View imageContainer = null;
            BaseModel entry = data.get(i);
            if (entry instanceof AttachPic) {
                AttachPic attachPic = (AttachPic) entry;
                ImageView image = new ImageView(context);
                imageContainer = image;
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                image.setFocusable(false);
                image.setTag(ATTACH_PIC_INDEX_TAG, i - videos.size());
                // 在这一块视图中携带了附件图片的List
                image.setTag(ATTACH_PIC_LISTENER_TAG, pics);

                LoadImageUtil.loadImage(context, attachPic.getThumbMiddleUrl(),
                        R.drawable.default_attach_image, R.drawable.default_attach_image, image);

                // Tiles respond to clicks only when the weibo id is positive; otherwise any
                // listener left from an earlier bind is cleared.
                if (weiboId > 0) {
                    image.setOnClickListener(attachPicListener);
                } else {
                    image.setOnClickListener(null);
                }
            } else if (entry instanceof AttachVideo) {
                AttachVideo video = (AttachVideo) entry;
                // A video tile is inflated from its own layout, and its preview image is loaded
                // into the iv_image view inside it.
                imageContainer = View.inflate(context, R.layout.item_video_in_weibo_list, null);
                ImageView image = (ImageView) imageContainer.findViewById(R.id.iv_image);
                LoadImageUtil.loadImage(context, video.getImageUrl(),
                        R.drawable.default_attach_image, R.drawable.default_attach_image, image);
                imageContainer.setTag(video);
                if (weibo.getWeiboId() > 0) {
                    imageContainer.setOnClickListener(attachVideoListener);
                } else {
                    imageContainer.setOnClickListener(null);
                }
            }
            // The first tile, whether it is a video or a picture, takes the params with the left
            // margin.
            if (i == 0) {
                root.addView(imageContainer, firstParams);
            } else {
                root.addView(imageContainer, params);
            }
        }
    }

    /**
     * Caches the view lookups of a row, so each recycled row looks up its views only once, when it
     * is inflated.
     */
    private class ViewHolder {
        ImageView ivAvatar;
        TextView tvName;
        TextView tvTimeAndForm;
        ImageView ivReplyComment;
        TextView tvPromptContent;
        TextView tvWeiboContent;
        Button btnShowDetail;
        HorizontalScrollView hsAttachPicModule;
        TextView tvAttachFileCount;
        RelativeLayout rlCommentAudio;
        ImageView ivCommentStartPlay;
        RotatableImageView ivCommentLoading;
        AudioPlayingImageView ivCommentPlaying;
        TextView tvCommentDuration;
        RelativeLayout rlAudio;
        ImageView ivStartPlay;
        RotatableImageView ivLoading;
        AudioPlayingImageView ivPlaying;
        TextView tvDuration;
    }

    /**
     * 删除评论
     *
     * @param weiboComment
     */
    private void deleteComment(final MyWeiboComment weiboComment) {
        // Requires the context to be a BaseActivity, since the loading view comes from it; the
        // view is shown before the task runs and hidden in onPostExecute.
        final Comment comment = weiboComment.getComment();
        final SimpleLoadingView waitingView = ((BaseActivity) context).getSimpleLoadingView();
        new BizDataAsyncTask<Void>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                waitingView.show();
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                waitingView.hide();
            }

            @Override
            protected Void doExecute() throws ZYException, BizFailure {
                // Runs on the background side of the task; a ZYException or BizFailure thrown here
                // means onExecuteSucceeded is not reached for the list update.
                WeiboBiz.deleteComment(comment.getCommentId());
                return null;
            }

            @Override
            protected void onExecuteSucceeded(Void result) {
                // 删除数据
                baseModelList.remove(weiboComment);
                // The list changes only after the server call succeeds, and redrawing it removes
                // the deleted row.
                notifyDataSetChanged();
            }

        }.execute();
    }

}
