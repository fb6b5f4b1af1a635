/*
 * Carries the SupplyDemand that was just published; the reference is set once in the constructor
 * and only read afterwards.
 */
package com.talnetec.ixvaren.event;

import com.talnetec.ixvaren.model.SupplyDemand;

/**
 * 成功发布一条供需后发出
 */
public class OnPostCreateOneSupplyOrDemandEvent {
    private SupplyDemand sd;

    public OnPostCreateOneSupplyOrDemandEvent(SupplyDemand sd) {
        this.sd = sd;
    }

    public SupplyDemand getSd() {
        return sd;
    }
}
