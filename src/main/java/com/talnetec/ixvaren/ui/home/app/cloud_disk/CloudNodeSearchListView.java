/*
 * Narrows the inherited node list to search results: it reports the file list type and, while no
 * search word is set, returns an empty list instead of fetching, so the list stays blank until the
 * fragment supplies a keyword.
 */
package com.talnetec.ixvaren.ui.home.app.cloud_disk;

import android.content.Context;
import android.util.AttributeSet;

import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;
import cn.ixvaren.java.utils.StringUtil;

import com.talnetec.ixvaren.model.BaseModel;

import java.util.ArrayList;
import java.util.List;

public class CloudNodeSearchListView extends CloudNodeListView {

    public CloudNodeSearchListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected List<? extends BaseModel> doRefreshNew() throws BizFailure, ZYException {
        if (StringUtil.isEmpty(searchWord))
            return new ArrayList<>();
        return super.doRefreshNew();
    }

    @Override
    protected String getListType() {
        return "file";
    }
}
