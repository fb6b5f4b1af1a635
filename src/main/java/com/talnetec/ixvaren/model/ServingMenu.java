/*
 * Menu tree for a subscription account, parsed by Gson. Each entry may hold its own sub-menus,
 * nested as deep as the JSON goes.
 */
package com.talnetec.ixvaren.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 订阅号(服务、会议、课堂)的菜单项,可带子菜单;menuType为1时menuValue是发送的关键字
 */
public class ServingMenu implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 关键字菜单 */
	public static final int MENU_TYPE_KEYWORD = 1;

	@SerializedName("id")
	private int id;

	@SerializedName("menu_name")
	private String menuName;

	@SerializedName("menu_value")
	private String menuValue;

	@SerializedName("menu_type")
	private int menuType;

	/**
	 * Starts empty, so a leaf entry without "sub_menu" gets an empty list rather than null.
	 */
	@SerializedName("sub_menu")
	private List<ServingMenu> subMenus = new ArrayList<ServingMenu>();

	public int getId() {
		return id;
	}

	public String getMenuName() {
		return menuName;
	}

	public String getMenuValue() {
		return menuValue;
	}

	public int getMenuType() {
		return menuType;
	}

	public List<ServingMenu> getSubMenus() {
		return subMenus;
	}

	/**
	 * 列表(ArrayAdapter)中显示菜单名
	 */
	@Override
	public String toString() {
		// Returns null when the name is null.
		return menuName;
	}
}
