/*
 * Binds note items to list rows and handles three actions on a row. Each row view holds its
 * ViewHolder and its TNote under two different tag keys, so one shared listener can read back the
 * note of whichever row was touched. Tapping the praise icon sends a praise request and redraws
 * the list from the updated note. Tapping the row opens AddNoteActivity, but only for the current
 * user's own notes. A long press asks to confirm deletion when PermissionDetector allows it, and
 * the deletion is then broadcast on EventBus.
 */
package com.talnetec.ixvaren.ui.teaching.view;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ixvaren.android.utils.PromptOkCancel;
import cn.ixvaren.android.utils.image.load.LoadImageUtil;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;
import cn.ixvaren.java.utils.DatetimeUtil;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.adapter.ZYAdapter;
import com.talnetec.ixvaren.api.biz.task.BizDataAsyncTask;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.ui.BaseActivity;
import com.talnetec.ixvaren.ui.teaching.biz.TeachingBiz1;
import com.talnetec.ixvaren.ui.teaching.course.AddNoteActivity;
import com.talnetec.ixvaren.ui.teaching.event.CommonAction;
import com.talnetec.ixvaren.ui.teaching.event.NoteActionEvent;
import com.talnetec.ixvaren.ui.teaching.model.TCourse1;
import com.talnetec.ixvaren.ui.teaching.model.TNote;
import com.talnetec.ixvaren.ui.teaching.model.TUser1;
import com.talnetec.ixvaren.ui.teaching.util.PermissionDetector;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class NoteSpaceAdapter extends ZYAdapter {

    /**
     * Course the notes belong to, null until setCourse runs. The long-press handler dereferences
     * it through tCourse.getCreateUser(), so it must be set before any row can be long-pressed.
     */
    private TCourse1 tCourse;

    public NoteSpaceAdapter(List<BaseModel> baseModelList, Context context) {
        super(baseModelList, context);
    }

    /**
     * Reuses a recycled row and its holder when one is passed in, and inflates item_talk_space
     * only for a new row. It then rebinds every field from the note at this position, so nothing
     * from the row's previous note is left on screen.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_talk_space, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(R.string.convertview_viewholder_tag, holder);
        } else {
            holder = (ViewHolder) convertView.getTag(R.string.convertview_viewholder_tag);
        }
        // Every item in baseModelList must be a TNote; any other BaseModel fails this cast.
        TNote tNote = (TNote) baseModelList.get(position);
        TUser1 tUser1 = tNote.getUser();

        LoadImageUtil.loadImage(context, tUser1.getFace(), R.drawable.teaching_topic_course, R.drawable.teaching_topic_course, holder.ivNoteFace);
        holder.tvNoteCreator.setText(tUser1.getName());
        holder.tvNoteTime.setText(DatetimeUtil.convertDateTime(tNote.getTime()));
        holder.tvNotePraiseCount.setText(tNote.getPraise());
        // Both branches are needed because a recycled row may still show the selected state of the
        // note it showed before.
        if (tNote.isPraise()) {
            holder.ivNotePraise.setSelected(true);
        } else {
            holder.ivNotePraise.setSelected(false);
        }
        // The tag is refreshed on each bind because the shared praise listener has no other way to
        // know which note a recycled icon now belongs to.
        holder.ivNotePraise.setTag(R.string.convertview_clicklistener_tag, tNote);
        holder.ivNotePraise.setOnClickListener(click);
        holder.tvNoteContent.setText(tNote.getNoteText());
        holder.tvNoteOrigination.setText(context.getString(R.string.teaching_origin, tNote.getMappingName()));

        convertView.setTag(R.string.convertview_clicklistener_tag, tNote);
        convertView.setOnLongClickListener(convertViewLongClick);
        convertView.setOnClickListener(convertViewOnClick);
        return convertView;
    }

    private View.OnClickListener click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TNote tNote = (TNote) v.getTag(R.string.convertview_clicklistener_tag);
            commitPraise(tNote);
        }
    };

    /**
     * Notes by other users are ignored: when the note's user id differs from
     * App.getCurrentUser().getId(), the tap returns without opening anything. The note and the
     * course travel in the intent under "tnote" and "tcourse".
     */
    private View.OnClickListener convertViewOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            TNote tNote = (TNote) v.getTag(R.string.convertview_clicklistener_tag);
            if (tNote.getUser().getId() != App.getCurrentUser().getId()) {
                return;
            }
            Intent intent = new Intent(context, AddNoteActivity.class);
            intent.putExtra("tnote", tNote);
            intent.putExtra("tcourse",tCourse);
            context.startActivity(intent);
        }
    };

    private View.OnLongClickListener convertViewLongClick = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            final TNote tNote = (TNote) v.getTag(R.string.convertview_clicklistener_tag);
            // Whether deletion is offered depends on the note author's id and the course creator's
            // id. Without permission no prompt appears, yet the long press is still consumed.
            boolean deletePermission = PermissionDetector.detectDeletePermission(tNote.getUser().getId(), tCourse.getCreateUser().getId());
            if (deletePermission) {
                new PromptOkCancel(context, true) {
                    @Override
                    protected void onOk() {
                        deleteNote(tNote);
                    }
                }.show(R.string.prompt, R.string.confirm_delete_note);
            }
            // Returning true consumes the long press, so the normal click does not also fire
            // after the delete prompt.
            return true;
        }
    };

    /**
     * The note is deleted on the server first. The row is removed, the list redrawn and the
     * NoteActionEvent posted only in onExecuteSucceeded, so a failed call leaves the list
     * unchanged.
     */
    private void deleteNote(final TNote tNote) {
        new BizDataAsyncTask<Void>(getSimpleLoadingView()) {
            @Override
            protected Void doExecute() throws ZYException, BizFailure {
                TeachingBiz1.deleteNote(tNote.getId());
                return null;
            }

            @Override
            protected void onExecuteSucceeded(Void aVoid) {
                baseModelList.remove(tNote);
                notifyDataSetChanged();
                // Any EventBus subscriber receives CommonAction.DELETE together with the course id
                // and the removed note.
                EventBus.getDefault().post(new NoteActionEvent(CommonAction.DELETE, tCourse.getId(), tNote));
            }
        }.execute();
    }

    /**
     * Copies the server's returned praise flag and count onto the same TNote instance that
     * baseModelList holds. getView reads straight from that instance, so calling
     * notifyDataSetChanged on success is enough to redraw both the icon and the count.
     */
    private void commitPraise(final TNote tNote) {
        new BizDataAsyncTask<Void>(((BaseActivity) context).getSimpleLoadingView()) {
            @Override
            protected Void doExecute() throws ZYException, BizFailure {
                TNote tNote1 = TeachingBiz1.commitNoteWorkPraise(tNote.getId());
                tNote.setIsPraise(tNote1.getIsPraise());
                tNote.setPraise(tNote1.getPraise());
                return null;
            }

            @Override
            protected void onExecuteSucceeded(Void aVoid) {
                notifyDataSetChanged();
            }
        }.execute();
    }

    /**
     * Holds the seven child views, looked up once when a row is inflated, so later binds skip the
     * findViewById calls.
     */
    class ViewHolder {
        ImageView ivNoteFace;
        TextView tvNoteCreator;
        TextView tvNoteTime;
        TextView tvNotePraiseCount;
        ImageView ivNotePraise;
        TextView tvNoteContent;
        TextView tvNoteOrigination;

        public ViewHolder(View convertView) {
            ivNoteFace = (ImageView) convertView.findViewById(R.id.iv_comment_face);
            tvNoteCreator = (TextView) convertView.findViewById(R.id.tv_comment_creator);
            tvNoteTime = (TextView) convertView.findViewById(R.id.tv_comment_time);
            tvNotePraiseCount = (TextView) convertView.findViewById(R.id.tv_comment_praise_count);
            ivNotePraise = (ImageView) convertView.findViewById(R.id.iv_comment_praise);
            tvNoteContent = (TextView) convertView.findViewById(R.id.tv_comment_content);
            tvNoteOrigination = (TextView) convertView.findViewById(R.id.tv_comment_origination);
        }
    }

    /**
     * Must be called before rows are tapped or long-pressed, since both handlers read the course
     * from this field.
     */
    public void setCourse(TCourse1 tCourse) {
        this.tCourse = tCourse;
    }
}
