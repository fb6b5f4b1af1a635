/*
 * Action event whose payload is a TNote. TabFragmentNote compares its course id with its own
 * course and applies the action to its note list.
 */
package com.talnetec.ixvaren.ui.teaching.event;

import com.talnetec.ixvaren.ui.teaching.model.TNote;

public class NoteActionEvent extends BaseActionEvent {
    private TNote note;

    public NoteActionEvent(CommonAction action, String courseId, TNote note) {
        super(action, courseId);
        this.note = note;
    }

    public TNote getNote() {
        return note;
    }

    public void setNote(TNote note) {
        this.note = note;
    }
}
