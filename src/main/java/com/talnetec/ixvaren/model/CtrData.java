/*
 * Declares no fields of its own, so parsing yields only an instance of the type.
 */
package com.talnetec.ixvaren.model;

/**
 * 老师的点名课程信息(RollCallApi/select_course按teacher_id);目前调用方未读取其中的字段。
 */
public class CtrData extends BaseModel {

	private static final long serialVersionUID = 1L;
}
