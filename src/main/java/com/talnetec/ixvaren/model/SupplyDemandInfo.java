/*
 * Pairs a SupplyDemand posting with an AppCommentInfo in one holder. The fields carry no
 * @SerializedName, and the accessors only get and set them.
 */
package com.talnetec.ixvaren.model;

public class SupplyDemandInfo extends BaseModel {
  
  private SupplyDemand mSupplyDemand;

  private AppCommentInfo mAppCommentInfo;
  
  public SupplyDemand getSupplyDemand() {
    return mSupplyDemand;
  }

  public void setSupplyDemand(SupplyDemand supplyDemand) {
    this.mSupplyDemand = supplyDemand;
  }

  public AppCommentInfo getAppComment() {
    return mAppCommentInfo;
  }

  public void setAppComment(AppCommentInfo appCommentInfo) {
    this.mAppCommentInfo = appCommentInfo;
  }
}
