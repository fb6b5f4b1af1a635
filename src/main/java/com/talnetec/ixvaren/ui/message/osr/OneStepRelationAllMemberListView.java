/*
 * Paged list of a relation's members. doRefreshNew always asks the business layer for page 1, and
 * doRefreshFooter asks for the page after the one counted in page, both with the page size from
 * getPageCount. setRelation must be called before either fetch runs, because both read the
 * relation's id and name.
 */
package com.talnetec.ixvaren.ui.message.osr;

import android.content.Context;
import android.util.AttributeSet;

import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.talnetec.ixvaren.api.biz.OneStepRelationBiz;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.OneStepRelation;
import com.talnetec.ixvaren.ui.listview.BaseListView;

import java.util.List;

public class OneStepRelationAllMemberListView extends BaseListView {

    private OneStepRelation relation;
    /**
     * Counts the last page loaded; the footer request asks for page + 1.
     */
    private int page = 1;

    public OneStepRelationAllMemberListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onRefreshSucceed(List<? extends BaseModel> result, int newMessageCount) {
        super.onRefreshSucceed(result, newMessageCount);
        // A count of 1 resets the counter to page 1, and any other count adds one; starting from
        // 1, two such refreshes give 3, so the next footer request asks for page 4.
        if (newMessageCount == 1) {
            page = 1;
        } else {
            page = page + 1;
        }
    }

    @Override
    protected List<? extends BaseModel> doRefreshNew() throws BizFailure, ZYException {
        return OneStepRelationBiz.getOneStepRelationMembers(relation.getId(), relation.getName(), getPageCount(), 1);
    }

    @Override
    protected List<? extends BaseModel> doRefreshFooter() throws BizFailure, ZYException {
        return OneStepRelationBiz.getOneStepRelationMembers(relation.getId(), relation.getName(), getPageCount(), page + 1);
    }

    public void setRelation(OneStepRelation relation) {
        this.relation = relation;
    }
}
