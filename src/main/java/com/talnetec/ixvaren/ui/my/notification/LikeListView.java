/*
 * Lists the posts other users liked. The first page is fetched from WeiboBiz with id 0, and each
 * further page with the id of the last loaded item.
 */
package com.talnetec.ixvaren.ui.my.notification;

import android.content.Context;
import android.util.AttributeSet;

import cn.ixvaren.exceptions.BizFailure;
import cn.ixvaren.exceptions.ZYException;

import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.api.biz.WeiboBiz;
import com.talnetec.ixvaren.jobs.event.UpdateNewMessageCountEvent;
import com.talnetec.ixvaren.model.BaseModel;
import com.talnetec.ixvaren.model.LikedWeibo;
import com.talnetec.ixvaren.ui.listview.BaseListView;
import com.talnetec.ixvaren.util.poll.PollHelper;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class LikeListView extends BaseListView {

	public LikeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDivider(context.getResources().getDrawable(R.drawable.transparent_image));
	}

	@Override
	protected void onRefreshSucceed(List<? extends BaseModel> datas, int type) {
		super.onRefreshSucceed(datas, type);
		// Only a refresh of type 1 updates the stored like count and posts an event, so that
		// subscribers refresh their unread counts.
		if(type==1){
		PollHelper.getInstance().getNewMessageCount().updateLikeCount();
		EventBus.getDefault().post(new UpdateNewMessageCountEvent());
		}
	}

	@Override
	protected List<BaseModel> doRefreshNew() throws BizFailure, ZYException {
		return WeiboBiz.retrieveLikedWeibos(0);
	}

	@Override
	protected List<BaseModel> doRefreshFooter() throws BizFailure, ZYException {
		// listData must be non-empty here, or the index becomes -1. Its last item must also be a
		// LikedWeibo, whose id is passed on.
		return WeiboBiz.retrieveLikedWeibos(
				((LikedWeibo) listData.get(listData.size() - 1)).getId());
	}

}
