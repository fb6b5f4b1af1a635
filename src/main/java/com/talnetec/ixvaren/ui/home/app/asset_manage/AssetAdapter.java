/*
 * Shows asset records as list rows and opens the asset detail screen when a row is tapped. getView
 * reuses a recycled row by reading its holder back from the view-holder tag, fills the text fields
 * and picks a photo-status icon. It then stores the row's Asset under the click-listener tag. The
 * single shared click listener reads that tag back, so binding must set it before a click can
 * resolve. Every entry in the model list is cast to Asset, so the list may hold only Asset
 * instances.
 */
package com.talnetec.ixvaren.ui.home.app.asset_manage;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.adapter.ZYAdapter;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.ui.home.app.asset_manage.model.Asset;

import java.util.List;

public class AssetAdapter extends ZYAdapter {

    public AssetAdapter(List<BaseModel> baseModelList, Context context) {
        super(baseModelList, context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // Views are inflated and looked up only for a fresh row; a recycled row already carries
        // its holder under the view-holder tag key.
        if(convertView == null) {
            convertView = View.inflate(context, R.layout.item_asset_list, null);

            holder = new ViewHolder();
            holder.tvModel = (TextView) convertView.findViewById(R.id.tv_model);
            holder.tvRemark = (TextView) convertView.findViewById(R.id.tv_remark);
            holder.tvDept = (TextView) convertView.findViewById(R.id.tv_ssbm);
            holder.tvIntegrator = (TextView) convertView.findViewById(R.id.tv_integrator);
            holder.ivImageStatus = (ImageView) convertView.findViewById(R.id.iv_image_status);
            holder.ivServiceStatus = (ImageView) convertView.findViewById(R.id.iv_service_status);
            convertView.setTag(R.string.convertview_viewholder_tag, holder);
        } else {
            holder = (ViewHolder) convertView.getTag(R.string.convertview_viewholder_tag);
        }
        // The cast assumes every BaseModel in the shared list is an Asset; any other subtype
        // throws ClassCastException here.
        Asset asset = (Asset) baseModelList.get(position);
        holder.tvModel.setText(asset.getModel());
        holder.tvRemark.setText(asset.getRemark());
        holder.tvDept.setText(asset.getDept());
        holder.tvIntegrator.setText(asset.getIntegrator());

        // An asset with at least one attached picture gets the has-photos icon and an empty list
        // gets the no-photos icon, so the asset's picture list must not be null.
        if(asset.getAttachPicList().size() > 0) {
            holder.ivImageStatus.setImageResource(R.drawable.asset_has_photos);
        } else {
            holder.ivImageStatus.setImageResource(R.drawable.asset_no_photos);
        }

        // The asset tag is rewritten on every bind because a recycled row may last have shown a
        // different asset, and the click listener trusts this tag.
        convertView.setTag(R.string.convertview_clicklistener_tag, asset);
        convertView.setOnClickListener(click);

        return convertView;
    }

    private class ViewHolder {
        TextView tvModel;
        TextView tvRemark;
        TextView tvDept;
        TextView tvIntegrator;
        ImageView ivImageStatus;
        ImageView ivServiceStatus;
    }

    /**
     * One listener serves every row; it sends the tagged asset under "asset_obj", the same key
     * AssetDetailActivity reads in onCreate.
     */
    private View.OnClickListener click = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Asset asset = (Asset) v.getTag(R.string.convertview_clicklistener_tag);
            Intent intent = new Intent(context, AssetDetailActivity.class);
            intent.putExtra("asset_obj", asset);
            context.startActivity(intent);
        }
    };
}
