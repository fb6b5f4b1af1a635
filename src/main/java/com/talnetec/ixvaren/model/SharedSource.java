/*
 * Immutable source reference, built only through its constructor.
 */
package com.talnetec.ixvaren.model;

import java.io.Serializable;

/**
 * 分享内容的来源:来源id(relevancy)及来源类型(reltype,10供应,11需求)
 */
public class SharedSource implements Serializable {

	private static final long serialVersionUID = 1L;

	private int sourceId;
	private int sourceType;

	/**
	 * The parameters keep the server's names, relevancy and reltype, and are stored in sourceId
	 * and sourceType.
	 */
	public SharedSource(int relevancy, int reltype) {
		this.sourceId = relevancy;
		this.sourceType = reltype;
	}

	public int getSourceId() {
		return sourceId;
	}

	public int getSourceType() {
		return sourceType;
	}
}
