/*
 * Shows the comments of the fragment's course in a list tab and applies add and delete events to
 * them. onActivityCreated builds the CommentSpaceListView with the course id and a
 * CommentSpaceAdapter over the comments list; tCourse comes from the base fragment.
 * onUpdateCourseData passes a changed course to the adapter, and onCommentActionEvent edits the
 * list for the matching course.
 */
package com.talnetec.ixvaren.ui.teaching.course;

import android.os.Bundle;
import android.view.View;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.ui.teaching.event.CommentActionEvent;
import com.talnetec.ixvaren.ui.teaching.view.CommentSpaceAdapter;
import com.talnetec.ixvaren.ui.teaching.view.CommentSpaceListView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TabFragmentComment extends BaseCourseTabFragment1 implements
        View.OnClickListener {
    private CommentSpaceListView lvComment;
    private CommentSpaceAdapter commentSpaceAdapter;
    private List<BaseModel> comments;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initViews dereferences tCourse and looks up views, so it runs after the super call.
        initViews();
    }

    private void initViews() {
        lvComment = (CommentSpaceListView) findViewById(R.id.lv_comment);
        lvComment.setCourseId(tCourse.getId());
        comments = new ArrayList<BaseModel>();
        commentSpaceAdapter = new CommentSpaceAdapter(comments, getActivity());
        commentSpaceAdapter.setTCourse(tCourse);
        lvComment.setAdapter(commentSpaceAdapter);
    }

    @Override
    protected int getContentViewID() {
        return R.layout.tab_comment;
    }

    @Override
    protected void onUpdateCourseData() {
        // Only the adapter's course is replaced before the redraw; the comments list and the list
        // view's course id stay as they were.
        commentSpaceAdapter.setTCourse(tCourse);
        commentSpaceAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {

    }


    @Override
    protected boolean needRegisterEventBus() {
        return true;
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCommentActionEvent(CommentActionEvent event) {
        // Events for other courses are ignored.
        if (!event.getCourseId().equals(tCourse.getId())) {
            return;
        }
        switch (event.getAction()) {
            case ADD:
                // A new comment goes to the top: [A, B] becomes [new, A, B].
                comments.add(0, event.getComment());
                break;
            case DELETE:
                // remove(Object) matches by equals and removes only the first match; a comment not
                // in the list leaves it unchanged.
                comments.remove(event.getComment());
                break;
            default:
                break;
        }
        // The adapter is notified for every event of this course, even for actions the switch does
        // not handle.
        commentSpaceAdapter.notifyDataSetChanged();
    }
}
