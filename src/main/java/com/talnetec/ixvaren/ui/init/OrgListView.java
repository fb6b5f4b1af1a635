/*
 * Paged list of organizations whose search term is orgName, filled through BaseListView's refresh
 * hooks. The first page is requested with 0 as the position argument. Each further page passes the
 * id of the last Organization already loaded, so paging continues from the end of the current
 * data. A caller-supplied layout is shown when a load leaves the list empty and hidden again when
 * a fresh refresh starts. setNoDataPromptLayout must therefore be called before either path runs.
 */
package com.talnetec.ixvaren.ui.init;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.talnetec.ixvaren.api.biz.OrganizationBiz;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.Organization;
import com.talnetec.ixvaren.ui.listview.BaseListView;

import java.util.List;

public class OrgListView extends BaseListView {
    private String orgName;
    private ViewGroup llNoDataPrompt;

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public void setNoDataPromptLayout(ViewGroup llNoDataPrompt) {
        this.llNoDataPrompt = llNoDataPrompt;
    }

    @Override
    protected void promptNoData() {
        // The prompt is shown only when no rows are loaded at all. A footer load that returns
        // nothing keeps the existing rows and shows no prompt.
        if (listData.size() == 0) {
            llNoDataPrompt.setVisibility(View.VISIBLE);
        }
    }

    public OrgListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void refresh(int action) {
        // Hides the empty prompt only for a full new refresh, so a stale prompt is not shown while
        // the first page reloads.
        if (action == REFRESH_NEW) {
            llNoDataPrompt.setVisibility(View.GONE);
        }
        super.refresh(action);
    }

    @Override
    protected List<BaseModel> doRefreshNew() throws BizFailure, ZYException {
        return OrganizationBiz.searchOrganization(orgName,
                0,
                true,
                getPageCount(),
                "0");
    }

    @Override
    protected List<BaseModel> doRefreshFooter() throws BizFailure, ZYException {
        // Uses the last loaded row's id as the continuation point. For example, with rows whose
        // last id is 57, the next request passes 57 instead of an offset. The cast requires every
        // row to be an Organization.
        return OrganizationBiz.searchOrganization(orgName,
                ((Organization) listData.get(listData.size() - 1)).getId(),
                true,
                getPageCount(),
                "0");
    }

}
