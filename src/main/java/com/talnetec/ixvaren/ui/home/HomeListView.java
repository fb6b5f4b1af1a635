/*
 * A Weibo list with two modes chosen by setOperateType: organisation posts (10) and followed posts
 * (11), both scoped by appId. A refresh fetches the newest page, and footer loading pages on from
 * the last item's id. After a type 1 refresh in organisation mode it updates the organisation's
 * unread count and posts UpdateNewMessageCountEvent. With any other type a refresh returns null
 * and footer loading returns an empty list.
 */
package com.talnetec.ixvaren.ui.home;

import android.content.Context;
import android.util.AttributeSet;

import cn.ixvaren.android.utils.DensityUtil;
import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.WeiboBiz;
import com.talnetec.ixvaren.jobs.event.UpdateNewMessageCountEvent;
import com.talnetec.ixvaren.local.data.WeiboDao;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.Weibo;
import com.talnetec.ixvaren.ui.listview.BaseListView;
import com.talnetec.ixvaren.util.poll.PollHelper;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class HomeListView extends BaseListView {
	public static final int OPERATE_TYPE_FOLLOW = 11;
	public static final int OPERATE_TYPE_ORG = 10;
	private int mOperateType;
	private String appId;

	public HomeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDivider(context.getResources().getDrawable(
				R.drawable.weibo_list_divider));
		// The divider height is 9 dp converted to pixels for this device.
		setDividerHeight(DensityUtil.dip2px(context, 9.0F));
	}

	@Override
	protected void onRefreshSucceed(List<? extends BaseModel> resultData,
			int refreshType) {
		super.onRefreshSucceed(resultData, refreshType);
		// Only refresh type 1 triggers the unread-count update, and only in organisation mode.
		if (refreshType == 1) {
			if(mOperateType == OPERATE_TYPE_FOLLOW){
				return;
			}
			else if(mOperateType == OPERATE_TYPE_ORG){
				// 更新机构微博未读数
				PollHelper.getInstance().getNewMessageCount()
						.updateWeiboCountByOrgId(App.getCurrentUser().getDefaultOrgId());
				EventBus.getDefault().post(new UpdateNewMessageCountEvent());
			}
		}
	}

	@Override
	protected List<BaseModel> doRefreshNew() throws BizFailure, ZYException {
		List<BaseModel> data = null;
		if (mOperateType == OPERATE_TYPE_ORG) {
			// Only organisation mode writes the newest page to the Weibo cache; follow mode does
			// not.
			data = WeiboBiz.retrieveWeibos(1, appId);
			// 保存最新一次微博列表
			WeiboDao.getInstance().updateWeiboCache(data);
		} else if (mOperateType == OPERATE_TYPE_FOLLOW) {
			data = WeiboBiz.retrieveFriendsWeibos(0, 1, appId);
		}
		return data;
	}

	@Override
	protected List<BaseModel> doRefreshFooter() throws BizFailure, ZYException {
		// Paging uses the last loaded item's id, cast to Weibo, so the list must hold only Weibo
		// items. An empty list returns an empty page without a request.
		int size = listData.size();
		List<BaseModel> data;
		if (size > 0) {
			Weibo lastModel = (Weibo) listData.get(listData.size() - 1);
			// When the last item is marked top, the same calls are made with 1 in place of 0, and
			// their result is returned directly.
			if (lastModel.isTop()) {
				if (mOperateType == OPERATE_TYPE_ORG) {
					return WeiboBiz.retrieveWeibos(lastModel.getWeiboId(), 1, appId);
				} else if (mOperateType == OPERATE_TYPE_FOLLOW) {
					return WeiboBiz.retrieveFriendsWeibos(lastModel.getWeiboId(), 1, appId);
				}
			}
			if (mOperateType == OPERATE_TYPE_ORG) {
				data = WeiboBiz.retrieveWeibos(lastModel.getWeiboId(), 0, appId);
			} else if (mOperateType == OPERATE_TYPE_FOLLOW) {
				data = WeiboBiz.retrieveFriendsWeibos(lastModel.getWeiboId(), 0, appId);
			} else {
                return new ArrayList<>();
            }
		} else {
			data = new ArrayList<>();
		}

		return data;
	}

	/**
	 * Cancels the running refresh with interruption and ends the refresh state; it does nothing if
	 * no task was ever created.
	 */
	public void cancelRefreshTask() {
		if (refreshTask != null) {
			refreshTask.cancel(true);
			stopRefresh();
		}
	}

	public int getOperateType() {
		return mOperateType;
	}

	public void setOperateType(int operateType) {
		mOperateType = operateType;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}
}
