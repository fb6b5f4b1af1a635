/*
 * Common base for teaching-module models; adds nothing to BaseModel.
 */
package com.talnetec.ixvaren.ui.teaching.model;

import com.talnetec.ixvaren.model.BaseModel;

public class BaseTModel extends BaseModel {
}
