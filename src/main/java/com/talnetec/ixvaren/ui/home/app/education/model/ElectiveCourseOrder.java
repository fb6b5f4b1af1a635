package com.talnetec.ixvaren.ui.home.app.education.model;

/**
 * Sort orders for the elective course list, by course code, credits or registered count.
 */
public enum ElectiveCourseOrder {
	/**
	 * 升序课程代码
	 */
	CODE_ASC,
	/**
	 * 降序课程代码
	 */
	CODE_DESC,
	/**
	 * 升序课程学分
	 */
	CREDIT_ASC,
	/**
	 * 降序课程学分
	 */
	CREDIT_DESC,
	/**
	 * 升序已选人数
	 */
	ELECTIVED_COUNT_ASC,
	/**
	 * 降序已选人数
	 */
	ELECTIVED_COUNT_DESC

}
