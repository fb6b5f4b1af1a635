/*
 * A read-only Gson model of a notice; every field has a getter and none has a setter.
 */
package com.talnetec.ixvaren.ui.home.app.education.model;

import com.talnetec.ixvaren.model.BaseModel;

/**
 * A notice of the elective course selection; the content is HTML.
 */
public class ChooseCourseNotice extends BaseModel {
	private static final long serialVersionUID = 1L;
	private long id;
	private String title;
	private String summary;
	private String content;
	/**
	 * Both times are kept as the strings the server sends and are not parsed here.
	 */
	private String publishTime;
	private String createdTime;

	public long getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getSummary() {
		return summary;
	}

	public String getContent() {
		return content;
	}

	public String getPublishTime() {
		return publishTime;
	}

	public String getCreatedTime() {
		return createdTime;
	}
}
