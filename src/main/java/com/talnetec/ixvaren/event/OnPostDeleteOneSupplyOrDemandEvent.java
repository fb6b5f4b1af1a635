/*
 * Carries the deleted SupplyDemand to subscribers; the field is set once by the constructor and
 * read through getSd.
 */
package com.talnetec.ixvaren.event;

import com.talnetec.ixvaren.model.SupplyDemand;

/**
 * 成功删除一条供需后发出
 */
public class OnPostDeleteOneSupplyOrDemandEvent {
    private SupplyDemand sd;

    public OnPostDeleteOneSupplyOrDemandEvent(SupplyDemand sd) {
        this.sd = sd;
    }

    public SupplyDemand getSd() {
        return sd;
    }
}
