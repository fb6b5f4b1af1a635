/*
 * Keeps a course's note list in step with NoteActionEvent posts, which EventBus delivers on the
 * main thread; needRegisterEventBus answers true for this fragment. initViews builds the empty
 * list, the adapter and the list view. onNoteActionEvent then edits that list in place and
 * notifies the adapter. The prompt text is visible only while the user has not joined tCourse.
 */
package com.talnetec.ixvaren.ui.teaching.course;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.ui.teaching.event.NoteActionEvent;
import com.talnetec.ixvaren.ui.teaching.model.TNote;
import com.talnetec.ixvaren.ui.teaching.view.NoteSpaceAdapter;
import com.talnetec.ixvaren.ui.teaching.view.NoteSpaceListView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Shows the notes of one course. The list starts empty and changes only through NoteActionEvent;
 * onUpdateCourseData shows or hides the join prompt for the updated course.
 */
public class TabFragmentNote extends BaseCourseTabFragment1 {
    private List<BaseModel> notes;
    private NoteSpaceAdapter noteSpaceAdapter;
    private NoteSpaceListView lvNote;
    private TextView tvNoteEmpty;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initViews();
    }

    @Override
    protected int getContentViewID() {
        return R.layout.tab_note;
    }

    private void initViews() {
        tvNoteEmpty = (TextView) findViewById(R.id.tv_note_empty);
        if (tCourse.hasJoined()) {
            tvNoteEmpty.setVisibility(View.GONE);
        } else {
            tvNoteEmpty.setVisibility(View.VISIBLE);
        }
        lvNote = (NoteSpaceListView) findViewById(R.id.lv_note);
        // The list view is given the course id, and the adapter separately gets the whole course.
        lvNote.setCourseId(tCourse.getId());
        notes = new ArrayList<>();
        noteSpaceAdapter = new NoteSpaceAdapter(notes, getActivity());
        noteSpaceAdapter.setCourse(tCourse);
        lvNote.setAdapter(noteSpaceAdapter);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNoteActionEvent(NoteActionEvent event) {
        // Events for other courses are dropped. The event's course id is dereferenced here, so it
        // has to be non-null.
        if (!event.getCourseId().equals(tCourse.getId())) {
            return;
        }
        TNote note = event.getNote();
        switch (event.getAction()) {
            case ADD:
                // Inserting at index 0 puts a new note first, above the older ones.
                notes.add(0, note);
                break;
            case UPDATE: {
                // Replaces the entry equal to the event's note; a note that is not in the list is
                // ignored rather than added.
                int index = notes.indexOf(note);
                if (index != -1) {
                    notes.set(index, note);
                }
            }
            break;

            case DELETE: {
                // Removes the first equal entry; a note that is not present leaves the list
                // unchanged.
                notes.remove(note);
            }
            break;
        }
        // The adapter is notified after every handled action, including an update or delete that
        // matched nothing.
        noteSpaceAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onUpdateCourseData() {
        tvNoteEmpty.setVisibility(tCourse.hasJoined() ? View.GONE : View.VISIBLE);
    }

    @Override
    protected boolean needRegisterEventBus() {
        return true;
    }
}
