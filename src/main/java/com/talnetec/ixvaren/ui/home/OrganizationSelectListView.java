/*
 * Loads the organizations shown by the selection screen and trims them according to flags the host
 * sets before loading. doRefreshNew picks between a search call and retrieveOrganizations, then
 * removes the official organization and one chosen id. Paging is off: the footer loader returns
 * null and load-more is disabled.
 */
package com.talnetec.ixvaren.ui.home;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListAdapter;

import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.talnetec.ixvaren.AppConfig;
import com.talnetec.ixvaren.api.biz.OrganizationBiz;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.Organization;
import com.talnetec.ixvaren.ui.listview.BaseListView;

import java.util.List;

public class OrganizationSelectListView extends BaseListView {

    /**
     * Defaults to false; when true doRefreshNew removes the organization with
     * AppConfig.OFFICIAL_ORG_ID.
     */
    private boolean filterOfficialOrg = false;
    // 需要过滤的单位id
    private int needFilterOrgId;
    // 获取所有单位
    private boolean getAllOrg = false;

    public OrganizationSelectListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getNeedFilterOrgId() {
        return needFilterOrgId;
    }

    public void setNeedFilterOrgId(int needFilterOrgId) {
        this.needFilterOrgId = needFilterOrgId;
    }

    public boolean isFilterOfficialOrg() {
        return filterOfficialOrg;
    }

    public void setFilterOfficialOrg(boolean filterOfficialOrg) {
        this.filterOfficialOrg = filterOfficialOrg;
    }

    public boolean isGetAllOrg() {
        return getAllOrg;
    }

    public void setGetAllOrg(boolean getAllOrg) {
        this.getAllOrg = getAllOrg;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
    }

    @Override
    protected List<BaseModel> doRefreshNew() throws BizFailure, ZYException {
        List<BaseModel> organizations;
        if (getAllOrg) {
            // With getAllOrg set, the search call with fixed arguments replaces
            // retrieveOrganizations.
            organizations = OrganizationBiz.searchOrganization("", 0, true, Integer.MAX_VALUE, "0");
        } else {
            organizations = OrganizationBiz.retrieveOrganizations();
        }

        if (filterOfficialOrg) {
            organizations.remove(new Organization(AppConfig.OFFICIAL_ORG_ID, ""));
        }

        // 0 means no organization to exclude. List.remove(Object) drops the first element equal to
        // a probe Organization holding this id and an empty name; if none is equal the list is
        // unchanged.
        if (needFilterOrgId != 0) {
            organizations.remove(new Organization(needFilterOrgId, ""));
        }

        return organizations;
    }
    @Override
    protected List<BaseModel> doRefreshFooter() throws BizFailure, ZYException {
        return null;
    }

    @Override
    protected boolean isSupplyLoadMoreEnable() {
        return false;
    }
}
