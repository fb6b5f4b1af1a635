/*
 * Immutable event holding one view, set in the constructor and returned unchanged by getView.
 */
package com.talnetec.ixvaren.ui.newsfeed.event;

import android.view.View;

/**
 * Event for the comment input losing focus; carries the view whose window hides the soft keyboard.
 */
public class LoseFocusEvent {

	private View view;

	public LoseFocusEvent(View view) {
		super();
		this.view = view;
	}

	public View getView() {
		return view;
	}
}
