/*
 * Carries one MainTabItemTag fixed at construction; MainTabManager.updateOneTabView ignores a tag
 * for which no tab was built.
 */
package com.talnetec.ixvaren.ui.main;

import com.talnetec.ixvaren.ui.main.model.MainTabItemTag;

/**
 * Posted when the unread count of one main tab changed; MainActivity redraws that tab.
 */
public class UpdateOneMainTabViewEvent {

	private final MainTabItemTag tag;

	public UpdateOneMainTabViewEvent(MainTabItemTag tag) {
		this.tag = tag;
	}

	public MainTabItemTag getTag() {
		return tag;
	}
}
