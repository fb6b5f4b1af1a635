/*
 * Carries one Organization, fixed at construction, and an optional ExtraAction; calling
 * setExtraAction again replaces the earlier action, and nothing in this class reads or acts on
 * either value.
 */
package com.talnetec.ixvaren.ui.message.event;

import com.talnetec.ixvaren.model.Organization;

/**
 * Event carrying an organization that was inserted, updated or, with DELETE_ORG, removed.
 */
public class InsertOrUpdateOrgEvent {
    private Organization org;
    /**
     * Null unless set, meaning no extra operation.
     */
    private ExtraAction extraAction;

    public InsertOrUpdateOrgEvent(Organization org) {
        this.org = org;
    }

    public Organization getOrg() {
        return org;
    }

    /**
     * Returns this so the event can be configured in one expression.
     */
    public InsertOrUpdateOrgEvent setExtraAction(ExtraAction extraAction) {
        this.extraAction = extraAction;

        return this;
    }

    public ExtraAction getExtraAction() {
        return extraAction;
    }
}
