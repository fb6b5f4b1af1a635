/*
 * Reuses the home weibo list adapter and changes only the second line of each row, which shows
 * when the weibo was posted and in which organization.
 */
package com.talnetec.ixvaren.ui.my.notification;

import android.content.Context;

import cn.ixvaren.java.utils.DatetimeUtil;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.Weibo;
import com.talnetec.ixvaren.ui.home.HomeAdapter1;

import java.util.List;

/**
 * Weibos that mention the current user. The second line shows the time and the organization the
 * weibo was posted in, since mentions come from any organization.
 */
public class AtMeAdapter1 extends HomeAdapter1 {

	public AtMeAdapter1(List<BaseModel> listData, Context context) {
		super(listData, context);
	}

	@Override
	protected String genSecondLineTextViewContent(Weibo weibo) {
		// Joins the converted timestamp, two spaces, the localized "from" text and the
		// organization name. There is no space between the last two, so any separator has to be
		// part of the string resource.
		return DatetimeUtil.convertDateTime(weibo.getTimestamp()) + "  "
				+ context.getString(R.string.from) + weibo.getOrgName();
	}
}
