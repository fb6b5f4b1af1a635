/*
 * Holds the permission strings granted for an asset and answers each yes/no check by testing
 * whether the list contains one of the five constants. setAuthorityList must be called before any
 * can method, because every check calls contains on the stored list directly.
 */
package com.talnetec.ixvaren.ui.home.app.asset_manage.model;

import java.util.ArrayList;

public class AssetAuthority {

	public static final String READ = "read";
	public static final String EDIT = "edit";
	public static final String DELETE = "delete";
	public static final String CHARGE = "charge";
	public static final String AUDIT = "audit";

	private ArrayList<String> authorityList;

	public ArrayList<String> getAuthorityList() {
		return authorityList;
	}

	public void setAuthorityList(ArrayList<String> authorityList) {
		this.authorityList = authorityList;
	}

	public boolean canRead() {
		return authorityList.contains(READ);
	}

	public boolean canEdit() {
		return authorityList.contains(EDIT);
	}

	public boolean canDelete() {
		return authorityList.contains(DELETE);
	}

	public boolean canCharge() {
		return authorityList.contains(CHARGE);
	}

	public boolean canAudit() {//申请审核
		return authorityList.contains(AUDIT);
	}

}
