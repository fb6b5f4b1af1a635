/*
 * Base of the cards a course message carries: position and title are read-only, and each subclass
 * decides in onClickCard what a tap does, given the course id.
 */
package com.talnetec.ixvaren.ui.teaching.model;

import android.content.Context;

/**
 * Card carried by a course message; position tells where it is shown ("center" for a card of
 * its own).
 */
public abstract class TCourseMessageBaseCard extends BaseTModel {
    private String position;
    private String title;

    public String getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public abstract void onClickCard(Context context, long courseId);
}
