package com.talnetec.ixvaren.jobs.event;

/**
 * 资产总数更新
 */
public class UpdateAssetTotalCount {
    private int totalCount;

    public UpdateAssetTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public int getTotalCount() {
        return totalCount;
    }
}
