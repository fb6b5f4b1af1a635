package com.talnetec.ixvaren.jobs.event;

import com.talnetec.ixvaren.ui.home.app.asset_manage.model.Asset;

/**
 * 新建或修改一项资产后发出
 */
public class UpdateAssetEvent {
    private Asset asset;

    public UpdateAssetEvent(Asset asset) {
        this.asset = asset;
    }

    public Asset getAsset() {
        return asset;
    }
}
