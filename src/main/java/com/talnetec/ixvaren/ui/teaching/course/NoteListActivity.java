/*
 * Shows the notes of one lesson within one course and keeps that list current from note events.
 * onCreate reads the lesson and course from the intent and titles the header with the lesson. init
 * then gives both ids to the NoteSpaceListView and binds a NoteSpaceAdapter over noteList. The
 * header's right button opens AddNoteActivity with the course and the lesson id. onNoteActionEvent
 * edits noteList in place and then asks the adapter to redraw.
 */
package com.talnetec.ixvaren.ui.teaching.course;

import android.content.Intent;
import android.os.Bundle;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.ui.BaseHeaderActivity;
import com.talnetec.ixvaren.ui.teaching.event.NoteActionEvent;
import com.talnetec.ixvaren.ui.teaching.model.TCourse1;
import com.talnetec.ixvaren.ui.teaching.model.TLesson1;
import com.talnetec.ixvaren.ui.teaching.model.TNote;
import com.talnetec.ixvaren.ui.teaching.view.NoteSpaceAdapter;
import com.talnetec.ixvaren.ui.teaching.view.NoteSpaceListView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 记事本列表界面
 */
public class NoteListActivity extends BaseHeaderActivity {
    private TLesson1 lesson;
    private TCourse1 course;

    private NoteSpaceListView lv;
    private List<BaseModel> noteList;
    private NoteSpaceAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_note_list);

        Intent intent = getIntent();
        // Both extras are required, because lesson and course are dereferenced right away here and
        // in init.
        lesson = (TLesson1) intent.getSerializableExtra("tlesson");
        course = (TCourse1) intent.getSerializableExtra("tcourse");
        setHeaderCenterTextStr(lesson.getTitle());
        setHeaderRightBgRes(R.drawable.icon_create_selector);

        init();
    }

    private void init() {
        lv = (NoteSpaceListView) findViewById(R.id.lv);
        lv.setLessonId(lesson.getId());
        lv.setCourseId(course.getId());
        noteList = new ArrayList<BaseModel>();

        // noteList is handed to the adapter and later changed by onNoteActionEvent, which then
        // calls notifyDataSetChanged.
        adapter = new NoteSpaceAdapter(noteList, this);
        adapter.setCourse(course);
        lv.setAdapter(adapter);
    }

    @Override
    protected void onClickHeaderRight() {
        Intent intent = new Intent(this, AddNoteActivity.class);
        intent.putExtra("tcourse", course);
        intent.putExtra("tlesson_id", lesson.getId());
        startActivity(intent);
    }

    @Override
    protected boolean needRegisterEventBus() {
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNoteActionEvent(NoteActionEvent event) {
        // Events for other courses are ignored; only the course id is compared, not the lesson id.
        if (!event.getCourseId().equals(course.getId())) {
            return;
        }
        TNote note = event.getNote();
        switch (event.getAction()) {
            case ADD:
                // A new note goes to the top, so [A, B] becomes [note, A, B].
                noteList.add(0, note);
                break;
            case UPDATE:
                // indexOf matches by equals, so the entry equal to the updated note is replaced;
                // if none matches, the update is dropped rather than added.
                int index = noteList.indexOf(note);
                if (index != -1) {
                    noteList.set(index, note);
                }
                break;
            default:
                break;
        }
        // Runs for every event of this course, including actions the switch does not handle.
        adapter.notifyDataSetChanged();
    }
}
