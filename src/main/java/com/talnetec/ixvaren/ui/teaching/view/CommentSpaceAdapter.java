/*
 * Lists course comments with the author's avatar, name, time, praise count and state, the text and
 * its origin, and lets users praise or delete them. Tapping the praise icon sends a request and
 * copies the server's new praise state onto the same comment object. A long press asks for
 * confirmation, deletes on the server, removes the row and posts a delete event carrying the
 * course id. Each row's comment reaches the shared listeners through a view tag. setTCourse must
 * be called before rows are drawn, since rendering reads the course.
 */
package com.talnetec.ixvaren.ui.teaching.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ixvaren.android.utils.PromptOkCancel;
import cn.ixvaren.android.utils.image.load.LoadImageUtil;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;
import cn.ixvaren.java.utils.DatetimeUtil;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.adapter.ZYAdapter;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.ui.BaseActivity;
import com.talnetec.ixvaren.ui.teaching.biz.TeachingBiz1;
import com.talnetec.ixvaren.ui.teaching.event.CommentActionEvent;
import com.talnetec.ixvaren.ui.teaching.event.CommonAction;
import com.talnetec.ixvaren.ui.teaching.model.TComment;
import com.talnetec.ixvaren.ui.teaching.model.TCourse1;
import com.talnetec.ixvaren.ui.teaching.model.TUser1;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class CommentSpaceAdapter extends ZYAdapter {

    /**
     * Set through setTCourse; decides whether praise taps are wired and supplies the course id for
     * delete events.
     */
    private com.talnetec.ixvaren.ui.teaching.model.TCourse1 course;

    public CommentSpaceAdapter(List<BaseModel> baseModelList, Context context) {
        super(baseModelList, context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView
                    = View.inflate(context, R.layout.item_talk_space, null);
            holder = new ViewHolder(convertView);
            // Holder and comment live under different tag keys on the same view, so storing one
            // never overwrites the other.
            convertView.setTag(R.string.convertview_viewholder_tag, holder);
        } else {
            holder = (ViewHolder) convertView
                    .getTag(R.string.convertview_viewholder_tag);
        }


        // Every list item must be a TComment; any other BaseModel fails this cast.
        TComment comment = (TComment) baseModelList.get(position);

        TUser1 user1 = comment.getUser();
        LoadImageUtil.loadImage(context, user1.getFace(), R.drawable.default_avatar, R.drawable.default_avatar, holder.ivCommentFace);
        holder.tvCommentCreator.setText(user1.getName());
        holder.tvCommentTime.setText(DatetimeUtil.convertDateTime(comment.getAddTime()));
        holder.tvCommentPraiseCount.setText(comment.getPraise());
        if (comment.isPraise()) {
            holder.ivCommentPraise.setSelected(true);
        } else {
            holder.ivCommentPraise.setSelected(false);
        }

        // Praise is wired only for users who joined the course; the tag tells the shared listener
        // which comment was tapped.
        if (course.hasJoined()) {
            holder.ivCommentPraise.setTag(R.string.convertview_clicklistener_tag, comment);
            holder.ivCommentPraise.setOnClickListener(click);
        }

        holder.tvCommentContent.setText(comment.getComment());
        holder.tvCommentOrigination.setText(context.getString(R.string.teaching_origin, comment.getMappingName()));

        // The row's own tag lets the shared long-click listener find its comment after
        // confirmation.
        convertView.setTag(R.string.convertview_clicklistener_tag, comment);
        convertView.setOnLongClickListener(longClick);
        return convertView;
    }

    private View.OnClickListener click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TComment comment = (TComment) v.getTag(R.string.convertview_clicklistener_tag);
            commitPraise(comment);
        }
    };

    private View.OnLongClickListener longClick = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            final TComment comment = (TComment) v.getTag(R.string.convertview_clicklistener_tag);
            new PromptOkCancel(context, true) {

                @Override
                protected void onOk() {
                    deleteComment(comment);
                }

            }.show(R.string.prompt, R.string.confirm_delete_comment);
            return false;
        }

    };

    /**
     * The server delete runs in the background task, and the list changes only in the success
     * callback, so a failed delete leaves the row in place.
     */
    private void deleteComment(final TComment comment) {
        new BizDataAsyncTask<Void>(getSimpleLoadingView()) {

            @Override
            protected Void doExecute() throws ZYException, BizFailure {
                TeachingBiz1.deleteComment(comment.getId());
                return null;
            }

            @Override
            protected void onExecuteSucceeded(Void returnValue) {
                // Removes the same comment object the row was drawn from, then redraws.
                baseModelList.remove(comment);
                notifyDataSetChanged();
                // Tells subscribers which comment of which course was deleted.
                EventBus.getDefault().post(new CommentActionEvent(CommonAction.DELETE, course.getId(), comment));
            }

        }.execute();
    }

    /**
     * Caches child view lookups once per inflated row, so recycled rows skip findViewById.
     */
    class ViewHolder {
        ImageView ivCommentFace;
        TextView tvCommentCreator;
        TextView tvCommentTime;
        TextView tvCommentPraiseCount;
        ImageView ivCommentPraise;
        TextView tvCommentContent;
        TextView tvCommentOrigination;

        public ViewHolder(View root) {
            ivCommentFace = (ImageView) root.findViewById(R.id.iv_comment_face);
            tvCommentCreator = (TextView) root.findViewById(R.id.tv_comment_creator);
            tvCommentTime = (TextView) root.findViewById(R.id.tv_comment_time);
            tvCommentPraiseCount = (TextView) root.findViewById(R.id.tv_comment_praise_count);
            ivCommentPraise = (ImageView) root.findViewById(R.id.iv_comment_praise);
            tvCommentContent = (TextView) root.findViewById(R.id.tv_comment_content);
            tvCommentOrigination = (TextView) root.findViewById(R.id.tv_comment_origination);
        }
    }

    /**
     * doExecute sends the praise and writes the returned flag and count onto the listed comment;
     * the redraw happens only in onExecuteSucceeded.
     */
    private void commitPraise(final TComment comment) {
        // Requires the adapter's context to be a BaseActivity, which supplies the loading view.
        new BizDataAsyncTask<Void>(((BaseActivity) context).getSimpleLoadingView()) {

            @Override
            protected Void doExecute() throws ZYException, BizFailure {
                TComment newComment = TeachingBiz1.commitPraise(comment.getId());
                comment.setIsPraise(newComment.getIsPraise());
                comment.setPraise(newComment.getPraise());
                return null;
            }

            @Override
            protected void onExecuteSucceeded(Void returnValue) {
                notifyDataSetChanged();
            }

        }.execute();
    }

    public void setTCourse(com.talnetec.ixvaren.ui.teaching.model.TCourse1 course) {
        this.course = course;

    }
}
