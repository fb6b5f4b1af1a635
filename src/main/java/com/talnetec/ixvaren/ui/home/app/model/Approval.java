/*
 * Model type extending BaseModel that adds no fields of its own.
 */
package com.talnetec.ixvaren.ui.home.app.model;

import com.talnetec.ixvaren.model.BaseModel;

public class Approval extends BaseModel {
	private static final long serialVersionUID = 1L;
}
