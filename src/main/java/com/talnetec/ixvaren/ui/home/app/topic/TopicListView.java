/*
 * Supplies pages of hot topics to BaseListView, 20 per page, for the organization and app id set
 * beforehand. doRefreshNew restarts at page 1, and each doRefreshFooter asks for the next page.
 */
package com.talnetec.ixvaren.ui.home.app.topic;

import android.content.Context;
import android.util.AttributeSet;

import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.talnetec.ixvaren.api.biz.WeiboBiz;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.ui.listview.BaseListView;

import java.util.List;

public class TopicListView extends BaseListView {

    private int nextPageIndex;
    /**
     * Zero until setOrgId is called; TopicActivity sets it from its intent before loading.
     */
    private int orgId;
    private String appId;

    public TopicListView(Context context) {
        super(context);
    }

    public TopicListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected List<BaseModel> doRefreshNew() throws BizFailure, ZYException {
        nextPageIndex = 1;
        return WeiboBiz.retrieveHotTopics(orgId, nextPageIndex, 20, appId);
    }

    @Override
    protected List<BaseModel> doRefreshFooter() throws BizFailure, ZYException {
        // Incremented before the request, so after a refresh the first footer load asks for page
        // 2, then page 3, and so on.
        nextPageIndex++;
        return WeiboBiz.retrieveHotTopics(orgId, nextPageIndex, 20, appId);
    }

    public int getOrgId() {
        return orgId;
    }

    public void setOrgId(int orgId) {
        this.orgId = orgId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
