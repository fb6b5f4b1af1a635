package com.talnetec.ixvaren.ui.home.app.model;

/**
 * 办事流程步骤
 *
 */
public class ApplyPath {

}
