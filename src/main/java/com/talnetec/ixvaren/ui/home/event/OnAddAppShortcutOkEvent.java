/*
 * Carries a list of ZyApp objects as an event payload; the list is held by reference and can be
 * replaced through the setter.
 */
package com.talnetec.ixvaren.ui.home.event;

import com.talnetec.ixvaren.model.ZyApp;

import java.util.List;

public class OnAddAppShortcutOkEvent {
	private List<ZyApp> appList;
	
	public OnAddAppShortcutOkEvent(List<ZyApp> appList) {
		this.appList = appList;
	}

	public List<ZyApp> getAppList() {
		return appList;
	}

	public void setAppList(List<ZyApp> appList) {
		this.appList = appList;
	}
}
