/*
 * A Serializable model that adds no fields to BaseModel.
 */
package com.talnetec.ixvaren.ui.home.app.model;

import com.talnetec.ixvaren.model.BaseModel;

/**
 * 办事申请; only a Gson target of WorkFlowApi getApplyList/getApplyById, no field is read.
 */
public class Apply extends BaseModel {
	private static final long serialVersionUID = 1L;
}
