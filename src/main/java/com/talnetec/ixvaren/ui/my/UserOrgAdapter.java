/*
 * Fills each row with an Organization's logo and name; every element of listData must be an
 * Organization, or the cast throws ClassCastException.
 */
package com.talnetec.ixvaren.ui.my;

import android.content.Context;

import cn.ixvaren.android.utils.image.load.LoadImageUtil;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.Organization;

import java.util.List;

public class UserOrgAdapter extends UserInfoContentAdapter {

    public UserOrgAdapter(Context context,
                          List<BaseModel> listData) {
        super(context, listData);
    }

    @Override
    protected void setView(ViewHolder vh, int position) {
        Organization org = (Organization) listData.get(position);
        // default_org_logo fills both default-image slots of loadImage, for a missing or failed
        // logo.
        LoadImageUtil.loadImage(context, org.getLogUrl(), R.drawable.default_org_logo,
                R.drawable.default_org_logo, vh.ivIcon);
        vh.tvName.setText(org.getName());
    }
}
