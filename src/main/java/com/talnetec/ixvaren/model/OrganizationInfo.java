/*
 * Holds Gson-mapped data about an organization: three counts, the Organization record under
 * OrgData and a list of spokesman users. Gson fills these from the JSON keys named in each
 * @SerializedName, and the getters and setters read or replace each field directly. The recruit
 * list is the one field with no key mapping, so it is filled only by a key matching its field name
 * or through its setter.
 */
package com.talnetec.ixvaren.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class OrganizationInfo extends BaseModel {
    private static final long serialVersionUID = 1L;
    @SerializedName("lookperson_count")
    private int mLookpersonCount;
    @SerializedName("supply_count")
    private int mSupplyCount;
    @SerializedName("demand_count")
    private int mDemandCount;
    @SerializedName("OrgData")
    private Organization mOrganization;
    @SerializedName("Spokesman")
    private List<User> mSpokesmen;
    private List<BaseModel> mRecruitModels;

    public int getLookpersonCount() {
        return mLookpersonCount;
    }

    public void setLookpersonCount(int lookpersonCount) {
        mLookpersonCount = lookpersonCount;
    }

    public int getSupplyCount() {
        return mSupplyCount;
    }

    public void setSupplyCount(int supplyCount) {
        mSupplyCount = supplyCount;
    }

    public int getDemandCount() {
        return mDemandCount;
    }

    public void setDemandCount(int demandCount) {
        mDemandCount = demandCount;
    }

    public Organization getOrganization() {
        return mOrganization;
    }

    public void setOrganization(Organization organization) {
        mOrganization = organization;
    }

    public List<User> getSpokesmen() {
        return mSpokesmen;
    }

    public void setSpokesmen(List<User> spokesmen) {
        mSpokesmen = spokesmen;
    }

    public List<BaseModel> getRecruitModels() {
        return mRecruitModels;
    }

    public void setRecruitModels(List<BaseModel> recruitModels) {
        mRecruitModels = recruitModels;
    }
}
