package com.talnetec.ixvaren.ui.intercept.event;

import com.talnetec.ixvaren.ui.intercept.IntoMainActivityInterceptor;

/**
 * Posted by the screen of one pre-main check (ad, personal profile) when it is done.
 */
public class OnOneCheckCompletedEvent {

	private final IntoMainActivityInterceptor.CheckerTag checkerTag;

	public OnOneCheckCompletedEvent(IntoMainActivityInterceptor.CheckerTag checkerTag) {
		this.checkerTag = checkerTag;
	}

	public IntoMainActivityInterceptor.CheckerTag getCheckerTag() {
		return checkerTag;
	}
}
