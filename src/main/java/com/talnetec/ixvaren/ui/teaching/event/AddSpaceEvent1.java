/*
 * Event payload that pairs a TSpace1 with a TLesson1. Both are set by the constructor, and each
 * can be replaced later through its setter without any checks.
 */
package com.talnetec.ixvaren.ui.teaching.event;

import com.talnetec.ixvaren.ui.teaching.model.TLesson1;
import com.talnetec.ixvaren.ui.teaching.model.TSpace1;

public class AddSpaceEvent1 {
    private TSpace1 tSpace;
    private TLesson1 tLesson;

    public AddSpaceEvent1(TSpace1 tSpace, TLesson1 tLesson) {
        this.tSpace = tSpace;
        this.tLesson = tLesson;
    }

    public TSpace1 gettSpace() {
        return tSpace;
    }

    public void settSpace(TSpace1 tSpace) {
        this.tSpace = tSpace;
    }

    public TLesson1 gettLesson() {
        return tLesson;
    }

    public void settLesson(TLesson1 tLesson) {
        this.tLesson = tLesson;
    }
}
