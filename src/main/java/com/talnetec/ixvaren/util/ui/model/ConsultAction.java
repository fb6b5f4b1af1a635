/*
 * Read-only holder whose snake_case field names are the JSON keys as they stand, exposed through
 * camelCase getters. id and name are kept as strings.
 */
package com.talnetec.ixvaren.util.ui.model;

/**
 * What a web page's "consult online" button asks for (JSON from the page's consultOnline call):
 * open_type 1 opens a native chat (consult_type "message" with a user, "one_step_relation" with a
 * department), open_type 0 loads web_url in the same web view.
 */
public class ConsultAction {

	/**
	 * Java sets an int that is never assigned to 0, which is the web_url case.
	 */
	private int open_type;
	private String consult_type;
	private String id;
	private String name;
	private String web_url;

	public int getOpenType() {
		return open_type;
	}

	public String getConsultType() {
		return consult_type;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getWebUrl() {
		return web_url;
	}
}
