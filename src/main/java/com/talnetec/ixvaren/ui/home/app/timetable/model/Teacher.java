/*
 * Serializable holder of a teacher's name and code, read through getters; no code in this class
 * assigns either field.
 */
package com.talnetec.ixvaren.ui.home.app.timetable.model;

import java.io.Serializable;

/**
 * A teacher of a {@link Course}; the code opens the teacher's own timetable.
 */
public class Teacher implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;

	private String code;

	public String getName() {
		return name;
	}

	public String getCode() {
		return code;
	}
}
