/*
 * Carries a click on an item's mark image: the event id is fixed by the constructor, while the
 * clicked node is attached later through setNode and reads as null until then.
 */
package com.talnetec.ixvaren.ui.home.app.cloud_disk.event;

import com.talnetec.ixvaren.ui.home.app.cloud_disk.model.CloudNode;

public class OnCloudNodeItemMarkImageViewClickEvent {

	private CloudNode node;
	private long eventId;

	public OnCloudNodeItemMarkImageViewClickEvent(long eventId) {
		this.eventId = eventId;
	}

	public CloudNode getNode() {
		return node;
	}

	public void setNode(CloudNode node) {
		this.node = node;
	}

	public long getEventId() {
		return eventId;
	}

	public void setEventId(long eventId) {
		this.eventId = eventId;
	}

}
