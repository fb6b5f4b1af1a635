/*
 * List view that loads weibos mentioning the user, one page at a time, through
 * WeiboBiz.retrieveMentions. A refresh asks for the first page, and the footer asks for the page
 * after the last loaded item. BizFailure and ZYException from either call pass up to the base list
 * view.
 */
package com.talnetec.ixvaren.ui.my.notification;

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

/**
 * Weibos that mention the current user. Paging goes backwards from the last loaded weibo id.
 */
public class AtMeListView extends BaseListView {

	/**
	 * The divider is a drawable from resources, with a height of 9 dp converted to pixels for the
	 * screen density.
	 */
	public AtMeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDivider(context.getResources().getDrawable(R.drawable.weibo_list_divider));
		setDividerHeight(DensityUtil.dip2px(context, 9.0F));
	}

	@Override
	protected List<BaseModel> doRefreshNew() throws BizFailure, ZYException {
		// 0 asks for the newest page.
		return WeiboBiz.retrieveMentions(0);
	}

	@Override
	protected List<BaseModel> doRefreshFooter() throws BizFailure, ZYException {
		// The next page starts after the last loaded weibo, so listData must not be empty.
		return WeiboBiz.retrieveMentions(((Weibo) listData.get(listData.size() - 1)).getWeiboId());
	}

}
