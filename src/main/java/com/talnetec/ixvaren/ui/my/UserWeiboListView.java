/*
 * A list view that loads one user's weibo posts from WeiboBiz and draws them with 9 dp dividers.
 * doRefreshNew fetches the first batch for uid. doRefreshFooter fetches the next batch after the
 * last loaded post.
 */
package com.talnetec.ixvaren.ui.my;

import android.content.Context;
import android.util.AttributeSet;

import cn.ixvaren.android.utils.DensityUtil;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.WeiboBiz;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.Weibo;
import com.talnetec.ixvaren.ui.listview.BaseListView;

import java.util.List;

public class UserWeiboListView extends BaseListView {
   /**
    * Stays 0 until setUid is called; both fetch methods read it.
    */
   private int uid;

   public UserWeiboListView(Context context, AttributeSet attrs) {
      super(context, attrs);
      // The divider height is converted from 9 dp to pixels for the device's density.
      setDivider(context.getResources().getDrawable(R.drawable.weibo_list_divider));
      setDividerHeight(DensityUtil.dip2px(context, 9.0F));
   }

   @Override
   protected List<BaseModel> doRefreshNew() throws BizFailure, ZYException {
      return WeiboBiz.retrieveWeibosOfUser(uid);
   }

   @Override
   protected List<BaseModel> doRefreshFooter() throws BizFailure, ZYException {
      // Passes the last loaded post's weibo id so the server continues after it; this needs
      // listData to hold at least one item, all of them Weibo.
      return WeiboBiz.retrieveWeibosOfUser(uid, ((Weibo) listData.get(listData.size() - 1)).getWeiboId());
   }

   public void setUid(int uid) {
      this.uid = uid;
   }

}
