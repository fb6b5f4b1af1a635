/*
 * Supplies the base list view with blacklisted users. A refresh fetches the full list from
 * BlacklistBiz, a footer load adds nothing, and getPageCount reports Integer.MAX_VALUE.
 */
package com.talnetec.ixvaren.ui.my.setting;

import android.content.Context;
import android.util.AttributeSet;

import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.talnetec.ixvaren.api.biz.BlacklistBiz;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.ui.listview.BaseListView;

import java.util.ArrayList;
import java.util.List;

public class BlacklistListView extends BaseListView {
    public BlacklistListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected List<? extends BaseModel> doRefreshNew() throws BizFailure,
            ZYException {
        return BlacklistBiz.getBlacklistUsers();
    }

    @Override
    protected List<? extends BaseModel> doRefreshFooter() throws BizFailure,
            ZYException {
        // Returns an empty list, since one refresh already returns the whole blacklist.
        return new ArrayList<BaseModel>();
    }

    @Override
    public int getPageCount() {
        return Integer.MAX_VALUE;
    }
}
