/*
 * Wraps an uploaded picture as an AttachPic whose address is the local file path prefixed with
 * LoadImageUtil.PREFIX_FILE, and keeps the upload reply through setJsonString.
 */
package com.talnetec.ixvaren.ui.model;

import cn.ixvaren.android.utils.image.load.LoadImageUtil;

import com.talnetec.ixvaren.model.AttachPic;

import java.io.File;

/**
 * A picture just uploaded for a message or post: the server's reply to the upload is kept as the
 * raw JSON text (which the publishing request sends on), and the picture shows from the local
 * file.
 */
public class AddedAttachment extends AttachPic {
	private static final long serialVersionUID = 1L;

	public AddedAttachment(String jsonString, File file) {
		// The file must be non-null, because its absolute path is read to build the address.
		super(LoadImageUtil.PREFIX_FILE + file.getAbsolutePath());
		setJsonString(jsonString);
	}
}
