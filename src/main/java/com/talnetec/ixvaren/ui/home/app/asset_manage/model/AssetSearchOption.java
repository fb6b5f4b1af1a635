/*
 * Carries the filter values of an asset search and turns them into query-ready strings in its
 * getters, while the setters store whatever the UI supplies. Most getters return "" for an empty
 * value. The dept, integrator, area, building and room getters also map the localized "all" label
 * to "", so an unset choice and an "all" choice both mean no filter. The two mark getters map the
 * localized yes and no labels to "1" and "0", and the "any" label to "".
 */
package com.talnetec.ixvaren.ui.home.app.asset_manage.model;

import cn.ixvaren.java.utils.StringUtil;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;

import java.io.Serializable;

public class AssetSearchOption implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * ALL and ANY are read from string resources once, when the class first loads, so the app
	 * context must exist by then. Being static, they are not part of the serialized state.
	 */
	private static final String ALL = App.getAppContext()
			.getString(R.string.all);
	private static final String ANY = App.getAppContext().getString(
			R.string.asset_any);

	private String sn; // 序列号
	private String dept; // 所属部门
	private String model; // 型号名
	private String aliasRemark; // 备注名
	private String remark; // 备注
	private String integrator; // 供应商
	private String area;
	private String building;
	private String room;
	private String location; // 位置
	private String inServiceMark;
	private String haveImageMark;

	public String getSn() {
		return StringUtil.isEmpty(sn) ? "" : sn;
	}

	public void setSn(String sn) {
		this.sn = sn;
	}

	public String getDept() {
		return StringUtil.isEmpty(dept) || dept.equals(ALL) ? "" : dept;
	}

	public void setDept(String dept) {
		this.dept = dept;
	}

	public String getModel() {
		return StringUtil.isEmpty(model) ? "" : model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public String getAliasRemark() {
		return StringUtil.isEmpty(aliasRemark) ? "" : aliasRemark;
	}

	public void setAliasRemark(String aliasRemark) {
		this.aliasRemark = aliasRemark;
	}

	/**
	 * Unlike the other getters, this returns the stored value unchanged, so null or an empty value
	 * passes through.
	 */
	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getIntegrator() {
		return StringUtil.isEmpty(integrator) || integrator.equals(ALL) ? ""
				: integrator;
	}

	public void setIntegrator(String integrator) {
		this.integrator = integrator;
	}

	public String getArea() {
		return StringUtil.isEmpty(area) || area.equals(ALL) ? "" : area;
	}

	public void setArea(String area) {
		this.area = area;
	}

	public String getBuilding() {
		return StringUtil.isEmpty(building) || building.equals(ALL) ? ""
				: building;
	}

	public void setBuilding(String building) {
		this.building = building;
	}

	/**
	 * Only emptiness is checked here, so an "all" label would pass through unchanged.
	 */
	public String getLocation() {
		return StringUtil.isEmpty(location) ? "" : location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	/**
	 * If the stored label equals the asset_yes string, the result is "1". Any label that matches
	 * none of the labels is returned as it is.
	 */
	public String getInServiceMark() {
		if (StringUtil.isEmpty(inServiceMark) || inServiceMark.equals(ANY)) {
			return "";
		} else if (inServiceMark.equals(App.getAppContext().getString(
				R.string.asset_yes))) {
			return "1";
		} else if (inServiceMark.equals(App.getAppContext().getString(
				R.string.asset_no))) {
			return "0";
		} else {
			return inServiceMark;
		}
	}

	public void setInServiceMark(String inServiceMark) {
		this.inServiceMark = inServiceMark;
	}

	public String getHaveImageMark() {
		if (StringUtil.isEmpty(haveImageMark) || haveImageMark.equals(ANY)) {
			return "";
		} else if (haveImageMark.equals(App.getAppContext().getString(
				R.string.asset_yes))) {
			return "1";
		} else if (haveImageMark.equals(App.getAppContext().getString(
				R.string.asset_no))) {
			return "0";
		} else {
			return haveImageMark;
		}
	}

	public void setHaveImageMark(String haveImageMark) {
		this.haveImageMark = haveImageMark;
	}

	public String getRoom() {
		return StringUtil.isEmpty(room) || room.equals(ALL) ? "" : room;
	}

	public void setRoom(String room) {
		this.room = room;
	}

}
