/*
 * Holds the filters for a cloud disk listing: token, node, teacher, list and file type, ordering
 * and search word. Every setter returns the same instance, so a condition is built by chaining
 * calls. clone gives a fresh instance that shares the same string and enum values.
 */
package com.talnetec.ixvaren.ui.home.app.cloud_disk.model;

import java.io.Serializable;

public class CDSearchCondition implements Serializable {
	private String token;
	private String nodeId;
	private String teacherId;
	private CDListType cdListType;
	private CDFileType cdFileType;
	private String orderKey;
	private String orderValue;
	private String searchWord;

	public String getToken() {
		return token;
	}

	public CDSearchCondition setToken(String token) {
		this.token = token;
		return this;
	}

	public String getNodeId() {
		return nodeId;
	}

	public CDSearchCondition setNodeId(String nodeId) {
		this.nodeId = nodeId;
		return this;
	}

	public String getTeacherId() {
		return teacherId;
	}

	public CDSearchCondition setTeacherId(String teacherId) {
		this.teacherId = teacherId;
		return this;
	}

	public CDListType getCdListType() {
		return cdListType;
	}

	public CDSearchCondition setCdListType(CDListType cdListType) {
		this.cdListType = cdListType;
		return this;
	}

	public CDFileType getCdFileType() {
		return cdFileType;
	}

	public CDSearchCondition setCdFileType(CDFileType cdFileType) {
		this.cdFileType = cdFileType;
		return this;
	}

	/**
	 * An unset key reads as "date" without being stored, so the field itself stays null.
	 */
	public String getOrderKey() {
		if (orderKey == null)
			return "date";
		return orderKey;
	}

	public CDSearchCondition setOrderKey(String orderKey) {
		this.orderKey = orderKey;
		return this;
	}

	/**
	 * Falls back to "desc" when unset. Together with the "date" default, an untouched condition
	 * sorts by date, newest first.
	 */
	public String getOrderValue() {
		if (orderValue == null)
			return "desc";
		return orderValue;
	}

	public CDSearchCondition setOrderValue(String orderValue) {
		this.orderValue = orderValue;
		return this;
	}

	public String getSearchWord() {
		return searchWord;
	}

	public CDSearchCondition setSearchWord(String searchWord) {
		this.searchWord = searchWord;
		return this;
	}

	/**
	 * Fields are copied directly rather than through the getters, so unset ordering stays null in
	 * the copy and still reads as the defaults. nodeId and searchWord are not copied and start
	 * null.
	 */
	public static CDSearchCondition clone(CDSearchCondition sc) {
		CDSearchCondition newSc = new CDSearchCondition();
		newSc.token = sc.token;
		newSc.orderValue = sc.orderValue;
		newSc.cdFileType = sc.cdFileType;
		newSc.orderKey = sc.orderKey;
		newSc.cdListType = sc.cdListType;
		newSc.teacherId = sc.teacherId;
		return newSc;
	}

	public enum CDListType {
		all, file, dir
	}

	public enum CDFileType {
		allFiles, image, music, video, other
	}
}
