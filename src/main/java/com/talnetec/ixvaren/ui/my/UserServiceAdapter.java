/*
 * Fills each row with a Serving's logo and name; every element of listData must be a Serving, or
 * the cast in setView throws ClassCastException.
 */
package com.talnetec.ixvaren.ui.my;

import android.content.Context;

import cn.ixvaren.android.utils.image.load.LoadImageUtil;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.Serving;

import java.util.List;

public class UserServiceAdapter extends UserInfoContentAdapter {

    public UserServiceAdapter(Context context,
                              List<BaseModel> listData) {
        super(context, listData);
    }

    @Override
    protected void setView(ViewHolder vh, int position) {
        Serving service = (Serving) listData.get(position);
        // default_serving_logo fills both default-image slots of loadImage, for a missing or
        // failed logo.
        LoadImageUtil.loadImage(context, service.getLogo(), R.drawable.default_serving_logo,
                R.drawable.default_serving_logo, vh.ivIcon);
        vh.tvName.setText(service.getName());
    }
}
