/*
 * Each constructor fills only its own field, so an event made from a resource id has a null
 * message, and one made from text has messageRes 0.
 */
package com.talnetec.ixvaren.ui.home.event;

/**
 * Event asking the main screen to show a toast, either a string resource or a message (the message wins when set).
 */
public class ToastEvent {

	private int messageRes;
	private String message;

	public ToastEvent(int messageRes) {
		super();
		this.messageRes = messageRes;
	}

	public ToastEvent(String message) {
		super();
		this.message = message;
	}

	public int getMessageRes() {
		return messageRes;
	}

	public String getMessage() {
		return message;
	}
}
