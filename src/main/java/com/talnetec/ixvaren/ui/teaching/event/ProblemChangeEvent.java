/*
 * Event carrying one TProblem, given to the constructor and replaceable through the setter; the
 * constructor comes after the accessors.
 */
package com.talnetec.ixvaren.ui.teaching.event;

import com.talnetec.ixvaren.ui.teaching.model.TProblem;

public class ProblemChangeEvent {

    private TProblem tProblem;

    public TProblem gettProblem() {
        return tProblem;
    }

    public void settProblem(TProblem tProblem) {
        this.tProblem = tProblem;
    }

    public ProblemChangeEvent(TProblem tProblem) {
        this.tProblem = tProblem;

    }
}
