/*
 * Loads the posts for one topic page by page, 20 per page, filtered by the organization, topic and
 * app id, which must be set before the first load. A refresh restarts at page 1, and each footer
 * load requests the following page.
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

public class TopicWeiboListView extends BaseListView {
    /**
     * The topic text as TopicWeiboActivity received it; the topic screens here pass it wrapped in
     * # marks.
     */
    private String topic;
    private int nextPageIndex;
    private int orgId;
    private String appId;

    public TopicWeiboListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected List<BaseModel> doRefreshNew() throws BizFailure, ZYException {
        nextPageIndex = 1;
        int pageSize = 20;
        return WeiboBiz.retrieveWeibosByHotTopic(orgId, topic, nextPageIndex, pageSize ,appId);
    }

    @Override
    protected List<BaseModel> doRefreshFooter() throws BizFailure, ZYException {
        // Incremented before the request, so a refresh followed by two footer loads requests pages
        // 1, 2 and 3.
        nextPageIndex++;
        int pageSize = 20;
        return WeiboBiz.retrieveWeibosByHotTopic(orgId, topic, nextPageIndex, pageSize ,appId);
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public void setOrgID(int orgID) {
        this.orgId = orgID;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
