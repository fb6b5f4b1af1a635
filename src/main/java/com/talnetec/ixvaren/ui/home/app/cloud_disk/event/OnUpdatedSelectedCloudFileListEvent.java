/*
 * Signals that the selected cloud file list changed; it carries no data, so its type alone is the
 * message.
 */
package com.talnetec.ixvaren.ui.home.app.cloud_disk.event;

public class OnUpdatedSelectedCloudFileListEvent {

	public OnUpdatedSelectedCloudFileListEvent() {
		super();
	}

}
