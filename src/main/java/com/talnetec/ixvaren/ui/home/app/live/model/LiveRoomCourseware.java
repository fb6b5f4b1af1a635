/*
 * Subclass of LiveRoomAttachment that adds only a fixed serialVersionUID.
 */
package com.talnetec.ixvaren.ui.home.app.live.model;

public class LiveRoomCourseware extends LiveRoomAttachment {
	private static final long serialVersionUID = 1L;
}
