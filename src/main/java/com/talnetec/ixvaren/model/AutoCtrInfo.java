/*
 * Declares no fields of its own, so parsing a response yields only an instance of the type.
 */
package com.talnetec.ixvaren.model;

/**
 * 自动点名的信息(RollCallApi的total_and_reg_count、read_unfinished_call_list);
 * 目前调用方未读取其中的字段。
 */
public class AutoCtrInfo extends BaseModel {

	private static final long serialVersionUID = 1L;
}
