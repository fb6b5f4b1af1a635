/*
 * Adds nothing to ServingMessageMaterial; its id, title, cover and summary keys all come from
 * there.
 */
package com.talnetec.ixvaren.model;

/**
 * 课堂消息卡片中的一条素材(图文):标题、封面、摘要,点击按id打开详情;字段同服务消息的素材
 */
public class ClassroomMessageMaterial extends ServingMessageMaterial {

	private static final long serialVersionUID = 1L;
}
