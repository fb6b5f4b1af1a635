/*
 * Adds nothing to LabelValueItem, so it parses the same label and value keys.
 */
package com.talnetec.ixvaren.model;

/**
 * 轻应用卡片中的一行表单数据("标签:值"),同{@link LabelValueItem}
 */
public class FormItem extends LabelValueItem {

	private static final long serialVersionUID = 1L;
}
