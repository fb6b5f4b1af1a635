/*
 * Has no constructor or setters, so label and value get values only by reflection, as when Gson
 * parses it. Otherwise both stay null.
 */
package com.talnetec.ixvaren.model;

import java.io.Serializable;

/**
 * 卡片中的一行"标签:值"(卡片JSON的items数组元素)
 */
public class LabelValueItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private String label;
	private String value;

	public String getLabel() {
		return label;
	}

	public String getValue() {
		return value;
	}
}
