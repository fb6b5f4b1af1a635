package com.talnetec.ixvaren.ui.model;

import com.talnetec.ixvaren.model.BaseModel;

import java.io.File;

/**
 * A picture uploaded for a message or post: the server's reply to the upload (kept as the raw
 * JSON text, which the publishing request sends on) and the local file.
 */
public class AddedAttachment extends BaseModel {
	private static final long serialVersionUID = 1L;

	private String jsonString;
	private File file;

	public AddedAttachment(String jsonString, File file) {
		this.jsonString = jsonString;
		this.file = file;
	}

	public String getJsonString() {
		return jsonString;
	}
}
